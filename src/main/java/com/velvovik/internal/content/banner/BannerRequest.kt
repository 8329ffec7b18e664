/*
 * Handles a load for view formats that also serves as the bid request of a unit. It carries the ad
 * size, reports that size as a size type, and passes an ad or an error to the attached bid through
 * publishResult.
 */
package com.velvovik.internal.content.banner

import ads.AdError
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationAdapter
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.Ad
import com.velvovik.mediation.core.AdBid
import com.velvovik.mediation.core.AdSize
import com.velvovik.mediation.core.AdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

/**
 * A request of an ad shown in a view: a banner of adSize, or a native ad.
 */
open class BannerRequest(format: AdFormat, casId: String) :
    AdRequest(format, casId), MediationBannerAdRequest, MediationNativeAdRequest {

    override var adSize: AdSize = AdSize.BANNER

    override fun getSize(): AdSize = adSize

    /**
     * Banner, leaderboard and medium rectangle map to 0, 1 and 2, and every other size maps to 3.
     */
    override fun getSizeType(): Int = when (adSize) {
        AdSize.BANNER -> 0
        AdSize.LEADERBOARD -> 1
        AdSize.MEDIUM_RECTANGLE -> 2
        else -> 3
    }

    open fun mediationAdapter(): MediationAdapter = ServiceLocator.mediationAdapter

    /**
     * A plain request fetches no bid: a payload it holds is loaded as it is.
     */
    open fun loadBid(adapter: AdapterBase): AdBid? = null

    /**
     * Hands a result to the bid this request is attached to; an error or no result fails it.
     */
    fun publishResult(error: AdError?, result: Ad?) {
        // fail sends the error to an attached bid, or else ends this load. With neither an error
        // nor a result, the error is no fill.
        if (error != null || result == null) return fail(error ?: AdError.NO_FILL)
        // On success the bid gets the ad, which bids its CPM. With no attached bid, nothing
        // happens.
        bidRequest?.onAdResult(this, result)
    }
}
