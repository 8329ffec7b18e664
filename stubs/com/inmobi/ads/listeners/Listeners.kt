// Stand-in for the InMobi SDK (not served by the registries): the banner and interstitial listener classes.
package com.inmobi.ads.listeners

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial

abstract class BannerAdEventListener {
    open fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {}
    open fun onAdFetchFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {}
    open fun onAdClicked(ad: InMobiBanner, rewards: Map<Any, Any>) {}
    open fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {}
    open fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {}
}

abstract class InterstitialAdEventListener {
    open fun onAdDismissed(ad: InMobiInterstitial) {}
    open fun onAdDisplayFailed(ad: InMobiInterstitial) {}
    open fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {}
    open fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>) {}
    open fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {}
    open fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdClicked(ad: InMobiInterstitial, rewards: Map<Any, Any>) {}
}
