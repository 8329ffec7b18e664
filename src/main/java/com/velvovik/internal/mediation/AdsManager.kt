/*
 * Exposes one CAS ID to the app as a manager. Its ready flag is set by ManagerUnit once that ID's
 * remote config is applied, and start() reaches that unit through ServiceLocator and the ID's
 * MainAdAdapter.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.services.ServiceLocator
import com.velvovik.sdk.ManagerCallback
import com.velvovik.sdk.ManagerInterface

/**
 * The manager of a CAS ID: ready once its remote config is applied.
 */
internal class AdsManager(@JvmField val casId: String, @JvmField val timeout: Int) : ManagerInterface {

    override val id: String
        get() = casId

    @Volatile
    override var callback: ManagerCallback? = null

    @Volatile
    var ready = false

    override val isReady: Boolean
        get() = ready

    /**
     * Fetches the remote config again.
     */
    override fun start() {
        // ManagerUnit marks this manager ready only when adapter.manager is set, so the manager
        // must be stored there before start() is called.
        ServiceLocator.getAdapter(casId).config.getUnit(casId, null)?.start()
    }
}

internal interface DebugSettings {
    fun applyRemoteSettings(adapter: MainAdAdapter)

    fun getLogTag(): String
}
