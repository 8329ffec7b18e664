/*
 * A keyed bag of extra values, where getAdUnitId is just getString of the ad_unit_id key.
 */
package com.velvovik.mediation.core

interface AdExtras {
    val keys: Set<String>

    fun get(key: String): Any?

    fun getString(key: String): String?

    fun getInt(key: String, default: Int): Int

    fun put(key: String, o: Any?)

    fun getAdUnitId(): String? = getString("ad_unit_id")
}
