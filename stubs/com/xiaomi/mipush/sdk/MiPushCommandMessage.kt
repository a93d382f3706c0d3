// Stand-in for Xiaomi's MiPushCommandMessage: a command's result and its arguments.
package com.xiaomi.mipush.sdk

class MiPushCommandMessage(
    val command: String?,
    val resultCode: Long,
    val commandArguments: List<String>?,
)
