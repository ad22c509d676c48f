/*
 * Reads the Play services advertising ID on the IO dispatcher and lets AdIdRepo keep the first
 * value it gets.
 */
package com.almevia.msp.util

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The advertising ID from Google Play services, or null where it can't be read. */
suspend fun Context.getAdvertisingId(): String? = withContext(Dispatchers.IO) {
    try {
        AdvertisingIdClient.getAdvertisingIdInfo(this@getAdvertisingId).id
    } catch (e: Exception) {
        Logger.debug("Advertising ID not available: $e")
        null
    }
}

/** Reads the advertising ID once and keeps it. */
object AdIdRepo {
    private var adId: String? = null

    /**
     * A null result is stored as null, so every call after a failed read tries again.
     */
    suspend fun get(context: Context): String? = adId ?: context.getAdvertisingId().also { adId = it }
}
