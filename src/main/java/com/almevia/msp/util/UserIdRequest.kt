/*
 * Fields of the user-ID POST body, sent under the same key names.
 */
package com.almevia.msp.util

data class UserIdRequest(
    val orgId: Int,
    val appId: Int,
    val ppid: String,
    val gaid: String,
    val email: String,
    val prebidAPIKey: String,
)
