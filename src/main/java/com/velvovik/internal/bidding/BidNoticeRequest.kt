/*
 * Sends a bid notice for an optional unit and only logs what comes back. run hands the unit to
 * attachToUnit, and both responses and attach failures end in onNotice, which writes verbose logs
 * only in debug mode.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.services.BidResponse
import com.velvovik.mediation.bidding.BaseBidRequest
import com.velvovik.mediation.bidding.BidUnit
import org.json.JSONObject
import mobileads.MobileAds

internal class BidNoticeRequest(
    type: Int,
    price: Double,
    count: Int,
    @JvmField val unit: BidUnit?
) : BaseBidRequest(type, price, count), Runnable {

    /**
     * Registers this request only when the given unit already has a bidder listener; any throw is
     * turned into an error JSON notice.
     */
    fun attachToUnit(unit: BidUnit) {
        try {
            if (unit.bidderListener != null) unit.attachBidderListener(this)
        } catch (e: Throwable) {
            onNotice(JSONObject().put("error", e.toString()))
        }
    }

    override fun run() {
        unit?.let { attachToUnit(it) }
    }

    override fun onResponse(response: BidResponse) {
        // Without response JSON, an error object carrying the error text and status code is built
        // instead.
        onNotice(response.json() ?: JSONObject()
            .put("error", response.error.toString())
            .put("code", response.code))
    }

    override fun onNotice(json: JSONObject?) {
        // Does nothing without a unit, even in debug mode.
        val unit = unit ?: return
        if (json != null && MobileAds.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "${unit.logTag}: Notice response: $json")
        }
    }
}
