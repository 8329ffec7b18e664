/*
 * Gives the app a read-only view of a shown ad: its source, unit, creative, revenue figures and
 * impression depth.
 */
package ads

/**
 * What the app can read of a shown ad.
 */
interface AdInfo {
    val logTag: String

    fun getSourceId(): Int

    fun getRevenuePrecision(): Int

    fun getUnitId(): String?

    fun getCreativeId(): String?

    fun getSessionRevenue(): Double

    fun getRevenue(): Double

    fun getImpressionDepth(): Int
}
