/*
 * Checks loading: the best unit wins, nothing filling gives NO_FILL, loads of one format queue
 * behind each other, and a thrown error reaches the callback.
 */
package com.velvovik

import ads.AdError
import com.velvovik.internal.content.TitledException
import com.velvovik.internal.mediation.MediationUtils
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadTest {

    @Test
    fun loadsTheBestUnitOfTheFormat() {
        // Of the units 150 and 420, unit 420 loads at 4.2 and is reported as InMobi.
        val server = startServer("load-best" to config(AdFormat.INTERSTITIAL, inMobiUnit(150, true), inMobiUnit(420, true)))
        initSdk("load-best", server)
        val loads = load(AdFormat.INTERSTITIAL, "load-best")
        val ad = loads.loaded.single()
        assertEquals("420", ad.unitId)
        assertEquals(4.2, ad.costPerMille, 0.0)
        assertEquals("InMobi", ad.sourceName)
        server.stop()
    }

    @Test
    fun failsWithNoFillWhenNothingFills() {
        // Neither unit 0 nor unit -5 yields an ad, so the single failure is NO_FILL.
        val server = startServer("load-none" to config(AdFormat.INTERSTITIAL, inMobiUnit(0, true), inMobiUnit(-5, false)))
        initSdk("load-none", server)
        assertSame(AdError.NO_FILL, load(AdFormat.INTERSTITIAL, "load-none").failed.single())
        server.stop()
    }

    @Test
    fun loadsOfOneFormatRunOneAtATime() {
        val server = startServer("load-queue" to config(AdFormat.INTERSTITIAL, inMobiUnit(150, false)))
        initSdk("load-queue", server)
        // With wait = false the loads start without idling, so the second one is still waiting
        // behind the first.
        val first = load(AdFormat.INTERSTITIAL, "load-queue", wait = false)
        val second = load(AdFormat.INTERSTITIAL, "load-queue", wait = false)
        val queue = ServiceLocator.getMainAdapter("load-queue")!!.queueFor(AdFormat.INTERSTITIAL)
        // The running load is not in the queue; only the waiting one is.
        assertEquals(1, queue.queue.size)
        idleUntil { second.done }
        // Each queued load gets its own ad.
        assertEquals(1, first.loaded.size)
        assertEquals(1, second.loaded.size)
        assertTrue(queue.queue.isEmpty())
        server.stop()
    }

    @Test
    fun aThrowInLoadingReachesTheCallback() {
        val loads = Loads()
        // No manager was built for never-built, so loading throws an IllegalStateException, which
        // comes back through the callback wrapped in a TitledException.
        MediationUtils.loadContent(MediationUtils.createContentRequest(AdFormat.INTERSTITIAL, "never-built"), loads)
        val error = loads.failed.single() as TitledException
        assertTrue(error.toString().startsWith("Load ad content\nCause: java.lang.IllegalStateException"))
    }
}
