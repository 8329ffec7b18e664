/*
 * Declares the app's view of a manager, the callback it sets for ad events, and the result that
 * the init listener receives.
 */
package com.velvovik.sdk

import ads.AdInfo

/**
 * The ad manager of one CAS ID, as the app holds it.
 */
interface ManagerInterface {
    /**
     * The CAS ID, which a demo-mode build reports as demo.
     */
    val id: String
    var callback: ManagerCallback?

    fun start()

    val isReady: Boolean
}

/**
 * The app's listener of ad events. Event codes: 0 load asked, 2 loaded,
 * 3 impression, 4 click, 5 dismissed, 6 rewarded, 7 show failed, 8 not ready to show.
 */
fun interface ManagerCallback {
    fun onAdEvent(event: Int, format: AdFormat, info: AdInfo?)
}

fun interface InitListener {
    fun onResult(result: InitResult)
}

/**
 * The end of initialisation: a null error on success.
 */
class InitResult(@JvmField val error: String?, @JvmField val manager: ManagerInterface)
