/*
 * Tests vendor push setup and token handling through the push channel and the vendor callback
 * classes. Each vendor gets a faked device maker and the service packages it needs, and
 * initializeVendorPush is then expected to reply with the reason ready, or with a named reason
 * when something is missing. Tokens are read from PushTokenStore and through currentToken.
 * Callbacks store a token only for the vendor selected in VendorPushTokenSink, and Dart hears of a
 * refresh only when the stored value changes.
 */
package com.fenvalio.zhihuimingjing.im

import android.provider.Settings
import com.fenvalio.zhihuimingjing.im.push.HonorPushService
import com.fenvalio.zhihuimingjing.im.push.HuaweiPushService
import com.fenvalio.zhihuimingjing.im.push.SimpleFirebaseMessagingService
import com.fenvalio.zhihuimingjing.im.push.VivoPushReceiver
import com.fenvalio.zhihuimingjing.im.push.XiaomiPushReceiver
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowSystemProperties

class VendorPushTest : AppTestBase() {
    /**
     * Keeps only the reason field of the reply map.
     */
    private fun initialize(config: Map<String, Any?>) =
        (push("initializeVendorPush", config).value as Map<*, *>)["reason"]

    @Test
    fun eachVendorReachesReadyAndStoresItsToken() {
        launch()
        // Each row holds the vendor key, the faked maker with an optional package to install, and
        // that vendor's config entries.
        val setups = listOf(
            Triple("xiaomi", "Xiaomi" to null, xiaomi),
            Triple("huawei", "HUAWEI" to null, arrayOf("app_id" to "1", "package_name" to app.packageName)),
            Triple("honor", "HONOR" to "com.hihonor.id", arrayOf("app_id" to "HONOR_APP_ID")),
            Triple("oppo", "OPPO" to "com.heytap.mcs", arrayOf("app_key" to "k", "app_secret" to "s")),
            Triple("vivo", "vivo" to "com.vivo.pushservice", arrayOf("app_id" to "VIVO_APP_ID", "app_key" to "VIVO_API_KEY")),
            Triple("fcm", "Google" to "com.google.android.gms", firebase),
        )
        for ((vendor, device, config) in setups) {
            // All rows share one launch. Packages installed for earlier rows stay installed while
            // the maker changes.
            device(device.first, *listOfNotNull(device.second).toTypedArray())
            assertEquals(vendor, "ready", initialize(vendorConfig(vendor, *config)))
            // The token arrives through a callback after the reply, so the test polls currentToken
            // until it names this vendor.
            eventually { (push("currentToken").value as Map<*, *>?)?.get("vendor") == vendor }
        }
    }

    @Test
    fun initializeVendorPushStopsShortWithItsReason() {
        launch()
        device("Generic")
        // A generic maker with no Play services package makes even an fcm config fail with
        // unsupported_rom.
        assertEquals("unsupported_rom", initialize(vendorConfig("fcm", *firebase)))
        device("Xiaomi")
        // enabled given as the string "true" instead of a Boolean is expected to count as
        // disabled.
        assertEquals("disabled_by_admin", initialize(mapOf("enabled" to "true")))
        // app_key and package_name are both missing here.
        assertEquals("vendor_not_configured", initialize(vendorConfig("xiaomi", "app_id" to "id")))
        assertEquals("package_name_mismatch", initialize(vendorConfig("xiaomi", *xiaomi, "package_name" to "other")))
        device("vivo", "com.vivo.pushservice")
        // Compared with the ready vivo row, only app_id differs ("1" instead of "VIVO_APP_ID"),
        // and that alone is expected to give manifest_identity_not_configured.
        assertEquals("manifest_identity_not_configured", initialize(vendorConfig("vivo", "app_id" to "1", "app_key" to "VIVO_API_KEY")))
        device("OPPO")
        // Unlike the ready row, com.heytap.mcs is not installed here.
        assertEquals("vendor_not_supported", initialize(vendorConfig("oppo", "app_key" to "k", "app_secret" to "s")))
        device("Google", "com.google.android.gms")
        // A blank sender_id is expected to count as missing.
        assertEquals("firebase_not_configured", initialize(vendorConfig("fcm", *firebase, "sender_id" to " ")))
        // None of the refused attempts may have stored a token.
        assertNull(push("currentToken").value)
    }

    @Test
    fun disableAllForgetsTheTokenAndTheSavedSetup() {
        launch()
        device("Xiaomi")
        initialize(vendorConfig("xiaomi", *xiaomi))
        push("disableAll")
        assertNull(push("currentToken").value)
        assertNull(VendorPushTokenSink.activeVendor(app))
        // restart replays whatever setup is saved, so a null vendor after it shows that disableAll
        // also removed the saved configuration.
        restart()
        assertNull(VendorPushTokenSink.activeVendor(app))
    }

