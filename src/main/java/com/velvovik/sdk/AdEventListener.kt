package com.velvovik.sdk

/**
 * Marks a listener of one ad's shown, impression and click events.
 */
interface AdEventListener
