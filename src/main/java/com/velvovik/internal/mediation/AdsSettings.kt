/*
 * Holds the SDK's global ad settings in memory and passes privacy values on to a shared store.
 * Interval setters clamp their input, and each setter logs its result when debug mode is on. The
 * CCPA, tagged audience and GDPR setters log first, drop values outside 0..2, then write
 * ServiceLocator.privacy and save through PrivacySettings. Consent lookups read IAB TCF values
 * from default shared preferences through a weakly cached reference, and return 0 when the context
 * or the data is not available. Test device IDs can be replaced only until the initialization flag
 * is set.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import com.velvovik.internal.consent.ConsentPreferences
import com.velvovik.internal.content.screen.ScreenTimers
import com.velvovik.internal.services.PrivacySettings
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.AdImpressionInfo
import com.velvovik.sdk.AdsSettingsApi
import mobileads.MobileAds
import java.lang.ref.WeakReference

internal class AdsSettings : AdsSettingsApi, DebugSettings, AdImpressionInfo {

    /**
     * Adapters hear about mute changes only through setMuted, so assigning this field directly
     * would skip that.
     */
    private var muted = false
    /**
     * Stored as given, since setLoadingMode does no range check; only 5 gets its own log label.
     */
    private var loadingMode = 2
    /**
     * In seconds, 30 unless changed; the setter turns anything under 5 into 0.
     */
    private var bannerRefreshInterval = 30
    private var interstitialInterval = 0
    private var adsEnabled = true
    private var trialAdFreeInterval = 0
    /**
     * getTestDeviceIds hands out this same set, so callers share and can change it.
     */
    private var testDeviceIds: MutableSet<String> = HashSet()

    override fun isMuted() = muted

    override fun getBannerRefreshInterval(): Int {
        return bannerRefreshInterval
    }

    override fun setBannerRefreshInterval(seconds: Int) {
        // Example: 4 becomes 0, while 5 and 30 are kept.
        bannerRefreshInterval = if (seconds < 5) 0 else seconds
        if (MobileAds.settings.getDebugMode()) {
            Log.println(Log.DEBUG, "", "${getLogTag()}: Banner refresh interval = $bannerRefreshInterval")
        }
    }

    override fun getInterstitialInterval(): Int {
        return interstitialInterval
    }

    override fun setInterstitialInterval(seconds: Int) {
        interstitialInterval = if (seconds < 0) 0 else seconds
        if (MobileAds.settings.getDebugMode()) {
            Log.println(Log.DEBUG, "", "${getLogTag()}: Interstitial interval = $interstitialInterval")
        }
    }

    override fun restartInterstitialTimer() {
        if (MobileAds.settings.getDebugMode()) {
            Log.println(Log.DEBUG, "", "${getLogTag()}: Restart Interstitial interval timer")
        }
        // Resets the shared ScreenTimers timestamp to the current wall-clock time in milliseconds.
        ScreenTimers.lastInterstitialTime.set(System.currentTimeMillis())
    }

    override fun getTrialAdFreeInterval(): Int {
        return trialAdFreeInterval
    }

    override fun setTrialAdFreeInterval(seconds: Int) {
        trialAdFreeInterval = if (seconds < 0) 0 else seconds
        if (MobileAds.settings.getDebugMode()) {
            Log.println(Log.DEBUG, "", "${getLogTag()}: Trial Ad Free interval = $trialAdFreeInterval")
        }
    }

    override fun isAdsEnabled() = adsEnabled

    override fun setAdsEnabled(value: Boolean) {
        adsEnabled = value
    }

    override fun setMuted(value: Boolean) {
        // Setting the current value again does nothing, so adapters are not told twice.
        if (muted != value) {
            muted = value
            AdapterRegistry.muteSoundsAsync(value)
            if (MobileAds.settings.getDebugMode()) {
                Log.println(Log.DEBUG, "", "AdsSettings: Mute = $value")
            }
        }
    }

    override fun setLoadingMode(value: Int) {
        loadingMode = value
        val message = StringBuilder()
        message.append("Loading mode = ")
        message.append(
            if (value == 5) "Manual"
            else "Auto cache $value"
        )
        if (MobileAds.settings.getDebugMode()) {
            Log.println(Log.DEBUG, "", "${getLogTag()}: $message")
        }
    }

    override fun getLoadingMode(): Int = loadingMode

    override fun applyRemoteSettings(adapter: MainAdAdapter) {
        val json = adapter.remote.json ?: return
        // A missing key gives -1, which leaves the current interval alone; 0 is accepted and
        // applied.
        val adFreeInterval = json.optInt("trialAdFreeSec", -1)
        if (adFreeInterval > -1) {
            setTrialAdFreeInterval(adFreeInterval)
            if (MobileAds.settings.getDebugMode()) {
                Log.println(
                    Log.DEBUG, "",
                    "AdsSettings: [Remote Settings] Trial Ad Free interval changed to $adFreeInterval sec"
                )
            }
        }
    }


    // Region User Privacy
    override fun getCcpaStatus(): Int = ServiceLocator.privacy.ccpa.coerceAtLeast(0)

    override fun setCcpaStatus(status: Int) {
        val message = StringBuilder()
        message.append("CCPA User opt ")
        message.append(
            when (status) {
                2 -> "IN sale"
                1 -> "OUT sale"
                0 -> "undefined"
                else -> "$status (Invalid value ignored)"
            }
        )
        if (MobileAds.settings.getDebugMode()) {
            Log.println(Log.DEBUG, "", "AdsSettings: $message")
        }
        // The message is logged before this check, so an invalid value such as 3 still shows in
        // the log but is neither stored nor saved.
        if (status < 0 || status > 2) return

        ServiceLocator.privacy.ccpa = status
        PrivacySettings.saveInt("privacy_ccpa", status)
    }

    /**
     * Unlike the CCPA and GDPR getters, this returns the stored value without clamping negatives
     * to 0.
     */
    override fun getTaggedAudience(): Int {
        return ServiceLocator.privacy.coppa
    }

    override fun setTaggedAudience(type: Int) {
        val message = StringBuilder()
        message.append("Tagged Audience = ")
        message.append(
            when (type) {
                1 -> "Children"
                2 -> "NOT Children"
                0 -> "Undefined"
                else -> "$type (Invalid value ignored)"
            }
        )
        if (MobileAds.settings.getDebugMode()) {
            Log.println(Log.DEBUG, "", "AdsSettings: $message")
        }
        if (type < 0 || type > 2) return
        ServiceLocator.privacy.coppa = type
        PrivacySettings.saveInt("privacy_coppa", type)
    }

    /**
     * coerceAtLeast turns any negative stored value into 0.
     */
    override fun getGdprConsent() = ServiceLocator.privacy.gdpr.coerceAtLeast(0)

    override fun setGdprConsent(consent: Int) {
        val message = StringBuilder()
        message.append("GDPR User consent ")
        message.append(
            when (consent) {
                1 -> "accepted"
                2 -> "denied"
                0 -> "undefined"
                else -> "$consent (Invalid value ignored)"
            }
        )
        if (MobileAds.settings.getDebugMode()) {
            Log.println(Log.DEBUG, "", "AdsSettings: $message")
        }
        if (consent < 0 || consent > 2) return

        ServiceLocator.privacy.gdpr = consent
        PrivacySettings.saveInt("privacy_gdpr", consent)
    }

    override fun getVendorConsentStatus(vendorId: Int): Int {
        val context = ServiceLocator.appContext
        // Returns 0, meaning undefined, while no application context is attached.
        if (context.context == null) {
            if (MobileAds.settings.getDebugMode()) {
                Log.println(
                    Log.DEBUG, "",
                    "Consent Flow: Vendor Consent Status called when Application context is not ready yet"
                )
            }
            return 0
        }
        val preferences = getConsentPreferences(context.get())
        val data = preferences.getString("IABTCF_VendorConsents", null)
            ?: return 0

        // The string is read as one character per vendor, at position vendorId - 1. Example:
        // vendorId 3 with "0010" reads '1' and gives 1; vendorId 0, or a vendor past the end,
        // gives 2.
        return if (data.getOrNull(vendorId - 1) == '1') {
            1
        } else {
            2
        }
    }

    override fun getAdditionalConsentStatus(superVendorId: Int): Int {
        val context = ServiceLocator.appContext
        if (context.context == null) {
            if (MobileAds.settings.getDebugMode()) {
                Log.println(
                    Log.DEBUG, "",
                    "Consent Flow: Additional Consent Status called when Application context is not ready yet"
                )
            }
            return 0
        }
        val preferences = getConsentPreferences(context.get())
        val data = preferences.getString("", null)
        // Missing or one-character data counts as undefined, 0.
        if (data == null || data.length < 2) {
            return 0
        }
        val parts = data.split(*charArrayOf())
        if (parts.size != 2 && parts.size != 3) {
            if (MobileAds.settings.getDebugMode()) {
                Log.println(
                    Log.DEBUG, "",
                    "Consent Flow: IABTCF_AddtlConsent contains not supported value: $data"
                )
            }
            return 0
        }
        val version = parts[0]
        val consentString = parts[1]
        val vendors = consentString.split(*charArrayOf())
        val superVendorString = superVendorId.toString()

        // An ID listed in the second part gives 1 at once.
        if (vendors.contains(superVendorString)) {
            return 1
        }

        // If the ID is not in the second part, two parts with version "1" give 2, three parts with
        // version "2" give 2 only when the third part passes its check, and every other case gives
        // 0.
        if (!(parts.size == 2 && version == "1") && !(parts.size == 3 && version == "2" &&
                        parts[2]
                            .startsWith("") &&
                        parts[2]
                            .split(*charArrayOf())
                            .contains(superVendorString))
        ) {
            return 0
        }
        return 2
    }

    // Default shared preferences holding the IAB TCF values, cached through a weak reference
    private fun getConsentPreferences(context: Context): SharedPreferences {
        // Once the referent has been cleared, default preferences are loaded again and the cache
        // is refreshed.
        return ConsentPreferences.preferencesRef?.get()
            ?: PreferenceManager.getDefaultSharedPreferences(context.applicationContext).also {
                ConsentPreferences.preferencesRef = WeakReference(it)
            }
    }

    // Region Test
    override fun getDebugMode(): Boolean {
        return ServiceLocator.debugMode
    }

    override fun setDebugMode(value: Boolean) {
        // Debug builds keep debug mode on even when false is passed; the log line shows the
        // requested value, not the result.
        ServiceLocator.debugMode = value || ServiceLocator.isDebugBuild
        if (MobileAds.settings.getDebugMode()) {
            Log.println(Log.DEBUG, "", "AdsSettings: Debug Verbose logs = $value")
        }
    }

    override fun getTestDeviceIds(): MutableSet<String> {
        return testDeviceIds
    }

    override fun setTestDeviceIds(value: MutableSet<String>) {
        val flags = ServiceLocator.initFlags
        // Bit 2 of the init flags marks initialization; after that the new set is rejected with an
        // error log and the old one stays.
        if (flags and 2 == 2) {
            Log.println(Log.ERROR, "", "AdsSettings: Test device IDs cannot be applied after initialization!")
        } else {
            testDeviceIds = value
        }
    }

    override fun getLogTag() = "AdsSettings"
}
