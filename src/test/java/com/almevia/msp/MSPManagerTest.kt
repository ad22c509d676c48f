/*
 * Drives MSPManager.init end to end under Robolectric, using fake adapters and a local HTTP
 * server. That server acts as both the user-ID server and the MES host. Listener statuses go into
 * heard and request bodies into requests, and answer chooses the server's reply.
 * FakeAdapter.report decides when each network finishes. Results that arrive through the main
 * looper are pumped with runMainLooperUntil before the asserts.
 */
package com.almevia.msp

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.TextView
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter
import com.almevia.msp.adapter.AdapterInitListener
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.MSPInitStatus
import com.almevia.msp.debug.DebugActivity
import com.almevia.msp.util.UserId
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class MSPManagerTest {
    private val heard = mutableListOf<MSPInitStatus>()
    /**
     * Thread-safe queue, since the server's handler runs on its own thread while the test reads.
     */
    private val requests = LinkedBlockingQueue<JSONObject>()
    /**
     * Status code and body every request gets; the default {} has no userId, so a user-ID fetch
     * against it fails.
     */
    private var answer = 200 to "{}"
    /**
     * Port 0 picks a free port; each test instance gets its own server, stopped after the test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            requests.add(JSONObject(it.requestBody.readBytes().decodeToString()))
            // A length of 0 means chunked, so a body of any length can follow.
            it.sendResponseHeaders(answer.first, 0)
            it.responseBody.use { body -> body.write(answer.second.toByteArray()) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/"

    @After
    fun stopServer() = server.stop(0)

    /**
     * Points UserId at the local server before each init and passes "key" as prebidAPIKey, which
     * the user-ID request carries.
     */
    private fun init(orgId: Int, appId: Int, mesHostUrl: String = "", parameters: Map<String, Any> = emptyMap()) {
        UserId.serverUrl = url
        MSPManager.init(InitializationParameters(orgId, appId, mesHostUrl, "key", parameters), { s, _ -> heard.add(s) }, RuntimeEnvironment.getApplication(), 0)
    }

    /**
     * ADMOB succeeds and META fails; the provider gives null for every other network, so only
     * these two are initialized.
     */
    private fun provideAdmobAndMeta() =
        arrayOf(FakeAdapter(AdNetwork.ADMOB, AdapterInitStatus.SUCCESS), FakeAdapter(AdNetwork.META, AdapterInitStatus.FAILURE)).also { adapters ->
            MSPManager.adNetworkAdapterProvider = AdNetworkAdapterProvider { n -> adapters.find { it.adNetwork == n } }
        }

    /**
     * Robolectric runs main-looper tasks only when the looper is idled, so each of up to 500
     * rounds idles it and sleeps 10 ms, about 5 s in all.
     */
    private fun runMainLooperUntil(done: () -> Boolean) {
        repeat(500) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * SUCCESS comes only after the last adapter reports, even though META reported FAILURE; with
     * no provider, init reports SUCCESS before it returns.
     */
    @Test
    fun initReportsSuccessOnceEveryAdapterHasReported() {
        val (admob, meta) = provideAdmobAndMeta()
        init(-3, 42)
        admob.report()
        assertTrue(heard.isEmpty())
        meta.report()
        assertEquals(listOf(MSPInitStatus.SUCCESS), heard)
        assertEquals(mapOf(AdNetwork.ADMOB to admob.metadata, AdNetwork.META to meta.metadata), MSPManager.adapterMetadataMap)
        // org and app hold the IDs as strings.
        assertEquals("-3" to "42", MSPManager.org to MSPManager.app)
        assertEquals(null, MSPManager.mesTracker)
        MSPManager.adNetworkAdapterProvider = null
        init(-3, 42)
        assertEquals(listOf(MSPInitStatus.SUCCESS, MSPInitStatus.SUCCESS), heard)
    }

    /**
     * mesHostUrl is the same server, and orgId -3 fetches no user ID, so the only request is the
     * sdk_init event sent once both adapters report.
     */
    @Test
    fun initReportReachesTheTrackingServer() {
        val adapters = provideAdmobAndMeta()
        init(-3, 42, url)
        adapters.forEach { it.report() }
        runMainLooperUntil { requests.isNotEmpty() }
        val event = requests.single()
        assertEquals(listOf("-3", "42"), listOf("org", "app").map(event::getString))
        assertEquals(setOf("ADMOB", "META"), event.getJSONObject("completeTimeByAdNetwork").keys().asSequence().toSet())
        assertEquals("", event.getString("adId")) // no Play services here
    }

    /**
     * A fetched ID becomes mesMspUserId and is cached, so a second init sends nothing; a ppid
     * parameter replaces the ID at once.
     */
    @Test
    fun userIdIsFetchedCachedAndUsed() {
        answer = 200 to """{"userId":"u-77"}"""
        init(5, 6, parameters = mapOf("email" to "a@b.c"))
        runMainLooperUntil { MSPManager.mesMspUserId == "u-77" }
        val request = requests.remove()
        // ppid is "" when absent; the IDs go as numbers.
        assertEquals(listOf(5, 6, "", "a@b.c", "key"), listOf("orgId", "appId", "ppid", "email", "prebidAPIKey").map(request::get))
        init(5, 6)
        init(5, 6, parameters = mapOf("ppid" to "p-1"))
        assertEquals("p-1", MSPManager.mesMspUserId)
        // Gives any stray request about 200 ms to arrive before checking that none did.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(requests.isEmpty())
    }

    /**
     * orgId 0 and appId -1 make no request; only appId 8 reaches the server, whose 500 answer
     * leaves the cache empty.
     */
    @Test
    fun userIdIsFetchedOnlyForExternalAppsAndNotCachedOnError() {
        answer = 500 to "{}"
        init(0, 6)
        init(5, -1)
        init(5, 8)
        // Waits for the failure line under the MSP tag; UserId itself logs a different message.
        runMainLooperUntil { ShadowLog.getLogsForTag("MSP").any { it.msg == "Failed to fetch user ID." } }
        assertEquals(8, requests.single().getInt("appId"))
        assertEquals("", UserId.cachedUserId)
    }

    /**
     * showMediationDebugger only starts an intent, which the shadow captures; the debugger is then
     * built from that intent and its TextView read.
     */
    @Test
    fun mediationDebuggerShowsTheSdkAndItsAdapters() {
        provideAdmobAndMeta()
        init(-3, 42)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MSPManager.showMediationDebugger(activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DebugActivity::class.java.name, intent.component!!.className)
        val debugger = Robolectric.buildActivity(DebugActivity::class.java, intent).setup().get()
        val text = debugger.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        // ADMOB comes first, right after the version line and a blank line.
        assertTrue(text.text.contains("${MSPManager.version}\n\nADMOB\n  adapter 1-ADMOB\n  SDK 2-ADMOB"))
    }
}

/**
 * Keeps the listener instead of answering, so the test chooses when each network reports; report
 * before initialize throws, since listener is lateinit. Versions such as 1-ADMOB are what the
 * debugger test looks for.
 */
class FakeAdapter(override val adNetwork: AdNetwork, private val status: AdapterInitStatus) : AdNetworkAdapter {
    override val metadata = AdNetworkAdapter.Metadata("1-$adNetwork", "2-$adNetwork")
    private lateinit var listener: AdapterInitListener

    override fun initialize(initParams: InitializationParameters, listener: AdapterInitListener, context: Context) {
        this.listener = listener
    }

    fun report() = listener.onComplete(adNetwork, status, status.message)
}
