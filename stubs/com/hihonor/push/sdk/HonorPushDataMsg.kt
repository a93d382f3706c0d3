// Stand-in for Honor's HonorPushDataMsg: a data message, opaque to this app.
package com.hihonor.push.sdk

class HonorPushDataMsg
