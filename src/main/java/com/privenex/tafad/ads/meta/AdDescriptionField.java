/*
 * An AdField fixed to the description type, so callers need no type argument.
 */
package com.privenex.tafad.ads.meta;

public class AdDescriptionField extends AdField {
    public AdDescriptionField() {
        super(Type.description);
    }
}
