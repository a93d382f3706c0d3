// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the default app's token is a random
// id, issued on first request and kept until the app is deleted.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    val token: Task<String>
        get() = Task(app.token ?: UUID.randomUUID().toString().also { app.token = it })

    companion object {
        fun getInstance() = FirebaseMessaging(FirebaseApp.getInstance())
    }
}
