/*
 * Forwards each new Honor push token to VendorPushTokenSink tagged "honor"; incoming data messages
 * are received and ignored.
 */
package com.fenvalio.zhihuimingjing.im.push

import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg
import com.fenvalio.zhihuimingjing.im.VendorPushTokenSink

class HonorPushService : HonorMessageService() {
    override fun onNewToken(token: String) {
        VendorPushTokenSink.accept(applicationContext, "honor", token)
    }
    override fun onMessageReceived(message: HonorPushDataMsg) = Unit
}
