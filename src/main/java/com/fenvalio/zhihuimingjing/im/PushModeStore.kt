package com.fenvalio.zhihuimingjing.im

import android.content.Context

/**
 * The push mode the push channel chose last: "jiguang" hands FCM to JPush's plugin, "vendor"
 * uses the vendor SDKs.
 */
object PushModeStore {
    fun select(context: Context, mode: String) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, mode)
            .apply()
    }

    fun activeMode(context: Context): String? {
        return context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_MODE, null)
            ?.takeIf(String::isNotBlank)
    }

    private const val PREFS_NAME = "simple_im_push_mode"
    private const val KEY_MODE = "mode"
}
