// Stand-in for Xiaomi's MiPushMessage: a message's content and extra fields.
package com.xiaomi.mipush.sdk

class MiPushMessage(val content: String?, val extra: Map<String, String>?)
