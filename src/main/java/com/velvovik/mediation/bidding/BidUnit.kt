/*
 * Drives one network unit through bidding. requestBid starts the bid. The subclass answers with
 * setBidResult and onBidSuccess, with applyAdBid for a network's own mediated ad, or with
 * onBidError. The bidderListener set by the auction hears the outcome. The price, creative and
 * extras that the Ad interface exposes come from that bid result and ad. After the auction,
 * attachBidderListener sends the win or loss notice.
 */
package com.velvovik.mediation.bidding

import ads.AdError
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AsyncRequestTask
import com.velvovik.internal.services.HttpRequestBuilder
import com.velvovik.mediation.FullscreenAd
import com.velvovik.mediation.MediationAd
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.core.Ad
import com.velvovik.mediation.core.AdBid
import com.velvovik.mediation.core.AdExtras
import com.velvovik.mediation.core.Bid
import com.velvovik.sdk.base.AdsExecutor
import org.json.JSONObject

/**
 * A network's unit that bids in the auction through its agent, then loads the agent if it wins.
 */
abstract class BidUnit(
    @JvmField val creativeType: Int,
    @JvmField val mediationInfo: MediationInfo,
    final override val unitId: String
) : Ad, AdBid, Bid {

    @Volatile
    var agent: FullscreenAd? = null

    @JvmField
    var bidResult: BidResult? = null

    @Volatile
    var bidderListener: BidderListener? = null

    private var ad: Ad? = null
    private var request: AdRequest? = null

    /**
     * Source name and id come from MediationData; any other MediationInfo gives "" and 32.
     */
    override var sourceName: String = (mediationInfo as? MediationData)?.source?.name ?: ""
    override var creativeId: String? = null
    override var revenuePrecision = 0
    /**
     * 0.0 until a bid result is set.
     */
    override val costPerMille: Double
        get() = bidResult?.price ?: 0.0
    override val extras: AdExtras?
        get() = ad?.extras
    override val sourceId: Int
        get() = (mediationInfo as? MediationData)?.source?.id ?: 32

    val logTag: String
        get() = "$sourceName $unitId"

    fun setBidResult(result: BidResult) {
        bidResult = result
    }

    fun setAd(ad: Ad) {
        this.ad = ad
    }

    fun bindRequest(request: AdRequest) {
        this.request = request
    }

    /**
     * An ad of the network's own mediation bids with its price.
     */
    fun applyAdBid(ad: MediationAd) {
        // The ad, price and creative are stored before onBidSuccess, so the listener already reads
        // the new costPerMille and creativeId.
        setAd(ad)
        setBidResult(BidResult(ad.costPerMille))
        creativeId = ad.creativeId
        onBidSuccess()
    }

    fun onBidSuccess() {
        // Does nothing when no bidderListener is set; the outcome then reaches no one.
        bidderListener?.onBidLoaded(this)
    }

    fun onBidError(error: AdError) {
        bidderListener?.fail(error)
    }

    fun reportError(message: String) {
        // Wraps the message in an AdError with code 0.
        onBidError(AdError(0, message))
    }

    /**
     * Sends a win or loss notice to the bid's notice URL; a bid without one answers it at once.
     */
    fun attachBidderListener(request: BaseBidRequest) {
        // A missing bid result also gives a null URL, so it gets a built notice too.
        val url = request.noticeUrl(bidResult)
        if (url == null) {
            val notice = if (request.type == BaseBidRequest.WIN) "win" else "loss"
            // Builds a notice such as {"notice":"win","price":1.25}; any type other than WIN says
            // loss.
            request.onNotice(JSONObject().put("notice", notice).put("price", request.price))
        } else {
            // The blocking request runs through AdsExecutor.execute, and its BidResponse goes to
            // request.onResponse, even when it failed with code 0.
            AdsExecutor.execute { AsyncRequestTask(HttpRequestBuilder(url), request).run() }
        }
    }

    abstract fun requireAgent(): FullscreenAd

    abstract fun requestBid(request: BidderListener)
}
