/*
 * Defines the shapes an ad takes through mediation: Ad carries unit, creative, price and source,
 * and the small interfaces mark requests, results and bids and the callbacks that deliver them.
 */
package com.velvovik.mediation.core

/**
 * A loaded ad or bid: its unit, creative, price and source.
 */
interface Ad {
    val revenuePrecision: Int
    val unitId: String
    val creativeId: String?
    val costPerMille: Double
    val extras: AdExtras?
    val sourceId: Int
    val sourceName: String
}

interface AdBid

interface AdResult : Ad

interface Bid : Ad

interface AdRequestBase

interface AdapterRequest

interface AdapterListener {
    fun onAdLoaded(ad: AdResult)
}

interface BidCallback {
    fun onBidLoaded(result: Bid)
}

interface RtbListener

interface RtbAdapter {
    fun fetchAdBid(listener: RtbListener): AdBid?
}

interface BidRequestData {
    fun putExtra(key: String, value: Any?)
}

/**
 * getSizeType gives the size as a code, while getSize and adSize give it as an AdSize.
 */
interface MediationBannerAdRequest {
    /**
     * 0 for 320x50, 1 for 728x90, 2 for 300x250, 3 for any other size.
     */
    fun getSizeType(): Int

    fun getSize(): AdSize

    val adSize: AdSize
}

interface MediationNativeAdRequest
