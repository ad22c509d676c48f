/*
 * Holds one process-wide copy of the context and init parameters; both stay null until initialize,
 * and each later call overwrites them.
 */
package com.almevia.msp.auction

import android.content.Context
import com.almevia.msp.adapter.InitializationParameters

/** Keeps the context and the init parameters for the auction code. */
object AdConfigManager {
    var context: Context? = null
        private set
    var initParams: InitializationParameters? = null
        private set

    fun initialize(context: Context, initParams: InitializationParameters) {
        // Stores the application context, not the one passed, so no activity is held.
        this.context = context.applicationContext
        this.initParams = initParams
    }
}
