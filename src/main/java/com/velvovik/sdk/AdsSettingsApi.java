/*
 * Declares the SDK-wide settings behind MobileAds.settings: ad timing intervals, muting, loading
 * mode, privacy signals, debug mode and test devices.
 */
package com.velvovik.sdk;

import java.util.Set;

/**
 * The SDK's settings, as MobileAds.settings. A Java interface, so that Kotlin reads
 * getDebugMode() both as a call and as the property debugMode.
 */
public interface AdsSettingsApi {
    boolean isMuted();

    void setMuted(boolean muted);

    int getBannerRefreshInterval();

    /**
     * Per SettingsTest, a value of 4 reads back as 0 while 5 is kept; negative interstitial and
     * trial intervals also read back as 0.
     */
    void setBannerRefreshInterval(int seconds);

    int getInterstitialInterval();

    void setInterstitialInterval(int seconds);

    void restartInterstitialTimer();

    int getTrialAdFreeInterval();

    void setTrialAdFreeInterval(int seconds);

    boolean isAdsEnabled();

    void setAdsEnabled(boolean enabled);

    void setLoadingMode(int mode);

    int getLoadingMode();

    int getCcpaStatus();

    void setCcpaStatus(int status);

    int getTaggedAudience();

    void setTaggedAudience(int type);

    int getGdprConsent();

    void setGdprConsent(int consent);

    /**
     * Reads the IABTCF_VendorConsents string: with it set to 0101, vendor 2 gives 1 and vendors 3
     * and 10 give 2; with no string stored, the result is 0.
     */
    int getVendorConsentStatus(int vendorId);

    int getAdditionalConsentStatus(int superVendorId);

    boolean getDebugMode();

    void setDebugMode(boolean debug);

    Set<String> getTestDeviceIds();

    void setTestDeviceIds(Set<String> ids);
}
