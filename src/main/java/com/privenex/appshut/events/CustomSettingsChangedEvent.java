/*
 * Event object holding one package string, set at construction and returned unchanged by its
 * getter.
 */
package com.privenex.appshut.events;

public class CustomSettingsChangedEvent {
    private String mPackage="";
    public CustomSettingsChangedEvent(String app) {
        mPackage = app;
    }

    public String getPackage(){
        return mPackage;
    }
}
