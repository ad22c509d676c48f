/*
 * Sets up a singleton SDK by building one adapter per AdNetwork entry from
 * adNetworkAdapterProvider, starting each one and recording its start time. A shared private
 * listener then collects the status callbacks. Once every adapter has reported, or at once when
 * there are none, handleAllAdaptersComplete tells the caller's MSPInitListener and sends timing
 * data through mesTracker on the main dispatcher. Init also initializes AdConfigManager and,
 * depending on orgId and appId, either reads a cached user ID or fetches one in a coroutine. The
 * provider fields must be set before init, because init reads adNetworkAdapterProvider while
 * building the adapter list.
 */
package com.almevia.msp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.annotation.RequiresPermission
import com.almevia.mes.android.MesTracker
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter
import com.almevia.msp.adapter.AdapterInitListener
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.MSPInitListener
import com.almevia.msp.api.MSPInitStatus
import com.almevia.msp.auction.AdConfigManager
import com.almevia.msp.auction.BidderProvider
import com.almevia.msp.debug.DebugActivity
import com.almevia.msp.util.AdIdRepo
import com.almevia.msp.util.Logger
import com.almevia.msp.util.MesTrackerExt
import com.almevia.msp.util.UserId
import com.almevia.msp.util.UserIdRequest
import com.almevia.msp.util.getAdvertisingId
import com.almevia.msp.util.getMesTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Singleton instance
object MSPManager {

    /**
     * When this is null, no adapters are created, so init reports completion right away.
     */
    var adNetworkAdapterProvider: AdNetworkAdapterProvider? = null
    var bidLoaderProvider: BidLoaderProvider? = null
    var bidderProvider: BidderProvider? = null

    const val version = "2.8.0"

    // derived from initialization parameters
    var org: String = ""
        private set

    var app: String = ""
        private set

    var adapterMetadataMap: Map<AdNetwork, AdNetworkAdapter.Metadata>? = null
        private set

    var mesTracker: MesTracker? = null
        private set

    /**
     * Set by init from the "ppid" init parameter; it stays empty when that parameter is missing or
     * is not a String.
     */
    private var mspUserId = ""
    /**
     * An empty mspUserId falls back to UserId.cachedUserId, so the value can change once the cache
     * is filled.
     */
    val mesMspUserId: String
        get() = if (TextUtils.isEmpty(mspUserId)) UserId.cachedUserId else mspUserId

    /**
     * Time from the caller-supplied start timestamp to the end of init's synchronous work; it
     * stays 0 until init reaches its last lines.
     */
    private var initLatencyMs: Long = 0

    fun init(
        initParams: InitializationParameters,
        sdkInitListener: MSPInitListener,
        context: Context,
        initStartTimeMs: Long
    ) {
        this.org = initParams.orgId.toString()
        this.app = initParams.appId.toString()
        this.mesTracker = initParams.mesHostUrl.getMesTracker()
        mspUserId = (initParams.parameters["ppid"] as? String) ?: ""

        val adapters: MutableList<AdNetworkAdapter> = mutableListOf()
        val metadataMap: MutableMap<AdNetwork, AdNetworkAdapter.Metadata> = mutableMapOf()
        // Every AdNetwork entry is queried. A network adds metadata only when its adapter exists
        // and has non-null metadata, so adapterMetadataMap can have fewer keys than there are
        // adapters.
        AdNetwork.entries.forEach {
            val adapter = adNetworkAdapterProvider?.getAdNetworkAdapter(it)
            if (adapter == null) {
                Logger.info("$it: adapter not found")
            } else {
                Logger.info("$it: adapter instance created successfully")
                adapter.metadata?.let { metadata -> metadataMap[it] = metadata }
            }

            if (adapter != null) {
                adapters.add(adapter)
            }
        }
        adapterMetadataMap = metadataMap

        // These maps are shared with the listener object: init fills the start times, and the
        // listener writes each network's duration into the completion map.
        val adaptersInitCompleteTimeMs: MutableMap<AdNetwork, Long> = mutableMapOf()
        val adaptersInitStartTimeMs: MutableMap<AdNetwork, Long> = mutableMapOf()
        val adapterInitListeners = AdapterInitListeners(
            adaptersInitStartTimeMs,
            adapters,
            sdkInitListener,
            initStartTimeMs,
            adaptersInitCompleteTimeMs,
            context
        )
        adapters.forEach { adapter ->
            Logger.info("Initializing adapter start: ${adapter::class.simpleName}")
            // The start time is stored before initialize so that a callback arriving during
            // initialize still finds it; a network with no start entry gets no duration.
            adaptersInitStartTimeMs[adapter.adNetwork] = System.currentTimeMillis()
            adapter.initialize(initParams, adapterInitListeners, context)
        }
        // With no adapters, no callback can ever arrive, so completion is reported directly here.
        if (adapters.isEmpty()) {
            handleAllAdaptersComplete(sdkInitListener, initStartTimeMs, adaptersInitCompleteTimeMs, context, mesMspUserId)
        }

        // Initialize AdConfigManager
        AdConfigManager.initialize(context, initParams)

        // if org is in-house, skip fetching User ID
        if (initParams.orgId > 0) {
            // Runs before cachedUserId is checked, so that the check comes after UserId has been
            // initialized.
            UserId.initialize(context)
            // If a cached user ID exists, use it and skip fetching
            if (!TextUtils.isEmpty(UserId.cachedUserId)) {
                Logger.debug("Cached User ID: ${UserId.cachedUserId}")
            } else if (initParams.appId < 0) {
                Logger.debug("No appId provided. Skipping User ID fetching.")
            } else {
                Logger.debug("No cached User ID. Fetching from server...")
                // The fetch runs in a coroutine, so init returns without waiting for it; a
                // completion report sent before the fetch finishes uses whatever mesMspUserId
                // holds at that moment.
                CoroutineScope(Dispatchers.Main).launch {
                    val req = UserIdRequest(
                        orgId = initParams.orgId,
                        appId = initParams.appId,
                        ppid = (initParams.parameters["ppid"] as? String) ?: "",
                        gaid = context.getAdvertisingId() ?: "",
                        email = (initParams.parameters["email"] as? String) ?: "",
                        prebidAPIKey = initParams.prebidAPIKey,
                    )
                    val userId = UserId.fetchAndCacheUserId(req)
                    if (!TextUtils.isEmpty(userId)) {
                        Logger.debug("User ID fetched and cached: $userId")
                    } else {
                        Logger.debug("Failed to fetch user ID.")
                    }
                }
            }
        } else {
            Logger.debug("Skipping User ID fetching for in-house App: orgId = ${initParams.orgId}.")
        }

        // Covers only init's synchronous part; adapter callbacks and the user ID fetch may finish
        // later.
        initLatencyMs = System.currentTimeMillis().minus(initStartTimeMs)
        Logger.info("MSP init latency: ${initLatencyMs} ms")
    }


