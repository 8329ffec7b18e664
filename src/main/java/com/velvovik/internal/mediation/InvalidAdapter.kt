/*
 * A singleton adapter that is always in an error state: its config carries an error with code 0,
 * initAds does nothing, and asking for its activity class throws ClassNotFoundException.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.core.AdapterBase
import com.velvovik.mediation.core.AdapterRequest
import ads.AdError

internal object InvalidAdapter : AdapterBase() {

    init {
        config.adapterName = "InvalidAdapter"
        config.error = AdError(0, "Adapter is not valid")
    }

    override fun initAds(request: AdapterRequest) {}

    override fun getActivityClass(): Class<*> {
        throw ClassNotFoundException()
    }

    override fun getAdapterVersion(): String = "0.0"

    override fun getSDKVersion(): String = "0"
}
