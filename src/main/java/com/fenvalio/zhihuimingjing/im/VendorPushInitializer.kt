/*
 * Detects the device's push vendor, then either registers with that vendor's push SDK or disables
 * it based on admin-supplied configuration, and reports the result as a VendorPushStatus whose
 * reason string carries any failure instead of an exception. initialize points VendorPushTokenSink
 * at the detected vendor and saves the vendor's string settings to SharedPreferences. It then runs
 * a per-vendor routine that hands any token it obtains to the sink. disable and disableAll
 * unregister from the SDKs and clear PushTokenStore and the saved settings. The companion replays
 * the saved settings at startup and manages the default FirebaseApp, running blocking SDK calls on
 * one shared single-thread executor.
 */
package com.fenvalio.zhihuimingjing.im

import android.content.Context
import android.content.pm.PackageManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.hihonor.push.sdk.HonorPushCallback
import com.hihonor.push.sdk.HonorPushClient
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessaging
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import com.xiaomi.mipush.sdk.MiPushClient
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Holds only a Context; all lasting state lives in two SharedPreferences files, PushTokenStore and
 * the companion executor, so the companion can build a fresh instance just to replay saved
 * settings.
 */
class VendorPushInitializer(private val context: Context) {
    /**
     * Expects a config shaped like {"enabled": true, "vendors": {"<vendor>": {"enabled": true,
     * ...}}}. Both flags must be the Boolean true; a missing key or the string "true" counts as
     * disabled. Example: on a "xiaomi" device, {"enabled": true, "vendors": {"xiaomi": {"enabled":
     * false}}} takes the disabled path and returns disabled_by_admin.
     */
    fun initialize(config: Map<String, Any?>?): VendorPushStatus {
        val vendor = RomDetector.detect(context)
            ?: return status(null, supported = false, initialized = false, reason = "unsupported_rom")
        // The sink is selected before the config checks; the disabled path below resets it to null
        // again.
        VendorPushTokenSink.select(context, vendor)
        val enabled = config?.get("enabled") == true
        @Suppress("UNCHECKED_CAST")
        val vendors = config?.get("vendors") as? Map<String, Any?>
        @Suppress("UNCHECKED_CAST")
        val vendorConfig = vendors?.get(vendor) as? Map<String, Any?>
        // The order on the disabled path matters: SDK teardown and token clearing come first, then
        // the saved settings are wiped so a startup replay cannot re-enable the vendor, and only
        // then is the sink deselected.
        if (!enabled || vendorConfig?.get("enabled") != true) {
            disable(vendor, vendorConfig)
            clearRuntimeConfiguration(context)
            VendorPushTokenSink.select(context, null)
            return status(vendor, supported = true, initialized = false, reason = "disabled_by_admin")
        }
        // Saved before any SDK call, so the settings persist for the next startup even if
        // initialization below fails or throws.
        saveRuntimeConfiguration(context, vendor, vendorConfig)

        // Catching Throwable turns any SDK exception or error into vendor_initialization_failed,
        // and the saved settings are left in place.
        return try {
            when (vendor) {
                "xiaomi" -> initializeXiaomi(vendorConfig)
                "huawei" -> initializeHuawei(vendorConfig)
                "oppo" -> initializeOppo(vendorConfig)
                "vivo" -> initializeVivo(vendorConfig)
                "honor" -> initializeHonor(vendorConfig)
                "fcm" -> initializeFcm(vendorConfig)
                else -> status(vendor, supported = false, initialized = false, reason = "unsupported_rom")
            }
        } catch (_: Throwable) {
            status(vendor, supported = true, initialized = false, reason = "vendor_initialization_failed")
        }
    }

    /**
     * Tears down every known vendor, not just the active one. The saved "huawei" settings are read
     * first because deleting its token needs the app id, and clearRuntimeConfiguration wipes them
     * afterwards.
     */
    fun disableAll() {
        val huaweiConfig = savedVendorConfiguration("huawei")
        listOf("xiaomi", "huawei", "oppo", "vivo", "honor", "fcm").forEach { vendor ->
            disable(vendor, if (vendor == "huawei") huaweiConfig else null)
        }
        clearRuntimeConfiguration(context)
        VendorPushTokenSink.select(context, null)
    }

