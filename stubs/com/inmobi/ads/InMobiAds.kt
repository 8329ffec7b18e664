// Stand-in for the InMobi SDK (not served by the registries): placement ids above 0 fill, callbacks come on the main looper.
package com.inmobi.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import org.json.JSONObject

class AdMetaInfo(val creativeID: String?, val bid: Double, val bidInfo: JSONObject)

class InMobiAdRequestStatus(val statusCode: StatusCode) {
    val message: String = statusCode.name.lowercase().replace('_', ' ')

    enum class StatusCode {
        NO_ERROR, INTERNAL_ERROR, NO_FILL, NETWORK_UNREACHABLE, REQUEST_TIMED_OUT,
        LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING, GET_SIGNALS_CALLED_WHILE_LOADING, REPETITIVE_LOAD,
        EARLY_REFRESH_REQUEST, REQUEST_INVALID, MISSING_REQUIRED_DEPENDENCIES, MONETIZATION_DISABLED,
        CONFIGURATION_ERROR, AD_NO_LONGER_AVAILABLE
    }
}

interface PreloadManager {
    fun preload()
    fun load()
}

// Fill logic shared by both ad kinds: onFetch and onLoad get the ad, or null and the failure status.
private class Source(
    private val placementId: Long,
    private val onFetch: (AdMetaInfo?, InMobiAdRequestStatus) -> Unit,
    private val onLoad: (AdMetaInfo?, InMobiAdRequestStatus) -> Unit
) : PreloadManager {
    private val main = Handler(Looper.getMainLooper())
    private var fetched: AdMetaInfo? = null
    var destroyed = false

    /**
     * Fill and bid here come from the placement id alone: an id of 0 or less never fills, and 1234
     * bids 234 / 100.0 = 2.34. The InMobi SDK gets both from its ad server.
     */
    private fun fill() = if (placementId <= 0) null else
        AdMetaInfo("im-$placementId", (placementId % 1000) / 100.0, JSONObject().put("adSourceName", "InMobi"))

    fun post(block: () -> Unit) {
        main.post { if (!destroyed) block() }
    }

    override fun preload() = post { fetched = fill(); onFetch(fetched, InMobiAdRequestStatus(StatusCode.NO_FILL)) }
    override fun load() = post { onLoad(fetched, InMobiAdRequestStatus(StatusCode.REQUEST_INVALID)) }
    fun loadPlain() = post { onLoad(fill(), InMobiAdRequestStatus(StatusCode.NO_FILL)) }
}

class InMobiBanner(context: Context, placementId: Long) : FrameLayout(context) {
    private var listener: BannerAdEventListener? = null
    private var extras: Map<String, String>? = null
    private var autoRefresh = true
    private var animationType = AnimationType.ANIMATION_OFF
    private val source = Source(placementId, { info, status ->
        if (info != null) listener?.onAdFetchSuccessful(this, info) else listener?.onAdFetchFailed(this, status)
    }, { info, status ->
        if (info != null) listener?.onAdLoadSucceeded(this, info) else listener?.onAdLoadFailed(this, status)
    })
    val preloadManager: PreloadManager = source

    init {
        setOnClickListener { source.post { listener?.onAdClicked(this, emptyMap()) } }
    }

    fun load() = source.loadPlain()

    fun destroy() {
        source.destroyed = true
    }

    fun setExtras(extras: Map<String, String>?) {
        this.extras = extras
    }

    /**
     * The flag is stored but never read, so banners never refresh, unlike the InMobi SDK, where
     * this turns a banner's refresh on or off.
     */
    fun setEnableAutoRefresh(enabled: Boolean) {
        autoRefresh = enabled
    }

    fun setAnimationType(type: AnimationType) {
        animationType = type
    }

    fun setListener(listener: BannerAdEventListener) {
        this.listener = listener
    }

    enum class AnimationType { ANIMATION_OFF }
}

class InMobiInterstitial(
    private val context: Context,
    placementId: Long,
    private val listener: InterstitialAdEventListener
) {
    private var extras: Map<String, String>? = null
    private var loaded: AdMetaInfo? = null
    private val source = Source(placementId, { info, status ->
        if (info != null) listener.onAdFetchSuccessful(this, info) else listener.onAdFetchFailed(this, status)
    }, { info, status ->
        loaded = info
        if (info != null) listener.onAdLoadSucceeded(this, info) else listener.onAdLoadFailed(this, status)
    })
    val preloadManager: PreloadManager = source
    val isReady: Boolean get() = loaded != null

    fun load() = source.loadPlain()

    /**
     * Shows the ad as views laid over the activity's content, where the InMobi SDK opens its own
     * full-screen screen.
     */
    fun show() {
        val info = loaded ?: return source.post { listener.onAdDisplayFailed(this) }
        loaded = null
        (context as? Activity)?.let { activity ->
            val screen = FrameLayout(activity)
            screen.addView(View(activity).apply {
                contentDescription = "ad"
                setOnClickListener { source.post { listener.onAdClicked(this@InMobiInterstitial, emptyMap()) } }
            }, FrameLayout.LayoutParams(-1, -1))
            screen.addView(TextView(activity).apply {
                text = "Close"
                contentDescription = "close"
                setOnClickListener {
                    (screen.parent as? ViewGroup)?.removeView(screen)
                    source.post {
                        listener.onRewardsUnlocked(this@InMobiInterstitial, emptyMap())
                        listener.onAdDismissed(this@InMobiInterstitial)
                    }
                }
            })
            activity.addContentView(screen, ViewGroup.LayoutParams(-1, -1))
        }
        source.post { listener.onAdDisplayed(this, info) }
    }

    fun setExtras(extras: Map<String, String>?) {
        this.extras = extras
    }
}
