/*
 * Serves as the base of every bidder. A bidder joins an auction in onAuctionStart, answers that
 * auction's request through onBid or onBidFailed, and receives its win or loss notice when the
 * auction closes. The request it was made with is either a plain load or a BidRequestBuilder, and
 * only a builder leads to a network bid unit.
 */
package com.velvovik.internal.bidding

import ads.AdError
import android.util.Log
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.mediation.bidding.BaseBidRequest
import com.velvovik.mediation.bidding.BidUnit
import com.velvovik.mediation.core.Ad
import com.velvovik.mediation.core.AdRequestBase
import com.velvovik.mediation.core.BidRequestData
import mobileads.MobileAds

/**
 * One bidder of an auction, for the unit of data. Its bid or failure goes to the auction's request.
 */
abstract class BidRequestBase(@JvmField val data: MediationData, @JvmField val request: AdRequest) {

    /**
     * Holds the auction's request, set on start. Answers given before then are dropped.
     */
    @Volatile
    private var auction: AdRequest? = null

    /**
     * Starts as the unit's placement id.
     */
    @JvmField
    var unitId: String = data.placementId

    val logTag: String
        get() = "${request.logTag} > ${data.source.name}"

    fun requestBuilder(): BidRequestBase = this

    fun setUnitId(unitId: String) {
        this.unitId = unitId
    }

    /**
     * A unit's bid starts here: the request builder gives the unit, which bids to it.
     */
    open fun onAuctionStart(adRequest: AdRequest, auctionId: String, minECPM: Double) {
        // Stored first, so an answer given at once by requestBid reaches the auction.
        auction = adRequest
        // Requests that are not builders stop here. Subclasses such as the OpenRTB bidder send
        // their own request after this call.
        val builder = request as? BidRequestBuilder ?: return
        // A unit whose source has no adapter answers no bid at once.
        val network = data.source.adapter ?: return onBidFailed(AdError(0, "Adapter is not valid"))
        val unit = builder.loadBid(network) as? BidUnit ?: return
        // The builder listens before the bid is requested, so the unit's results come back through
        // it.
        unit.bidderListener = builder
        unit.requestBid(builder)
    }

    open fun onAdResult(request: AdRequestBase, ad: Ad) {
        // A loaded ad bids its own CPM.
        onBid(ad.costPerMille)
    }

    protected fun onBid(price: Double) {
        if (MobileAds.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Bid $price")
        }
        // The auction counts only one answer per bidder.
        auction?.onBidResult(this, price)
    }

    fun onBidFailed(error: AdError) {
        if (MobileAds.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: No bid: $error")
        }
        // A null price tells the auction that this bidder made no bid.
        auction?.onBidResult(this, null)
    }

    /**
     * The winner's bid at price among count bidders: it gets its win notice.
     */
    open fun applyBid(request: BidRequestData, price: Double, count: Int) {
        sendNotice(BaseBidRequest.WIN, price, count)
    }

    open fun sendNotice(type: Int, price: Double, count: Int) {
        // The notice carries the unit of a builder request, or null for any other request.
        BidNoticeRequest(type, price, count, (request as? BidRequestBuilder)?.unit).run()
    }
}
