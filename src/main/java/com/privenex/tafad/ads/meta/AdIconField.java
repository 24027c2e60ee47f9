/*
 * An AdField fixed to the icon type, so callers need no type argument.
 */
package com.privenex.tafad.ads.meta;

public class AdIconField extends AdField {
    public AdIconField() {
        super(Type.icon);
    }
}
