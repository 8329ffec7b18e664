/*
 * Covers the InMobi adapter: bidding units that compete, one that does not fill, banner and
 * interstitial loads without bidding, and the mapping of InMobi status codes to mediation errors.
 */
package com.velvovik

import android.view.View
import ads.AdError
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import com.inmobi.ads.InMobiBanner
import com.velvovik.adapters.inmobi.InMobiUtils
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.BannerAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.ManagerCallback
import mobileads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class InMobiTest {

    @Test
    fun aBiddingUnitWinsWithItsBidAndGetsItsNotice() {
        // All three units bid. Unit 420 wins, one unit returns no fill, and both the win and the
        // loss notices carry the winning price of 4.2.
        val server = startServer("im-bid" to config(AdFormat.INTERSTITIAL, inMobiUnit(150, true), inMobiUnit(420, true), inMobiUnit(0, true)))
        initSdk("im-bid", server)
        // Debug mode turns on the log lines checked below.
        MobileAds.settings.debugMode = true
        val ad = load(AdFormat.INTERSTITIAL, "im-bid").loaded.single()
        assertEquals("420", ad.unitId)
        assertEquals("im-420", ad.creativeId)
        val logs = ShadowLog.getLogs().map { it.msg }
        assertTrue(logs.contains("Interstitial > InMobi: No bid: No Fill"))
        assertTrue(logs.contains("InMobi 420: Notice response: {\"notice\":\"win\",\"price\":4.2}"))
        assertTrue(logs.contains("InMobi 150: Notice response: {\"notice\":\"loss\",\"price\":4.2}"))
        MobileAds.settings.debugMode = false
        server.stop()
    }

    @Test
    fun adsWithoutBiddingLoadAndShow() {
        val server = startServer(
            "im-banner" to config(AdFormat.BANNER, inMobiUnit(320, false)),
            "im-inter" to config(AdFormat.INTERSTITIAL, inMobiUnit(330, false))
        )
        val events = ArrayList<Int>()
        // The callback keeps only the event codes and ignores the format and info.
        initSdk("im-banner", server).manager.callback = ManagerCallback { event, _, _ -> events.add(event) }
        val banner = load(AdFormat.BANNER, "im-banner").loaded.single() as BannerAd
        val density = ServiceLocator.getApplicationContext().resources.displayMetrics.density
        val container = banner.containerView!!
        // Sizes are set in pixels: 320 by 50 dp multiplied by the display density.
        assertEquals((320 * density).roundToInt(), container.layoutParams.width)
        assertEquals((50 * density).roundToInt(), container.getChildAt(0).layoutParams.height)
        (container.getChildAt(0) as InMobiBanner).performClick()
        idleUntil { events.contains(4) }

        // A second banner checks that a destroyed ad stops reporting clicks.
        val destroyed = load(AdFormat.BANNER, "im-banner").loaded.single() as BannerAd
        val view = destroyed.containerView!!.getChildAt(0)
        destroyed.destroy()
        events.clear()
        view.performClick()
        // Idling once lets any queued event arrive before the list is checked.
        idleUntil { true }
        assertTrue(events.isEmpty())

        // A second init with the other CAS ID replaces the manager, so the callback has to be set
        // again.
        initSdk("im-inter", server).manager.callback = ManagerCallback { event, _, _ -> events.add(event) }
        val interstitial = load(AdFormat.INTERSTITIAL, "im-inter").loaded.single()
        assertTrue(interstitial.isLoaded())
        val activity = ServiceLocator.activity!!
        interstitial.show(activity)
        idleUntil { events.contains(3) }
        val views = ArrayList<View>()
        // The interstitial's views are found by content description; clicking all of them yields
        // click 4, reward 6 and dismiss 5.
        activity.window.decorView.findViewsWithText(views, "ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        activity.window.decorView.findViewsWithText(views, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        views.forEach { it.performClick() }
        idleUntil { events.containsAll(listOf(4, 6, 5)) }
        // An interstitial shows only once: showing it again gives event 8, not ready to show.
        interstitial.show(activity)
        idleUntil { events.contains(8) }
        server.stop()
    }

    @Test
    fun statusCodesMapToMediationErrors() {
        // Both a null status and an internal error map to NO_FILL, a repeated load maps to
        // NO_CONNECTION, and an ad no longer available maps to EXPIRED.
        assertSame(AdError.NO_FILL, InMobiUtils.toMediationError(null))
        assertSame(AdError.NO_FILL, InMobiUtils.toMediationError(InMobiAdRequestStatus(StatusCode.INTERNAL_ERROR)))
        assertSame(AdError.NO_CONNECTION, InMobiUtils.toMediationError(InMobiAdRequestStatus(StatusCode.REPETITIVE_LOAD)))
        assertSame(AdError.EXPIRED, InMobiUtils.toMediationError(InMobiAdRequestStatus(StatusCode.AD_NO_LONGER_AVAILABLE)))
        val status = InMobiAdRequestStatus(StatusCode.CONFIGURATION_ERROR)
        val error = InMobiUtils.toMediationError(status)
        // A status without a shared error gets an error with code 10 and InMobi's own message, and
        // NO_ERROR still maps, to code 0.
        assertEquals(10, error.code)
        assertEquals(status.message, error.message)
        assertEquals(0, InMobiUtils.toMediationError(InMobiAdRequestStatus(StatusCode.NO_ERROR)).code)
    }
}
