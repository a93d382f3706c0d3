/*
 * Checks createThumbnail on the "simple_im/video_thumbnail" channel. A frame registered with the
 * shadow media retriever is expected back as the path of a JPEG in the cache directory, scaled to
 * maxHeight 256. A blank path is expected to fail with thumbnail_failed.
 */
package com.fenvalio.zhihuimingjing.im

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowMediaMetadataRetriever

class VideoThumbnailTest : AppTestBase() {
    private var repliedAtOnce = false

    private fun createThumbnail(path: String) =
        messenger.send("simple_im/video_thumbnail", "createThumbnail", mapOf("path" to path, "maxHeight" to 256)) { replied ->
            repliedAtOnce = replied()
            eventually(replied)
        }

    @Test
    fun createThumbnailWritesTheScaledFrameAsJpeg() {
        launch()
        ShadowMediaMetadataRetriever.addFrame("/videos/clip.mp4", 66_667L, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))
        val path = createThumbnail("/videos/clip.mp4").value as String
        // The frame is read and encoded off the main thread, so the reply comes after the handler returns.
        assertFalse(repliedAtOnce)
        assertEquals(app.cacheDir.path, java.io.File(path).parent)
        val options = BitmapFactory.Options()
        BitmapFactory.decodeFile(path, options)
        // Scaling keeps the aspect ratio: 1920 * 256 / 1080 = 455.1, so a 1920 by 1080 frame
        // becomes 455 by 256.
        assertEquals(listOf(455, 256), listOf(options.outWidth, options.outHeight))
        // The first two bytes must be the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), java.io.File(path).readBytes().take(2).map { it.toInt() and 0xFF })

        assertEquals("thumbnail_failed", createThumbnail(" ").errorCode)
    }
}
