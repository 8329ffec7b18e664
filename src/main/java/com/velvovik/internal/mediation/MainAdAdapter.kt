/*
 * Holds the state of one CAS ID and runs its initialisation and event delivery. ManagerUnit.start
 * loads the remote config inside AdsExecutor.execute and posts the outcome. On that posted step it
 * registers the networks, swaps the config into MainAdAdapter.remote, marks the AdsManager ready
 * and empties the listener list. AdEvents logs and forwards ad events to whatever manager and
 * callback the adapter holds when the posted task runs. Request queues are made lazily, one per
 * format, under a lock on their map.
 */
package com.velvovik.internal.mediation

import android.util.Log
import ads.ConfigRepository
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.content.RequestQueue
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.FullscreenAd
import com.velvovik.mediation.core.Ad
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.AdsExecutor
import com.velvovik.sdk.InitListener
import com.velvovik.sdk.InitResult
import mobileads.MobileAds

/**
 * The SDK's state for one CAS ID: its manager, remote config, load queues and ad events.
 */
internal class MainAdAdapter(@JvmField val casId: String) {

    val events = AdEvents(this)

    /**
     * The same object as events.
     */
    val eventLog: AdEvents
        get() = events
    val tracker: AdEvents?
        get() = events

    @Volatile
    var remote = RemoteConfig(null)

    val revenueSettings: RevenueSettings
        get() = remote.revenue

    @Volatile
    var manager: AdsManager? = null

    var listeners: MutableList<InitListener>? = null

    val config = AdapterConfig(this)

    private val queues = HashMap<AdFormat, RequestQueue>()

    /**
     * The lock on the map means two threads asking for the same format get one shared queue. The
     * first request for a format creates it.
     */
    fun queueFor(format: AdFormat): RequestQueue = synchronized(queues) { queues.getOrPut(format) { RequestQueue() } }
}

/**
 * Ad events of a CAS ID. Both report and dispatch hand them to the app's ManagerCallback on the
 * main thread, with the ad's tracker; report also logs them in debug mode.
 */
internal class AdEvents(private val adapter: MainAdAdapter) {

    fun report(event: Int, format: AdFormat, ad: Ad?) {
        if (MobileAds.settings.debugMode) {
            // The line holds the format's name and "Event" with the code, plus " > " and the
            // source name only when ad is non-null.
            Log.println(Log.DEBUG, "CAS.AI", "${format.getName()}: Event $event${ad?.let { " > " + it.sourceName } ?: ""}")
        }
        dispatch(event, format, ad)
    }

    fun trackEvent(event: Int, format: AdFormat, ad: Ad?) = report(event, format, ad)

    fun dispatch(event: Int, format: AdFormat, ad: Ad?) {
        AdsExecutor.post {
            // Manager and callback are read when the posted task runs, not when the event was
            // reported; if either is null then, the event reaches no one. Only a FullscreenAd
            // carries a tracker; other ads pass null.
            adapter.manager?.callback?.onAdEvent(event, format, (ad as? FullscreenAd)?.tracker)
        }
    }
}

internal class AdapterConfig(private val adapter: MainAdAdapter) {
    /**
     * The unit that initialises the SDK for casId.
     */
    fun getUnit(casId: String, listener: Any?): ManagerUnit? = if (casId == adapter.casId) ManagerUnit(adapter) else null
}

/**
 * Initialises a CAS ID: fetches its remote config, registers its networks, applies its settings,
 * then tells the init listeners.
 */
internal class ManagerUnit(private val adapter: MainAdAdapter) {

    fun start() {
        // A "config_url" entry in globalExtras replaces the default address. The repository is
        // also published through MediationUtils before the load starts.
        val repository = ConfigRepository(ServiceLocator.globalExtras["config_url"] ?: DEFAULT_CONFIG_URL)
        MediationUtils.configRepository = repository
        AdsExecutor.execute {
            // runCatching turns a throwing load into an error result, so onConfig is still posted
            // with the exception.
            val result = runCatching { repository.load(adapter.casId) }
            AdsExecutor.post { onConfig(result.getOrNull(), result.exceptionOrNull()) }
        }
    }

    private fun onConfig(remote: RemoteConfig?, error: Throwable?) {
        // Without a registered manager nothing happens: no config is applied and the listeners are
        // not called.
        val manager = adapter.manager ?: return
        if (remote != null) {
            // Networks are registered before adapter.remote is published. applyRemoteSettings runs
            // after that, so the adapter it receives already holds the new config. ready is set
            // last.
            for (network in remote.networks()) AdapterRegistry.getOrCreate(network)
            // MobileAds.settings must implement DebugSettings, or the cast on the next line throws
            // ClassCastException.
            adapter.remote = remote
            (MobileAds.settings as DebugSettings).applyRemoteSettings(adapter)
            // ORs in 2, so any bits set elsewhere survive.
            ServiceLocator.initFlags = ServiceLocator.initFlags or 2
            manager.ready = true
        }
        val message = error?.let { ExceptionFormatter.format(it, StringBuilder()) }
        if (message != null) Log.println(Log.ERROR, "CAS.AI", "Service: Init ${adapter.casId} failed: $message")
        val listeners = adapter.listeners
        // The list is detached before the calls, so each listener is told once. A null config
        // still notifies them, with manager.ready left false. The message comes from the error, or
        // is null when there was none.
        adapter.listeners = null
        listeners?.forEach { it.onResult(InitResult(message, manager)) }
    }

    private companion object {
        const val DEFAULT_CONFIG_URL = "https://config.mediation.example/config"
    }
}
