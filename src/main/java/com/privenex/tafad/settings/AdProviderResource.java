/*
 * Plain data object that pairs a provider key with an integer priority and gets its storage base
 * from BaseEntity; both values are changed only through the constructor or the setters.
 */
package com.privenex.tafad.settings;

import com.privenex.tafad.db.BaseEntity;

/**
 * An ad provider the server enables, with its priority.
 */
public class AdProviderResource extends BaseEntity {
    /**
     * Starts as an empty string, so an instance made with the no-argument constructor returns ""
     * rather than null until a key is set.
     */
    private String mKey = "";
    private int mPriority;

    public AdProviderResource() {
    }

    public AdProviderResource(String key, int priority) {
        mKey = key;
        mPriority = priority;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }
}
