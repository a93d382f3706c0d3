// Stand-in for vivo's UPSNotificationMessage: a notification, with the payload it opens.
package com.vivo.push.model

class UPSNotificationMessage(val skipContent: String?)
