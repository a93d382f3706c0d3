// Stand-in for Firebase's RemoteMessage: an FCM message, opaque to this app.
package com.google.firebase.messaging

class RemoteMessage
