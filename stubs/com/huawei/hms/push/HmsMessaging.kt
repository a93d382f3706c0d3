// Stand-in for Huawei's HmsMessaging. Turning push off stops HMS Core from showing this app's
// notifications; that display is not part of this project, so it does nothing here.
package com.huawei.hms.push

import android.content.Context

class HmsMessaging private constructor() {
    fun turnOffPush() = Unit

    companion object {
        fun getInstance(context: Context) = HmsMessaging()
    }
}
