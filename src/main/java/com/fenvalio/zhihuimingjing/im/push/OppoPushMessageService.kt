/*
 * Accepts OPPO data messages via the compatible callback service base class and discards each one
 * unprocessed.
 */
package com.fenvalio.zhihuimingjing.im.push

import android.content.Context
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService

class OppoPushMessageService : CompatibleDataMessageCallbackService() {
    override fun processMessage(context: Context, message: DataMessage) = Unit
}
