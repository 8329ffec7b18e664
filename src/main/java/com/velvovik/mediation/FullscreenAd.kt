/*
 * Base for a network's ad object. Load results go through onLoaded and notifyLoadFailed to the
 * AdRequest that started the ad. Shown, impression and click go to the ImpressionTracker. Dismiss,
 * reward, show failure and not-ready go as numbered codes through the tracker's adapter to
 * AdEvents. Both request and tracker are set from outside; while they are null, those callbacks
 * only change the loaded flag or do nothing.
 */
package com.velvovik.mediation

import android.app.Activity
import ads.AdError
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.ImpressionTracker
import com.velvovik.internal.mediation.AdapterSource
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.Ad
import com.velvovik.mediation.core.AdExtras

/**
 * A network's ad: it loads, shows, and reports what happens to it. The request that loads it
 * hears of the load; after the load its tracker records shown, impression and click, and the
 * app hears of the rest through its ManagerCallback.
 */
abstract class FullscreenAd(final override val unitId: String) : Ad {

    internal var request: AdRequest? = null
    internal var tracker: ImpressionTracker? = null
    internal var source: AdapterSource = AdapterSource.defaultSource

    /**
     * Volatile, so a write made on one thread is seen by isLoaded on another.
     */
    @Volatile
    private var loaded = false

    @Volatile
    private var creative: String? = null

    override val creativeId: String?
        get() = creative
    override var costPerMille = 0.0
    override var revenuePrecision = 0
    override var extras: AdExtras? = null
    override val sourceId: Int
        get() = source.id
    override val sourceName: String
        get() = source.name

    val settings: MediationSettings
        get() = ServiceLocator.privacy

    /**
     * The app's current activity.
     */
    val activity: Activity
        get() = ServiceLocator.activity ?: throw IllegalStateException("No activity is resumed")

    abstract fun loadAd()

    abstract fun reload()

    open fun destroy() {
        loaded = false
    }

    /**
     * An ad that shows in its own view counts as shown once it is loaded.
     */
    open fun show(activity: Activity) {
        // Without a loaded ad this reports event 8 instead of showing.
        if (isLoaded()) onShown() else onAdNotReadyToShow()
    }

    open fun isLoaded(): Boolean = loaded

    fun retry() {
        loaded = false
        // loaded is cleared first, so isLoaded stays false until the new load calls onLoaded.
        loadAd()
    }

    fun setCreativeId(creativeId: String?) {
        creative = creativeId
    }

    fun onLoaded() {
        // The flag is set before the request hears of the load, so the request already sees
        // isLoaded true.
        loaded = true
        request?.onAgentLoaded(this)
    }

    fun notifyLoadFailed(code: Int, message: String) {
        loaded = false
        request?.onAgentFailed(this, AdError(code, message))
    }

    fun onShown() {
        tracker?.let {
            // Shown and impression are recorded together, in that order; without a tracker nothing
            // is recorded.
            it.onShown(this)
            it.onImpression(this)
        }
    }

    fun onClicked() {
        tracker?.onClick(this)
    }

    fun onDismissed() = report(5)

    fun onRewarded() = report(6)

    fun onShowFailed(error: Exception) = report(7)

    fun onAdNotReadyToShow() = report(8)

    private fun report(event: Int) {
        // Codes 5 to 8 go out with the tracker's adapter and format; without a tracker the event
        // reaches no one.
        tracker?.let { it.adapter.events.report(event, it.format, this) }
    }
}
