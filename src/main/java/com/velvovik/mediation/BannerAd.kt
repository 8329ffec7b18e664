/*
 * Adds to FullscreenAd what a banner needs: the container view the network subclass supplies,
 * layout parameters, and error logging.
 */
package com.velvovik.mediation

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.internal.services.ServiceLocator

/**
 * An ad shown in the app's layout through its container view, sized by layoutParams.
 */
abstract class BannerAd(unitId: String) : FullscreenAd(unitId) {

    abstract var containerView: FrameLayout?

    val context: Context
        get() = ServiceLocator.getApplicationContext()

    /**
     * Defaults to full width and the content's height.
     */
    var layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    fun logError(message: String) {
        Log.println(Log.ERROR, "CAS.AI", "Banner $unitId: $message")
    }
}
