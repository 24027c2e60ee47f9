/*
 * A stored approval record holding a key, a status, the last update time and an error list. The
 * defaults are empty, so a record from the no-argument constructor is complete before any setter
 * runs.
 */
package com.privenex.tafad.ads;

import com.privenex.tafad.db.BaseEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The server's verdict on one ad key; status 2 means approved.
 */
public class ApprovalResource extends BaseEntity {
    private String mKey = "";
    private int mStatus;
    /**
     * Starts at the creation time; setUpdatedAt changes this same Calendar, so a caller holding
     * getUpdatedAt's result sees the change.
     */
    private Calendar mUpdatedAt = Calendar.getInstance();
    private List<String> mErrors = new ArrayList<>();

    public ApprovalResource() {
    }

    public ApprovalResource(String key, int status) {
        mKey = key;
        mStatus = status;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public Calendar getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(long timeMillis) {
        mUpdatedAt.setTimeInMillis(timeMillis);
    }

    public void setErrors(List<String> errors) {
        // Keeps the given list itself, not a copy.
        mErrors = errors;
    }
}
