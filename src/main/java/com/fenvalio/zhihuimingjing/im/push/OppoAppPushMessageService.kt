/*
 * Receives OPPO data messages through the push SDK callback service and drops each one without
 * handling.
 */
package com.fenvalio.zhihuimingjing.im.push

import android.content.Context
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService

class OppoAppPushMessageService : DataMessageCallbackService() {
    override fun processMessage(context: Context, message: DataMessage) = Unit
}
