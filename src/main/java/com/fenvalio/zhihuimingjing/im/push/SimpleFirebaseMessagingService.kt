/*
 * Routes Firebase Cloud Messaging callbacks by the stored push mode: in "jiguang" mode, tokens and
 * messages go to the JPush plugin base class; otherwise, tokens go to VendorPushTokenSink as
 * "fcm".
 */
package com.fenvalio.zhihuimingjing.im.push

import cn.jpush.android.service.PluginFCMMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.fenvalio.zhihuimingjing.im.PushModeStore
import com.fenvalio.zhihuimingjing.im.VendorPushTokenSink

class SimpleFirebaseMessagingService : PluginFCMMessagingService() {
    override fun onNewToken(token: String) {
        if (PushModeStore.activeMode(applicationContext) == "jiguang") return super.onNewToken(token)
        VendorPushTokenSink.accept(applicationContext, "fcm", token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Outside "jiguang" mode, incoming messages are dropped.
        if (PushModeStore.activeMode(applicationContext) == "jiguang") super.onMessageReceived(message)
    }
}
