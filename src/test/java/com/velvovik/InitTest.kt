/*
 * Checks initialisation against a local config server: success, the error paths and demo mode.
 */
package com.velvovik

import com.velvovik.internal.mediation.ManagerStub
import mobileads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.InitResult

@RunWith(RobolectricTestRunner::class)
class InitTest {

    @Test
    fun initialisesWithTheRemoteConfig() {
        val server = startServer("init-app" to config(AdFormat.INTERSTITIAL))
        val result = initSdk("init-app", server)
        assertNull(result.error)
        // A successful build stores its manager in MobileAds.manager, and the manager is ready
        // once initSdk returns.
        assertSame(MobileAds.manager, result.manager)
        assertEquals("init-app", result.manager.id)
        assertTrue(result.manager.isReady)
        server.stop()
    }

    @Test
    fun reportsTheErrorPaths() {
        val context = RuntimeEnvironment.getApplication()
        var result: InitResult? = null
        // With no CAS ID but a listener set, the listener gets Not registered ID and a ManagerStub
        // before build returns.
        MobileAds.buildManager().setListener { result = it }.build(context)
        assertEquals("Not registered ID", result!!.error)
        assertTrue(result!!.manager is ManagerStub)

        // Without a listener, the same missing ID makes build throw.
        assertTrue(runCatching { MobileAds.buildManager().build(context) }.isFailure)

        val server = startServer()
        result = null
        // The server serves no config for missing-app, so init ends with an error.
        MobileAds.buildManager().setCasId("missing-app").putExtra("config_url", server.url + "/config")
            .setListener { result = it }.build(context)
        // The config is fetched asynchronously, so the test idles until the listener has run.
        idleUntil { result != null }
        assertNotNull(result!!.error)
        assertFalse(result!!.manager.isReady)
        server.stop()
    }

    @Test
    fun demoModeUsesTheDemoIdMuted() {
        val server = startServer()
        // Sound is unmuted first, so the later assertion shows that demo mode mutes it.
        MobileAds.settings.isMuted = false
        val manager = MobileAds.buildManager().setDemoMode(true).putExtra("config_url", server.url + "/config")
            .build(RuntimeEnvironment.getApplication())
        // Demo mode replaces the CAS ID with demo.
        assertEquals("demo", manager.id)
        assertTrue(MobileAds.settings.isMuted)
        server.stop()
    }
}
