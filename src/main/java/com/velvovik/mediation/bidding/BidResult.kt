/*
 * Holds a bid's price and, for an OpenRTB bid, the bid JSON. Its accessors read that JSON's fields
 * and fill auction macros into notice URLs and markup.
 */
package com.velvovik.mediation.bidding

import org.json.JSONObject

/**
 * A bid's price (USD CPM), and for an OpenRTB bid its JSON: adm, crid, w, h, nurl, lurl.
 */
class BidResult(@JvmField val price: Double) {

    /**
     * Set only by the second constructor; without it, every text accessor returns null.
     */
    private var json: JSONObject? = null

    constructor(price: Double, json: JSONObject) : this(price) {
        this.json = json
    }

    fun json(): JSONObject? = json

    fun adMarkup(): String? = text("adm")

    fun creativeId(): String? = text("crid")

    /**
     * The notice URL under key with its price, minimum-to-win and loss reason macros filled.
     */
    fun resolveUrl(key: String, price: Double, secondPrice: Double, reason: String): String? =
        text(key)?.replace("\${AUCTION_PRICE}", price.toString())
            ?.replace("\${AUCTION_MIN_TO_WIN}", secondPrice.toString())
            ?.replace("\${AUCTION_LOSS}", reason)

    /**
     * The price is inserted with Double.toString: 1.25 becomes "1.25", while 0.0005 becomes
     * "5.0E-4".
     */
    fun replaceMacros(markup: String?, placementId: String, price: Double, extra: String): String? =
        markup?.replace("\${AUCTION_PRICE}", price.toString())
            ?.replace("\${PLACEMENT_ID}", placementId)
            ?.replace("\${AUCTION_LOSS}", extra)

    /**
     * Missing and empty fields both read as null.
     */
    private fun text(key: String): String? = json?.optString(key)?.takeIf { it.isNotEmpty() }
}
