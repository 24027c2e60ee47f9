/*
 * The contract through which the app makes ad providers, either one by key or the whole set at
 * once.
 */
package com.privenex.tafad.client;

import com.privenex.tafad.providers.AdProvider;

import java.util.List;

/**
 * Supplied by the app: makes the ad providers AdsClient loads ads from.
 */
public interface AdsProviderFactory {
    /**
     * Null for a key the factory does not know.
     */
    AdProvider createAdProvider(String key);

    /**
     * The whole set of providers; the main screen's factory returns exactly one.
     */
    List<AdProvider> createAdProviders();
}
