/*
 * Defines how a request's outcome reaches its listener: the loaded ad, or the error.
 */
package com.velvovik.mediation.api

import ads.AdError
import com.velvovik.internal.content.AdRequest
import com.velvovik.mediation.FullscreenAd

interface AdLoadCallback {
    /**
     * The loaded ad: show(activity) shows it; a banner's containerView is its view.
     */
    fun onAdLoaded(request: AdRequest, ad: FullscreenAd)

    /**
     * Called in place of onAdLoaded when the request fails.
     */
    fun onLoadFailed(request: AdRequest, error: AdError)
}
