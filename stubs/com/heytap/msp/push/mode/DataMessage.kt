// Stand-in for OPPO's DataMessage: a data message, opaque to this app.
package com.heytap.msp.push.mode

class DataMessage
