// Stand-in for Google Play services' AdvertisingIdClient, which no registry here serves as a jar:
// it makes a random ID once per device, keeps it in the app's SharedPreferences and answers it with
// limit-ad-tracking off.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        val prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE)
        val id = prefs.getString("id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
        return Info(id, false)
    }
}
