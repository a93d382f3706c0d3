/*
 * Posts chat-message notifications, keeps launcher badges in step with an unread count, and
 * exposes push-vendor setup and the stored push token as plain maps. showMessageNotification
 * checks permission and ensures both channels exist. It then posts a text-only notification at
 * once and afterwards reposts it with the sender's avatar, taken from a memory cache or downloaded
 * on a background pool. The avatar cache, download pool, generation counter and generation map
 * live in the companion, so every instance shares them. The map is also the lock that the avatar
 * repost and the cancel methods hold, so a cancel and a late repost cannot interleave.
 */
package com.fenvalio.zhihuimingjing.im

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

/**
 * Holds only the Context and two helpers; all cross-call notification bookkeeping is in the
 * companion, so separate instances still see each other's posts and cancels.
 */
class PushTokenManager(private val context: Context) {
    private val vendorInitializer = VendorPushInitializer(context)
    private val notificationManager = context.getSystemService(NotificationManager::class.java)

    /**
     * Runs the vendor initializer synchronously and copies its status into a map with four fixed
     * keys.
     */
    fun initializeVendorPush(config: Map<String, Any?>?): Map<String, Any?> {
        val status = vendorInitializer.initialize(config)
        return mapOf(
            "vendor" to status.vendor,
            "supported" to status.supported,
            "initialized" to status.initialized,
            "reason" to status.reason,
        )
    }

    fun ensureMessageChannel(channelId: String?) {
        // Notification channels exist only from Android 8 (API 26); older systems have nothing to
        // register.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // Null or blank ids become DEFAULT_MESSAGE_CHANNEL_ID, matching what
        // buildMessageNotification picks, so the channel a post names is always one registered
        // here.
        val id = normalizedChannelId(channelId)
        val channel = NotificationChannel(
            id,
            "消息通知",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "消息通知提醒"
            setSound(defaultNotificationSoundUri(), messageAudioAttributes())
            enableVibration(true)
            setShowBadge(true)
        }
        // After a channel is created, the system keeps its sound, vibration and importance, and
        // later calls with the same id only refresh name and description.
        notificationManager.createNotificationChannel(channel)

        // This silent channel is where buildMessageNotification routes posts when playSound is
        // false; both channels are created on each call so either choice is valid.
        val silent = NotificationChannel(
            SILENT_MESSAGE_CHANNEL_ID,
            "前台消息通知",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "应用前台收到消息时显示通知，提示音由应用播放"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(true)
        }
        notificationManager.createNotificationChannel(silent)
    }

