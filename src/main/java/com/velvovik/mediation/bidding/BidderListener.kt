/*
 * Receives a bid unit's outcome: a bid through onBidLoaded, or an AdError through fail, while
 * context reads the application from ServiceLocator.
 */
package com.velvovik.mediation.bidding

import ads.AdError
import android.app.Application
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.BidCallback

/**
 * Hears a bid unit's bid, or its failure.
 */
interface BidderListener : BidCallback {
    val context: Application
        get() = ServiceLocator.getApplicationContext() as Application

    fun fail(error: AdError)
}
