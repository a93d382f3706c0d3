/*
 * Keeps one push vendor name and device token in private SharedPreferences, so at most one pair is
 * stored at a time. save trims both values, writes only a new non-blank pair and then calls
 * PushTokenRefreshNotifier. current reads the pair back, and clear wipes it, optionally only when
 * a given vendor matches.
 */
package com.fenvalio.zhihuimingjing.im

import android.content.Context
import android.content.SharedPreferences

object PushTokenStore {
    @Synchronized
    fun save(context: Context, vendor: String, deviceToken: String): Boolean {
        val normalizedVendor = vendor.trim()
        val normalizedToken = deviceToken.trim()
        if (normalizedVendor.isEmpty() || normalizedToken.isEmpty()) {
            return false
        }
        val existing = current(context)
        // When the trimmed pair equals what is stored, save returns false and skips both the write
        // and the notifier, so repeating the same token triggers no refresh.
        if (existing?.vendor == normalizedVendor && existing.deviceToken == normalizedToken) {
            return false
        }
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_VENDOR, normalizedVendor)
            .putString(KEY_TOKEN, normalizedToken)
            .apply()
        PushTokenRefreshNotifier.notify(context)
        return true
    }

    fun current(context: Context): StoredPushToken? {
        val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val vendor = preferences.getString(KEY_VENDOR, null)?.takeIf(String::isNotBlank)
        val token = preferences.getString(KEY_TOKEN, null)?.takeIf(String::isNotBlank)
        return if (vendor == null || token == null) null else StoredPushToken(vendor, token)
    }

    @Synchronized
    fun clear(context: Context, vendor: String? = null) {
        val existing = current(context)
        // When a vendor is given, nothing is cleared unless it equals the stored vendor, and
        // nothing is cleared when no pair is stored.
        if (vendor != null && existing?.vendor != vendor) {
            return
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private const val PREFS_NAME = "simple_im_push_token"
    private const val KEY_VENDOR = "vendor"
    private const val KEY_TOKEN = "device_token"
}
