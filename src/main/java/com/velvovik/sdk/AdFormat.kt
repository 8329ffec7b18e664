/*
 * Lists the four ad formats, with predicates that group them and a display name.
 */
package com.velvovik.sdk

enum class AdFormat {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE;

    fun isBanner(): Boolean = this == BANNER

    /**
     * Formats shown in a view of the app's layout.
     */
    fun isAdView(): Boolean = this == BANNER

    /**
     * Full screen formats, whose price comes from an auction.
     */
    fun isBidding(): Boolean = this == INTERSTITIAL || this == REWARDED

    /**
     * Capitalises only the first letter, so INTERSTITIAL becomes Interstitial.
     */
    fun getName(): String = name.lowercase().replaceFirstChar { it.uppercase() }
}
