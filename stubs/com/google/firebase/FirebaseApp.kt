// Stand-in for Firebase's FirebaseApp (served only as an AAR that needs Google's servers): the
// process keeps its apps by name; the default app carries the messaging token that
// FirebaseMessaging issues, and deleting the app drops it.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {
    internal var token: String? = null

    fun delete() {
        apps.remove(name)
    }

    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = LinkedHashMap<String, FirebaseApp>()

        fun getApps(context: Context): List<FirebaseApp> = apps.values.toList()

        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp {
            check(DEFAULT_APP_NAME !in apps) { "FirebaseApp $DEFAULT_APP_NAME already exists" }
            return FirebaseApp(DEFAULT_APP_NAME, options).also { apps[DEFAULT_APP_NAME] = it }
        }

        internal fun getInstance(): FirebaseApp =
            checkNotNull(apps[DEFAULT_APP_NAME]) { "Default FirebaseApp is not initialized" }
    }
}
