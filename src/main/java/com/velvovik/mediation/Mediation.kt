/*
 * Declares the marker and settings interfaces that the SDK and network code share.
 */
package com.velvovik.mediation

import com.velvovik.mediation.core.Ad

/**
 * The unit data a network's bid unit is built from.
 */
interface MediationInfo

/**
 * PrivacySettings implements this, and FullscreenAd.settings hands it to network code.
 */
interface MediationSettings {
    /**
     * True for a child-directed audience, false for not, null when unknown.
     */
    fun isChildDirected(network: String): Boolean?
}

/**
 * What the app is told of an impression.
 */
interface AdImpressionInfo

/**
 * An ad loaded by a network's own mediation, carrying its price.
 */
interface MediationAd : Ad
