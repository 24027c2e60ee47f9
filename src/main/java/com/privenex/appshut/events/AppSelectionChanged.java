/*
 * Event object that carries one package name, read back unchanged through its getter.
 */
package com.privenex.appshut.events;

public class AppSelectionChanged {
    private String mPackage="";
    public AppSelectionChanged(String app) {
        mPackage = app;
    }

    public String getPackage(){
        return mPackage;
    }
}
