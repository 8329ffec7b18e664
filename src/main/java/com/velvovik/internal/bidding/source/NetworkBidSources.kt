/*
 * Defines four OpenRTB bidders that differ only in where the endpoint comes from. Networks 1 and 3
 * read the endpoint key of their adapter's settings, while 15 and 25 are handed it. A missing
 * endpoint becomes an empty string, and all four pass the same value 5.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationAdapter
import com.velvovik.internal.mediation.MediationData

/**
 * OpenRTB bidders of networks 1, 3, 15 and 25, posting to the endpoint of the network's settings.
 */
internal class Network1BidSource(data: MediationData, request: AdRequest, config: MediationAdapter) :
    OpenRtbBidRequest(data, request, config.getString("endpoint") ?: "", 5)

internal class Network3BidSource(data: MediationData, request: AdRequest, config: MediationAdapter) :
    OpenRtbBidRequest(data, request, config.getString("endpoint") ?: "", 5)

/**
 * The endpoint is given by the caller rather than read from settings.
 */
internal class Network15BidSource(data: MediationData, request: AdRequest, endpoint: String?) :
    OpenRtbBidRequest(data, request, endpoint ?: "", 5)

internal class Network25BidSource(data: MediationData, request: AdRequest, endpoint: String?) :
    OpenRtbBidRequest(data, request, endpoint ?: "", 5)
