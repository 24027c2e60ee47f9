/*
 * An AdField fixed to the title type, so callers need no type argument.
 */
package com.privenex.tafad.ads.meta;

public class AdTitleField extends AdField {
    public AdTitleField() {
        super(Type.title);
    }
}
