/*
 * Defines what each network adapter supplies: its network, optional version metadata, and an
 * initialize call whose result comes back through a listener rather than a return value.
 */
package com.almevia.msp.adapter

import android.content.Context

interface AdNetworkAdapter {
    val adNetwork: AdNetwork
    val metadata: Metadata?

    /** Starts the network's SDK; the adapter reports the result to [listener]. */
    fun initialize(initParams: InitializationParameters, listener: AdapterInitListener, context: Context)

    data class Metadata(val adapterVersion: String, val sdkVersion: String)
}
