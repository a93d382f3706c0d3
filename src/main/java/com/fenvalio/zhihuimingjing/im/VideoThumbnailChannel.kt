/*
 * Answers the Flutter channel's "createThumbnail" call by writing one still frame of a local video
 * as a JPEG in the app cache, then replying with its absolute path. register reads the path, size
 * limits and quality from the call, using defaults of 512, 512 and 82, and hands the work to the
 * shared single-thread executor. createThumbnail grabs the frame near THIRD_FRAME_TIME_US, shrinks
 * it through scaleBitmap and encodes it. It releases the retriever on every exit.
 */
package com.fenvalio.zhihuimingjing.im

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class VideoThumbnailChannel(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun register(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
            .setMethodCallHandler { call, result ->
                if (call.method != "createThumbnail") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                // A missing path becomes "", which the require in createThumbnail rejects, so the
                // caller gets a thumbnail_failed error.
                val videoPath = call.argument<String>("path").orEmpty()
                val maxWidth = call.argument<Int>("maxWidth") ?: 512
                val maxHeight = call.argument<Int>("maxHeight") ?: 512
                val quality = call.argument<Int>("quality") ?: 82
                // Any exception, including the require and check failures below, becomes a
                // "thumbnail_failed" error. The Dart caller always gets a reply. The thumbnail is
                // made on a background thread and the reply is posted back to the main thread.
                thumbnailExecutor.execute {
                    runCatching {
                        createThumbnail(
                            videoPath = videoPath,
                            maxWidth = maxWidth,
                            maxHeight = maxHeight,
                            quality = quality,
                        )
                    }.onSuccess { path ->
                        mainHandler.post { result.success(path) }
                    }.onFailure { error ->
                        mainHandler.post { result.error("thumbnail_failed", error.message, null) }
                    }
                }
            }
    }

    private fun createThumbnail(
        videoPath: String,
        maxWidth: Int,
        maxHeight: Int,
        quality: Int,
    ): String {
        require(videoPath.isNotBlank()) { "Video path is empty" }
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            // OPTION_CLOSEST asks for the frame nearest the given time rather than a nearby sync
            // frame. A null frame fails the checkNotNull.
            val frame = checkNotNull(
                retriever.getFrameAtTime(
                    THIRD_FRAME_TIME_US,
                    MediaMetadataRetriever.OPTION_CLOSEST,
                ),
            ) { "Cannot read video third frame" }
            val scaled = scaleBitmap(frame, maxWidth, maxHeight)
            // scaleBitmap may return the same object, so the source is recycled only when a new
            // bitmap has replaced it.
            if (scaled !== frame) frame.recycle()
            val output = File(context.cacheDir, "simple_im_video_cover_${System.currentTimeMillis()}.jpg")
            // use closes the stream even when the check throws. The quality is clamped, so 0
            // becomes 1 and 150 becomes 100.
            FileOutputStream(output).use { stream ->
                check(
                    scaled.compress(
                        Bitmap.CompressFormat.JPEG,
                        quality.coerceIn(1, 100),
                        stream,
                    ),
                ) { "Cannot encode video thumbnail" }
            }
            scaled.recycle()
            return output.absolutePath
        } finally {
            retriever.release()
        }
    }

    private fun scaleBitmap(source: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        // Non-positive source or limit sizes leave the frame unscaled.
        if (source.width <= 0 || source.height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return source
        }
        // The frame is fitted inside both limits with its aspect ratio kept. For example,
        // 1920x1080 into 512x512 gives scale min(0.267, 0.474) = 0.267 and a 512x288 result.
        val scale = minOf(
            maxWidth.toFloat() / source.width.toFloat(),
            maxHeight.toFloat() / source.height.toFloat(),
        )
        // Frames are never upscaled, so a 320x240 frame under 512x512 limits is returned as it is.
        if (scale >= 1f) return source
        // coerceAtLeast(1) keeps a very thin frame valid, since 4000x1 scaled by 0.128 would
        // otherwise round its height to 0.
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).roundToInt().coerceAtLeast(1),
            (source.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    private companion object {
        const val CHANNEL_NAME = "simple_im/video_thumbnail"
        const val THIRD_FRAME_TIME_US = 66_667L

        /**
         * One thread, so thumbnails are made one at a time.
         */
        val thumbnailExecutor = Executors.newSingleThreadExecutor()
    }
}
