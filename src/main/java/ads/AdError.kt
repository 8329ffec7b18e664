/*
 * Holds an error value with a numeric code. The companion holds the shared no connection, no fill
 * and expired errors, with codes 2, 3 and 5.
 */
package ads

/**
 * An ad load or show failure: a code and a readable message.
 */
open class AdError(@JvmField val code: Int, @JvmField val message: String) {

    /**
     * Prints only the message, so logs show the text without the code.
     */
    override fun toString(): String = message

    companion object {
        @JvmField val NO_CONNECTION = AdError(2, "No internet connection detected")
        @JvmField val NO_FILL = AdError(3, "No Fill")
        @JvmField val EXPIRED = AdError(5, "Ad expired")
    }
}
