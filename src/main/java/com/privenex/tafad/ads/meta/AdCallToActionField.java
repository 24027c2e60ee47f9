/*
 * An AdField fixed to the callToAction type, so callers need no type argument.
 */
package com.privenex.tafad.ads.meta;

public class AdCallToActionField extends AdField {
    public AdCallToActionField() {
        super(Type.callToAction);
    }
}
