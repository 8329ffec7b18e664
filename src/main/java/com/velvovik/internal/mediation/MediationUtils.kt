/*
 * Builds ad requests and bid sources and starts loads, and holds shared mutable state such as the
 * config repository, label and last page ad. createContentRequest picks a banner or screen request
 * from the format. createBiddingSource switches on the mediation source id. Where the request
 * accepts the adapter config, it applies remote data to that config before wrapping it in the
 * matching bid source. loadContent attaches the callback, starts the load and records a tracking
 * event, and routes any throw to the callback.
 */
package com.velvovik.internal.mediation

import ads.ConfigRepository
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.bidding.source.CasExchangeBidSource
import com.velvovik.internal.bidding.source.Network15BidSource
import com.velvovik.internal.bidding.source.Network1BidSource
import com.velvovik.internal.bidding.source.Network25BidSource
import com.velvovik.internal.bidding.source.Network3BidSource
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.TitledException
import com.velvovik.internal.content.banner.BannerRequest
import com.velvovik.internal.content.screen.RewardedLoadCallback
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.internal.lastpagead.LastPageAd
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.api.AdLoadCallback
import com.velvovik.mediation.core.Ad
import com.velvovik.mediation.core.AdapterBase
import com.velvovik.sdk.AdFormat

object MediationUtils {

    /**
     * Shared MediationData built on the registry's default source.
     */
    val defaultData = MediationData(AdapterSource.defaultSource)

    var configRepository: ConfigRepository? = null
    var label = ""
    var lastAd: LastPageAd? = null

    fun createContentRequest(
        format: AdFormat,
        casId: String
    ): AdRequest {
        // Ad view formats and NATIVE both produce a BannerRequest; any other format produces a
        // ScreenAdRequest.
        return if (format.isAdView() || format === AdFormat.NATIVE) {
            BannerRequest(format, casId)
        } else {
            ScreenAdRequest(format, casId)
        }
    }

    fun extractUpperPrefix(ad: Ad): String? {
        // A prefix is read only for source id 30; e.g. ad unit id "abc123" gives "ABC", while an
        // id made only of letters never returns in the loop and yields null.
        if (ad.sourceId == 30) {
            val adID = ad.extras?.getAdUnitId()
            if (adID != null) {
                for (i in adID.indices) {
                    if (!adID[i].isLetter()) {
                        val prefix = adID.substring(0, i)
                        return prefix.uppercase()
                    }
                }
            }
        }
        return null
    }

    internal fun createBiddingSource(
        request: AdRequest,
        data: MediationData,
        adapter: AdapterBase,
        remoteData: RemoteConfig
    ): OpenRtbBidRequest? {
        // The config's applyRemoteData runs before each bid source is built, so endpoint reads and
        // the config passed in see the parsed remote values.
        val config = adapter.config
        // The bid source type depends on the network id of the mediation source
        when (data.source.sourceId) {
            // For ids 1, 3, 25 and 15, a request that rejects the adapter config falls through the
            // when and ends with null.
            1 -> {
                if (request.acceptsAdapter(config)) {
                    config.applyRemoteData(remoteData, data)
                    return Network1BidSource(
                        data, request, config
                    )
                }
            }

            3 -> {
                if (request.acceptsAdapter(config)) {
                    config.applyRemoteData(remoteData, data)
                    return Network3BidSource(
                        data, request, config
                    )
                }
            }

            // Ids 25 and 15 pass only the "endpoint" string rather than the whole config.
            25 -> if (request.acceptsAdapter(config)) {
                config.applyRemoteData(remoteData, data)
                return Network25BidSource(
                    data, request, config.getString("endpoint")
                )
            }

            15 -> if (request.acceptsAdapter(config)) {
                config.applyRemoteData(remoteData, data)
                return Network15BidSource(
                    data, request, config.getString("endpoint")
                )
            }

            // Id 8 always returns a bid source; when the request rejects the adapter, its
            // placementId is first overwritten with the one from data.
            8 -> {
                if (!request.acceptsAdapter(config)) {
                    request.placementId = data.placementId
                }
                config.applyRemoteData(remoteData, data)
                return CasExchangeBidSource(
                    data, request, config.getString("endpoint")
                )
            }
        }
        // Every id not listed above also gets null.
        return null
    }

    fun loadContent(
        request: AdRequest, loadListener: AdLoadCallback
    ) {
        try {
            request.attachCallback(loadListener)
            request.beginLoad()

            // A RewardedLoadCallback forces the tracked format to REWARDED whatever request.format
            // is; tracking is skipped when no main adapter or tracker exists for the casId.
            val format = if (loadListener is RewardedLoadCallback) {
                AdFormat.REWARDED
            } else {
                request.format
            }

            ServiceLocator.getMainAdapter(request.casId)?.tracker?.trackEvent(
                0, format, null
            )
        } catch (e: Throwable) {
            // A throw from attaching, starting or tracking is reported as a load failure wrapped
            // in TitledException, so it never reaches the caller; this includes a throw after
            // beginLoad has already run.
            loadListener.onLoadFailed(
                request, TitledException("Load ad content", e)
            )
        }
    }
}
