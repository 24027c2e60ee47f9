/*
 * Event with an optional package string that stays empty when built with the no-argument
 * constructor.
 */
package com.privenex.appshut.events;

public class RunningAppsListChangedEvent {
    private String mPackage="";
    public RunningAppsListChangedEvent() {
    }
    public RunningAppsListChangedEvent(String pkg) {
        mPackage = pkg;
    }

    public String getPackage(){
        return mPackage;
    }
}
