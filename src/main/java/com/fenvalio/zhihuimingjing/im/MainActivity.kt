/*
 * Connects the Flutter side to the app's push and thumbnail code. configureFlutterEngine registers
 * the video thumbnail channel and a "simple_im/push" MethodChannel. That channel's handler sends
 * each method name to one shared PushTokenManager, to VendorPushInitializer or to PushModeStore,
 * and answers each call once, with notImplemented for unknown names. The same channel goes to
 * PushTokenRefreshNotifier and into pushChannel, so native code can call Dart back on it. On
 * create and on each new intent, notification extras are filtered and forwarded to Dart as
 * "notificationOpened", which only works once configureFlutterEngine has stored the channel.
 */
package com.fenvalio.zhihuimingjing.im

import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Stays null until configureFlutterEngine runs; while it is null, sendNotificationOpened sends
     * nothing.
     */
    private var pushChannel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        VideoThumbnailChannel(this).register(flutterEngine)
        // One manager serves every call on this channel for as long as the engine lives.
        val pushTokenManager = PushTokenManager(this)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PUSH_CHANNEL_NAME)
        // Each method is named as the Kotlin function and takes its parameter names as keys.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "initializeVendorPush" -> {
                    // The mode is saved before initializing, so it stays recorded even when
                    // initialization reports a failure reason.
                    PushModeStore.select(this, "vendor")
                    // A non-map argument becomes null through as?, so the manager gets no
                    // configuration instead of the call throwing a ClassCastException.
                    @Suppress("UNCHECKED_CAST")
                    result.success(pushTokenManager.initializeVendorPush(call.arguments as? Map<String, Any?>))
                }
                "ensureMessageChannel" -> {
                    pushTokenManager.ensureMessageChannel(call.argument("channelId"))
                    result.success(null)
                }
                "showMessageNotification" -> {
                    showMessageNotification(pushTokenManager, call)
                    result.success(null)
                }
                "setBadge" -> {
                    // A missing count becomes 0, and negative counts pass through unchanged.
                    pushTokenManager.setBadge(call.argument<Int>("count") ?: 0)
                    result.success(null)
                }
                "cancelConversationNotification" -> {
                    pushTokenManager.cancelConversationNotification(
                        call.argument("channelId"),
                        call.argument("channelType"),
                    )
                    result.success(null)
                }
                "currentToken" -> result.success(pushTokenManager.currentToken(call.argument("channelId")))
                "clearBadgeAndNotifications" -> {
                    pushTokenManager.clearBadgeAndNotifications()
                    result.success(null)
                }
                "clearToken" -> {
                    pushTokenManager.clearToken()
                    result.success(null)
                }
                "initializeJiguangFirebase" -> {
                    // Missing arguments become empty strings through orEmpty, so the initializer
                    // always gets four non-null values.
                    PushModeStore.select(this, "jiguang")
                    result.success(
                        VendorPushInitializer.initializeJiguangFirebase(
                            this,
                            call.argument<String>("apiKey").orEmpty(),
                            call.argument<String>("applicationID").orEmpty(),
                            call.argument<String>("projectID").orEmpty(),
                            call.argument<String>("senderID").orEmpty(),
                        ),
                    )
                }
                "disableAll" -> {
                    // VendorPushTest expects this call to remove both the stored token and the
                    // saved setup, so a later restart has nothing to replay.
                    VendorPushInitializer(this).disableAll()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        // From here on, token changes reported from any thread reach Dart on this channel. Before
        // this point, PushTokenRefreshNotifier drops them.
        PushTokenRefreshNotifier.attach(channel)
        pushChannel = channel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate attaches the Flutter engine and runs configureFlutterEngine, so
        // pushChannel already exists when the launch intent's extras are sent.
        super.onCreate(savedInstanceState)
        sendNotificationOpened(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later reads of intent return it instead of the one that
        // first started the activity.
        setIntent(intent)
        sendNotificationOpened(intent)
    }

    private fun showMessageNotification(pushTokenManager: PushTokenManager, call: MethodCall) {
        // Missing keys reach the manager as null. Only playSound gets a default here (true).
        pushTokenManager.showMessageNotification(
            channelId = call.argument("channelId"),
            title = call.argument("title"),
            body = call.argument("body"),
            senderName = call.argument("senderName"),
            senderAvatar = call.argument("senderAvatar"),
            notificationId = call.argument("notificationId"),
            targetChannelId = call.argument("targetChannelId"),
            targetChannelType = call.argument("targetChannelType"),
            timestamp = call.argument("timestamp"),
            messageSeq = call.argument("messageSeq"),
            badge = call.argument("badge"),
            playSound = call.argument<Boolean>("playSound") ?: true,
        )
    }

    /**
     * A tap on a notification starts this activity with the conversation's extras: the app's own
     * simple_im.extra.* values, or a vendor payload under "data". Dart gets them as a map.
     */
    private fun sendNotificationOpened(intent: Intent?) {
        // A launch without extras returns here, so an ordinary start sends nothing to Dart.
        val extras = intent?.extras ?: return
        // The deprecated Bundle.get is used because it returns an extra of any type, and the
        // forwarded map mixes strings and numbers.
        @Suppress("DEPRECATION")
        val opened = extras.keySet()
            .filter { it == "data" || it.startsWith("simple_im.extra.") }
            .associateWith { extras.get(it) }
        // Example: extras {data: "{...}", foo: 1} send only {data: "{...}"}, while extras with no
        // matching key send nothing.
        if (opened.isNotEmpty()) pushChannel?.invokeMethod("notificationOpened", opened)
    }

    private companion object {
        const val PUSH_CHANNEL_NAME = "simple_im/push"
    }
}
