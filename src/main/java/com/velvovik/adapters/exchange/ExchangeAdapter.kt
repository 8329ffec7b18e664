/*
 * Serves ads from bid markup. The adapter hands out MarkupAgent for banner and full screen units,
 * and the agent takes its HTML from the bidPayload of the request set on it. A banner builds its
 * WebView at load time inside a new container. A full screen ad keeps the markup and creates its
 * WebView only when shown.
 */
package com.velvovik.adapters.exchange

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import ads.AdError
import com.velvovik.internal.mediation.MediationData
import com.velvovik.mediation.BannerAd
import com.velvovik.mediation.core.AdapterBase
import com.velvovik.mediation.core.AdapterRequest
import mobileads.MobileAds

/**
 * The SDK's own adapter of the OpenRTB exchanges: their winning markup shows in a WebView.
 */
internal class ExchangeAdapter : AdapterBase() {

    override fun initAds(request: AdapterRequest) {
        // Sets the adapter's init state to 0 straight away, with no network setup.
        config.initState = 0
    }

    override fun getActivityClass(): Class<*> = Activity::class.java

    override fun getAdapterVersion(): String = "1.0.0"

    /**
     * Reports the version of the SDK itself.
     */
    override fun getSDKVersion(): String = MobileAds.sdkVersion()

    override fun initBanner(data: MediationData) = MarkupAgent(data.placementId, true)

    override fun initInterstitial(data: MediationData) = MarkupAgent(data.placementId, false)
}

/**
 * Shows the request's bid payload: a banner in its container view, a full screen ad over the
 * activity's content.
 */
internal class MarkupAgent(unitId: String, private val banner: Boolean) : BannerAd(unitId) {

    override var containerView: FrameLayout? = null

    private var markup: String? = null

    override fun loadAd() {
        val payload = request?.bidPayload
        // A missing request, or a null or blank payload, ends the load with no fill.
        if (payload.isNullOrBlank()) return notifyLoadFailed(AdError.NO_FILL.code, AdError.NO_FILL.message)
        markup = payload
        if (banner) {
            containerView = FrameLayout(context).apply {
                // Uses the pixel size that loadNext sets on the agent for banner requests.
                layoutParams = this@MarkupAgent.layoutParams
                addView(webView(context, payload))
            }
        }
        onLoaded()
    }

    override fun reload() {
        retry()
    }

    override fun show(activity: Activity) {
        val html = markup
        // Banners fall back to the base show. So do full screen ads without markup, for example
        // after destroy.
        if (banner || html == null) return super.show(activity)
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        // The WebView is added over the activity's content at full width and height.
        activity.addContentView(webView(activity, html), ViewGroup.LayoutParams(match, match))
        onShown()
    }

    override fun destroy() {
        super.destroy()
        markup = null
        containerView = null
    }

    /**
     * Base and history URLs are null, and the markup is loaded as UTF-8 HTML.
     */
    private fun webView(context: Context, html: String) = WebView(context).apply {
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }
}
