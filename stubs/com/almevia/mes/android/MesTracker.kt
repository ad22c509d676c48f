// Stand-in for the maker's MES tracking client, which no registry serves: it POSTs each event as
// JSON to the host URL it was made with, off the main thread, and nothing more.
package com.almevia.mes.android

import android.util.Log
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class MesTracker(private val hostUrl: String) {

    fun track(event: JSONObject) {
        thread {
            try {
                val connection = URL(hostUrl).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(event.toString().toByteArray()) }
                Log.d("MesTracker", "event sent: HTTP ${connection.responseCode}")
                connection.disconnect()
            } catch (e: IOException) {
                Log.w("MesTracker", "event not sent", e)
            }
        }
    }
}
