/*
 * Holds the process-wide table of mediation sources, each tying a network id and name to an
 * adapter built by reflection from a class name. The table has one slot per id from 0 to 25. The
 * OpenRTB networks and the exchange share one adapter class, each with its own instance, and
 * unused slots stay null.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.core.AdapterBase

/**
 * A mediation source: a network by id, and its adapter when the app bundles it. Types: 0 built
 * in, 30 DSP exchange, 32 custom.
 */
class AdapterSource(
    @JvmField val type: Int,
    @JvmField val id: Int,
    @JvmField val name: String,
    className: String? = null
) {
    /**
     * The network id of the source, its index in the table.
     */
    val sourceId: Int
        get() = id

    val title: String
        get() = name

    /**
     * Built when the source is made. A source without a class name, or whose class cannot be
     * loaded or constructed, has a null adapter.
     */
    @Volatile
    var adapter: AdapterBase? = className?.let { create(it) }

    /**
     * Enabled only with an adapter whose config has no error.
     */
    fun isEnabled(): Boolean = adapter.let { it != null && it.config.error == null }

    fun getIdentifier(): String? = name

    /**
     * The new adapter's config gets this source's id as its network id.
     */
    private fun create(className: String): AdapterBase? = try {
        (Class.forName(className).getDeclaredConstructor().newInstance() as AdapterBase)
            .also { it.config.networkId = id }
    } catch (e: ReflectiveOperationException) {
        null
    }

    companion object {
        private const val EXCHANGE = "com.velvovik.adapters.exchange.ExchangeAdapter"

        @JvmField
        val lock = Any()

        /**
         * Type 32, id 33 and no adapter class, so its adapter is always null.
         */
        @JvmField
        val defaultSource = AdapterSource(32, 33, "Custom")

        /**
         * The built-in networks, indexed by source id; getOrCreate adds the others.
         */
        @JvmField
        val adapters: MutableList<AdapterSource?> = MutableList<AdapterSource?>(26) { null }.apply {
            // Ids 1, 3, 8, 15 and 25 each get their own instance of the exchange adapter. All
            // slots other than these and 9 stay null, so nameOf returns null for them.
            for ((id, name) in listOf(1 to "Network1", 3 to "Network3", 8 to "CASExchange", 15 to "Network15", 25 to "Network25")) {
                this[id] = AdapterSource(0, id, name, EXCHANGE)
            }
            this[9] = AdapterSource(0, 9, "InMobi", "com.velvovik.adapters.inmobi.InMobiAdapter")
        }

        /**
         * The same list as adapters.
         */
        @JvmField
        val all: List<AdapterSource?> = adapters
    }
}
