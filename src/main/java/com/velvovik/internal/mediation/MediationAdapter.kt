/*
 * Adapter base that reads a key from its own values first and from a fallback data object second.
 * applyRemoteData parses the JSON slot indexed by networkId into values under lock and clears that
 * slot so it is consumed once. It then sets data if unset and derives appId from a
 * network-specific key.
 */
package com.velvovik.internal.mediation

import ads.AdError
import com.velvovik.internal.JsonUtils
import com.velvovik.internal.content.ContentBase
import com.velvovik.internal.content.ContentDataBuilder

abstract class MediationAdapter : ContentBase("") {

    @Volatile
    var initState = 1
    var networkId = 33
    var error: AdError? = null
    var active = true
    var appId = ""
    var logPrefix: String? = null

    /**
     * data is consulted only when super.get returns null, so own values override it.
     */
    final override fun get(
        key: String
    ): Any? = super.get(key) ?: data?.get(key)

    fun applyRemoteData(
        remoteData: RemoteConfig?,
        mediationData: MediationData?
    ) {
        remoteData?.let { config ->
            if (networkId < config.networkConfigs.size) {
                config.networkConfigs[networkId]?.let {
                    synchronized(lock) {
                        values = JsonUtils.parse(it)
                    }
                    // Clearing the slot means a later call, or another adapter with the same
                    // networkId, finds nothing to reparse and keeps its current values.
                    config.networkConfigs[networkId] = null
                }
            }
        }

        // An existing data object is never replaced; otherwise mediationData wins over one built
        // from remote data and the registry source.
        if (data == null) {
            data = mediationData ?: ContentDataBuilder(
                remoteData, AdapterRegistry.getById(networkId)
            ).result
        }

        // appId is derived only while empty; e.g. networkId 4 reads "GameID", and a null result
        // falls back to "appid", then to "".
        if (appId.isEmpty()) appId = when (networkId) {
            0 -> remoteData?.mainAppId
            1 -> getString("ApplicationID")
            4 -> getString("GameID")
            5 -> remoteData?.appKey
            10 -> getString("AccountID")
            else -> null
        } ?: getString("appid") ?: ""
    }

    final override fun getLogTag(): String {
        val prefix = logPrefix ?: (AdapterRegistry.getById(networkId).title + "Adapter")
        return prefix + (if (initState == 10) " > Initialization" else "")
    }
}
