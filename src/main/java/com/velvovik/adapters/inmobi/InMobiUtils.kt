/*
 * Holds helpers shared by the InMobi agents: an availability check, request extras built from
 * mediation settings, and the mapping of InMobi request statuses onto mediation AdError values.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import ads.AdError
import com.velvovik.mediation.MediationSettings
import com.inmobi.ads.InMobiAdRequestStatus

internal object InMobiUtils {

    fun isAvailable(context: Context): Boolean = true

    /**
     * Sets coppa to 1 only when isChildDirected for InMobi is true, and to 0 for false or null. If
     * building the map throws, null is returned.
     */
    fun buildExtras(settings: MediationSettings): HashMap<String, String>? {
        return runCatching {
            HashMap<String, String>().apply {
                put("coppa", if (settings.isChildDirected("InMobi") == true) "1" else "0")
            }
        }.getOrNull()
    }

    /**
     * A null status maps to NO_FILL, so the later status!! branches only run with a non-null
     * status. For example, REQUEST_TIMED_OUT becomes NO_CONNECTION, and an unlisted code becomes
     * code 0 with the SDK message.
     */
    fun toMediationError(status: InMobiAdRequestStatus?): AdError {
        return when (status?.statusCode) {
            null,
            InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR,
            InMobiAdRequestStatus.StatusCode.NO_FILL -> AdError.NO_FILL
            InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE,
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT,
            InMobiAdRequestStatus.StatusCode.LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING,
            InMobiAdRequestStatus.StatusCode.GET_SIGNALS_CALLED_WHILE_LOADING,
            InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD,
            InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST -> AdError.NO_CONNECTION
            InMobiAdRequestStatus.StatusCode.REQUEST_INVALID,
            InMobiAdRequestStatus.StatusCode.MISSING_REQUIRED_DEPENDENCIES,
            InMobiAdRequestStatus.StatusCode.MONETIZATION_DISABLED,
            InMobiAdRequestStatus.StatusCode.CONFIGURATION_ERROR -> AdError(
                10,
                status!!.message
            )
            InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE -> AdError.EXPIRED
            else -> AdError(0, status!!.message)
        }
    }
}
