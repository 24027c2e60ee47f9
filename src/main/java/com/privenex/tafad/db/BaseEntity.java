/*
 * Base for stored rows: it holds the integer row id that EntityDao reads and writes, and makes a
 * shallow clone that returns this same instance if cloning throws.
 */
package com.privenex.tafad.db;

import com.privenex.taflib.helpers.LogHelper;

public class BaseEntity  implements  Cloneable{

    public static String TAG = BaseEntity.class.getSimpleName();

    private int mId;

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    @Override
    public BaseEntity clone(){
        BaseEntity out = null;
        try {
            out = (BaseEntity) super.clone();
        } catch (Exception e){
            LogHelper.logx(e);
            out = this;
        }
        return out;
    }
}
