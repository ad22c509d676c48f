/*
 * Lists the ad networks that adapters and their metadata are keyed by.
 */
package com.almevia.msp.adapter

enum class AdNetwork { ADMOB, APPLOVIN, META, PREBID }
