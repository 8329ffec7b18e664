/*
 * Tracks one ad's impression lifecycle. Construction computes revenue and source and reports a
 * load event, and bits in flags keep onShown, onClick and onImpression from acting more than once.
 * onImpression refreshes the unit, creative, precision, revenue and source, then updates the
 * session depth and revenue held in ServiceLocator. It then hands off to reportImpression on
 * AdsExecutor. That step saves the counters to shared preferences and, depending on the audience
 * flags, forwards revenue to Tenjin by reflection, to analytics or to a stored revenue bundle. It
 * then dispatches the impression event and logs a summary line.
 */
package com.velvovik.internal.content

import android.content.Context
import android.os.Build
import android.util.Log
import ads.AdInfo
import ads.SourceNames
import com.velvovik.internal.BidParser
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.LogUtils
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.AdapterSource
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationUtils
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.internal.services.TrackEventTask
import com.velvovik.mediation.AdImpressionInfo
import com.velvovik.mediation.core.Ad
import com.velvovik.sdk.AdEventListener
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.AdsExecutor
import mobileads.MobileAds
import org.json.JSONObject
import java.util.Locale
import kotlin.math.round
import kotlin.math.roundToLong

private const val TAG = "CAS.AI"

internal class ImpressionTracker(
    ad: Ad,
    @JvmField val format: AdFormat,
    @JvmField val casId: String
) : AdInfo, AdEventListener, AdImpressionInfo {
    @JvmField val adapter: MainAdAdapter = ServiceLocator.getAdapter(casId)
    /**
     * Bit set of the events already handled, set through markFlag: 0x01 shown, 0x02 impression,
     * 0x08 click.
     */
    @JvmField var flags = 0
    @JvmField var source: AdapterSource = AdapterSource.defaultSource
    @JvmField var revenuePrecision = ad.revenuePrecision
    @JvmField var unitId = ad.unitId
    @JvmField var creativeId = ad.creativeId
    @JvmField val networkName = MediationUtils.extractUpperPrefix(ad)

    override val logTag: String
        get() = format.getName()

    override fun getSourceId(): Int {
        return source.id
    }

    override fun getRevenuePrecision(): Int {
        // Maps the ad's precision code to the reported one: 0 becomes 2, 1 stays 1, and anything
        // else becomes 0.
        return when (revenuePrecision) {
            0 -> 2
            1 -> 1
            else -> 0
        }
    }

    override fun getUnitId(): String? {
        return unitId
    }

    override fun getCreativeId(): String? {
        return creativeId
    }

    override fun getSessionRevenue(): Double {
        // sessionRevenue adds each impression's CPM times 1000 as a long, so dividing by a million
        // gives the summed per-impression USD. A CPM of 2.5 adds 2500, which reads back as 0.0025.
        return ServiceLocator.sessionRevenue / 1_000_000.0
    }

    /**
     * Impression Revenue as cost per mille impressions in USD.
     */
    override fun getRevenue(): Double {
        return revenue
    }

    override fun getImpressionDepth(): Int {
        return ServiceLocator.impressionDepth
    }

    fun getNetworkName(): String {
        // Without an extracted prefix the source name is used alone; otherwise the prefix is
        // appended to it.
        val prefix = networkName ?: return source.name
        return source.name + prefix
    }

    /**
     * Declared above the init block so its 0.0 initializer runs first. Placed below it, this
     * initializer would overwrite the value that updateRevenue sets during construction.
     */
    @JvmField var revenue: Double = 0.0

    /**
     * Revenue of a single impression.
     */
    fun getRevenueUsd(): Double {
        return revenue / 1000.0
    }

    init {
        updateRevenue(ad)
        updateSource(ad)

        // As soon as the tracker exists, event code 2 for this ad goes to the adapter's event log
        // and the ad is passed to the shared event tracker.
        adapter.eventLog.report(2, getFormat(), ad)
        ServiceLocator.eventTracker.track(ad)
    }

    fun updateRevenue(ad: Ad) {
        // Precision 0 yields zero revenue. Otherwise the CPM is scaled by the audience ratio when
        // flag 0x200 is set, then rounded to three decimals. For example, 1.23456 with ratio 0.8
        // gives 0.987648, stored as 0.988.
        revenue = if (revenuePrecision == 0) {
            0.0
        } else {
            val audience = adapter.revenueSettings
            val ratio = if (audience.flags and 0x200 == 0x200)
                audience.ratio else 1.0f
            // Round to 3 decimal places
            val avgRevenue = ad.costPerMille * ratio
            round(avgRevenue * 1000.0) / 1000.0
        }
    }

    fun updateSource(ad: Ad) {
        // Prefer the source stored in the extras when it matches the ad source
        val extras = (ad.extras as? SourceExtras)?.source
        // Checking that the ids match stops a source stored in the extras from replacing the one
        // the ad reports.
        if (extras != null && ad.sourceId == extras.id) {
            source = extras
        } else {
            source = AdapterRegistry.getById(ad.sourceId)
        }
    }

    /**
     * Set processed flag if not already processed.
     * @return True if flag already set
     */
    fun markFlag(flag: Int): Boolean {
        if (flags and flag == flag) {
            return true
        }
        flags = flags or flag
        return false
    }

    fun onShown(ad: Ad): Boolean {
        // A repeated call returns false, so callers can skip handling a duplicate show.
        if (markFlag(0x01)) {
            return false
        }

        // Once onImpression has run (bit 0x02), its refreshed values are kept and are not replaced
        // by data from the show.
        if (flags and 0x02 != 0x02) {
            unitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision

            updateRevenue(ad)
            updateSource(ad)
        }

        if (MobileAds.settings.debugMode) {
            // Source id 32 takes its name from the ad itself; other ids are looked up in
            // SourceNames.
            val sourceName = if (ad.sourceId == 32) ad.sourceName else SourceNames.nameOf(ad.sourceId)
            Log.println(
                Log.DEBUG,
                TAG,
                "$logTag > $sourceName: Shown creative ${ad.creativeId} "
            )
        }
        return true
    }

    fun onClick(ad: Ad) {
        // Every click is logged, but the adapter report with code 4 is sent only for the first
        // one.
        if (MobileAds.settings.debugMode) {
            val sourceName = if (ad.sourceId == 32) ad.sourceName else SourceNames.nameOf(ad.sourceId)
            Log.println(Log.DEBUG, TAG, "$logTag > $sourceName: Click")
        }

        if (markFlag(0x08)) {
            return
        }
        adapter.events.report(4, format, ad)
    }

    fun onImpression(ad: Ad): Boolean {
        if (markFlag(0x02)) {
            return false
        }
        var tags = 0

        val extras = ad.extras
        if (extras != null) {
            // A billing callback stored under cas_bid_bill is removed from the extras before it is
            // posted, so a later lookup cannot find it and run it again.
            val costBilling = extras.get("cas_bid_bill")
            if (costBilling != null) {
                extras.put("cas_bid_bill", null)
                if (MobileAds.settings.debugMode) {
                    val sourceName = if (ad.sourceId == 32) ad.sourceName else SourceNames.nameOf(ad.sourceId)
                    Log.println(Log.VERBOSE, TAG, "$logTag > $sourceName: Post billing notice")
                }
                AdsExecutor.post(costBilling as Runnable)
            }
        }

        val costPerMille = ad.costPerMille
        if (costPerMille > 0.0) {
            // current holds the revenue computed before this impression's values are applied, so
            // the check compares the earlier estimate with the new CPM. With ratio 1, current 1.0
            // and a CPM of 0.7, the drop of 0.3 exceeds 0.2 and tag 32 is set.
            val current = revenue
            val target = adapter.revenueSettings
            val ratio = if (target.flags and 0x200 == 0x200)
                target.ratio else 1.0f
            if (current - costPerMille > (1.0 - ratio + 0.2) * current) {
                if (MobileAds.settings.debugMode) {
                    val sourceName = if (ad.sourceId == 32) ad.sourceName else SourceNames.nameOf(ad.sourceId)
                    Log.println(Log.DEBUG, TAG, "$logTag > $sourceName: Revenue fell more than 20%")
                }
                tags = 32
            }
        } else if (ad.revenuePrecision == 0) {
            // Tag 64 marks an impression that has no positive CPM and undisclosed precision.
            tags = 64
        }

        unitId = ad.unitId
        creativeId = ad.creativeId
        revenuePrecision = ad.revenuePrecision

        updateRevenue(ad)
        updateSource(ad)

        // Depth and session revenue are updated here on the calling thread. reportImpression later
        // saves whatever values they hold when it runs.
        ServiceLocator.impressionDepth++
        val currentRevenue = revenue
        if (currentRevenue > 0.0) {
            // Stored as revenue times 1000, rounded to a long; getSessionRevenue divides by a
            // million to get USD back.
            ServiceLocator.sessionRevenue += (currentRevenue * 1000.0).roundToLong()
        }
        // Reporting runs on AdsExecutor, and the tags computed above are passed along with it.
        AdsExecutor.execute {
            reportImpression(tags, this, ad)
        }
        return true
    }

    fun getFormat(): AdFormat {
        return format
    }

    companion object {

        private fun reportImpression(tags: Int, impression: ImpressionTracker, ad: Ad) {
            // Nonzero tags are sent as a separate tracking event, which runs on this same thread.
            if (tags != 0) {
                TrackEventTask(tags, impression.casId, null, impression.source.id, impression.format, null).run()
            }

            val context = ServiceLocator.contextService.context
            // Without a context the counters are not saved. If editing the preferences fails, the
            // error is logged and reporting continues.
            if (context != null) {
                try {
                    val edit = context.getSharedPreferences(
                        "com.cleversolutions.ads.file", Context.MODE_PRIVATE
                    ).edit()
                    edit.putInt(
                        "prefs_impression_depth",
                        ServiceLocator.impressionDepth
                    )
                    edit.putLong(
                        "prefs_impression_revenue",
                        ServiceLocator.sessionRevenue
                    )
                    edit.apply()
                } catch (e: Throwable) {
                    LogUtils.log(
                        "Service: Edit CAS Prefs failed",
                        ExceptionFormatter.format(e, StringBuilder(": ")),
                        Log.ERROR,
                        TAG
                    )
                }
            }

            val audience = impression.adapter.revenueSettings

            // Revenue is not forwarded for precision 0 or for source id 31, but the event dispatch
            // and log line below still run.
            if (impression.revenuePrecision != 0 && impression.source.id != 31) {
                if ((audience.flags and 0x1000) == 0x1000) {
                    // Tenjin: Track impression revenue
                    val tenjin = ServiceLocator.tenjin
                    if (tenjin != null) {
                        // The Tenjin instance is created lazily from the class found by name. When
                        // that class is absent, the locator's reference is cleared, so later
                        // impressions skip this branch.
                        var instance = tenjin.instance
                        if (instance == null) {
                            val sdkClass = BidParser.findClass("com.tenjin.android.TenjinSDK")
                            if (sdkClass == null) {
                                if (MobileAds.settings.debugMode) {
                                    Log.println(Log.DEBUG, TAG, "Tenjin Service: SDK Not included")
                                }
                                ServiceLocator.tenjin = null
                            }
                            instance = tenjin.initialize(sdkClass)
                        }
                        if (instance != null) {
                            val method = tenjin.impressionMethod
                            if (method != null) {
                                // Precision 1 is reported as bid, and any other nonzero value as
                                // floor.
                                val precision = when (impression.revenuePrecision) {
                                    0 -> "undisclosed"
                                    1 -> "bid"
                                    else -> "floor"
                                }
                                try {
                                    val event = JSONObject()
                                        .put("ad_unit_id", impression.unitId)
                                        .put("creative_id", impression.creativeId ?: JSONObject.NULL)
                                        .put("network_name", impression.getNetworkName())
                                        .put("revenue", impression.revenue)
                                        .put("revenue_precision", precision)
                                        .put("format", impression.format.getName().lowercase(Locale.ROOT))
                                        .put("ad_revenue_currency", "USD")
                                    method.invoke(instance, event)
                                    if (MobileAds.settings.debugMode) {
                                        Log.println(Log.VERBOSE, TAG, "Tenjin Service: Impression event")
                                    }
                                } catch (e: Throwable) {
                                    LogUtils.log(
                                        "Tenjin Service: Impression event failed",
                                        ExceptionFormatter.format(e, StringBuilder(": ")),
                                        Log.ERROR,
                                        TAG
                                    )
                                }
                            }
                        }
                    }
                }

                // Flag 0x80 turns on bundle tracking and 0x100 turns on value tracking. With
                // neither set, analytics receives nothing.
                val hasBundle = audience.flags and 0x80 == 0x80
                val hasValue = audience.flags and 0x100 == 0x100
                if (hasBundle || hasValue) {
                    // Flag 0x400, or flag 0x800 for bidding formats, sends revenue into the stored
                    // bundle instead of a per-impression analytics event.
                    if (audience.flags and 0x400 == 0x400 ||
                        (audience.flags and 0x800 == 0x800 && impression.format.isBidding())
                    ) {
                        // Add impression to the revenue bundle
                        if (impression.getRevenueUsd() > 0.0) {
                            // Bundle revenue uses the same long units as session revenue and is
                            // saved under its own preference key.
                            audience.bundleRevenue += (impression.revenue * 1000.0).roundToLong()
                            val prefsContext = ServiceLocator.contextService.context
                            if (prefsContext != null) {
                                try {
                                    val edit = prefsContext.getSharedPreferences(
                                        "com.cleversolutions.ads.file",
                                        Context.MODE_PRIVATE
                                    ).edit()
                                    edit.putLong(
                                        "impression_revenue_bundle",
                                        audience.bundleRevenue
                                    )
                                    edit.apply()
                                } catch (e: Throwable) {
                                    LogUtils.log(
                                        "Service: Edit CAS Prefs failed",
                                        ExceptionFormatter.format(e, StringBuilder(": ")),
                                        Log.ERROR,
                                        TAG
                                    )
                                }
                            }

                            if (MobileAds.settings.debugMode) {
                                Log.println(
                                    Log.DEBUG,
                                    TAG,
                                    "Analytics service: Impression added to bundle"
                                )
                            }
                        }
                    } else {
                        ServiceLocator.analytics?.trackImpression(
                            impression.getNetworkName(),
                            impression.format.getName(),
                            impression.unitId,
                            impression.getRevenueUsd(),
                            audience.count,
                            hasValue,
                            hasBundle
                        )
                    }
                }
            }

            // Listeners get event code 3 whether or not revenue was forwarded.
            impression.adapter.events.dispatch(3, impression.format, ad)

            val msg = StringBuilder(impression.format.getName())
                .append(" Ad Impression ")
                .append(impression.getNetworkName())
            if (impression.getRevenueUsd() > 0) {
                msg.append(" | Value ")
                // The value symbol follows the stored precision code: 1 is '=', 2 is '>', 3 is
                // '~', and anything else is '?'.
                val target = when (impression.revenuePrecision) {
                    1 -> '='
                    2 -> '>'
                    3 -> '~'
                    else -> '?'
                }
                msg.append(target).append(" ").append("$")
                    .append(ServiceLocator.revenueFormat.format(impression.getRevenueUsd()))
            }
            val creativeId = impression.creativeId
            if (creativeId != null && creativeId.isNotEmpty()) {
                msg.append(" | CreativeId: ").append(creativeId)
            }
            msg.append(" | UnitId: ").append(impression.unitId)

            val locale = ServiceLocator.geo.country
            if (locale != null) {
                msg.append(" | Country: ").append(locale)
            }
            msg.append(" | CAS: ").append("4.0.2")
                .append(" | API: ").append(Build.VERSION.SDK_INT)
                .append(" | Device: ").append(Build.MANUFACTURER)
                .append(" ").append(Build.MODEL)

            // The summary is printed at INFO level whatever debugMode is set to.
            Log.println(Log.INFO, TAG, msg.toString())

            ServiceLocator.sdkEvents.notifyImpression(ad)
        }
    }
}
