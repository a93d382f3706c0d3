// Stand-in for Play services' ConnectionResult codes (Play services is served only as AARs that
// need Google's servers).
package com.google.android.gms.common

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}
