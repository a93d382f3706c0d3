/*
 * Picks a push vendor tag for the current device from Build.MANUFACTURER and vendor-specific
 * system properties. It falls back to "fcm" when Google Play services report SUCCESS, and to null
 * otherwise. Checks run in a fixed order and the first match wins.
 */
package com.fenvalio.zhihuimingjing.im

import android.content.Context
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.Locale

object RomDetector {
    fun detect(context: Context): String? {
        // Honor is tested before Huawei, so a device that passes both checks reports "honor".
        if (isHonor()) return "honor"
        if (isHuawei()) return "huawei"
        if (isXiaomi()) return "xiaomi"
        if (isOppo()) return "oppo"
        if (isVivo()) return "vivo"
        if (hasGooglePlayServices(context)) return "fcm"
        return null
    }

    private fun hasGooglePlayServices(context: Context): Boolean {
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    private fun isHuawei(): Boolean {
        return Build.MANUFACTURER.equals("huawei", ignoreCase = true) ||
            systemProperty("ro.build.version.emui").isNotBlank()
    }

    private fun isHonor(): Boolean {
        return Build.MANUFACTURER.equals("honor", ignoreCase = true) ||
            systemProperty("ro.build.version.magic").isNotBlank()
    }

    private fun isXiaomi(): Boolean {
        return Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) ||
            systemProperty("ro.miui.ui.version.name").isNotBlank()
    }

    private fun isOppo(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        // This is a substring match, so any manufacturer containing "oppo" or "realme" counts,
        // unlike the exact, case-insensitive matches used for the other vendors.
        return manufacturer.contains("oppo") ||
            manufacturer.contains("realme") ||
            systemProperty("ro.build.version.opporom").isNotBlank()
    }

    private fun isVivo(): Boolean {
        return Build.MANUFACTURER.equals("vivo", ignoreCase = true) ||
            systemProperty("ro.vivo.os.version").isNotBlank()
    }

    /**
     * Reads a system property through reflection on android.os.SystemProperties. A missing class
     * or method, or a non-string result, yields "", which the is* checks treat as absent.
     */
    private fun systemProperty(name: String): String {
        return try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val getSystemProperty = systemProperties.getMethod("get", String::class.java)
            getSystemProperty.invoke(null, name) as? String ?: ""
        } catch (_: ReflectiveOperationException) {
            ""
        }
    }
}
