/*
 * Contract that lets an implementer say whether a back press may proceed.
 */
package com.privenex.appshut.utils;

public interface BackNavInterface {
    public boolean allowBackPress();
}
