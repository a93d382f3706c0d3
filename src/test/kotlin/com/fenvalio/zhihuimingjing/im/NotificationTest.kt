/*
 * Tests the notification side of the push channel against Robolectric's NotificationManager. It
 * covers posting with fallbacks, choosing a channel by sound and foreground state, avatar download
 * with a size cap, channel creation, cancelling, badge broadcasts, and the route from a tapped
 * notification back to Dart. show fills targetChannelId c1 and type 1 so that each call addresses
 * one conversation. The vendor tests call the receivers and VendorPushMessageHandler directly
 * instead of going through the channel.
 */
package com.fenvalio.zhihuimingjing.im

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.fenvalio.zhihuimingjing.im.push.VendorPushMessageHandler
import com.fenvalio.zhihuimingjing.im.push.VivoPushReceiver
import com.fenvalio.zhihuimingjing.im.push.XiaomiPushReceiver
import com.sun.net.httpserver.HttpServer
import com.vivo.push.model.UPSNotificationMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTestBase() {
    /**
     * Pairs passed by the caller override the defaults, because mapOf keeps the last value for a
     * repeated key.
     */
    private fun show(vararg arguments: Pair<String, Any?>) =
        push("showMessageNotification", mapOf("targetChannelId" to "c1", "targetChannelType" to 1, *arguments))

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun showMessageNotificationPostsWithFallbacksChannelAndBadge() {
        launch()
        // A blank title is expected to fall back to the sender name and a missing body to the
        // default text. A badge of 3 shows up as the notification number.
        show("title" to " ", "senderName" to "Alice", "badge" to 3)
        val posted = notifications().single()
        assertEquals("Alice", posted.title)
        assertEquals("收到一条新消息", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(PushTokenManager.DEFAULT_MESSAGE_CHANNEL_ID, posted.channelId)
        assertEquals(3, posted.number)

        // With no sound while the activity is started, the silent foreground channel is expected.
        // The same conversation replaces the earlier notification, so single() still holds.
        show("playSound" to false)
        assertEquals("simple_im_foreground_message_v1", notifications().single().channelId)
        // Stopping the activity brings the started count to zero, so the app counts as in the
        // background and the default channel is expected even with playSound false.
        activity.pause().stop()
        show("playSound" to false)
        assertEquals(PushTokenManager.DEFAULT_MESSAGE_CHANNEL_ID, notifications().single().channelId)

        // With the permission refused, nothing is posted for c2, and the c1 notification is all
        // that remains.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        show("targetChannelId" to "c2")
        assertEquals(1, notifications().size)
    }

    @Test
    fun avatarFromTheServerBecomesTheLargeIconUnlessOverTheCap() {
        // A 512 by 256 PNG, served below as the small avatar.
        val png = ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(512, 256, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Released after the oversized response has been attempted, so the test knows the download
        // was tried before it checks the icon.
        val oversizeServed = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/avatar.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.createContext("/huge.png") { exchange ->
            runCatching {
                // Declares and sends one byte past 2 MiB (2 * 1024 * 1024 + 1 = 2097153).
                // runCatching keeps a failed write from skipping countDown.
                exchange.sendResponseHeaders(200, 2L * 1024 * 1024 + 1)
                exchange.responseBody.use { it.write(png + ByteArray(2 * 1024 * 1024 + 1 - png.size)) }
            }
            oversizeServed.countDown()
        }
        server.start()
        try {
            launch()
            val base = "http://127.0.0.1:${server.address.port}"
            show("senderAvatar" to "$base/huge.png")
            assertTrue(oversizeServed.await(5, TimeUnit.SECONDS))
            // A short wait gives a late icon update time to land before the test asserts that none
            // came.
            Thread.sleep(200)
            assertNull(notifications().single().getLargeIcon())
            show("senderAvatar" to "$base/avatar.png")
            // The icon arrives asynchronously, so the test polls for it instead of asserting at
            // once.
            eventually { notifications().single().getLargeIcon() != null }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun ensureMessageChannelCreatesTheMessageAndSilentChannels() {
        launch()
        push("ensureMessageChannel", mapOf("channelId" to "custom"))
        // The named channel is expected to have a sound and the foreground channel to have none.
        assertNotNull(notificationManager.getNotificationChannel("custom").sound)
        assertNull(notificationManager.getNotificationChannel("simple_im_foreground_message_v1").sound)
    }

    @Test
    fun cancelClearAndBadge() {
        launch()
        show()
        show("targetChannelId" to "c2")
        // Only c1's notification is cancelled. The CHANNEL_ID extra saved in each content intent
        // shows which notification remains.
        push("cancelConversationNotification", mapOf("channelId" to "c1", "channelType" to 1))
        assertEquals(listOf("c2"), notifications().map { savedExtra(it.contentIntent) })
        push("clearBadgeAndNotifications")
        assertTrue(notifications().isEmpty())

        // A Xiaomi maker with com.miui.home as the resolved home app makes setBadge send the
        // launcher broadcast checked below.
        device("Xiaomi")
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.miui.home"; name = "Home" } },
        )
        // A negative count is expected to give an empty badge text. The broadcast also names
        // MainActivity as its component.
        push("setBadge", mapOf("count" to -4))
        val badge = shadowOf(app).broadcastIntents.last()
        assertEquals("", badge.getStringExtra("android.intent.extra.update_application_message_text"))
        assertEquals(
            ComponentName(app, MainActivity::class.java).flattenToString(),
            badge.getStringExtra("android.intent.extra.update_application_component_name"),
        )
    }

    private fun savedExtra(pendingIntent: android.app.PendingIntent) =
        shadowOf(pendingIntent).savedIntent.getStringExtra("simple_im.extra.CHANNEL_ID")

    @Test
    fun tapOnTheAppsNotificationHandsTheConversationToDart() {
        launch()
        show("title" to "Hi", "timestamp" to 1_700_000_000)
        // Sending the content intent records a started activity, and launch then uses it as the
        // launch intent, the way a real tap would.
        notifications().single().contentIntent.send()
        launch(shadowOf(app).nextStartedActivity)
        val opened = toDart("notificationOpened").single() as Map<*, *>
        assertEquals("c1", opened["simple_im.extra.CHANNEL_ID"])
        assertEquals(1, opened["simple_im.extra.CHANNEL_TYPE"])
        assertEquals("Hi", opened["simple_im.extra.TITLE"])
        // The extras keep their types, so channel type and timestamp arrive as numbers.
        assertEquals(1_700_000_000, opened["simple_im.extra.TIMESTAMP"])
    }

    @Test
    fun vendorNotificationClickOpensTheAppForTheActiveVendorOnly() {
        val payload = """{"channel_id":"c1","channel_type":1}"""
        // Only the vendor selected in VendorPushTokenSink may open the app from a click.
        VendorPushTokenSink.select(app, "vivo")
        VivoPushReceiver().onNotificationMessageClicked(app, UPSNotificationMessage(payload))
        launch(shadowOf(app).nextStartedActivity)
        // A vendor click arrives as the raw payload under "data", not split into simple_im.extra.*
        // keys.
        assertEquals(listOf(mapOf("data" to payload)), toDart("notificationOpened"))

        VendorPushTokenSink.select(app, "xiaomi")
        // The Xiaomi extras map is expected to become a JSON string under "data". The activity
        // already exists, so newIntent delivers it through onNewIntent.
        XiaomiPushReceiver().onNotificationMessageClicked(app, MiPushMessage(null, mapOf("channel_id" to "c2")))
        activity.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals(mapOf("data" to """{"channel_id":"c2"}"""), toDart("notificationOpened").last())

        // vivo is no longer the selected vendor, so its click starts nothing.
        VivoPushReceiver().onNotificationMessageClicked(app, UPSNotificationMessage(payload))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun vendorPayloadPostsTheConversationsNotification() {
        // Four payload shapes the handler is expected to unwrap: flat fields, target_* keys under
        // data, fields under app_message, and a JSON string inside skipContent. A channel_type of
        // "1" given as a string is accepted too.
        val payloads = mapOf(
            "plain" to """{"channel_id":"c1","channel_type":"1","title":"plain"}""",
            "data" to """{"data":{"target_channel_id":"c1","target_channel_type":1,"title":"data"}}""",
            "app_message" to """{"app_message":{"channel_id":"c1","channel_type":1,"title":"app_message"}}""",
            "skipContent" to """{"skipContent":"{\"channel_id\":\"c1\",\"channel_type\":1,\"title\":\"skipContent\"}"}""",
        )
        // Every payload addresses c1 with type 1, so each one replaces the last and single() sees
        // the newest title.
        for ((title, payload) in payloads) {
            VendorPushMessageHandler.handle(app, payload)
            assertEquals(title, notifications().single().title)
        }
        // A null title is expected to fall back to sender_name, and a null notification_channel_id
        // to the default channel.
        VendorPushMessageHandler.handle(app, """{"channel_id":"c1","channel_type":1,"title":null,"sender_name":"Bob","notification_channel_id":null}""")
        assertEquals(listOf("Bob", PushTokenManager.DEFAULT_MESSAGE_CHANNEL_ID), notifications().single().let { listOf(it.title, it.channelId) })
        // Clearing first means any notification seen afterwards must come from the inputs below.
        PushTokenManager(app).cancelConversationNotification("c1", 1)
        // None of these may post: a missing channel type, a missing channel id, blank text, a
        // payload padded past 64 KiB, and truncated JSON.
        listOf(
            """{"channel_id":"c1"}""",
            """{"channel_type":1}""",
            " ",
            """{"channel_id":"c1","channel_type":1,"pad":"${"x".repeat(64 * 1024)}"}""",
            """{"channel_id":""",
        ).forEach { VendorPushMessageHandler.handle(app, it) }
        assertTrue(notifications().isEmpty())
    }
}
