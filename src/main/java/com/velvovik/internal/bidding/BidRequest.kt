/*
 * Sends one OpenRTB bid off the calling thread and turns the HTTP answer into a bid or a failure
 * for the auction. super.onAuctionStart records the auction, then sendRequest is given the
 * endpoint. createRequest builds requests with a timeout of damping seconds. The answer comes back
 * through onResponse, which stores the parsed bid in bidResult before bidding its price.
 * sendNotice later reads bidResult to find the notice URL.
 */
package com.velvovik.internal.bidding

import ads.AdError
import com.velvovik.internal.BidParser
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AsyncRequestTask
import com.velvovik.internal.services.BidResponse
import com.velvovik.internal.services.HttpRequestBuilder
import com.velvovik.internal.services.ResponseListener
import com.velvovik.mediation.bidding.BidResult
import com.velvovik.sdk.base.AdsExecutor
import java.util.UUID

/**
 * A bidder that posts an OpenRTB request to endpoint, waiting at most damping seconds.
 */
internal abstract class BidRequest(
    data: MediationData,
    request: AdRequest,
    private val endpoint: String,
    private val damping: Int
) : BidRequestBase(data, request), ResponseListener {

    /**
     * A fresh random id for each bidder.
     */
    @JvmField
    val requestId: String = UUID.randomUUID().toString()

    val adRequest: AdRequest
        get() = request

    /**
     * Written on the response thread and read by sendNotice, hence volatile. It stays null until a
     * bid is parsed.
     */
    @Volatile
    var bidResult: BidResult? = null

    abstract fun sendRequest(endpoint: String)

    /**
     * The timeout is damping in milliseconds: 5 seconds gives 5000.
     */
    fun createRequest(endpoint: String) = HttpRequestBuilder(endpoint, damping * 1000)

    override fun onAuctionStart(adRequest: AdRequest, auctionId: String, minECPM: Double) {
        super.onAuctionStart(adRequest, auctionId, minECPM)
        // Any throwable from sendRequest becomes a code 0 failure, so the auction still gets an
        // answer from this bidder and can close.
        AdsExecutor.execute {
            try {
                sendRequest(endpoint)
            } catch (e: Throwable) {
                onBidFailed(AdError(0, ExceptionFormatter.format(e, StringBuilder())))
            }
        }
    }

    override fun onResponse(response: BidResponse) {
        val json = response.json()
        // Status codes are checked before the transport error, so a 204 or 400 is reported as such
        // even when an error is set.
        when {
            response.code == 204 -> onBidFailed(AdError.NO_FILL)
            response.code == 400 -> onBidFailed(AdError(10, "Invalid Bid request"))
            response.error != null -> onBidFailed(AdError(0, response.error.toString()))
            // A missing or empty JSON body counts as no fill, not as a parse failure.
            json == null || json.length() == 0 -> onBidFailed(AdError.NO_FILL)
            else -> {
                // A parse that throws, such as on a response without seatbid, is reported with the
                // start of the body.
                val bid = runCatching { BidParser.parse(json, "") }.getOrNull()
                if (bid == null) {
                    onBidFailed(AdError(0, BidParser.describe(json)))
                } else {
                    // Stored before onBid, so a notice sent when the auction closes finds the bid.
                    bidResult = bid
                    onBid(bid.price)
                }
            }
        }
    }

    /**
     * Calls the bid's win or loss notice URL.
     */
    override fun sendNotice(type: Int, price: Double, count: Int) {
        val notice = BidNoticeRequest(type, price, count, null)
        // When the stored bid gives no notice URL, nothing is sent.
        val url = notice.noticeUrl(bidResult) ?: return
        // The notice is sent off the calling thread, with the same timeout as the bid.
        AdsExecutor.execute { AsyncRequestTask(HttpRequestBuilder(url, damping * 1000), notice).run() }
    }
}
