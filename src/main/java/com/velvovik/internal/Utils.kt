/*
 * Holds small stateless helpers for the bidding and mediation code. They format an exception
 * chain, read the first bid of an OpenRTB response, look up classes by name, log, and flatten a
 * JSON object into a map.
 */
package com.velvovik.internal

import android.util.Log
import com.velvovik.mediation.bidding.BidResult
import org.json.JSONArray
import org.json.JSONObject

object ExceptionFormatter {

    /**
     * Appends the exception and its causes to prefix.
     */
    fun format(e: Throwable, prefix: StringBuilder): String {
        var cause: Throwable? = e
        while (cause != null) {
            // Every throwable after the first gets a Caused by line, while the first is appended
            // straight after the prefix. For example, an IOException caused by a timeout gives its
            // own text, a newline, Caused by, then the timeout's text.
            if (cause !== e) prefix.append("\nCaused by: ")
            prefix.append(cause.toString())
            // The walk stops at a throwable that names itself as its own cause.
            cause = cause.cause.takeIf { it !== cause }
        }
        // The returned text includes the prefix that was passed in.
        return prefix.toString()
    }
}

object BidParser {

    /**
     * Reads the first bid of an OpenRTB 2.x response; throws when the response holds none.
     * The private key of a sealed bid is not used by the plain OpenRTB format.
     */
    fun parse(json: JSONObject, privateKey: String): BidResult? {
        // Takes seatbid[0].bid[0]. A missing key or an empty array throws JSONException.
        val bid = json.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0)
        // The price is read as a double, and the whole bid object is kept with it.
        return BidResult(bid.getDouble("price"), bid)
    }

    /**
     * Only the first 200 characters of the response are kept.
     */
    fun describe(json: JSONObject): String = "Bid response without a valid bid: " + json.toString().take(200)

    fun findClass(name: String): Class<*>? = try {
        // Returns null when no class of that name can be found.
        Class.forName(name)
    } catch (e: ClassNotFoundException) {
        null
    }
}

object LogUtils {
    fun log(message: String, details: String, priority: Int, tag: String) {
        // Message and details are joined with no separator.
        Log.println(priority, tag, message + details)
    }
}

object JsonUtils {

    /**
     * The object's values by key; nested objects and arrays stay JSON.
     */
    fun parse(json: JSONObject): HashMap<String, Any>? {
        val values = HashMap<String, Any>()
        for (key in json.keys()) {
            val value = json.get(key)
            // JSON nulls are left out, so a key set to null is absent from the map.
            if (value != JSONObject.NULL) values[key] = value
        }
        return values
    }
}
