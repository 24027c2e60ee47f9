/*
 * Holds the ad settings: two cache timeouts and the enabled providers. toString prints them one
 * per line.
 */
package com.privenex.tafad.server;

import com.privenex.tafad.settings.AdProviderResource;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's settings: cache timeouts and the enabled providers.
 */
public class SettingsRessource {
    private int mAdsCacheTimeout;
    private int mSettingsCacheTimeout;
    /**
     * Starts empty, so toString works before setEnabledProviders is called; the setter keeps the
     * list it is given, not a copy.
     */
    private List<AdProviderResource> mEnabledProviders = new ArrayList<>();

    public void setAdsCacheTimeout(int timeout) {
        mAdsCacheTimeout = timeout;
    }

    public void setSettingsCacheTimeout(int timeout) {
        mSettingsCacheTimeout = timeout;
    }

    public void setEnabledProviders(List<AdProviderResource> providers) {
        mEnabledProviders = providers;
    }

    @Override
    public String toString() {
        String s = "adsCacheTimeout : " + mAdsCacheTimeout + "\n";
        s += "settingsCacheTimeout : " + mSettingsCacheTimeout + "\n";
        for (AdProviderResource provider : mEnabledProviders) {
            // Each provider adds one line with its key and its priority in brackets, for example
            // "provider : key (3)".
            s += "provider : " + provider.getKey() + " (" + provider.getPriority() + ")\n";
        }
        return s;
    }
}
