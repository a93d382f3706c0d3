/*
 * Forwards the vivo registration id to VendorPushTokenSink. On a notification tap, it opens the
 * app via VendorPushMessageHandler.open with the message's skipContent; pass-through messages are
 * ignored.
 */
package com.fenvalio.zhihuimingjing.im.push

import android.content.Context
import com.fenvalio.zhihuimingjing.im.VendorPushTokenSink
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushReceiver : OpenClientPushMessageReceiver() {
    override fun onReceiveRegId(context: Context, regId: String) {
        VendorPushTokenSink.accept(context, "vivo", regId)
    }

    override fun onTransmissionMessage(context: Context, message: UnvarnishedMessage) = Unit

    override fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) {
        // Taps are ignored unless vivo is the currently active vendor.
        if (VendorPushTokenSink.activeVendor(context) != "vivo") return
        VendorPushMessageHandler.open(context, message.skipContent)
    }
}
