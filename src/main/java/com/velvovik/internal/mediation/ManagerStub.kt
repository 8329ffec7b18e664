/*
 * A placeholder manager returned when real initialization is skipped: start does nothing and
 * isReady always reports true.
 */
package com.velvovik.internal.mediation

import com.velvovik.sdk.base.ManagerSettings
import com.velvovik.sdk.ManagerCallback
import com.velvovik.sdk.ManagerInterface

internal class ManagerStub(managerID: String) : ManagerInterface {

    override val id: String = managerID

    @JvmField
    val settings = ManagerSettings()
    override var callback: ManagerCallback? = null

    override fun start() {

    }

    override val isReady: Boolean
        get() = true
}
