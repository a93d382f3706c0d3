// Stand-in for Honor's HonorMessageService: the Service that Honor's push service hands new
// tokens and data messages to.
package com.hihonor.push.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class HonorMessageService : Service() {
    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: HonorPushDataMsg) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