    /**
     * package_name must equal the running app's package, or package_name_mismatch is returned.
     * After registering, whatever getRegId returns at that moment goes to the sink.
     */
    private fun initializeXiaomi(config: Map<*, *>?): VendorPushStatus {
        val appId = config?.stringValue(KEY_APP_ID).orEmpty()
        val appKey = config?.stringValue(KEY_APP_KEY).orEmpty()
        val packageName = config?.stringValue(KEY_PACKAGE_NAME).orEmpty()
        if (appId.isEmpty() || appKey.isEmpty() || packageName.isEmpty()) return notConfigured("xiaomi")
        if (packageName != context.packageName) return packageMismatch("xiaomi")
        MiPushClient.registerPush(context.applicationContext, appId, appKey)
        VendorPushTokenSink.accept(context, "xiaomi", MiPushClient.getRegId(context))
        return ready("xiaomi")
    }

    private fun initializeHuawei(config: Map<*, *>?): VendorPushStatus {
        val appId = config?.stringValue(KEY_APP_ID).orEmpty()
        val packageName = config?.stringValue(KEY_PACKAGE_NAME).orEmpty()
        if (appId.isEmpty() || packageName.isEmpty()) return notConfigured("huawei")
        if (packageName != context.packageName) return packageMismatch("huawei")
        // The token fetch runs on the shared executor, so "ready" is returned before any token
        // arrives; fetch failures leave the sink untouched.
        ioExecutor.execute {
            try {
                val token = HmsInstanceId.getInstance(context).getToken(appId, "HCM")
                VendorPushTokenSink.accept(context, "huawei", token)
            } catch (_: Exception) {
                // Token retrieval failures are ignored.
            }
        }
        return ready("huawei")
    }

    private fun initializeOppo(config: Map<*, *>?): VendorPushStatus {
        val appKey = config?.stringValue(KEY_APP_KEY).orEmpty()
        val appSecret = config?.stringValue(KEY_APP_SECRET).orEmpty()
        if (appKey.isEmpty() || appSecret.isEmpty()) return notConfigured("oppo")
        // The SDK is initialized before isSupportPush is asked, and only a supported device goes
        // on to register.
        HeytapPushManager.init(context.applicationContext, false)
        if (!HeytapPushManager.isSupportPush(context)) {
            return status("oppo", supported = false, initialized = false, reason = "vendor_not_supported")
        }
        // Registration runs on the executor, and its token arrives through
        // OppoCallback.onRegister. The next line also forwards the register ID already known to
        // the SDK.
        ioExecutor.execute {
            HeytapPushManager.register(
                context.applicationContext,
                appKey,
                appSecret,
                OppoCallback(context),
            )
        }
        VendorPushTokenSink.accept(context, "oppo", HeytapPushManager.getRegisterID())
        return ready("oppo")
    }

    private fun initializeVivo(config: Map<*, *>?): VendorPushStatus {
        val appId = config?.stringValue(KEY_APP_ID).orEmpty()
        val appKey = config?.stringValue(KEY_APP_KEY).orEmpty()
        if (appId.isEmpty() || appKey.isEmpty()) return notConfigured("vivo")
        // Both values must also appear as application meta-data in the manifest. A config that
        // disagrees with the manifest gives manifest_identity_not_configured.
        if (
            !manifestValueMatches("com.vivo.push.app_id", appId) ||
            !manifestValueMatches("com.vivo.push.api_key", appKey)
        ) {
            return status("vivo", supported = true, initialized = false, reason = "manifest_identity_not_configured")
        }
        val client = PushClient.getInstance(context.applicationContext)
        // Agreement to the privacy statement is given in code here, as part of every
        // initialization.
        client.initialize(PushConfig.Builder().agreePrivacyStatement(true).build())
        if (!client.isSupport) {
            return status("vivo", supported = false, initialized = false, reason = "vendor_not_supported")
        }
        // The registration ID is queried twice: once right away below, and again when turnOnPush
        // reports state 0.
        client.turnOnPush { state ->
            if (state == 0) queryVivoRegistrationID(client)
        }
        queryVivoRegistrationID(client)
        return ready("vivo")
    }

    private fun queryVivoRegistrationID(client: PushClient) {
        client.getRegId(object : IPushQueryActionListener {
            override fun onSuccess(registrationID: String) {
                VendorPushTokenSink.accept(context, "vivo", registrationID)
            }

            // Failed queries are dropped, so no token reaches the sink.
            override fun onFail(errorMsg: Int?) = Unit
        })
    }

