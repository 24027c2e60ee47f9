/*
 * Robolectric shadow of AccessibilityService that keeps whatever info setServiceInfo receives and
 * hands it back from getServiceInfo, so a service under test reads back the configuration it set.
 * Before any set call, getServiceInfo gives null.
 */
package com.privenex.appshut.logic;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

/**
 * The host's part of a connected accessibility service: the system keeps the service info it is
 * given.
 */
@Implements(AccessibilityService.class)
public class ConnectedServiceShadow extends ShadowAccessibilityService {
    private AccessibilityServiceInfo mInfo;

    @Implementation
    protected AccessibilityServiceInfo getServiceInfo() {
        return mInfo;
    }

    @Implementation
    protected void setServiceInfo(AccessibilityServiceInfo info) {
        mInfo = info;
    }
}
