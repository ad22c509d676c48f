/*
 * Declares BidderProvider, an interface that has no members at all.
 */
package com.almevia.msp.auction

interface BidderProvider