    @Test
    fun jiguangModeLeavesNewFirebaseTokensToJPush() {
        launch()
        device("Google", "com.google.android.gms")
        val args = mapOf("apiKey" to "key", "applicationID" to "1:2:android:3", "projectID" to "project", "senderID" to "2")
        assertEquals(true, push("initializeJiguangFirebase", args).value)
        assertEquals("jiguang", PushModeStore.activeMode(app))
        // Even with fcm selected, jiguang mode keeps the Firebase service from storing the new
        // token.
        VendorPushTokenSink.select(app, "fcm")
        val service = Robolectric.setupService(SimpleFirebaseMessagingService::class.java)
        service.onNewToken("jpush-token")
        assertNull(PushTokenStore.current(app))

        // initializeVendorPush switches the mode back to vendor, and after that the same service
        // stores tokens.
        initialize(vendorConfig("fcm", *firebase))
        service.onNewToken("fcm-token")
        assertEquals("fcm-token", PushTokenStore.current(app)?.deviceToken)
    }

    @Test
    fun currentTokenDescribesTheStoredTokenUntilClearToken() {
        launch()
        // The ANDROID_ID set here is expected back as device_id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        PushTokenStore.save(app, "huawei", "token-1")
        val expected = mapOf(
            "platform" to "android",
            "vendor" to "huawei",
            "device_token" to "token-1",
            "package_name" to app.packageName,
            "bundle_id" to app.packageName,
            "channel_id" to PushTokenManager.DEFAULT_MESSAGE_CHANNEL_ID,
            "device_id" to "device-1",
        )
        assertEquals(expected, push("currentToken").value)
        // The channelId argument only replaces channel_id. Without it, the default message channel
        // is reported.
        assertEquals(expected + ("channel_id" to "custom"), push("currentToken", mapOf("channelId" to "custom")).value)
        push("clearToken")
        assertNull(push("currentToken").value)
    }

    @Test
    fun vendorCallbacksStoreTokensOnlyForTheActiveVendor() {
        val callbacks = mapOf<String, (String) -> Unit>(
            "huawei" to { Robolectric.setupService(HuaweiPushService::class.java).onNewToken(it) },
            "honor" to { Robolectric.setupService(HonorPushService::class.java).onNewToken(it) },
            "vivo" to { VivoPushReceiver().onReceiveRegId(app, it) },
            "xiaomi" to { XiaomiPushReceiver().onReceiveRegisterResult(app, MiPushCommandMessage("register", 0L, listOf(it))) },
        )
        for ((vendor, callback) in callbacks) {
            // Resetting to null and then selecting oppo leaves each tested vendor unselected
            // before its late callback.
            VendorPushTokenSink.select(app, null)
            VendorPushTokenSink.select(app, "oppo")
            callback("$vendor-late")
            assertNull(vendor, PushTokenStore.current(app))
            VendorPushTokenSink.select(app, vendor)
            callback("$vendor-token")
            assertEquals(StoredPushToken(vendor, "$vendor-token"), PushTokenStore.current(app))
        }
        val receiver = XiaomiPushReceiver()
        // A register result with a nonzero code and a set-alias command must both leave the stored
        // xiaomi token unchanged.
        receiver.onCommandResult(app, MiPushCommandMessage("register", 70000001L, listOf("failed")))
        receiver.onCommandResult(app, MiPushCommandMessage("set-alias", 0L, listOf("alias")))
        assertEquals("xiaomi-token", PushTokenStore.current(app)?.deviceToken)
    }

    @Test
    fun pushTokenRefreshedReachesDartOnlyWhenTheTokenChanges() {
        launch()
        VendorPushTokenSink.select(app, "huawei")
        val service = Robolectric.setupService(HuaweiPushService::class.java)
        service.onNewToken("a")
        // Tokens are trimmed, so " a " equals the stored "a" and no second notice goes out.
        service.onNewToken(" a ")
        assertEquals(1, toDart("pushTokenRefreshed").size)
        service.onNewToken("b")
        assertEquals(2, toDart("pushTokenRefreshed").size)
    }

    @Test
    fun romDetectorPrefersHonorOverHuaweiAndVendorRomsOverPlayServices() {
        // An EMUI version property together with an HONOR maker still resolves to honor.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_14")
        device("HONOR")
        assertEquals("honor", RomDetector.detect(app))
        // With the property emptied, a Xiaomi maker wins even though Play services is installed.
        ShadowSystemProperties.override("ro.build.version.emui", "")
        device("Xiaomi", "com.google.android.gms")
        assertEquals("xiaomi", RomDetector.detect(app))
    }

    @Test
    fun pushTokenStoreTrimsRefusesBlanksAndClearsByVendor() {
        // A blank token is refused and reported as false.
        assertEquals(false, PushTokenStore.save(app, "huawei", "  "))
        // Vendor and token are both trimmed. true means the stored value changed.
        assertEquals(true, PushTokenStore.save(app, " huawei ", " t "))
        assertEquals(StoredPushToken("huawei", "t"), PushTokenStore.current(app))
        // Saving the same value again reports false.
        assertEquals(false, PushTokenStore.save(app, "huawei", "t"))
        // Clearing under another vendor's name leaves the token in place.
        PushTokenStore.clear(app, "xiaomi")
        assertEquals("t", PushTokenStore.current(app)?.deviceToken)
        PushTokenStore.clear(app, "huawei")
        assertNull(PushTokenStore.current(app))
    }
}
