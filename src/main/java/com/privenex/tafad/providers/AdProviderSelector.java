package com.privenex.tafad.providers;

/**
 * Made and handed out by AdsPool.
 */
public class AdProviderSelector {
}
