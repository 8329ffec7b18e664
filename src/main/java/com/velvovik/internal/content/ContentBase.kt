/*
 * Holds named values for a network's content, read under the content's own lock, with the unit's
 * data and an adapter name beside them.
 */
package com.velvovik.internal.content

import com.velvovik.internal.mediation.MediationData

/**
 * Named values, with the unit's data behind them.
 */
open class ContentBase(private val name: String) {

    @JvmField
    val lock = Any()

    var values: HashMap<String, Any>? = null

    var data: MediationData? = null

    /**
     * Starts as the constructor's name, and getLogTag returns whatever value it holds at the time.
     */
    var adapterName: String = name

    /**
     * Returns null when no values are set or the key is absent.
     */
    open fun get(key: String): Any? = synchronized(lock) { values?.get(key) }

    /**
     * Any value is returned as its toString.
     */
    fun getString(key: String): String? = get(key)?.toString()

    open fun getLogTag(): String = adapterName
}
