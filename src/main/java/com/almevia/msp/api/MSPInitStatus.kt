/*
 * Overall MSP init status; SUCCESS is its only value.
 */
package com.almevia.msp.api

enum class MSPInitStatus(val message: String) {
    SUCCESS("MSP initialized"),
}
