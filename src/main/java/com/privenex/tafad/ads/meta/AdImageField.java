/*
 * An AdField fixed to the image type, so callers need no type argument.
 */
package com.privenex.tafad.ads.meta;

public class AdImageField extends AdField {
    public AdImageField() {
        super(Type.image);
    }
}
