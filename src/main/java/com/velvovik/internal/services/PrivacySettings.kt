/*
 * Keeps the user's CCPA, COPPA and GDPR answers as ints. It turns them into the forms other code
 * reads: a tracking flag, a child-directed answer, applied checks and the US Privacy string.
 * ServiceLocator.attach fills values still at their unset defaults from saved preferences.
 */
package com.velvovik.internal.services

import android.content.Context
import com.velvovik.mediation.MediationSettings

/**
 * The user's privacy answers. CCPA: 2 in sale, 1 out of sale; COPPA: 1 children, 2 not children;
 * GDPR: 1 accepted, 2 denied; 0 undefined and -1 never set.
 */
class PrivacySettings : MediationSettings {
    /**
     * At attach, -1 and 0 count as unset. Example: ccpa 2 with gdpr 1 and coppa 2 gives
     * trackingStatus 0, while any one of ccpa 1, gdpr 2 or coppa 1 gives 1.
     */
    @Volatile var ccpa = -1
    @Volatile var coppa = 0
    @Volatile var gdpr = -1

    /**
     * 1 when the user's answers forbid tracking: children, GDPR denied or CCPA opted out.
     */
    val trackingStatus: Int
        get() = if (coppa == 1 || gdpr == 2 || ccpa == 1) 1 else 0

    fun getChildDirected(): Boolean? = when (coppa) {
        1 -> true
        2 -> false
        else -> null
    }

    override fun isChildDirected(network: String): Boolean? = getChildDirected()

    /**
     * True for both accepted and denied, since either answer is above 0.
     */
    fun isGdprApplied(): Boolean = gdpr > 0

    fun isCcpaApplied(): Boolean = ccpa > 0

    /**
     * The IAB US Privacy string: version 1, notice given, opted out or not, no LSPA.
     */
    fun getUsPrivacyString(): String? = when (ccpa) {
        1 -> "1YYN"
        2 -> "1YNN"
        else -> null
    }

    companion object {
        /**
         * Saves a value in the SDK's preferences, when the SDK is attached.
         */
        fun saveInt(key: String, value: Int) {
            // Does nothing before attach; apply writes in the background. attach reads back only
            // privacy_ccpa, privacy_coppa, privacy_gdpr and the two impression keys.
            ServiceLocator.contextService.context
                ?.getSharedPreferences(ServiceLocator.PREFS_NAME, Context.MODE_PRIVATE)
                ?.edit()?.putInt(key, value)?.apply()
        }
    }
}
