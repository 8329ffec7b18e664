/*
 * Checks that a shown banner counts one impression and one click however often it is shown or
 * clicked, and that the impression's revenue is reported, logged and persisted. The floor of 2.5
 * per mille is the revenue: 0.0025 per impression in the log, and 2500 added to the session total.
 */
package com.velvovik

import android.content.Context
import ads.AdInfo
import com.inmobi.ads.InMobiBanner
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.BannerAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.ManagerCallback
import mobileads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ImpressionTest {

    @Test
    fun anAdCountsOneImpressionAndOneClick() {
        val server = startServer("imp-app" to config(AdFormat.BANNER, inMobiUnit(250, false, floor = 2.5), extra = """"revenue": {"flags": 4096},"""))
        val events = ArrayList<Pair<Int, AdInfo?>>()
        initSdk("imp-app", server).manager.callback = ManagerCallback { event, _, info -> events.add(event to info) }
        MobileAds.settings.debugMode = true
        val ad = load(AdFormat.BANNER, "imp-app").loaded.single() as BannerAd
        // ServiceLocator keeps depth and revenue across tests in the same process, so the test
        // takes a snapshot of both first.
        val depth = ServiceLocator.impressionDepth
        val revenue = ServiceLocator.sessionRevenue
        val activity = ServiceLocator.activity!!
        ad.show(activity)
        // The second show, like the second click, must add no event.
        ad.show(activity)
        val banner = ad.containerView!!.getChildAt(0) as InMobiBanner
        banner.performClick()
        banner.performClick()
        // Events arrive asynchronously, so the test idles until both have appeared and the
        // impression log line has been written.
        idleUntil { events.any { it.first == 3 } && events.any { it.first == 4 } }
        idleUntil { ShadowLog.getLogs().any { it.msg.startsWith("Banner Ad Impression") } }

        assertEquals(1, events.count { it.first == 3 })
        assertEquals(1, events.count { it.first == 4 })
        val info = events.first { it.first == 3 }.second!!
        assertEquals(2.5, info.getRevenue(), 0.0)
        assertEquals("250", info.getUnitId())
        assertEquals(9, info.getSourceId())
        assertEquals(depth + 1, info.getImpressionDepth())
        assertEquals(revenue + 2500, ServiceLocator.sessionRevenue)
        // The counters are also written to shared preferences, so they survive a restart.
        val prefs = activity.getSharedPreferences(ServiceLocator.PREFS_NAME, Context.MODE_PRIVATE)
        assertEquals(depth + 1, prefs.getInt("prefs_impression_depth", 0))
        assertEquals(revenue + 2500, prefs.getLong("prefs_impression_revenue", 0))

        val logs = ShadowLog.getLogs().map { it.msg }
        // With no Tenjin SDK present, the service logs its absence and stays null.
        assertTrue(logs.contains("Tenjin Service: SDK Not included"))
        assertNull(ServiceLocator.tenjin)
        assertTrue(logs.any { it.startsWith("Banner Ad Impression InMobi | Value > \$0.0025 | CreativeId: im-250 | UnitId: 250") })
        MobileAds.settings.debugMode = false
        server.stop()
    }
}