    fun showMessageNotification(
        channelId: String?,
        title: String?,
        body: String?,
        senderName: String?,
        senderAvatar: String?,
        notificationId: Int?,
        targetChannelId: String?,
        targetChannelType: Int?,
        timestamp: Int?,
        messageSeq: Int?,
        badge: Int?,
        playSound: Boolean = true,
    ) {
        // On Android 13+ without POST_NOTIFICATIONS the method returns before any work, so the
        // launcher badge is not updated and no avatar is fetched either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }

        ensureMessageChannel(channelId)
        // Example: senderName "" and title "Ops" give displayName "Ops" and displayTitle "Ops"; if
        // both are blank, the fixed default text is used for both.
        val displayName = senderName?.takeIf { it.isNotBlank() }
            ?: title?.takeIf { it.isNotBlank() }
            ?: "新消息"
        val displayTitle = title?.takeIf { it.isNotBlank() } ?: displayName
        val displayBody = body?.takeIf { it.isNotBlank() } ?: "收到一条新消息"
        // A caller-supplied id wins; otherwise the id comes from the conversation, so later
        // messages in the same conversation replace the earlier notification.
        val id = notificationId ?: conversationNotificationId(targetChannelId, targetChannelType)
        // Each post gets a new generation so late avatar downloads never overwrite a newer notification.
        val generation = notificationGeneration.incrementAndGet()
        // Recorded before posting, so an avatar repost started by this call compares against this
        // value.
        notificationGenerations[id] = generation
        // The notification id doubles as the PendingIntent request code, so each conversation
        // keeps one intent whose extras are replaced by the latest message.
        val pendingIntent = notificationPendingIntent(
            id,
            targetChannelId,
            targetChannelType,
            displayTitle,
            displayBody,
            timestamp,
            messageSeq,
        )
        // A quiet post is honoured only while the app is in the foreground; e.g. playSound=false
        // with the app in the background still yields true and the sounding channel.
        val shouldPlaySound = playSound || !SimpleImApplication.isAppInForeground()
        val notification = buildMessageNotification(
            channelId = channelId,
            title = displayTitle,
            body = displayBody,
            senderName = displayName,
            senderBitmap = null,
            pendingIntent = pendingIntent,
            timestamp = timestamp,
            badge = badge,
            onlyAlertOnce = false,
            playSound = shouldPlaySound,
        )
        // Posted immediately without an avatar so the alert is not held up by the network.
        notificationManager.notify(id, notification)
        // A null badge is treated as 0, which clears the launcher badge on the launchers handled
        // below.
        setLauncherBadge(badge ?: 0)

        val avatarUrl = senderAvatar?.trim().orEmpty()
        if (avatarUrl.isEmpty()) return

        // On a cache hit the avatar repost runs synchronously on the calling thread.
        val cachedAvatar = avatarCache.get(avatarUrl)
        if (cachedAvatar != null) {
            updateNotificationAvatar(
                id,
                generation,
                channelId,
                displayTitle,
                displayBody,
                displayName,
                cachedAvatar,
                pendingIntent,
                timestamp,
                badge,
                shouldPlaySound,
            )
            return
        }

        // A failed download leaves the text-only notification as it is; the fetched bitmap is
        // cached before the repost so later messages from the same sender skip the network.
        avatarExecutor.execute {
            val bitmap = downloadAvatar(avatarUrl) ?: return@execute
            avatarCache.put(avatarUrl, bitmap)
            updateNotificationAvatar(
                id,
                generation,
                channelId,
                displayTitle,
                displayBody,
                displayName,
                bitmap,
                pendingIntent,
                timestamp,
                badge,
                shouldPlaySound,
            )
        }
    }

