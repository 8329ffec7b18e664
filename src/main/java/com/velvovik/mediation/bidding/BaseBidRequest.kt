package com.velvovik.mediation.bidding

import com.velvovik.internal.services.ResponseListener
import org.json.JSONObject

/**
 * A win or loss notice of a bid at price, among count bidders.
 */
abstract class BaseBidRequest(@JvmField val type: Int, @JvmField val price: Double, @JvmField val count: Int) :
    ResponseListener {

    abstract override fun onResponse(response: com.velvovik.internal.services.BidResponse)

    abstract fun onNotice(json: JSONObject?)

    companion object {
        const val WIN = 1
        const val LOSS = 2
    }
}
