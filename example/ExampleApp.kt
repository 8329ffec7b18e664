/*
 * Runs the library end to end under Robolectric. It starts a local mediation server, builds the
 * manager of CAS ID example-app against that server's config URL, loads an interstitial and shows
 * it. Each step waits in pumpUntil, because the library's callbacks arrive on the main looper only
 * while it is idled. The server is stopped in finally, whichever step fails.
 */
package example

import android.app.Activity
import android.os.Looper
import ads.AdError
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationUtils
import com.velvovik.mediation.FullscreenAd
import com.velvovik.mediation.api.AdLoadCallback
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.InitResult
import com.velvovik.sdk.ManagerCallback
import mediationserver.MediationServer
import mobileads.MobileAds
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * An app using the library: init against the stand-in server, load an interstitial, show it.
 * Run: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    // Runs the main looper until done() holds, for at most 10 seconds.
    private fun pumpUntil(done: () -> Boolean) {
        // The deadline is fixed before the first check. Once 10000 ms pass without done() holding,
        // check throws IllegalStateException.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            // Runs the work queued on the main looper. The short sleep then lets background
            // threads move on before done() is checked again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun run() {
        // The server must be running before the manager is built, because the config URL below
        // points at it.
        val server = MediationServer(File("example/configs"), 100.0).start()
        println("Server: ${server.url}")
        try {
            var init: InitResult? = null
            // The listener only stores the result, and the wait below polls for it.
            MobileAds.buildManager().setCasId("example-app").putExtra("config_url", server.url + "/config")
                .setListener { init = it }.build(RuntimeEnvironment.getApplication())
            pumpUntil { init != null }
            val manager = init!!.manager
            println("Init: error=${init!!.error} id=${manager.id} ready=${manager.isReady}")
            // Stops the run when init reports an error or the manager is not ready.
            check(init!!.error == null && manager.isReady) { "Init failed: ${init!!.error}" }

            val events = ArrayList<Int>()
            // Records every event code. The wait after show looks for code 3 in this list.
            manager.callback = ManagerCallback { event, format, info ->
                events.add(event)
                println("Event $event $format: revenue=${info?.getRevenue()} unit=${info?.getUnitId()} depth=${info?.getImpressionDepth()}")
            }

            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

            var loaded: FullscreenAd? = null
            var failed: AdError? = null
            // The request uses the same CAS ID as the manager built above.
            val request = MediationUtils.createContentRequest(AdFormat.INTERSTITIAL, "example-app")
            MediationUtils.loadContent(request, object : AdLoadCallback {
                override fun onAdLoaded(request: AdRequest, ad: FullscreenAd) {
                    loaded = ad
                }

                override fun onLoadFailed(request: AdRequest, error: AdError) {
                    failed = error
                }
            })
            // Either callback ends the wait. A failure is then reported by checkNotNull together
            // with its error.
            pumpUntil { loaded != null || failed != null }
            println("Load: failed=$failed")
            val ad = checkNotNull(loaded) { "No ad loaded: $failed" }
            println("Loaded: source=${ad.sourceName} unit=${ad.unitId} cpm=${ad.costPerMille}")

            // Shows over the Robolectric activity set up above.
            ad.show(activity)
            pumpUntil { 3 in events }
            println("Shown: impression received")
        } finally {
            server.stop()
        }
    }
}
