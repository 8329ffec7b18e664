/*
 * A key-value store for ad extras where each access locks on one object and first calls the
 * initValues hook while the map is still null, so subclasses can fill it lazily. get and put
 * lowercase the key with Locale.ROOT, so lookups ignore case. The typed getters all go through
 * get, turning numbers and numeric strings into Int.
 */
package com.velvovik.internal.content

import com.velvovik.mediation.core.AdExtras
import java.util.Locale

internal abstract class BaseExtras(
    @JvmField var values: HashMap<String, Any>?
) : AdExtras {

    @JvmField val lock = Any()

    override val keys: Set<String>
        get() = synchronized(lock) {
            if (values == null) {
                initValues()
            }
            values?.keys ?: emptySet()
        }

    open fun initValues() {}

    override fun get(key: String): Any? {
        return synchronized(lock) {
            if (values == null) {
                initValues()
            }
            values?.get(key.lowercase(Locale.ROOT))
        }
    }

    final override fun getString(key: String): String? {
        return get(key)?.toString()
    }

    /**
     * A missing, non-numeric or negative value counts as true. Only a value that reads as zero
     * gives false, such as 0 or "0.4".
     */
    fun getBoolean(key: String): Boolean {
        val value = getInt(key, -1)
        return value < 0 || value != 0
    }

    /**
     * Uses the same conversion as getBoolean, but a missing, non-numeric or negative value gives
     * null instead of true.
     */
    fun getBooleanOrNull(key: String): Boolean? {
        val value = getInt(key, -1)
        return when {
            value < 0 -> null
            else -> value != 0
        }
    }

    final override fun getInt(key: String, default: Int): Int {
        return when (val value = get(key)) {
            is Int -> value
            is Number -> value.toInt()
            is String -> {
                try {
                    value.toDouble().toInt()
                } catch (ignored: NumberFormatException) {
                    default
                }
            }
            else -> default
        }
    }

    final override fun put(key: String, o: Any?) {
        synchronized(lock) {
            val key = key.lowercase(Locale.ROOT)
            // initValues runs first, so lazily loaded values are kept, and a removal is not undone
            // by a later load.
            if (values == null) initValues()
            if (o == null) {
                values?.remove(key)
            } else {
                if (values == null) values = HashMap()
                values?.put(key, o)
            }
        }
    }

    /**
     * Does not call initValues, so it returns null if the map has not been loaded yet.
     */
    fun remove(key: String): Any? {
        synchronized(lock) {
            return values?.remove(key)
        }
    }
}
