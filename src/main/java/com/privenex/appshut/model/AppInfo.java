/*
 * Model for a row of the running-apps list. The label is looked up once, at construction, through
 * App's context, so App must already be created. The selection flag is plain mutable state, and
 * the size is read from disk on every call.
 */
package com.privenex.appshut.model;

import com.privenex.appshut.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.io.File;

/**
 * One row of the running-apps list: the package, its label and whether the user chose it.
 */
public class AppInfo {
    private String mPackageName;
    private String mAppTitle;
    private boolean mSelected;

    public AppInfo(String pkg) {
        mPackageName = pkg;
        // A later change to the app's label is not seen by this object.
        mAppTitle = PackageHelper.getAppLabel(App.getContext(), pkg);
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getAppTitle() {
        return mAppTitle;
    }

    public boolean getSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * The size of the app's package file in bytes; 0 when it cannot be read.
     */
    public long getSize() {
        long size = 0;
        try {
            // sourceDir is the installed package file; for a package that is no longer installed,
            // getApplicationInfo throws and the catch returns 0.
            size = new File(App.getContext().getPackageManager().getApplicationInfo(mPackageName, 0).sourceDir).length();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return size;
    }
}
