/*
 * Holds a banner size in dp and picks the biggest standard size inside it, trying leaderboard,
 * then medium rectangle, then banner.
 */
package com.velvovik.mediation.core

/**
 * A banner size in dp. An inline or flexible size may be served by a standard size that fits.
 */
class AdSize(
    private val width: Int,
    private val height: Int,
    val isInline: Boolean = false,
    val isFlexible: Boolean = false
) {
    fun getWidth(): Int = width

    fun getHeight(): Int = height

    /**
     * The largest standard size that fits in this one, or null.
     */
    fun resolveAlternative(): AdSize? =
        listOf(LEADERBOARD, MEDIUM_RECTANGLE, BANNER).firstOrNull { it.width <= width && it.height <= height }

    /**
     * For 400x300 the leaderboard is too wide, so resolveAlternative returns the medium rectangle;
     * for 300x50 nothing fits and the result is null.
     */
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val LEADERBOARD = AdSize(728, 90)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
