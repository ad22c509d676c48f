/*
 * Writes info and debug messages to Logcat under the tag MSP.
 */
package com.almevia.msp.util

import android.util.Log

object Logger {
    private const val TAG = "MSP"

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }
}
