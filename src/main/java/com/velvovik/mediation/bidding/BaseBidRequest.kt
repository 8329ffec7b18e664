/*
 * Represents a win or loss notice for one bid. BidUnit asks it for the notice URL, then routes the
 * HTTP answer, or a notice it builds itself, back to it.
 */
package com.velvovik.mediation.bidding

import com.velvovik.internal.services.BidResponse
import com.velvovik.internal.services.ResponseListener
import org.json.JSONObject

/**
 * A win or loss notice of a bid at price, among count bidders.
 */
abstract class BaseBidRequest(@JvmField val type: Int, @JvmField val price: Double, @JvmField val count: Int) :
    ResponseListener {

    abstract override fun onResponse(response: BidResponse)

    /**
     * Receives the built notice when the bid has no notice URL.
     */
    abstract fun onNotice(json: JSONObject?)

    /**
     * The bid's win (nurl) or loss (lurl, reason 102: lost to a higher bid) URL at this price.
     */
    fun noticeUrl(bid: BidResult?): String? =
        if (type == WIN) bid?.resolveUrl("nurl", price, 0.0, "") else bid?.resolveUrl("lurl", price, 0.0, "102")

    companion object {
        // noticeUrl treats any type other than WIN as a loss, and returns null for a null bid.
        const val WIN = 1
        const val LOSS = 2
    }
}
