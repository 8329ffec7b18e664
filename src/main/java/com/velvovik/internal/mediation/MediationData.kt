/*
 * Wraps one unit object of the remote config, paired with the network source it names, and reads
 * its fields on demand.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationInfo
import org.json.JSONObject

/**
 * A unit of the remote config: {"net": <source id>, "placement": "…", "floor": 0.5, "bidding": true}.
 */
class MediationData(@JvmField val source: AdapterSource, private val json: JSONObject = JSONObject()) : MediationInfo {

    val placementId: String
        get() = json.optString("placement")

    /**
     * A missing floor reads as 0.0, a missing placement as an empty string, and a missing bidding
     * flag as false.
     */
    val floor: Double
        get() = json.optDouble("floor", 0.0)

    val bidding: Boolean
        get() = json.optBoolean("bidding")

    fun get(key: String): Any? = json.opt(key)
}
