// Stand-in for Xiaomi's MiPush client (not served here): registering issues a random regId that
// is kept until unregisterPush.
package com.xiaomi.mipush.sdk

import android.content.Context
import java.util.UUID

object MiPushClient {
    private var regId: String? = null

    fun registerPush(context: Context, appId: String, appKey: String) {
        if (regId == null) regId = UUID.randomUUID().toString()
    }

    fun getRegId(context: Context): String = regId.orEmpty()

    fun unregisterPush(context: Context) {
        regId = null
    }
}
