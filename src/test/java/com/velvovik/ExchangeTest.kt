/*
 * Drives the exchange bidder against a local server through three cases: a bid that wins and
 * shows, a bid that loses to an InMobi unit, and the no-bid paths. Each test serves a config for
 * its CAS ID, initialises and loads. It then checks the bid request the server received and the
 * win or loss notice that arrives later.
 */
package com.velvovik

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import ads.AdError
import com.velvovik.internal.bidding.source.CasExchangeBidSource
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.mediation.MediationUtils
import com.velvovik.internal.services.BidResponse
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.AdFormat
import mobileads.MobileAds
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ExchangeTest {

    @Test
    fun theExchangeBidWinsLoadsAndShows() {
        val server = startServer("rtb-app" to config(AdFormat.INTERSTITIAL, EXCHANGE_UNIT))
        initSdk("rtb-app", server)
        val ad = load(AdFormat.INTERSTITIAL, "rtb-app").loaded.single()

        // The bid request carries the unit's floor of 0.5 and its tag, the app's package as
        // bundle, and Android as the OS.
        val imp = server.lastBidRequest!!.getJSONArray("imp").getJSONObject(0)
        assertEquals(0.5, imp.getDouble("bidfloor"), 0.0)
        assertEquals("exchange-unit", imp.getString("tagid"))
        assertEquals(ServiceLocator.getApplicationContext().packageName, server.lastBidRequest!!.getJSONObject("app").getString("bundle"))
        assertEquals("Android", server.lastBidRequest!!.getJSONObject("device").getString("os"))

        val request = ad.request!!
        assertEquals("<html><body>Ad for exchange-unit at 1.5</body></html>", request.bidPayload)
        // The loss URL keeps its AUCTION_LOSS macro unexpanded until a loss is reported.
        assertTrue(request.extras["cas_loss_url"].toString().endsWith("/notice/loss?reason=\${AUCTION_LOSS}"))
        assertEquals(1.5, ad.costPerMille, 0.0)
        // The win notice is sent asynchronously, so the test idles until the server has recorded
        // it.
        idleUntil { server.notices.contains("/notice/win?price=1.5") }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ad.show(activity)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Showing adds a WebView as the last child of the activity's content view, loaded with the
        // bid's HTML.
        val webView = content.getChildAt(content.childCount - 1) as WebView
        assertEquals(request.bidPayload, shadowOf(webView).lastLoadDataWithBaseURL.data)
        server.stop()
    }

    @Test
    fun aLosingExchangeBidGetsItsLossNotice() {
        val server = startServer("rtb-lose" to config(AdFormat.INTERSTITIAL, EXCHANGE_UNIT, inMobiUnit(420, true)))
        initSdk("rtb-lose", server)
        // The InMobi unit wins the auction, and the exchange's loss URL is then called with reason
        // 102 in place of the macro.
        assertEquals("420", load(AdFormat.INTERSTITIAL, "rtb-lose").loaded.single().unitId)
        idleUntil { server.notices.contains("/notice/loss?reason=102") }
        server.stop()
    }

    @Test
    fun noBidPaths() {
        // A ceiling of 0.1 leaves no winning bid, so the load fails with NO_FILL.
        val server = startServer("rtb-none" to config(AdFormat.INTERSTITIAL, EXCHANGE_UNIT), ceiling = 0.1)
        initSdk("rtb-none", server)
        assertSame(AdError.NO_FILL, load(AdFormat.INTERSTITIAL, "rtb-none").failed.single())
        server.stop()

        // The No bid lines are logged only in debug mode, and MobileAds is process-wide, so debug
        // mode is switched back off at the end.
        MobileAds.settings.debugMode = true
        val request = MediationUtils.createContentRequest(AdFormat.INTERSTITIAL, "rtb-none")
        val source = CasExchangeBidSource(MediationData(AdapterRegistry.getById(8), JSONObject()), request, null)
        // A 400 status logs an invalid request; a 200 whose seatbid is empty logs the body, which
        // is serialised again without spaces.
        source.onResponse(BidResponse(400, null, null))
        source.onResponse(BidResponse(200, """{"seatbid": []}""", null))
        val logs = ShadowLog.getLogs().map { it.msg }
        assertTrue(logs.any { it.endsWith("No bid: Invalid Bid request") })
        assertTrue(logs.any { it.endsWith("No bid: Bid response without a valid bid: {\"seatbid\":[]}") })
        MobileAds.settings.debugMode = false
    }
}
