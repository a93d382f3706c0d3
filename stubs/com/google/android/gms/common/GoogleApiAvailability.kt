// Stand-in for Play services' GoogleApiAvailability: services are available when the Play
// services app is installed on the device.
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int {
        val installed = runCatching { context.packageManager.getPackageInfo(PLAY_SERVICES_PACKAGE, 0) }.isSuccess
        return if (installed) ConnectionResult.SUCCESS else ConnectionResult.SERVICE_MISSING
    }

    companion object {
        const val PLAY_SERVICES_PACKAGE = "com.google.android.gms"
        private val instance = GoogleApiAvailability()

        fun getInstance() = instance
    }
}
