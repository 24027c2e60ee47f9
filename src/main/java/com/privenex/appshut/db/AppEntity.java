/*
 * Holds one app record, an id and package name plus an optional title, uninstall time and icon
 * kept as PNG bytes, and converts the icon between Drawable and bytes. ExceptionAppDB reads and
 * writes only the id and package of these objects.
 */
package com.privenex.appshut.db;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.privenex.appshut.App;
import com.privenex.taflib.helpers.GraphicsHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.io.ByteArrayOutputStream;

public class AppEntity implements Cloneable {

    public static String TAG = AppEntity.class.getSimpleName();

    private int mId;
    private String mPackage;
    private String mTitle;
    private byte[] mIconData;
    private long mUninstallDate;

    public AppEntity() {
        init();
    }

    public AppEntity(String packageName) {
        init();
        mPackage = packageName;
    }

    /**
     * Starts the package as an empty string rather than null; the String constructor then
     * overwrites it, even with null.
     */
    private void init() {
        mPackage = "";
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setPackage(String packageName) {
        this.mPackage = packageName;
    }

    public String getPackage() {
        return mPackage;
    }


    public void setUninstallDate(long date) {
        this.mUninstallDate = date;
    }

    public long getUninstallDate() {
        return mUninstallDate;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }


    public void setIcon(byte[] data) {
        this.mIconData = data;
    }

    /**
     * Renders the drawable to a bitmap and stores it as PNG bytes; the quality argument has no
     * effect for lossless PNG. If no bitmap is produced, the previous icon bytes are kept.
     */
    public void setIcon(Drawable icon) {
        Bitmap iconBitmap = GraphicsHelper.drawableToBitmap(icon);
        if (iconBitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            this.mIconData = stream.toByteArray();
        }

    }

    public byte[] getIconBytes() {
        return mIconData;
    }

    /**
     * Decodes the stored bytes into a new drawable on each call, using the application resources;
     * returns null when no icon bytes were set.
     */
    public Drawable getIcon() {
        Drawable ret = null;
        if (mIconData != null) {
            ret = new BitmapDrawable(App.getContext().getResources(), BitmapFactory.decodeByteArray(mIconData, 0, mIconData.length));
        }
        return ret;
    }


    /**
     * Object.clone makes a shallow copy, so the clone shares the icon byte array with the
     * original; if cloning throws, the same instance is returned.
     */
    @Override
    public AppEntity clone() {
        Object clone = this;
        try {
            clone = super.clone();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return (AppEntity) clone;
    }
}
