/*
 * Turns an MES host URL into a tracker, then builds the sdk_init event and hands it to that
 * tracker. The event carries the org and app, init timings, per-network completion times, the MSP
 * and advertising IDs, and the connection type. Every key is always present.
 */
package com.almevia.msp.util

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import androidx.annotation.RequiresPermission
import com.almevia.mes.android.MesTracker
import org.json.JSONObject

/** The tracker of the MES host, or null where no host is given. */
fun String.getMesTracker(): MesTracker? = if (isEmpty()) null else MesTracker(this)

object MesTrackerExt {

    // activeNetworkInfo and typeName are deprecated Android APIs, hence the suppression; reading
    // them needs ACCESS_NETWORK_STATE.
    @Suppress("DEPRECATION")
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun trackSdkInit(
        tracker: MesTracker,
        org: String,
        app: String,
        initLatencyMs: Int,
        completeTimeMs: Int,
        completeTimeByAdNetwork: Map<String, Int>,
        mspId: String,
        context: Context,
        adId: String?
    ) {
        // If the service is missing or there is no active network, networkType becomes "none".
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A null adId is sent as ""; the map becomes a nested object keyed by network name.
        val event = JSONObject()
            .put("event", "sdk_init")
            .put("org", org)
            .put("app", app)
            .put("initLatencyMs", initLatencyMs)
            .put("completeTimeMs", completeTimeMs)
            .put("completeTimeByAdNetwork", JSONObject(completeTimeByAdNetwork))
            .put("mspId", mspId)
            .put("adId", adId ?: "")
            .put("networkType", connectivity?.activeNetworkInfo?.typeName ?: "none")
        tracker.track(event)
    }
}
