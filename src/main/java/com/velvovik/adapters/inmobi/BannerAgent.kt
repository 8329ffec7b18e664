/*
 * Adapts an InMobi banner to the mediation BannerAd contract, for both plain loads and bidding.
 * One InMobiBanner is created lazily, by startBidding or by loadAd, and reused until destroy. It
 * is wrapped in a fresh FrameLayout that is exposed as containerView. When a bidding unit is
 * supplied, startBidding preloads the ad, fetch results go back to that unit, and a later loadAd
 * finishes the preload. In either mode, load success or failure is reported to the mediation base
 * class.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import android.widget.FrameLayout
import com.velvovik.mediation.BannerAd
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

internal class BannerAgent(
    private val placementId: Long,
    bidding: InMobiBiddingUnit?
) : BannerAd(placementId.toString()), InMobiBiddingUnit.BiddingAgent {

    /**
     * Its bidding reference also decides which load path loadAd takes.
     */
    private val listener = BannerListener(bidding)
    private var banner: InMobiBanner? = null

    override var containerView: FrameLayout? = null

    override fun destroy() {
        super.destroy()
        containerView = null
        banner?.destroy()
        banner = null
    }

    override fun loadAd() {
        val ad = banner ?: createBanner(context.applicationContext)
        // A bidding ad was already preloaded, so it is finished through the preload manager.
        if (listener.bidding != null) {
            ad.preloadManager.load()
        } else {
            ad.load()
        }
    }

    override fun reload() {
        retry()
    }

    /**
     * Any previous banner is destroyed first, and a failure there is only logged, so the rebuild
     * still goes ahead. Auto refresh and animation are turned off. The banner gets its own layout
     * params that copy the agent's width and height, while the agent's params go on the new
     * container.
     */
    fun createBanner(context: Context): InMobiBanner {
        runCatching {
            banner?.destroy()
        }.onFailure { e ->
            logError("Destroy error: $e")
        }
        val ad = InMobiBanner(context, placementId)
        ad.setExtras(InMobiUtils.buildExtras(settings))
        ad.setEnableAutoRefresh(false)
        ad.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
        ad.setListener(listener)

        val params = layoutParams
        ad.layoutParams = FrameLayout.LayoutParams(params.width, params.height)

        FrameLayout(context.applicationContext).apply {
            layoutParams = params
            addView(ad)
        }.also {
            containerView = it
        }

        banner = ad
        return ad
    }

    override fun startBidding(context: Context, bidding: InMobiBiddingUnit) {
        val ad = banner ?: createBanner(context.applicationContext)
        ad.preloadManager.preload()
    }

    private inner class BannerListener(val bidding: InMobiBiddingUnit?) : BannerAdEventListener() {

        override fun onAdLoadSucceeded(banner: InMobiBanner, info: AdMetaInfo) {
            setCreativeId(info.creativeID)
            onLoaded()
        }

        override fun onAdFetchFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
            bidding?.onBidFailed(this@BannerAgent, status)
        }

        override fun onAdClicked(ad: InMobiBanner, rewards: Map<Any, Any>) = onClicked()

        override fun onAdLoadFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
            val error = InMobiUtils.toMediationError(status)
            notifyLoadFailed(error.code, error.message)
        }

        override fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {
            bidding?.onBidSucceeded(this@BannerAgent, info)
        }
    }
}