    private fun initializeHonor(config: Map<*, *>?): VendorPushStatus {
        val appId = config?.stringValue(KEY_APP_ID).orEmpty()
        if (appId.isEmpty()) return notConfigured("honor")
        // Same manifest cross-check as the "vivo" path, on the single app id.
        if (!manifestValueMatches("com.hihonor.push.app_id", appId)) {
            return status("honor", supported = true, initialized = false, reason = "manifest_identity_not_configured")
        }
        val client = HonorPushClient.getInstance()
        // Support is checked before init, so an unsupported device never initializes the client.
        if (!client.checkSupportHonorPush(context)) {
            return status("honor", supported = false, initialized = false, reason = "vendor_not_supported")
        }
        client.init(context.applicationContext, false)
        client.getPushToken(object : HonorPushCallback<String> {
            override fun onSuccess(token: String) {
                VendorPushTokenSink.accept(context, "honor", token)
            }

            override fun onFailure(code: Int, message: String) = Unit
        })
        return ready("honor")
    }

    /**
     * All four Firebase fields are required. They are also saved to their own preferences file so
     * initializeSavedFirebase can rebuild the app without a vendor config.
     */
    private fun initializeFcm(config: Map<*, *>?): VendorPushStatus {
        val options = firebaseOptions(config)
            ?: return status("fcm", supported = true, initialized = false, reason = "firebase_not_configured")
        // config cannot be null here, because firebaseOptions returns null for a null map.
        saveFirebaseConfiguration(context, config!!)
        initializeFirebase(context, options)
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            VendorPushTokenSink.accept(context, "fcm", token)
        }
        return ready("fcm")
    }

    /**
     * Each vendor's SDK teardown sits inside one try block, and PushTokenStore is cleared after it
     * whether or not the teardown throws. For "huawei", deleteToken is queued only when the passed
     * config holds a non-empty app_id. For "fcm", only stored settings and the token are cleared;
     * the FirebaseApp itself stays alive.
     */
    private fun disable(vendor: String, config: Map<*, *>?) {
        try {
            when (vendor) {
                "xiaomi" -> MiPushClient.unregisterPush(context)
                "huawei" -> {
                    HmsMessaging.getInstance(context).turnOffPush()
                    config?.stringValue(KEY_APP_ID)?.takeIf { it.isNotEmpty() }?.let { appId ->
                        ioExecutor.execute {
                            try {
                                HmsInstanceId.getInstance(context).deleteToken(appId, "HCM")
                            } catch (_: Exception) {
                            }
                        }
                    }
                }
                "oppo" -> if (HeytapPushManager.isSupportPush(context)) HeytapPushManager.unRegister()
                "vivo" -> PushClient.getInstance(context).turnOffPush {}
                "honor" -> HonorPushClient.getInstance().deletePushToken(object : HonorPushCallback<Void> {
                    override fun onSuccess(result: Void?) = Unit

                    override fun onFailure(code: Int, message: String) = Unit
                })
                "fcm" -> clearFirebaseConfiguration(context)
            }
        } catch (_: Throwable) {
            // Vendor SDK failures while disabling are ignored; the local token is still cleared.
        }
        PushTokenStore.clear(context, vendor)
    }

    /**
     * Returns the saved settings only when they belong to the given vendor. Blank or malformed
     * JSON yields null.
     */
    private fun savedVendorConfiguration(vendor: String): Map<String, Any?>? {
        val preferences = context.getSharedPreferences(RUNTIME_PREFS_NAME, Context.MODE_PRIVATE)
        if (preferences.getString(KEY_ACTIVE_VENDOR, null) != vendor) return null
        val json = preferences.getString(KEY_CONFIG_JSON, null)?.takeIf(String::isNotBlank) ?: return null
        return try {
            jsonToMap(JSONObject(json))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Meta-data values are compared as trimmed text, so a numeric meta-data value 12345 matches
     * the configured string "12345". A missing metaData bundle or key gives false.
     */
    private fun manifestValueMatches(name: String, expected: String): Boolean {
        val metadata = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
        ).metaData
        return metadata?.get(name)?.toString()?.trim() == expected
    }

    private fun ready(vendor: String) =
        status(vendor, supported = true, initialized = true, reason = "ready")

    private fun notConfigured(vendor: String) =
        status(vendor, supported = true, initialized = false, reason = "vendor_not_configured")

    private fun packageMismatch(vendor: String) =
        status(vendor, supported = true, initialized = false, reason = "package_name_mismatch")

    private fun status(
        vendor: String?,
        supported: Boolean,
        initialized: Boolean,
        reason: String,
    ): VendorPushStatus = VendorPushStatus(vendor, supported, initialized, reason)

    /**
     * Only a successful onRegister, with code 0, forwards a token. Every other callback is a
     * no-op.
     */
    private class OppoCallback(private val context: Context) : ICallBackResultService {
        override fun onRegister(code: Int, token: String, appPackage: String, miniPackage: String) {
            if (code == 0) VendorPushTokenSink.accept(context, "oppo", token)
        }

        override fun onUnRegister(code: Int, appPackage: String, miniPackage: String) = Unit
        override fun onError(code: Int, message: String, appPackage: String, miniPackage: String) = Unit
        override fun onGetPushStatus(code: Int, status: Int) = Unit
        override fun onGetNotificationStatus(code: Int, status: Int) = Unit
        override fun onSetPushTime(code: Int, result: String) = Unit
    }

    companion object {
        private const val KEY_API_KEY = "api_key"
        private const val KEY_APPLICATION_ID = "application_id"
        private const val KEY_PROJECT_ID = "project_id"
        private const val KEY_SENDER_ID = "sender_id"
        private const val KEY_APP_ID = "app_id"
        private const val KEY_APP_KEY = "app_key"
        private const val KEY_APP_SECRET = "app_secret"
        private const val KEY_PACKAGE_NAME = "package_name"
        private const val RUNTIME_PREFS_NAME = "simple_im_vendor_push_config"
        private const val KEY_ACTIVE_VENDOR = "active_vendor"
        private const val KEY_CONFIG_JSON = "config_json"
        private const val FIREBASE_PREFS_NAME = "simple_im_firebase_runtime"
        /**
         * One thread shared by all instances runs queued tasks in order. A "huawei" deleteToken
         * queued by disable therefore finishes before a getToken queued by a later initialize.
         */
        private val ioExecutor = Executors.newSingleThreadExecutor()

        /**
         * With no saved vendor, falls back to the saved Firebase settings. Otherwise it rebuilds a
         * config with both enabled flags forced to true. initialize detects the ROM again, so if
         * the detected vendor differs from the saved one, its entry is missing and the disabled
         * path wipes the saved settings. Unreadable JSON returns false.
         */
        fun initializeSavedConfiguration(context: Context): Boolean {
            val preferences = context.getSharedPreferences(RUNTIME_PREFS_NAME, Context.MODE_PRIVATE)
            val vendor = preferences.getString(KEY_ACTIVE_VENDOR, null)?.takeIf(String::isNotBlank)
            if (vendor == null) return initializeSavedFirebase(context)
            val configJson = preferences.getString(KEY_CONFIG_JSON, null)?.takeIf(String::isNotBlank)
                ?: return false
            val config = try {
                jsonToMap(JSONObject(configJson))
            } catch (_: Exception) {
                return false
            }
            val status = VendorPushInitializer(context).initialize(
                mapOf(
                    "enabled" to true,
                    "vendors" to mapOf(vendor to (config + ("enabled" to true))),
                ),
            )
            return status.initialized
        }

        /**
         * Builds options from the four arguments and initializes the default app. Unlike
         * initializeSavedFirebase, it neither saves them nor selects the "fcm" sink. Any empty
         * argument returns false.
         */
        fun initializeJiguangFirebase(
            context: Context,
            apiKey: String,
            applicationID: String,
            projectID: String,
            senderID: String,
        ): Boolean {
            val options = firebaseOptions(
                mapOf(
                    KEY_API_KEY to apiKey,
                    KEY_APPLICATION_ID to applicationID,
                    KEY_PROJECT_ID to projectID,
                    KEY_SENDER_ID to senderID,
                ),
            ) ?: return false
            initializeFirebase(context, options)
            return true
        }

        /**
         * Missing preferences default to "", which makes firebaseOptions return null and this
         * return false. The "fcm" sink is selected before the app is initialized.
         */
        fun initializeSavedFirebase(context: Context): Boolean {
            val preferences = context.getSharedPreferences(FIREBASE_PREFS_NAME, Context.MODE_PRIVATE)
            val options = firebaseOptions(
                mapOf(
                    KEY_API_KEY to preferences.getString(KEY_API_KEY, ""),
                    KEY_APPLICATION_ID to preferences.getString(KEY_APPLICATION_ID, ""),
                    KEY_PROJECT_ID to preferences.getString(KEY_PROJECT_ID, ""),
                    KEY_SENDER_ID to preferences.getString(KEY_SENDER_ID, ""),
                ),
            ) ?: return false
            VendorPushTokenSink.select(context, "fcm")
            initializeFirebase(context, options)
            return true
        }

        /**
         * Only String keys with String values are kept. For example, {"app_id": "123", "enabled":
         * true} is stored as {"app_id": "123"}. That is why the replay has to add the enabled flag
         * back.
         */
        private fun saveRuntimeConfiguration(
            context: Context,
            vendor: String,
            config: Map<*, *>?,
        ) {
            val json = JSONObject()
            config?.forEach { (key, value) ->
                if (key is String && value is String) json.put(key, value)
            }
            context.getSharedPreferences(RUNTIME_PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ACTIVE_VENDOR, vendor)
                .putString(KEY_CONFIG_JSON, json.toString())
                .apply()
        }

        /**
         * Flat conversion; nested objects or numbers stay as JSON values, and stringValue later
         * reads them as "".
         */
        private fun jsonToMap(json: JSONObject): Map<String, Any?> =
            json.keys().asSequence().associateWith { key -> json.opt(key) }

        private fun clearRuntimeConfiguration(context: Context) {
            context.getSharedPreferences(RUNTIME_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        }

        private fun saveFirebaseConfiguration(
            context: Context,
            config: Map<*, *>,
        ) {
            context.getSharedPreferences(FIREBASE_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_API_KEY, config.stringValue(KEY_API_KEY))
                .putString(KEY_APPLICATION_ID, config.stringValue(KEY_APPLICATION_ID))
                .putString(KEY_PROJECT_ID, config.stringValue(KEY_PROJECT_ID))
                .putString(KEY_SENDER_ID, config.stringValue(KEY_SENDER_ID))
                .apply()
        }

        /**
         * Clears the Firebase settings and the "fcm" token, so a startup replay finds nothing to
         * rebuild.
         */
        private fun clearFirebaseConfiguration(context: Context) {
            context.getSharedPreferences(FIREBASE_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
            PushTokenStore.clear(context, "fcm")
        }

        /**
         * Each field is trimmed first, so a whitespace-only value counts as empty and yields null.
         */
        private fun firebaseOptions(config: Map<*, *>?): FirebaseOptions? {
            val apiKey = config?.stringValue(KEY_API_KEY).orEmpty()
            val applicationId = config?.stringValue(KEY_APPLICATION_ID).orEmpty()
            val projectId = config?.stringValue(KEY_PROJECT_ID).orEmpty()
            val senderId = config?.stringValue(KEY_SENDER_ID).orEmpty()
            if (
                apiKey.isEmpty() ||
                applicationId.isEmpty() ||
                projectId.isEmpty() ||
                senderId.isEmpty()
            ) {
                return null
            }
            return FirebaseOptions.Builder()
                .setApiKey(apiKey)
                .setApplicationId(applicationId)
                .setProjectId(projectId)
                .setGcmSenderId(senderId)
                .build()
        }

        /**
         * Reuses the default app when applicationId, projectId and gcmSenderId all match; apiKey
         * is not compared. Otherwise any existing default app is deleted and the "fcm" token
         * cleared before a new default app is created.
         */
        private fun initializeFirebase(context: Context, options: FirebaseOptions): FirebaseApp {
            val existing = FirebaseApp.getApps(context).firstOrNull { app ->
                app.name == FirebaseApp.DEFAULT_APP_NAME
            }
            if (
                existing != null &&
                existing.options.applicationId == options.applicationId &&
                existing.options.projectId == options.projectId &&
                existing.options.gcmSenderId == options.gcmSenderId
            ) {
                return existing
            }
            existing?.delete()
            PushTokenStore.clear(context, "fcm")
            return FirebaseApp.initializeApp(context, options)
        }

        /**
         * Missing keys and non-String values become "", and surrounding whitespace is trimmed, so
         * " abc " reads as "abc".
         */
        private fun Map<*, *>.stringValue(key: String): String =
            (this[key] as? String)?.trim().orEmpty()
    }
}