    private fun buildMessageNotification(
        channelId: String?,
        title: String,
        body: String,
        senderName: String,
        senderBitmap: Bitmap?,
        pendingIntent: PendingIntent?,
        timestamp: Int?,
        badge: Int?,
        onlyAlertOnce: Boolean,
        playSound: Boolean,
    ): Notification {
        // On Android 8+ the channel decides sound and vibration, so muting means switching to the
        // silent channel; the builder settings below only matter on older systems.
        val effectiveChannelId = if (playSound) {
            normalizedChannelId(channelId)
        } else {
            SILENT_MESSAGE_CHANNEL_ID
        }
        // The builder with a channel id exists from Android 8; older versions take no channel.
        @Suppress("DEPRECATION")
        val builder = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, effectiveChannelId)
            } else {
                Notification.Builder(context)
            }
        )
            .setSmallIcon(R.drawable.ic_stat_message)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setOnlyAlertOnce(onlyAlertOnce)

        if (playSound) {
            builder
                .setSound(defaultNotificationSoundUri())
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
        } else {
            builder
                .setSound(null)
                .setDefaults(0)
        }

        if (senderBitmap != null) {
            builder.setLargeIcon(senderBitmap)
        }

        // From Android 9, MessagingStyle takes Person objects, which lets the sender carry the
        // avatar as an icon; the app's label stands for the local user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
            val me = Person.Builder().setName(appName).build()
            val sender = Person.Builder().setName(senderName).apply {
                if (senderBitmap != null) setIcon(Icon.createWithBitmap(senderBitmap))
            }.build()
            builder.setStyle(
                Notification.MessagingStyle(me).addMessage(
                    Notification.MessagingStyle.Message(
                        body,
                        normalizeTimestamp(timestamp),
                        sender,
                    ),
                ),
            )
        } else {
            // Before Android 9 only the CharSequence overloads exist, so no sender icon can be
            // attached.
            @Suppress("DEPRECATION")
            builder.setStyle(
                Notification.MessagingStyle(
                    context.applicationInfo.loadLabel(context.packageManager),
                ).addMessage(
                    body,
                    normalizeTimestamp(timestamp),
                    senderName,
                ),
            )
        }

        // The number and badge icon are set only for a positive count; zero or negative leaves
        // them unset.
        if ((badge ?: 0) > 0) {
            builder.setNumber(badge ?: 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setBadgeIconType(Notification.BADGE_ICON_SMALL)
            }
        }

        val notification = builder.build()
        // Runs after build() because it changes the built Notification object, not the builder.
        applyMiuiMessageCount(notification, badge ?: 0)
        return notification
    }

    /**
     * Reposts the same content with the avatar and onlyAlertOnce set, so the update replaces the
     * visible notification without sounding or vibrating a second time.
     */
    private fun updateNotificationAvatar(
        notificationId: Int,
        generation: Long,
        channelId: String?,
        title: String,
        body: String,
        senderName: String,
        bitmap: Bitmap,
        pendingIntent: PendingIntent?,
        timestamp: Int?,
        badge: Int?,
        playSound: Boolean,
    ) {
        // Only the post that recorded this generation may swap in the avatar. A newer post for the
        // same id, or a cancel that removed the entry, makes this return, so a late download never
        // reposts stale content or brings back a cancelled notification.
        // The check and the post hold the lock that the cancels take, so no cancel falls between them.
        synchronized(notificationGenerations) {
            // Example: post A records generation 5 and post B for the same id records 6; when A's
            // download finishes later, it finds 6, not 5, and drops its bitmap.
            if (notificationGenerations[notificationId] != generation) return
            notificationManager.notify(
                notificationId,
                buildMessageNotification(
                    channelId = channelId,
                    title = title,
                    body = body,
                    senderName = senderName,
                    senderBitmap = bitmap,
                    pendingIntent = pendingIntent,
                    timestamp = timestamp,
                    badge = badge,
                    onlyAlertOnce = true,
                    playSound = playSound,
                ),
            )
        }
    }

    private fun notificationPendingIntent(
        notificationId: Int,
        targetChannelId: String?,
        targetChannelType: Int?,
        title: String,
        body: String,
        timestamp: Int?,
        messageSeq: Int?,
    ): PendingIntent {
        // The app's own launch intent carries the conversation in extras so the opened activity
        // can route to it; missing values are written as empty string or 0.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val intent = launchIntent?.apply {
            putExtra("simple_im.extra.CHANNEL_ID", targetChannelId.orEmpty())
            putExtra("simple_im.extra.CHANNEL_TYPE", targetChannelType ?: 0)
            putExtra("simple_im.extra.TITLE", title)
            putExtra("simple_im.extra.BODY", body)
            putExtra("simple_im.extra.TIMESTAMP", timestamp ?: 0)
            putExtra("simple_im.extra.MESSAGE_SEQ", messageSeq ?: 0)
        } ?: Intent()
        // Android 12+ requires an explicit mutability flag; FLAG_UPDATE_CURRENT swaps in the new
        // extras when an intent with the same request code already exists.
        return PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Returns null on any failure: bad status, oversize body, undecodable data or an exception, so
     * callers just keep the text-only notification.
     */
    private fun downloadAvatar(url: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = AVATAR_TIMEOUT_MS
                readTimeout = AVATAR_TIMEOUT_MS
                instanceFollowRedirects = true
            }
            if (connection.responseCode !in 200..299) return null
            // contentLengthLong is -1 when the server sends no length, which passes here; the read
            // loop then enforces the same cap.
            if (connection.contentLengthLong > MAX_AVATAR_BYTES) return null
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Counts the bytes actually read; returning from inside use closes the stream,
                    // and the finally block still disconnects.
                    if (total > MAX_AVATAR_BYTES) return null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            // Fits the longest side to MAX_AVATAR_DIMENSION: a 1024x512 image gives min(0.25, 0.5)
            // = 0.25 and becomes 256x128; smaller images give a scale of 1 or more and are kept
            // unscaled.
            val scale = min(
                MAX_AVATAR_DIMENSION.toFloat() / original.width.toFloat(),
                MAX_AVATAR_DIMENSION.toFloat() / original.height.toFloat(),
            )
            if (scale >= 1f) {
                original
            } else {
                val scaled = Bitmap.createScaledBitmap(
                    original,
                    max(1, (original.width * scale).toInt()),
                    max(1, (original.height * scale).toInt()),
                    true,
                )
                // createScaledBitmap can hand back the same instance, which must not be recycled
                // since it is returned.
                if (scaled != original) original.recycle()
                scaled
            }
        } catch (e: Exception) {
            null
        } finally {
            // Disconnect errors are ignored so they cannot replace the result already chosen.
            try {
                connection?.disconnect()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Converts seconds to milliseconds for MessagingStyle; converting to Long first avoids Int
     * overflow, e.g. 60 becomes 60000 and null becomes 0.
     */
    private fun normalizeTimestamp(timestamp: Int?): Long {
        val seconds = timestamp ?: 0
        return seconds.toLong() * 1000L
    }

    fun setBadge(count: Int) {
        setLauncherBadge(count)
    }

    /**
     * Only matches notifications posted without an explicit notificationId, because it recomputes
     * the conversation-derived id.
     */
    fun cancelConversationNotification(channelId: String?, channelType: Int?) {
        val id = conversationNotificationId(channelId, channelType)
        synchronized(notificationGenerations) {
            notificationGenerations.remove(id)
            notificationManager.cancel(id)
        }
    }

    private fun conversationNotificationId(channelId: String?, channelType: Int?): Int {
        // Example: channel "abc" and type 1 hash the key "abc:1"; masking the sign bit keeps the
        // id non-negative, and null inputs give the key ":0".
        return "${channelId.orEmpty()}:${channelType ?: 0}".hashCode() and 0x7fffffff
    }

    private fun setLauncherBadge(count: Int) {
        // Negative counts are clamped to 0 before reaching any launcher.
        val safeCount = max(0, count)
        applyHuaweiLauncherBadge(safeCount)
        applyXiaomiLauncherBadge(safeCount)
    }

    private fun applyHuaweiLauncherBadge(count: Int) {
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        // Runs only when Build.MANUFACTURER contains one of the two checked names; any provider
        // failure is swallowed by runCatching.
        if (!manufacturer.contains("huawei") && !manufacturer.contains("honor")) return
        runCatching {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // Without a launcher component there is nothing to badge, so the method returns early.
            val component = launchIntent?.component ?: return
            val extras = Bundle().apply {
                putString("package", context.packageName)
                putString("class", component.className)
                putInt("badgenumber", count)
            }
            context.contentResolver.call(HUAWEI_BADGE_URI, "change_badge", null, extras)
        }
    }

    private fun applyXiaomiLauncherBadge(count: Int) {
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        if (!manufacturer.contains("xiaomi") && !manufacturer.contains("redmi")) return
        // The broadcast is sent only when that launcher package is the current default home app.
        if (homeLauncherPackage() != MIUI_LAUNCHER_PACKAGE) return
        runCatching {
            val intent = Intent(MIUI_BADGE_ACTION).apply {
                putExtra("android.intent.extra.update_application_component_name", launcherComponentName())
                // A count of 0 sends an empty string, which the launcher reads as clearing the
                // badge.
                putExtra(
                    "android.intent.extra.update_application_message_text",
                    if (count > 0) count.toString() else "",
                )
                setPackage(MIUI_LAUNCHER_PACKAGE)
            }
            context.sendBroadcast(intent)
        }
    }

    // MIUI keeps its own message count on a hidden extraNotification object.
    private fun applyMiuiMessageCount(notification: Notification, count: Int) {
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        if (!manufacturer.contains("xiaomi") && !manufacturer.contains("redmi")) return
        // A missing field or method throws inside runCatching and is ignored, leaving the
        // notification as built.
        runCatching {
            val field = notification.javaClass.getDeclaredField("extraNotification")
            field.isAccessible = true
            val extraNotification = field.get(notification) ?: return
            extraNotification.javaClass
                .getDeclaredMethod("setMessageCount", Int::class.javaPrimitiveType)
                .invoke(extraNotification, max(0, count))
        }
    }

    private fun launcherComponentName(): String {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Gives the "package/class" flattened form, or the package name alone if the app has no
        // launch activity.
        return launchIntent?.component?.flattenToString() ?: context.packageName
    }

    /**
     * Resolves the default home activity; null when none resolves.
     */
    private fun homeLauncherPackage(): String? {
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return context.packageManager
            .resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo
            ?.packageName
    }

    /**
     * Returns null when no token is stored; the package name is sent under two keys and device_id
     * is the system ANDROID_ID.
     */
    fun currentToken(channelId: String?): Map<String, Any?>? {
        val token = PushTokenStore.current(context) ?: return null
        return mapOf(
            "platform" to "android",
            "vendor" to token.vendor,
            "device_token" to token.deviceToken,
            "package_name" to context.packageName,
            "bundle_id" to context.packageName,
            "channel_id" to normalizedChannelId(channelId),
            "device_id" to Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            ),
        )
    }

    fun clearBadgeAndNotifications() {
        // Clearing the generations under the lock before cancelAll stops any pending avatar
        // download from reposting afterwards.
        synchronized(notificationGenerations) {
            notificationGenerations.clear()
            notificationManager.cancelAll()
        }
        setLauncherBadge(0)
    }

    /**
     * Only drops the stored token; posted notifications and badges are left alone.
     */
    fun clearToken() {
        PushTokenStore.clear(context)
    }

    private fun normalizedChannelId(channelId: String?): String {
        return channelId
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_MESSAGE_CHANNEL_ID
    }

    private fun defaultNotificationSoundUri(): Uri {
        return Settings.System.DEFAULT_NOTIFICATION_URI
    }

    @Suppress("DEPRECATION")
    private fun messageAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }

    /**
     * State here is shared by every PushTokenManager instance in the process.
     */
    companion object {
        const val DEFAULT_MESSAGE_CHANNEL_ID = "simple_im_message_v2"
        private const val SILENT_MESSAGE_CHANNEL_ID = "simple_im_foreground_message_v1"
        /**
         * Applied separately to connecting and to each read.
         */
        private const val AVATAR_TIMEOUT_MS = 3_000
        /**
         * 2 MiB cap, checked against both the declared length and the bytes actually read.
         */
        private const val MAX_AVATAR_BYTES = 2L * 1024 * 1024
        private const val MAX_AVATAR_DIMENSION = 256
        private const val MIUI_LAUNCHER_PACKAGE = "com.miui.home"
        private const val MIUI_BADGE_ACTION = "android.intent.action.APPLICATION_MESSAGE_UPDATE"
        private val HUAWEI_BADGE_URI = Uri.parse("content://com.huawei.android.launcher.settings/badge/")
        /**
         * Two worker threads handle avatar downloads, so at most two run at once.
         */
        private val avatarExecutor = Executors.newFixedThreadPool(2)
        /**
         * Sized in bytes via byteCount: a 256x256 ARGB_8888 avatar takes 262144 bytes, so about 16
         * such avatars fit in the 4 MiB budget.
         */
        private val avatarCache = object : LruCache<String, Bitmap>(4 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }
        /**
         * Incremented for every post, so each post's generation is unique across all instances.
         */
        private val notificationGeneration = AtomicLong()
        /**
         * Maps notification id to the generation of its latest post; it is also the lock object
         * for reposts and cancels.
         */
        private val notificationGenerations = ConcurrentHashMap<Int, Long>()
    }
}
