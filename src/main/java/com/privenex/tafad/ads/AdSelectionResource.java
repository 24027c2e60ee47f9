/*
 * Wraps a single ad key and turns it into a one-field JSON object, under AdResource's key name.
 */
package com.privenex.tafad.ads;

import com.privenex.taflib.helpers.LogHelper;

import org.json.JSONObject;

/**
 * One ad key sent to the server for approval.
 */
public class AdSelectionResource {
    private String mKey;

    public AdSelectionResource(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(AdResource.JsonKey.key, mKey);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return json;
    }
}
