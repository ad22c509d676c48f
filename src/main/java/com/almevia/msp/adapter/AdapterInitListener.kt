/*
 * Callback through which an adapter reports its network, init status and message.
 */
package com.almevia.msp.adapter

interface AdapterInitListener {
    fun onComplete(adNetwork: AdNetwork, adapterInitStatus: AdapterInitStatus, message: String)
}
