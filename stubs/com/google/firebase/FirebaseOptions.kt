// Stand-in for Firebase's FirebaseOptions: the identity of a Firebase project.
package com.google.firebase

/**
 * Builds unchecked, unlike Firebase, whose build throws without an application id.
 */
class FirebaseOptions private constructor(
    val apiKey: String,
    val applicationId: String,
    val projectId: String,
    val gcmSenderId: String,
) {
    class Builder {
        private var apiKey = ""
        private var applicationId = ""
        private var projectId = ""
        private var gcmSenderId = ""

        fun setApiKey(apiKey: String) = apply { this.apiKey = apiKey }

        fun setApplicationId(applicationId: String) = apply { this.applicationId = applicationId }

        fun setProjectId(projectId: String) = apply { this.projectId = projectId }

        fun setGcmSenderId(gcmSenderId: String) = apply { this.gcmSenderId = gcmSenderId }

        fun build() = FirebaseOptions(apiKey, applicationId, projectId, gcmSenderId)
    }
}
