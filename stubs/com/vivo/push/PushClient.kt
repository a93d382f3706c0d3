// Stand-in for vivo's PushClient (vivo's push SDK is not served here): push is supported when
// vivo's push service app is installed; turning push on issues a random regId, kept until push
// is turned off.
package com.vivo.push

import android.content.Context
import com.vivo.push.listener.IPushQueryActionListener
import java.util.UUID

class PushClient private constructor(private val context: Context) {
    val isSupport: Boolean
        get() = runCatching { context.packageManager.getPackageInfo(VIVO_PUSH_PACKAGE, 0) }.isSuccess

    fun initialize(config: PushConfig) = Unit

    fun turnOnPush(listener: IPushActionListener) {
        if (regId == null) regId = UUID.randomUUID().toString()
        listener.onStateChanged(0)
    }

    fun turnOffPush(listener: IPushActionListener) {
        regId = null
        listener.onStateChanged(0)
    }

    fun getRegId(listener: IPushQueryActionListener) {
        val id = regId
        if (id == null) listener.onFail(NOT_REGISTERED) else listener.onSuccess(id)
    }

    companion object {
        const val VIVO_PUSH_PACKAGE = "com.vivo.pushservice"
        private const val NOT_REGISTERED = 1

        @Volatile
        private var regId: String? = null

        fun getInstance(context: Context) = PushClient(context)
    }
}
