/*
 * A typed marker for one ad field; subclasses fix the type so that each of the five kinds has its
 * own class.
 */
package com.privenex.tafad.ads.meta;

/**
 * One field an ad provider's ads carry.
 */
public class AdField {
    public enum Type {
        title,
        description,
        callToAction,
        icon,
        image,
    }

    private Type mType;

    public AdField(Type type) {
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
