/*
 * Parses a CAS ID's remote JSON at construction into the app ids, an array of network settings
 * indexed by network id, and the revenue rules. The unit list of a format is rebuilt from the JSON
 * on every units() call. A null JSON yields empty lists, null ids and default revenue settings.
 */
package com.velvovik.internal.mediation

import com.velvovik.sdk.AdFormat
import org.json.JSONObject

/**
 * The remote config of a CAS ID: networks with their settings, units per format, revenue rules.
 */
class RemoteConfig(@JvmField val json: JSONObject?) {

    /**
     * Missing or empty values become null.
     */
    val mainAppId: String? = json?.optString("mainAppId")?.takeIf { it.isNotEmpty() }
    val appKey: String? = json?.optString("appKey")?.takeIf { it.isNotEmpty() }

    /**
     * Each network's settings by network id, until its adapter takes them.
     */
    val networkConfigs: Array<JSONObject?>

    internal val revenue = RevenueSettings(json?.optJSONObject("revenue"))

    init {
        val networks = networks()
        // The array is sized by the largest id plus one: ids 0 and 3 give four slots, with slots 1
        // and 2 left null. No networks, or only ids below 0, give an empty array.
        networkConfigs = arrayOfNulls((networks.maxOfOrNull { it.optInt("id", -1) } ?: -1) + 1)
        for (network in networks) {
            val id = network.optInt("id", -1)
            if (id >= 0) networkConfigs[id] = network.optJSONObject("settings")
        }
    }

    fun networks(): List<JSONObject> {
        val array = json?.optJSONArray("networks") ?: return emptyList()
        // An element that is not an object makes getJSONObject throw JSONException, and the whole
        // call fails.
        return List(array.length()) { array.getJSONObject(it) }
    }

    /**
     * The units of a format, under its lowercase name, in config order.
     */
    fun units(format: AdFormat): List<MediationData> {
        val array = json?.optJSONArray(format.name.lowercase()) ?: return emptyList()
        return List(array.length()) {
            val unit = array.getJSONObject(it)
            // A unit without "net" passes -1 to AdapterRegistry.getById.
            MediationData(AdapterRegistry.getById(unit.optInt("net", -1)), unit)
        }
    }
}

/**
 * How impression revenue is counted and forwarded: flags, ratio and count of the config's "revenue".
 */
internal class RevenueSettings(json: JSONObject?) {
    @JvmField val flags = json?.optInt("flags") ?: 0
    /**
     * ratio is 1.0 when "revenue" or its "ratio" key is missing; flags and count are then 0.
     */
    @JvmField val ratio = (json?.optDouble("ratio", 1.0) ?: 1.0).toFloat()
    @JvmField val count = json?.optInt("count") ?: 0
    @Volatile @JvmField var bundleRevenue = 0L
}
