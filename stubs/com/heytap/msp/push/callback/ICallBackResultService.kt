// Stand-in for OPPO's ICallBackResultService: the results of the push SDK's requests.
package com.heytap.msp.push.callback

interface ICallBackResultService {
    fun onRegister(code: Int, token: String, appPackage: String, miniPackage: String)

    fun onUnRegister(code: Int, appPackage: String, miniPackage: String)

    fun onError(code: Int, message: String, appPackage: String, miniPackage: String)

    fun onGetPushStatus(code: Int, status: Int)

    fun onGetNotificationStatus(code: Int, status: Int)

    fun onSetPushTime(code: Int, result: String)
}
