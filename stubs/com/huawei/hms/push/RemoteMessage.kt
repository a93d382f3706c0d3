// Stand-in for Huawei's RemoteMessage: an HMS message, opaque to this app.
package com.huawei.hms.push

class RemoteMessage
