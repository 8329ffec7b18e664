/*
 * Checks MobileAds.settings: privacy values persisted across a second init, vendor consent read
 * from the TCF string, the setters' bounds, and remote settings applied at init.
 */
package com.velvovik

import android.preference.PreferenceManager
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.AdFormat
import mobileads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val settings = MobileAds.settings

    @Test
    fun privacyValuesAreSavedAndReadBackAfterARestart() {
        val server = startServer("privacy-app" to config(AdFormat.INTERSTITIAL))
        initSdk("privacy-app", server)
        settings.ccpaStatus = 1
        // A CCPA status of 5 and a GDPR consent of -1 are rejected, so the earlier values of 1
        // stay.
        settings.ccpaStatus = 5
        settings.taggedAudience = 2
        settings.gdprConsent = 1
        settings.gdprConsent = -1
        // Clearing the in-memory privacy values makes the second init read them back from storage.
        ServiceLocator.privacy.apply { ccpa = -1; coppa = 0; gdpr = -1 }
        initSdk("privacy-app", server)
        assertEquals(1, settings.ccpaStatus)
        assertEquals(2, settings.taggedAudience)
        assertEquals(1, settings.gdprConsent)
        server.stop()
    }

    @Test
    fun vendorConsentIsReadFromTheTcfString() {
        val server = startServer("vendor-app" to config(AdFormat.INTERSTITIAL))
        initSdk("vendor-app", server)
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        assertEquals(0, settings.getVendorConsentStatus(2))
        // The string is read on each call, so a commit made later is still seen.
        prefs.edit().putString("IABTCF_VendorConsents", "0101").commit()
        assertEquals(1, settings.getVendorConsentStatus(2))
        // Vendor 3 reads a 0 from the string and vendor 10 lies past its end; both give 2.
        assertEquals(2, settings.getVendorConsentStatus(3))
        assertEquals(2, settings.getVendorConsentStatus(10))
        server.stop()
    }

    @Test
    fun settersKeepTheirRules() {
        settings.bannerRefreshInterval = 4
        // A refresh interval of 4 reads back as 0, and negative intervals become 0.
        assertEquals(0, settings.bannerRefreshInterval)
        settings.bannerRefreshInterval = 5
        assertEquals(5, settings.bannerRefreshInterval)
        settings.interstitialInterval = -3
        assertEquals(0, settings.interstitialInterval)
        settings.trialAdFreeInterval = -1
        assertEquals(0, settings.trialAdFreeInterval)
    }

    @Test
    fun initAppliesRemoteSettingsAndLocksTestDevices() {
        ServiceLocator.initFlags = 0
        settings.testDeviceIds = mutableSetOf("before")
        val server = startServer("remote-app" to config(AdFormat.INTERSTITIAL, inMobiUnit(150, false)))
        initSdk("remote-app", server)
        // The remote config sets the trial ad-free interval to 30.
        assertEquals(30, settings.trialAdFreeInterval)
        settings.testDeviceIds = mutableSetOf("after")
        // Test device IDs set after init are ignored.
        assertEquals(setOf("before"), settings.testDeviceIds)

        load(AdFormat.INTERSTITIAL, "remote-app")
        settings.debugMode = true
        assertTrue(settings.debugMode)
        val muted = !settings.isMuted
        settings.isMuted = muted
        // The mute change reaches the InMobi adapter, which logs it under its tag while debug mode
        // is on.
        idleUntil { ShadowLog.getLogs().any { it.msg == "InMobiAdapter: Mute ad sounds = $muted" } }
        settings.debugMode = false
        server.stop()
    }
}
