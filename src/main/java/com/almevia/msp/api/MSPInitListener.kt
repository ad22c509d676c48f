/*
 * Callback the app passes to MSPManager.init to hear the overall status.
 */
package com.almevia.msp.api

fun interface MSPInitListener {
    fun onComplete(status: MSPInitStatus, message: String)
}
