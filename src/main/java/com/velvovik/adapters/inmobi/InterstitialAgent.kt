/*
 * Adapts an InMobi interstitial to the mediation FullscreenAd contract, for both plain loads and
 * bidding. A single InMobiInterstitial is built lazily by startBidding or loadAd, bound to the
 * agent's listener, and kept until destroy drops the reference. In bidding mode, startBidding
 * preloads the ad, fetch results go to the bidding unit, and loadAd then finishes the preload.
 * Load, show, click, reward and dismiss events are forwarded to the base class.
 */
package com.velvovik.adapters.inmobi

import android.app.Activity
import android.content.Context
import com.velvovik.mediation.FullscreenAd
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

internal class InterstitialAgent(
    private val placementId: Long,
    bidding: InMobiBiddingUnit?
) : FullscreenAd(placementId.toString()), InMobiBiddingUnit.BiddingAgent {

    private val listener = InterstitialListener(bidding)
    private var interstitial: InMobiInterstitial? = null

    override fun destroy() {
        super.destroy()
        interstitial = null
    }

    override fun loadAd() {
        val ad = interstitial ?: createInterstitial(activity)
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
     * Shows only a created ad that the SDK reports as ready; a missing or unready ad is reported
     * through onAdNotReadyToShow instead.
     */
    override fun show(activity: Activity) {
        interstitial?.let { ad ->
            if (ad.isReady) {
                ad.show()
                return
            }
        }
        onAdNotReadyToShow()
    }

    fun createInterstitial(activity: Activity): InMobiInterstitial {
        return InMobiInterstitial(activity, placementId, listener)
            .also { ad ->
                ad.setExtras(InMobiUtils.buildExtras(settings))
                interstitial = ad
            }
    }

    /**
     * Needs both the base class state and a created interstitial, so this returns false once
     * destroy has cleared the reference.
     */
    override fun isLoaded(): Boolean {
        return super.isLoaded() && interstitial != null
    }

    override fun startBidding(context: Context, bidding: InMobiBiddingUnit) {
        // The context is used when it is an Activity; otherwise the agent's own activity is used
        // for the new interstitial.
        val activity = context as? Activity
        (interstitial ?: createInterstitial(activity ?: this.activity)).preloadManager.preload()
    }

    private inner class InterstitialListener(
        val bidding: InMobiBiddingUnit?
    ) : InterstitialAdEventListener() {

        override fun onAdDismissed(ad: InMobiInterstitial) = onDismissed()

        /**
         * The SDK gives no failure detail here, so a plain Exception is passed on.
         */
        override fun onAdDisplayFailed(ad: InMobiInterstitial) = onShowFailed(Exception())

        override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) = onShown()

        override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            bidding?.onBidFailed(this@InterstitialAgent, status)
        }

        override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>) = onRewarded()

        override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
            setCreativeId(info.creativeID)
            onLoaded()
        }

        override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            InMobiUtils.toMediationError(status).also { error ->
                notifyLoadFailed(error.code, error.message)
            }
        }

        override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
            bidding?.onBidSucceeded(this@InterstitialAgent, info)
        }

        override fun onAdClicked(ad: InMobiInterstitial, rewards: Map<Any, Any>) = onClicked()
    }
}
