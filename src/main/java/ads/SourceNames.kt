/*
 * Looks up a network name by source id in the shared source table of AdapterSource.
 */
package ads

import com.velvovik.internal.mediation.AdapterSource

object SourceNames {

    /**
     * The network name of a registered source id, or null for an id with no source.
     */
    fun nameOf(sourceId: Int): String? = AdapterSource.all.getOrNull(sourceId)?.name
}
