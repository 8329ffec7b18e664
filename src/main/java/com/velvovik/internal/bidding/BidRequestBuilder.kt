/*
 * Builds the banner-style request used in bidding and picks where a bid comes from. Both load
 * callbacks go to publishResult with a null first argument.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.content.banner.BannerRequest
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.internal.mediation.MediationAdapter
import com.velvovik.mediation.bidding.BidUnit
import com.velvovik.mediation.bidding.BidderListener
import com.velvovik.mediation.core.AdBid
import com.velvovik.mediation.core.AdResult
import com.velvovik.mediation.core.AdapterBase
import com.velvovik.mediation.core.AdapterListener
import com.velvovik.mediation.core.BidCallback
import com.velvovik.mediation.core.Bid
import com.velvovik.mediation.core.RtbAdapter
import com.velvovik.mediation.core.RtbListener
import com.velvovik.sdk.AdFormat
import ads.AdError

internal class BidRequestBuilder(format: AdFormat, casId: String) :
    BannerRequest(format, casId), BidderListener, AdapterListener,
    RtbListener, BidCallback {

    /**
     * Set by UnitBidRequest.onAuctionStart, which makes loadBid return the unit itself as the bid.
     */
    @JvmField
    var unit: BidUnit? = null
    /**
     * Passed as the private key to BidParser.parse when UnitBidRequest decodes a response.
     */
    @JvmField
    var bidKey: String = ""

    override fun mediationAdapter(): MediationAdapter = ServiceLocator.mediationAdapter

    /**
     * The first match wins: a set bidPayload goes to the base loader, then a set unit is returned,
     * then an RTB adapter fetches with this builder as callback. Any other adapter fails the
     * request and yields null.
     */
    override fun loadBid(adapter: AdapterBase): AdBid? {
        return when {
            bidPayload != null -> super.loadBid(adapter)
            unit != null -> unit
            adapter is RtbAdapter -> adapter.fetchAdBid(this)
            else -> {
                fail(AdError(0, "Fetch ad bid failed for not RTB adapter"))
                null
            }
        }
    }

    override fun onAdLoaded(ad: AdResult) = publishResult(null, ad)

    override fun onBidLoaded(result: Bid) = publishResult(null, result)
}
