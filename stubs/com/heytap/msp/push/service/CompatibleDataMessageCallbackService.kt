// Stand-in for OPPO's CompatibleDataMessageCallbackService: the same Service for the older
// ColorOS push action.
package com.heytap.msp.push.service

open class CompatibleDataMessageCallbackService : DataMessageCallbackService()
