/*
 * Runs one InMobi bid for a banner or interstitial placement. requestBid creates the agent, which
 * keeps this unit as its bidding reference, then starts the agent's preload on a background
 * thread. The agent's fetch callbacks come back through onBidSucceeded or onBidFailed, which turn
 * them into the BidUnit success or error outcome.
 */
package com.velvovik.adapters.inmobi

import android.app.Application
import android.content.Context
import com.velvovik.mediation.FullscreenAd
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidResult
import com.velvovik.mediation.bidding.BidUnit
import com.velvovik.mediation.bidding.BidderListener
import com.velvovik.sdk.base.AdsExecutor
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus

internal class InMobiBiddingUnit(
    creativeType: Int,
    data: MediationInfo,
    private val placementId: Long
) : BidUnit(creativeType, data, placementId.toString()) {

    private fun handleBidResponse(bidInfo: AdMetaInfo?, error: InMobiAdRequestStatus?) {
        if (bidInfo == null) {
            onBidError(InMobiUtils.toMediationError(error))
        } else {
            // The source name comes from the bid's JSON field adSourceName, falling back to InMobi
            // when that field is absent.
            sourceName = bidInfo.bidInfo.optString("adSourceName", "InMobi")
            bidResult = BidResult(bidInfo.bid)
            onBidSuccess()
        }
    }

    /**
     * Only valid after requestBid has set agent; otherwise the !! throws NullPointerException.
     */
    override fun requireAgent(): FullscreenAd {
        return agent!!
    }

    fun onBidSucceeded(agent: FullscreenAd, bidInfo: AdMetaInfo) {
        // Callbacks from an agent other than the current one, such as one replaced by a later
        // requestBid, are ignored.
        if (this.agent == agent) {
            handleBidResponse(bidInfo, InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_ERROR))
        }
    }

    fun onBidFailed(agent: FullscreenAd, error: InMobiAdRequestStatus) {
        if (this.agent == agent) {
            handleBidResponse(null, error)
        }
    }

    override fun requestBid(request: BidderListener) {
        // creativeType 1 selects a banner; every other value selects an interstitial.
        this.agent = if (creativeType == 1) {
            BannerAgent(placementId, this)
        } else {
            InterstitialAgent(placementId, this)
        }

        val context = request.context
        AdsExecutor.main.runOnBackground {
            launchAgentBidding(this, context)
        }
    }

    interface BiddingAgent {
        fun startBidding(context: Context, biddingUnit: InMobiBiddingUnit)
    }

    companion object {
        private fun launchAgentBidding(biddingUnit: InMobiBiddingUnit, context: Application) {
            // Any throwable from the cast or the preload is passed to reportError as its string
            // form, on the main thread.
            try {
                (biddingUnit.agent as BiddingAgent).startBidding(context, biddingUnit)
            } catch (e: Throwable) {
                AdsExecutor.main.runOnMainThread {
                    reportBiddingError(biddingUnit, e)
                }
            }
        }

        private fun reportBiddingError(biddingUnit: InMobiBiddingUnit, error: Throwable) {
            biddingUnit.reportError(error.toString())
        }
    }
}
