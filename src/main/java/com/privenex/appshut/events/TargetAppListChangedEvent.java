/*
 * Event with an optional package string; building it without arguments leaves the package empty.
 */
package com.privenex.appshut.events;

public class TargetAppListChangedEvent {
    private String mPackage="";
    public TargetAppListChangedEvent() {
    }
    public TargetAppListChangedEvent(String pkg) {
        mPackage = pkg;
    }

    public String getPackage(){
        return mPackage;
    }
}
