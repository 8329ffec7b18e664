/*
 * Full screen requests add nothing to AdRequest. Beside them sit the rewarded load callback type
 * and the shared time of the last interstitial, an AtomicLong that starts at 0.
 */
package com.velvovik.internal.content.screen

import com.velvovik.internal.content.AdRequest
import com.velvovik.mediation.api.AdLoadCallback
import com.velvovik.sdk.AdFormat
import java.util.concurrent.atomic.AtomicLong

/**
 * A request of a full screen format.
 */
class ScreenAdRequest(format: AdFormat, casId: String) : AdRequest(format, casId)

/**
 * A load callback of a rewarded ad.
 */
interface RewardedLoadCallback : AdLoadCallback

object ScreenTimers {
    /**
     * When the last interstitial was shown, in milliseconds; the interstitial interval counts from it.
     */
    @JvmField
    val lastInterstitialTime = AtomicLong()
}
