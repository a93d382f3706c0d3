/*
 * Saves the Mi Push registration id from successful register results. On a notification tap while
 * xiaomi is the active vendor, it opens the app from the message content or extras; pass-through
 * messages are ignored.
 */
package com.fenvalio.zhihuimingjing.im.push

import android.content.Context
import com.fenvalio.zhihuimingjing.im.VendorPushTokenSink
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import org.json.JSONObject

class XiaomiPushReceiver : PushMessageReceiver() {
    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        saveRegistration(context, message)
    }

    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        saveRegistration(context, message)
    }

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) = Unit

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        if (VendorPushTokenSink.activeVendor(context) != "xiaomi") return
        // Null or blank content falls back to the extras map serialized as JSON; null extras give
        // "{}", which open rejects for lacking a channel id.
        val payload = message.content?.takeIf { it.isNotBlank() }
            ?: JSONObject(message.extra ?: emptyMap<String, String>()).toString()
        VendorPushMessageHandler.open(context, payload)
    }

    private fun saveRegistration(context: Context, message: MiPushCommandMessage) {
        // Only register commands with result code 0 are saved; the id is the first command
        // argument, or empty if absent.
        if (message.command == "register" && message.resultCode == 0L) {
            VendorPushTokenSink.accept(context, "xiaomi", message.commandArguments?.firstOrNull().orEmpty())
        }
    }
}
