/*
 * Hands every new Huawei HMS push token to VendorPushTokenSink under the "huawei" tag and discards
 * incoming data messages unprocessed.
 */
package com.fenvalio.zhihuimingjing.im.push

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.fenvalio.zhihuimingjing.im.VendorPushTokenSink

class HuaweiPushService : HmsMessageService() {
    override fun onNewToken(token: String) {
        VendorPushTokenSink.accept(applicationContext, "huawei", token)
    }
    override fun onMessageReceived(message: RemoteMessage) = Unit
}
