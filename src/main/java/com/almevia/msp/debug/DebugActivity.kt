/*
 * When created, the activity builds one text view that shows the SDK version line, followed by a
 * block for each adapter with its adapter and network SDK versions, all read from MSPManager.
 */
package com.almevia.msp.debug

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.almevia.msp.MSPManager

/** The mediation debugger: the SDK's version and the versions of each adapter and its network SDK. */
class DebugActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = buildString {
            append("MSP SDK ${MSPManager.version}\n")
            // A null map leaves only the version line; the map's iteration order sets the order of
            // the blocks.
            MSPManager.adapterMetadataMap?.forEach { (network, metadata) ->
                append("\n$network\n  adapter ${metadata.adapterVersion}\n  SDK ${metadata.sdkVersion}\n")
            }
        }
        setContentView(TextView(this).apply { this.text = text })
    }
}
