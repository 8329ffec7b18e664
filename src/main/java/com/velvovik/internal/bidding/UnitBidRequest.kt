/*
 * Ties one BidUnit to an auction. The unit's id goes into the request builder at creation, and the
 * builder learns the unit at auction start. Later ad results and HTTP bid responses are written
 * onto the unit before the unit is published as the result.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.BidParser
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.BidResponse
import com.velvovik.internal.services.ResponseListener
import com.velvovik.mediation.MediationAd
import com.velvovik.mediation.bidding.BidResult
import com.velvovik.mediation.bidding.BidUnit
import com.velvovik.mediation.core.Ad
import com.velvovik.mediation.core.AdRequestBase
import com.velvovik.mediation.core.Bid
import org.json.JSONObject
import ads.AdError
import mobileads.MobileAds

/**
 * Throws ClassCastException if the unit's mediation info is not MediationData.
 */
internal class UnitBidRequest(@JvmField val unit: BidUnit, request: AdRequest)
    : BidRequestBase(unit.mediationInfo as MediationData, request), ResponseListener {

    init {
        requestBuilder().setUnitId(unit.unitId)
    }

    /**
     * Storing the unit on the builder makes its loadBid return the unit; precision is reset to 1
     * before the base auction start runs.
     */
    override fun onAuctionStart(adRequest: AdRequest, auctionId: String, minECPM: Double) {
        (request as BidRequestBuilder).unit = unit
        unit.revenuePrecision = 1
        super.onAuctionStart(adRequest, auctionId, minECPM)
    }

    /**
     * A Bid is replaced by the unit. A MediationAd is bound to the unit without calling the base
     * handler. Any other ad first has its price, creative id and precision copied onto the unit.
     */
    override fun onAdResult(request: AdRequestBase, ad: Ad) {
        if (ad is Bid) {
            super.onAdResult(request, unit)
        } else if (ad is MediationAd) {
            val adRequest = request as AdRequest
            adRequest.attachBidRequest(this)
            unit.bindRequest(adRequest)
            unit.applyAdBid(ad)
        } else {
            unit.setAd(ad)
            unit.setBidResult(BidResult(ad.costPerMille))
            unit.creativeId = ad.creativeId
            unit.revenuePrecision = ad.revenuePrecision
            super.onAdResult(request, unit)
        }
    }

    override fun onResponse(response: BidResponse) {
        val json = response.json()

        // The status code is checked before any transport error, so a 204 or 400 fails the same
        // way whatever the error field holds.
        when (response.code) {
            204 -> request.fail(AdError.NO_FILL)
            400 -> request.fail(AdError(10, "Invalid Bid request"))
            else -> if (response.error != null) {
                request.fail(AdError(0, response.error.toString()))
            } else if (json == null || json.length() == 0) {
                if (MobileAds.settings.debugMode) {
                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Bid Response with empty json body")
                }
                request.fail(AdError.NO_FILL)
            } else {
                val request = request as BidRequestBuilder
                val bid = createBidResult(json, request.bidKey)

                // If parsing throws or returns null, the request fails with BidParser's
                // description of the JSON. On success the unit is published, not the parsed bid.
                if (bid == null) request.fail(AdError(0, BidParser.describe(json))) else {
                    unit.setBidResult(bid)
                    unit.creativeId = bid.creativeId()
                    request.publishResult(null, unit)
                }
            }
        }
    }

    /**
     * Catches every Throwable from parsing, logs it at error level with the formatted exception,
     * and returns null.
     */
    private fun createBidResult(json: JSONObject, privateKey: String): BidResult? {
        return try {
            BidParser.parse(json, privateKey)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "$logTag: Create bid response" + ExceptionFormatter.format(e, StringBuilder(": "))
            )
            null
        }
    }
}
