/*
 * String identifiers for the two gesture modes, automatic and manual.
 */
package com.privenex.appshut.constants;

public interface GestureValues {
    String AUTOMATIC_MODE = "automaticMode";
    String MANUAL_MODE = "manualMode";
}
