/*
 * Provides a network adapter whose banner agents, full screen agents and bid units all take the
 * unit's placement, converted to a Long by placementOf.
 */
package com.velvovik.adapters.inmobi

import android.app.Activity
import com.velvovik.internal.mediation.MediationData
import com.velvovik.mediation.core.AdapterBase
import com.velvovik.mediation.core.AdapterRequest
import com.velvovik.sdk.AdFormat

/**
 * The InMobi network: banner and interstitial agents, and bid units for units with bidding.
 * The unit's placement is InMobi's placement id.
 */
internal class InMobiAdapter : AdapterBase() {

    /**
     * The InMobi SDK needs no setup before its ads load.
     */
    override fun initAds(request: AdapterRequest) {
        config.initState = 0
    }

    override fun getActivityClass(): Class<*> = Activity::class.java

    override fun getAdapterVersion(): String = "1.0.0"

    override fun getSDKVersion(): String = "1.0.0"

    /**
     * Both agents get null as their second argument.
     */
    override fun initBanner(data: MediationData) = BannerAgent(placementOf(data), null)

    override fun initInterstitial(data: MediationData) = InterstitialAgent(placementOf(data), null)

    /**
     * The first argument is 1 for view formats such as banners and 0 for full screen ones.
     */
    override fun initBidding(format: AdFormat, data: MediationData) =
        InMobiBiddingUnit(if (format.isAdView()) 1 else 0, data, placementOf(data))

    /**
     * A placement that is not a whole number becomes 0: "123" gives 123, while "abc" gives 0.
     */
    private fun placementOf(data: MediationData): Long = data.placementId.toLongOrNull() ?: 0L
}
