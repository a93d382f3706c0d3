// Stand-in for JPush's FCM plugin service (not served here). The real plugin passes FCM tokens
// and messages on to the JPush SDK, which is not part of this project; here they stop.
package cn.jpush.android.service

import com.google.firebase.messaging.FirebaseMessagingService

open class PluginFCMMessagingService : FirebaseMessagingService()
