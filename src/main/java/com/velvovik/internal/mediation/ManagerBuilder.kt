/*
 * Collects manager options through a chained builder and turns them into a running manager. build
 * checks that it runs in the main process and has a CAS ID. It then reuses the manager of an
 * adapter already registered for that ID or creates an AdsManager, publishes it as
 * MobileAds.manager and returns it at once. The rest happens later on the main thread in
 * initialize: extras and the SDK id go to ServiceLocator, the context is attached and consent flow
 * options are merged. After that mute is set, the listener is registered on the adapter and its
 * unit is started.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.ProcessUtils
import com.velvovik.sdk.base.AdsExecutor
import com.velvovik.sdk.FlowConfig
import com.velvovik.sdk.InitListener
import com.velvovik.sdk.InitResult
import com.velvovik.sdk.ManagerInterface
import mobileads.MobileAds

internal class ManagerBuilder : MobileAds.Builder {
    private var casId = ""
    private var demoMode = false
    private var listener: InitListener? = null
    private var timeout = 0
    private val extras = HashMap<String, String>()

    private var sdkName: String? = null
    private var sdkVersion: String? = null
    private var flow: FlowConfig? = null

    override fun setUserId(userID: String): MobileAds.Builder {
        // Written straight to MobileAds.userInfo rather than kept for build.
        MobileAds.userInfo.setUserId(userID)
        return this
    }

    override fun setCasId(casId: String): MobileAds.Builder {
        this.casId = casId
        return this
    }

    override fun putExtra(
        key: String,
        value: String
    ): MobileAds.Builder {
        // A repeated key keeps the last value.
        extras[key] = value
        return this
    }

    override fun setSdkInfo(
        name: String,
        version: String
    ): MobileAds.Builder {
        sdkName = name
        sdkVersion = version
        return this
    }

    override fun setFlow(flow: FlowConfig): MobileAds.Builder {
        this.flow = flow
        return this
    }

    override fun setDemoMode(value: Boolean): MobileAds.Builder {
        demoMode = value
        return this
    }

    override fun setListener(listener: InitListener): MobileAds.Builder {
        this.listener = listener
        return this
    }

    override fun build(context: Context): ManagerInterface {
        // Outside the main process a stub is returned with debug logs off, and the listener is
        // never called.
        if (!ProcessUtils.isMainProcess(context)) {
            Log.d("", "Second process initialized!\nThe second process could be created by services such as Yandex App Metric.\nThe code in the Application.onCreate() method runs for each processes.\nMake sure the third party libraries is initialized in the main process only.")
            ServiceLocator.debugMode = false
            return ManagerStub(casId)
        }
        if (casId.isEmpty()) {
            // Demo mode replaces an empty ID with "demo", and that ID later also turns muting on.
            if (demoMode) {
                casId = "demo"
            } else {
                Log.println(Log.ERROR, "", "Service: The CAS ID cannot be empty. You can use `CAS.buildManager().withCasId(BuildConfig.APPLICATION_ID)` to set CAS ID for your application.")
                // With a listener, the failure is reported through it along with a stub instead of
                // throwing; without one, build throws.
                if (listener != null) {
                    val stub = ManagerStub("Invalid")
                    listener?.onResult(
                        InitResult(
                            "Not registered ID",
                            stub,
                        )
                    )
                    return stub
                }
                throw RuntimeException("The CAS ID cannot be empty. You can use `CAS.buildManager().withCasId(BuildConfig.APPLICATION_ID)` to set CAS ID for your application.")
            }
        }

        // If an adapter already registered for this ID holds a manager, that same instance is
        // returned again.
        val manager = ServiceLocator.findAdapter(casId)?.manager ?: AdsManager(casId, timeout)
        MobileAds.manager = manager

        // The manager is returned before this runs, so callers may get it before initialization is
        // done.
        AdsExecutor.onMain {
            initialize(manager, context)
        }
        return manager
    }

    private fun initialize(manager: AdsManager, context: Context) {
        if (extras.isNotEmpty()) {
            for (extra in extras) {
                ServiceLocator.globalExtras[extra.key] = extra.value
            }
        }
        val name = sdkName
        if (name != null) {
            val version = sdkVersion
            // Example: name "unity" with version "4.1" gives "unity_4.1"; the result is cut to 25
            // characters.
            val sdkTitle = if (version != null) {
                StringBuilder(name)
                    .append("_").append(version).toString()
            } else {
                name
            }
            ServiceLocator.sdkId = sdkTitle.take(25)
        }

        // Attached before the consent flow and the adapter are read below.
        ServiceLocator.attach(context)

        // Apply the builder's consent flow options to the SDK's own consent flow
        val consent = ServiceLocator.consentFlow
        val current = consent.flow
        // Options apply only if the SDK has its own flow and the builder was given one. A disabled
        // builder flow removes the SDK flow. An enabled one copies over its listener, activity and
        // URL when they are not null, and always copies debug geography and force testing.
        if (current != null) {
            val custom = flow
            if (custom != null) {
                if (!custom.isEnabled()) {
                    if (MobileAds.settings.getDebugMode()) {
                        Log.println(Log.DEBUG, "", "Consent Flow: Auto present disabled")
                    }
                    consent.flow = null
                } else {
                    custom.getDismissListener()?.let { current.setDismissListener(it) }
                    custom.getActivity()?.let { current.setActivity(it) }
                    custom.getPrivacyPolicyUrl()?.let { current.setPrivacyPolicyUrl(it) }
                    current.setDebugGeography(custom.getDebugGeography())
                    current.setForceTesting(custom.getForceTesting())
                }
            }
        }

        ServiceLocator.setMuted(demoMode || manager.casId == "demo")

        // Throws if no adapter comes back for this ID.
        val adapter = ServiceLocator.adapterFor(null, manager.casId)!!
        adapter.manager = manager
        val initListener = listener
        if (initListener != null) {
            // The list is created on first use, and each build with a listener adds one more
            // entry.
            if (adapter.listeners == null) {
                adapter.listeners = ArrayList()
            }
            adapter.listeners?.add(initListener)
        }
        adapter.config
            .getUnit(manager.casId, null)?.start()
    }
}
