/*
 * Lets the app hand MSP the adapter for each network it links, returning null for the rest.
 */
package com.almevia.msp

import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter

/** Handed in by the app: the adapter of each network that the app links, else null. */
fun interface AdNetworkAdapterProvider {
    fun getAdNetworkAdapter(adNetwork: AdNetwork): AdNetworkAdapter?
}
