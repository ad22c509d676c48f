/*
 * Gets a user ID by POSTing the request fields as JSON to serverUrl and caches the answer in
 * private SharedPreferences. initialize must run first: before it, cachedUserId is "" and a
 * fetched ID is returned but not stored. Any failure returns "" and leaves the cache as it was.
 */
package com.almevia.msp.util

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** The user ID that the user-ID server gives, cached in the app's SharedPreferences. */
object UserId {
    /**
     * Mutable so the endpoint can be changed; the test points it at a local server.
     */
    var serverUrl = "https://msp.almevia.com/v1/userid"

    private const val KEY = "user_id"
    private var prefs: SharedPreferences? = null

    /** Read from the cache at every access: "" when there is none, or before [initialize]. */
    val cachedUserId: String
        get() = prefs?.getString(KEY, null) ?: ""

    fun initialize(context: Context) {
        prefs = context.getSharedPreferences("msp_user_id", Context.MODE_PRIVATE)
    }

    /** Fetches the user ID and caches it; "" on any failure. */
    suspend fun fetchAndCacheUserId(req: UserIdRequest): String = withContext(Dispatchers.IO) {
        try {
            // The connection is opened on the IO dispatcher, since this blocks.
            val connection = URL(serverUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject()
                .put("orgId", req.orgId)
                .put("appId", req.appId)
                .put("ppid", req.ppid)
                .put("gaid", req.gaid)
                .put("email", req.email)
                .put("prebidAPIKey", req.prebidAPIKey)
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // getInputStream throws for HTTP error codes such as 500, which lands in the catch.
            val answer = connection.inputStream.bufferedReader().use { it.readText() }
            // Throws when the key is missing, as with an answer of {}, so nothing is cached.
            val userId = JSONObject(answer).getString("userId")
            // apply writes in the background; without prefs the ID is still returned.
            prefs?.edit()?.putString(KEY, userId)?.apply()
            userId
        } catch (e: Exception) {
            Logger.debug("User ID request failed: $e")
            ""
        }
    }
}
