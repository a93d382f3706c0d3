// Stand-in for Xiaomi's PushMessageReceiver: the callbacks through which MiPush reports command
// results and messages. The MiPush service's own broadcasts are not decoded here.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit

    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) = Unit

    open fun onCommandResult(context: Context, message: MiPushCommandMessage) = Unit

    open fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) = Unit

    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) = Unit
}
