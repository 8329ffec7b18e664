/*
 * Carries the consent flow's options as a mutable holder. Enabled is fixed at construction, while
 * the activity, dismiss listener, privacy policy URL, debug geography and test forcing can be set
 * afterwards and are read back unchanged.
 */
package com.velvovik.sdk;

import android.app.Activity;

/**
 * Options of the consent flow.
 */
public class FlowConfig {
    private final boolean enabled;
    /**
     * Typed as Object, so a listener of any type is stored without a check.
     */
    private Object dismissListener;
    private Activity activity;
    private String privacyPolicyUrl;
    /**
     * Stays 0, like forceTesting stays false, until a setter is called.
     */
    private int debugGeography;
    private boolean forceTesting;

    public FlowConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Object getDismissListener() {
        return dismissListener;
    }

    public void setDismissListener(Object listener) {
        dismissListener = listener;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public void setPrivacyPolicyUrl(String url) {
        privacyPolicyUrl = url;
    }

    public int getDebugGeography() {
        return debugGeography;
    }

    public void setDebugGeography(int geography) {
        debugGeography = geography;
    }

    public boolean getForceTesting() {
        return forceTesting;
    }

    public void setForceTesting(boolean force) {
        forceTesting = force;
    }
}
