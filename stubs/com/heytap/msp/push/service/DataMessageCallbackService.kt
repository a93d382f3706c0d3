// Stand-in for OPPO's DataMessageCallbackService: the Service that OPPO's push service hands data
// messages to.
package com.heytap.msp.push.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.heytap.msp.push.mode.DataMessage

open class DataMessageCallbackService : Service() {
    open fun processMessage(context: Context, message: DataMessage) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
