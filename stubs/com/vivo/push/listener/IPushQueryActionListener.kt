// Stand-in for vivo's IPushQueryActionListener: the answer to a regId query.
package com.vivo.push.listener

interface IPushQueryActionListener {
    fun onSuccess(registrationID: String)

    fun onFail(errorMsg: Int?)
}
