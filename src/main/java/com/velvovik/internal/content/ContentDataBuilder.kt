/*
 * Picks the data for a source once, at construction, and keeps it in result.
 */
package com.velvovik.internal.content

import com.velvovik.internal.mediation.AdapterSource
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.mediation.RemoteConfig
import com.velvovik.sdk.AdFormat

/**
 * The data of a network that was given none: its first unit in the remote config, else bare data.
 */
class ContentDataBuilder(remoteData: RemoteConfig?, source: AdapterSource) {
    /**
     * Formats are tried in declaration order, and a unit matches only when its source is this same
     * instance. A null remote config or no match gives new MediationData for the source.
     */
    val result: MediationData = AdFormat.values()
        .firstNotNullOfOrNull { format -> remoteData?.units(format)?.firstOrNull { it.source === source } }
        ?: MediationData(source)
}
