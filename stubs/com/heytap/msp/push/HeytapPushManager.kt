// Stand-in for OPPO's HeytapPushManager (OPPO's push SDK is not served here): push is supported
// when OPPO's push service app is installed; registering issues a random register id, handed
// back through the callback and getRegisterID, and kept until unRegister.
package com.heytap.msp.push

import android.content.Context
import com.heytap.msp.push.callback.ICallBackResultService
import java.util.UUID

object HeytapPushManager {
    const val OPPO_PUSH_PACKAGE = "com.heytap.mcs"

    @Volatile
    private var registerId: String? = null

    fun init(context: Context, debug: Boolean) = Unit

    fun isSupportPush(context: Context): Boolean =
        runCatching { context.packageManager.getPackageInfo(OPPO_PUSH_PACKAGE, 0) }.isSuccess

    fun register(context: Context, appKey: String, appSecret: String, callback: ICallBackResultService) {
        val id = registerId ?: UUID.randomUUID().toString().also { registerId = it }
        callback.onRegister(0, id, context.packageName, "")
    }

    fun getRegisterID(): String = registerId.orEmpty()

    fun unRegister() {
        registerId = null
    }
}
