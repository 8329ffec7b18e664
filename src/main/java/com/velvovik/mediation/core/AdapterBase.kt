/*
 * Base of a network adapter: each instance owns its own settings object as config and reports
 * readiness from its initState. It logs mute changes only in debug mode, and its format factories
 * default to null so a network overrides just the formats it serves.
 */
package com.velvovik.mediation.core

import android.util.Log
import com.velvovik.internal.mediation.MediationAdapter
import com.velvovik.internal.mediation.MediationData
import com.velvovik.mediation.BannerAd
import com.velvovik.mediation.FullscreenAd
import com.velvovik.mediation.bidding.BidUnit
import com.velvovik.sdk.AdFormat
import mobileads.MobileAds

/**
 * A network's adapter: its settings, initialisation, and the ads it makes for units of the
 * remote config. A factory returns null for a format the network does not serve.
 */
abstract class AdapterBase {

    /**
     * Built empty per adapter instance; its log tag also prefixes this adapter's log lines.
     */
    val config: MediationAdapter = NetworkSettings()

    abstract fun initAds(request: AdapterRequest)

    abstract fun getActivityClass(): Class<*>

    abstract fun getAdapterVersion(): String

    abstract fun getSDKVersion(): String

    /**
     * initState 0 marks a network ready.
     */
    fun isInitialized(): Boolean = config.initState == 0

    /**
     * The base version only logs, and only in debug mode; SettingsTest expects a line such as
     * InMobiAdapter: Mute ad sounds = true.
     */
    open fun onMuteAdSoundsChanged(muted: Boolean) {
        if (MobileAds.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${getLogTag()}: Mute ad sounds = $muted")
        }
    }

    fun getLogTag(): String = config.getLogTag()

    open fun initBanner(data: MediationData): BannerAd? = null

    open fun initInterstitial(data: MediationData): FullscreenAd? = null

    open fun initBidding(format: AdFormat, data: MediationData): BidUnit? = null
}

/**
 * A network's settings: the remote config's values over the unit's data.
 */
internal class NetworkSettings : MediationAdapter()
