/*
 * Records the active vendor in its own preferences and passes tokens to PushTokenStore only from
 * that vendor. select(null) stores "" and clears the saved token, and activeVendor reads "" back
 * as null.
 */
package com.fenvalio.zhihuimingjing.im

import android.content.Context

object VendorPushTokenSink {
    fun select(context: Context, vendor: String?) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE_VENDOR, vendor ?: "")
            .apply()
        if (vendor == null) {
            PushTokenStore.clear(context)
        }
    }

    fun activeVendor(context: Context): String? {
        return context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ACTIVE_VENDOR, null)
            ?.takeIf(String::isNotBlank)
    }

    fun accept(context: Context, vendor: String, token: String) {
        // The match is exact and untrimmed, so with "xiaomi" active, accept("oppo", t) is dropped.
        if (activeVendor(context) != vendor) return
        PushTokenStore.save(context, vendor, token)
    }

    private const val PREFS_NAME = "simple_im_vendor_push_runtime"
    private const val KEY_ACTIVE_VENDOR = "active_vendor"
}
