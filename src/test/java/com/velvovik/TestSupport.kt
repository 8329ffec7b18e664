/*
 * Provides the Robolectric test helpers for ad loading. The helpers write per-casId JSON configs
 * into a temp directory served by a local MediationServer, build the MobileAds manager against
 * that server's /config path, and request fullscreen content through MediationUtils. All waiting
 * goes through idleUntil, which idles the main looper on the test thread, so callbacks posted
 * there run before a helper returns. initSdk needs the server that startServer returns, and each
 * config string from config names the exchange by a {server} placeholder that the server fills in
 * with its own URL.
 */
package com.velvovik

import android.app.Activity
import android.os.Looper
import ads.AdError
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationUtils
import com.velvovik.mediation.FullscreenAd
import com.velvovik.mediation.api.AdLoadCallback
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.InitResult
import mediationserver.MediationServer
import mobileads.MobileAds
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/**
 * Runs the main looper until done() holds, for at most 10 seconds.
 */
fun idleUntil(done: () -> Boolean) {
    // The limit is wall-clock time, checked only after each idle pass, so one long pass can run
    // past it; on timeout check throws IllegalStateException with "Timed out".
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        // Pauses between passes so work on other threads can post to the main looper before it is
        // idled again.
        Thread.sleep(5)
    }
}

/**
 * A remote config with the exchange (8) and InMobi (9) networks and the units of one format.
 */
fun config(format: AdFormat, vararg units: String, extra: String = "") =
    """{"trialAdFreeSec": 30, $extra "networks": [{"id": 8, "net": "CASExchange", "settings": {"endpoint": "{server}/rtb"}},
       {"id": 9, "net": "InMobi", "settings": {"appid": "remote-app"}}], "${format.name.lowercase()}": [${units.joinToString()}]}"""

/**
 * The stand-in server, serving each (casId, config) pair.
 */
fun startServer(vararg configs: Pair<String, String>, ceiling: Double = 100.0): MediationServer {
    val dir = Files.createTempDirectory("configs").toFile()
    // Each config is written to <casId>.json, the file the server returns for /config/<casId>; a
    // repeated casId overwrites the earlier file.
    for ((casId, json) in configs) dir.resolve("$casId.json").writeText(json)
    return MediationServer(dir, ceiling).start()
}

/**
 * Builds the manager of casId against the server, waits for its result, and resumes an activity.
 */
fun initSdk(casId: String, server: MediationServer): InitResult {
    var result: InitResult? = null
    // Points the manager's config fetch at the local server instead of its usual source.
    MobileAds.buildManager().setCasId(casId).putExtra("config_url", server.url + "/config")
        .setListener { result = it }.build(RuntimeEnvironment.getApplication())
    idleUntil { result != null }
    // setup() drives a new activity through create, start and resume after init has finished.
    Robolectric.buildActivity(Activity::class.java).setup()
    return result!!
}

/**
 * Collects every load result. done turns true at the first success or failure and stays true,
 * while later callbacks still append.
 */
class Loads : AdLoadCallback {
    val loaded = ArrayList<FullscreenAd>()
    val failed = ArrayList<AdError>()
    val done: Boolean
        get() = loaded.size + failed.size > 0

    override fun onAdLoaded(request: AdRequest, ad: FullscreenAd) {
        loaded.add(ad)
    }

    override fun onLoadFailed(request: AdRequest, error: AdError) {
        failed.add(error)
    }
}

/**
 * With wait set to false, the request is only started, and the caller must idle the looper itself
 * before reading the lists.
 */
fun load(format: AdFormat, casId: String, wait: Boolean = true): Loads {
    val loads = Loads()
    MediationUtils.loadContent(MediationUtils.createContentRequest(format, casId), loads)
    if (wait) idleUntil { loads.done }
    return loads
}

fun inMobiUnit(placement: Long, bidding: Boolean, floor: Double = 0.0) =
    """{"net": 9, "placement": "$placement", "bidding": $bidding, "floor": $floor}"""

/**
 * Unit for network 8 with floor 0.5. MediationServer bids floor + 1.0, so it bids 1.5 when this
 * floor arrives as bidfloor.
 */
const val EXCHANGE_UNIT = """{"net": 8, "placement": "exchange-unit", "bidding": true, "floor": 0.5}"""
