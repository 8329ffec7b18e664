/*
 * Holds the SDK's side channels for ad events: debug logs of loads and tagged events, the
 * interstitial interval timer, and reflective hooks into two optional SDKs. Apart from
 * TenjinService's cached instance and method, these classes keep no state of their own.
 */
package com.velvovik.internal.services

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.velvovik.internal.content.screen.ScreenTimers
import com.velvovik.mediation.FullscreenAd
import com.velvovik.mediation.core.Ad
import com.velvovik.sdk.AdFormat
import mobileads.MobileAds
import java.lang.reflect.Method

private const val TAG = "CAS.AI"

class EventTracker {
    /**
     * Logs only in debug mode; otherwise this does nothing.
     */
    fun track(ad: Ad) {
        if (MobileAds.settings.debugMode) {
            Log.println(Log.DEBUG, TAG, "${ad.sourceName}: Loaded ${ad.unitId} at ${ad.costPerMille}")
        }
    }
}

class SdkEvents {
    /**
     * An interstitial's impression restarts the interstitial interval.
     */
    fun notifyImpression(ad: Ad) {
        // Only a FullscreenAd whose tracker has the INTERSTITIAL format restarts the timer. Other
        // ads, and ads without a tracker, are ignored.
        if ((ad as? FullscreenAd)?.tracker?.format == AdFormat.INTERSTITIAL) {
            ScreenTimers.lastInterstitialTime.set(System.currentTimeMillis())
        }
    }
}

/**
 * A tagged ad event: 32 a revenue drop, 64 an undisclosed revenue.
 */
class TrackEventTask(
    private val tags: Int,
    private val casId: String,
    private val ad: Any?,
    private val sourceId: Int,
    private val format: AdFormat,
    private val extra: Any?
) {
    /**
     * Outside debug mode this does nothing.
     */
    fun run() {
        if (MobileAds.settings.debugMode) {
            Log.println(Log.DEBUG, TAG, "$casId ${format.getName()}: Event tags $tags of source $sourceId")
        }
    }
}

/**
 * Tenjin, another SDK the app may bundle, reached by reflection.
 */
class TenjinService {
    @Volatile
    var instance: Any? = null
    @Volatile
    var impressionMethod: Method? = null

    /**
     * A null class leaves instance and impressionMethod unchanged. getInstance must be a static
     * method taking a Context, and reflection failures reach the caller.
     */
    fun initialize(sdkClass: Class<*>?): Any? {
        if (sdkClass == null) return null
        instance = sdkClass.getMethod("getInstance", Context::class.java).invoke(null, ServiceLocator.getApplicationContext())
        // Picks the first public method with this name, whatever its parameters; null when none
        // exists.
        impressionMethod = sdkClass.methods.firstOrNull { it.name == "eventAdImpression" }
        return instance
    }
}

/**
 * An analytics SDK the app may bundle, reached by reflection.
 */
class AnalyticsService(private val sdkClass: Class<*>) {
    fun trackImpression(
        networkName: String,
        format: String,
        unitId: String,
        revenueUsd: Double,
        count: Int,
        hasValue: Boolean,
        hasBundle: Boolean
    ) {
        val params = Bundle()
        params.putString("ad_source", networkName)
        params.putString("ad_format", format)
        params.putString("ad_unit_name", unitId)
        // value and count are added only when their flags are set, so an impression without a
        // known revenue logs no value.
        if (hasValue) params.putDouble("value", revenueUsd)
        if (hasBundle) params.putInt("count", count)
        // getInstance and logEvent are looked up on every call; without an attached context this
        // throws.
        val instance = sdkClass.getMethod("getInstance", Context::class.java).invoke(null, ServiceLocator.getApplicationContext())
        sdkClass.getMethod("logEvent", String::class.java, Bundle::class.java).invoke(instance, "ad_impression", params)
    }
}
