package com.almevia.msp.adapter

/** orgId <= 0 marks an in-house app; [parameters] may hold "ppid" and "email". */
data class InitializationParameters(
    val orgId: Int,
    val appId: Int,
    val mesHostUrl: String = "",
    val prebidAPIKey: String = "",
    val parameters: Map<String, Any> = emptyMap(),
)
