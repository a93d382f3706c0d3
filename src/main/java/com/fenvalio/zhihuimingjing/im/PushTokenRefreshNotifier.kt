package com.fenvalio.zhihuimingjing.im

import android.content.Context
import android.os.Handler
import io.flutter.plugin.common.MethodChannel

/**
 * Tells Dart that the stored token changed. Until MainActivity attaches its push channel there is
 * nobody to tell, so nothing is sent.
 */
object PushTokenRefreshNotifier {
    @Volatile
    private var channel: MethodChannel? = null

    fun attach(channel: MethodChannel) {
        this.channel = channel
    }

    fun notify(context: Context) {
        val target = channel ?: return
        // Vendor callbacks arrive on any thread; channels are used on the main thread only.
        Handler(context.mainLooper).post { target.invokeMethod("pushTokenRefreshed", null) }
    }
}