    /**
     * Launches DebugActivity from the given context.
     */
    fun showMediationDebugger(context: Context) {
        val intent = Intent(context, DebugActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * A single instance serves every adapter, and its results map keeps one status per network.
     */
    private class AdapterInitListeners(
        private val adaptersInitStartTimeMs: Map<AdNetwork, Long>,
        private val adapters: List<AdNetworkAdapter>,
        private val listener: MSPInitListener,
        private val initStartTsMs: Long,
        private val completeTimeMs: MutableMap<AdNetwork, Long>,
        private val context: Context
    ) :
        AdapterInitListener {
        private val results: MutableMap<AdNetwork, AdapterInitStatus> = mutableMapOf()

        @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
        override fun onComplete(
            adNetwork: AdNetwork,
            adapterInitStatus: AdapterInitStatus,
            message: String,
        ) {

            // Only SUCCESS and FAILURE are logged, but any other status is still stored below and
            // counts toward completion.
            when (adapterInitStatus) {
                AdapterInitStatus.SUCCESS -> {
                    Logger.info("adapter $adNetwork is initialized: ${adapterInitStatus.message}")
                }

                AdapterInitStatus.FAILURE -> {
                    Logger.info("adapter $adNetwork failed to init: $message")
                }

                else -> {
                    // noop
                }
            }

            results[adNetwork] = adapterInitStatus

            // Update the map with the new event
            adaptersInitStartTimeMs[adNetwork]?.let {
                // The duration is the callback time minus the stored start; for example, a start
                // at 1000 and a callback at 1350 give 350 ms.
                val end = System.currentTimeMillis()
                completeTimeMs[adNetwork] = end - it
                Logger.info("Initializing adapter ${adNetwork.name} complete. duration:${completeTimeMs[adNetwork]} ms")
            }

            // Completion fires once a status is stored for as many networks as there are adapters.
            // Statuses are keyed by network, so a repeated callback for one network is not counted
            // twice. With no adapters, init reports completion itself.
            if (results.size == adapters.size) {
                handleAllAdaptersComplete(
                    listener,
                    initStartTsMs,
                    completeTimeMs,
                    context,
                    mesMspUserId
                )
            }
        }
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private fun handleAllAdaptersComplete(
        listener: MSPInitListener,
        initStartTsMs: Long,
        completeTimeMs: MutableMap<AdNetwork, Long>,
        context: Context,
        mspId: String
    ) {
        // SUCCESS is reported regardless of how many adapters reported FAILURE.
        listener.onComplete(MSPInitStatus.SUCCESS, MSPInitStatus.SUCCESS.message)
        val completeTime = System.currentTimeMillis() - initStartTsMs
        Logger.info("Initializing MSP complete. duration:${completeTime} ms")
        // Durations are converted to Int and keyed by the network's name, the form passed to
        // trackSdkInit.
        val completeTimeByAdNetwork: Map<String, Int> = completeTimeMs.map {
            it.key.name to it.value.toInt()
        }.toMap()
        // Tracking happens after the listener has been notified, inside a coroutine that first
        // gets the ad ID; nothing is tracked when mesTracker is null.
        CoroutineScope(Dispatchers.Main).launch {
            val adId = AdIdRepo.get(context)
            mesTracker?.let {
                MesTrackerExt.trackSdkInit(
                    it,
                    org,
                    app,
                    initLatencyMs.toInt(),
                    completeTime.toInt(),
                    completeTimeByAdNetwork,
                    mspId,
                    context,
                    adId
                )
            }
        }
    }
}
