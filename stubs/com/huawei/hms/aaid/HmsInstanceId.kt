// Stand-in for Huawei's HmsInstanceId (HMS Core is not served here): getToken issues a random
// token that is kept until deleteToken.
package com.huawei.hms.aaid

import android.content.Context
import java.util.UUID

class HmsInstanceId private constructor() {
    fun getToken(appId: String, scope: String): String =
        token ?: UUID.randomUUID().toString().also { token = it }

    fun deleteToken(appId: String, scope: String) {
        token = null
    }

    companion object {
        @Volatile
        private var token: String? = null

        fun getInstance(context: Context) = HmsInstanceId()
    }
}
