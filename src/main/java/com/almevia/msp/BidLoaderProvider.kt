/*
 * Declares BidLoaderProvider, an interface that has no members at all.
 */
package com.almevia.msp

interface BidLoaderProvider
