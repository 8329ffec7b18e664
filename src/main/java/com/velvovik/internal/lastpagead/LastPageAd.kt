package com.velvovik.internal.lastpagead

/**
 * The ad shown on the app's last page.
 */
class LastPageAd
