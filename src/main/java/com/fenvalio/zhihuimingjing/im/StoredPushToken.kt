/*
 * Immutable vendor and device token pair returned by PushTokenStore.current.
 */
package com.fenvalio.zhihuimingjing.im

data class StoredPushToken(
    val vendor: String,
    val deviceToken: String,
)
