/*
 * A runnable walkthrough rather than a check. It boots the application and MainActivity on a faked
 * Xiaomi device with notifications allowed, then plays Dart by sending a fixed list of calls over
 * both channels, printing each call with its reply. Afterwards it prints every call the app made
 * toward Dart. There are no assertions, so it fails only if something throws.
 */
package com.fenvalio.zhihuimingjing.im

import android.Manifest
import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * The start: Robolectric, the Android host here, boots SimpleImApplication and MainActivity on a
 * Xiaomi device; this plays Dart's part over both channels and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        ShadowBuild.setManufacturer("Xiaomi")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // package_name is the app's own package. VendorPushTest expects any other value to stop
        // with package_name_mismatch.
        val xiaomi = mapOf("enabled" to true, "app_id" to "id", "app_key" to "key", "package_name" to app.packageName)
        val calls = listOf(
            "simple_im/push" to ("initializeVendorPush" to mapOf("enabled" to true, "vendors" to mapOf("xiaomi" to xiaomi))),
            "simple_im/push" to ("currentToken" to null),
            "simple_im/push" to ("showMessageNotification" to mapOf("targetChannelId" to "alice", "targetChannelType" to 1, "body" to "Hi")),
            "simple_im/push" to ("setBadge" to mapOf("count" to 1)),
            "simple_im/video_thumbnail" to ("createThumbnail" to mapOf("path" to "/sdcard/clip.mp4")),
            "simple_im/push" to ("unknownMethod" to null),
        )
        // Registers a 1280 by 720 frame for the path so that createThumbnail has a picture to
        // read.
        ShadowMediaMetadataRetriever.addFrame("/sdcard/clip.mp4", 66_667L, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
        for ((channel, call) in calls) {
            // Some replies, such as the thumbnail's, come later, so the callback idles the main
            // looper until replied() reports an answer.
            println("Dart -> $channel.${call.first}(${call.second ?: ""})\n    <- ${dart.send(channel, call.first, call.second) { replied ->
                while (!replied()) ShadowLooper.idleMainLooper()
            }}")
        }
        // Runs anything still posted, such as refresh notices, before the calls toward Dart are
        // printed.
        ShadowLooper.idleMainLooper()
        dart.invokedTowardDart.forEach { (channel, call) -> println("App -> Dart $channel.${call.method}(${call.arguments ?: ""})") }
    }
}
