// Stand-in for vivo's IPushActionListener: the state a push switch ends in, 0 for success.
package com.vivo.push

fun interface IPushActionListener {
    fun onStateChanged(state: Int)
}
