/*
 * Acts as the process-wide registry: one instance of each service, one MainAdAdapter per CAS ID,
 * session counters and the application context. attach must run before anything calls
 * getApplicationContext, since AppContext.get throws until then. attach also starts activity
 * tracking and restores saved privacy and impression values. Adapters are created on the first
 * getAdapter for their ID, under a lock on their map, and are kept in it.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import com.velvovik.internal.BidParser
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationAdapter
import com.velvovik.mediation.core.NetworkSettings
import mobileads.MobileAds
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The SDK's services and state, shared by every manager.
 */
internal object ServiceLocator {

    const val PREFS_NAME = "com.cleversolutions.ads.file"

    private val context = AppContext()

    val contextService: ContextService
        get() = context

    /**
     * The same holder as contextService.
     */
    val appContext: ContextService
        get() = context

    val config = SdkConfig()
    val privacy = PrivacySettings()
    val location = LocationService()
    val geo: LocationService
        get() = location
    val deviceInfo = DeviceInfo()
    val network = NetworkService()
    val consent = ConsentService()
    val consentFlow = ConsentFlowService()
    val mediationAdapter: MediationAdapter = NetworkSettings()
    val eventTracker = EventTracker()
    val sdkEvents = SdkEvents()
    @Volatile var tenjin: TenjinService? = TenjinService()
    /**
     * Looks the class up by name once, on first access. The result is null when the class isn't
     * present, and stays null.
     */
    val analytics: AnalyticsService? by lazy {
        BidParser.findClass("com.google.firebase.analytics.FirebaseAnalytics")?.let { AnalyticsService(it) }
    }
    /**
     * Up to six decimals, a dot separator whatever the device locale, and trailing zeros dropped:
     * 0.0012345678 prints as 0.001235, and 1.5 as 1.5.
     */
    val revenueFormat = DecimalFormat("0.######", DecimalFormatSymbols(Locale.US))

    @Volatile var sessionRevenue = 0L
    @Volatile var impressionDepth = 0
    @Volatile var debugMode = false
    @Volatile var isDebugBuild = false
        private set
    /**
     * Bit 2: initialisation completed.
     */
    @Volatile var initFlags = 0
    /**
     * ManagerUnit reads "config_url" from here.
     */
    val globalExtras: MutableMap<String, String> = HashMap()
    @Volatile var sdkId: String? = null

    private val adapters = HashMap<String, MainAdAdapter>()

    /**
     * Never creates an adapter, unlike getAdapter.
     */
    fun findAdapter(casId: String): MainAdAdapter? = synchronized(adapters) { adapters[casId] }

    fun getMainAdapter(casId: String): MainAdAdapter? = findAdapter(casId)

    /**
     * getOrPut under the lock gives one MainAdAdapter per CAS ID, even with concurrent callers.
     */
    fun getAdapter(casId: String): MainAdAdapter = synchronized(adapters) { adapters.getOrPut(casId) { MainAdAdapter(casId) } }

    /**
     * Always creates or returns an adapter, so the result is never null.
     */
    fun adapterFor(owner: Any?, casId: String): MainAdAdapter? = getAdapter(casId)

    fun getApplicationContext(): Context = context.get()

    @Volatile private var activityRef: WeakReference<Activity>? = null
    private var attachedApp: Application? = null

    /**
     * The resumed activity, tracked once the SDK is attached.
     */
    val activity: Activity?
        get() = activityRef?.get()

    /**
     * Keeps the application context, tracks its activities, and reads back what the SDK saved:
     * the privacy values and the impression depth and revenue, where none is set in this run.
     */
    fun attach(context: Context) {
        val app = context.applicationContext
        this.context.set(app)
        // Kotlin's infix and binds tighter than !=, so this tests the masked flag.
        isDebugBuild = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        (app as? Application)?.takeIf { it !== attachedApp }?.let {
            // Compared by identity, so a repeated attach with the same Application registers the
            // lifecycle callbacks only once.
            attachedApp = it
            it.registerActivityLifecycleCallbacks(ActivityTracker)
        }
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Saved values fill only fields still at their unset defaults: if the app set gdpr to 1
        // before attach, a saved 2 is ignored. Missing keys return those same defaults, so the
        // fields stay unchanged.
        if (privacy.ccpa < 0) privacy.ccpa = prefs.getInt("privacy_ccpa", -1)
        if (privacy.coppa == 0) privacy.coppa = prefs.getInt("privacy_coppa", 0)
        if (privacy.gdpr < 0) privacy.gdpr = prefs.getInt("privacy_gdpr", -1)
        if (impressionDepth == 0) impressionDepth = prefs.getInt("prefs_impression_depth", 0)
        // A session revenue of exactly 0 counts as unset, as does an impression depth of 0.
        if (sessionRevenue == 0L) sessionRevenue = prefs.getLong("prefs_impression_revenue", 0L)
    }

    /**
     * Mutes ad sounds; never unmutes what the app muted.
     */
    fun setMuted(muted: Boolean) {
        if (muted) MobileAds.settings.isMuted = true
    }

    private class AppContext : ContextService {
        @Volatile private var value: Context? = null

        fun set(context: Context) {
            value = context
        }

        override fun getContext(): Context? = value

        /**
         * Throws instead of returning null, so getApplicationContext fails at once before attach.
         */
        override fun get(): Context = value ?: throw IllegalStateException("Application context is not ready yet")
    }

    private object ActivityTracker : Application.ActivityLifecycleCallbacks {
        /**
         * A created activity is taken as the current one even before it resumes.
         */
        override fun onActivityCreated(activity: Activity, state: Bundle?) = onActivityResumed(activity)
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            // Held weakly, so the SDK does not keep a finished activity alive. Pausing doesn't
            // clear it, so activity may be a paused one.
            activityRef = WeakReference(activity)
        }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            // Cleared only when the destroyed activity is the tracked one, so destroying a
            // background activity keeps the reference to the foreground one.
            if (activityRef?.get() === activity) activityRef = null
        }
    }
}
