// Stand-in for vivo's OpenClientPushMessageReceiver: the callbacks through which vivo's push
// service reports the regId, messages and clicks. Its own broadcasts are not decoded here.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage

abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit

    open fun onReceiveRegId(context: Context, regId: String) = Unit

    open fun onTransmissionMessage(context: Context, message: UnvarnishedMessage) = Unit

    open fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) = Unit
}
