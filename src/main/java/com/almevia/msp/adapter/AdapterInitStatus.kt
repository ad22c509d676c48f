/*
 * Outcome of one adapter's initialization, each value carrying a default message.
 */
package com.almevia.msp.adapter

enum class AdapterInitStatus(val message: String) {
    SUCCESS("adapter initialized"),
    FAILURE("adapter failed to initialize"),
}
