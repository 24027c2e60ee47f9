/*
 * Event carrying one query string; the constructor stores its argument, named pkg, as the query.
 */
package com.privenex.appshut.events;

public class ToolbarSearchChangedEvent {
    private String mQuery="";
    public ToolbarSearchChangedEvent(String pkg) {
        mQuery = pkg;
    }

    public String getQuery(){
        return mQuery;
    }
}
