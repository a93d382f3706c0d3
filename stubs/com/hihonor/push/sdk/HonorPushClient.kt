// Stand-in for Honor's HonorPushClient: push is supported when Honor's push service app is
// installed; the push token is a random id, kept until deletePushToken.
package com.hihonor.push.sdk

import android.content.Context
import java.util.UUID

class HonorPushClient private constructor() {
    private var token: String? = null

    fun checkSupportHonorPush(context: Context): Boolean =
        runCatching { context.packageManager.getPackageInfo(HONOR_PUSH_PACKAGE, 0) }.isSuccess

    fun init(context: Context, autoInit: Boolean) = Unit

    fun getPushToken(callback: HonorPushCallback<String>) {
        callback.onSuccess(token ?: UUID.randomUUID().toString().also { token = it })
    }

    fun deletePushToken(callback: HonorPushCallback<Void>) {
        token = null
        callback.onSuccess(null)
    }

    companion object {
        const val HONOR_PUSH_PACKAGE = "com.hihonor.id"
        private val instance = HonorPushClient()

        fun getInstance() = instance
    }
}
