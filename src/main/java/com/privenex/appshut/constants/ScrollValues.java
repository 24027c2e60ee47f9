/*
 * String identifiers for the four scroll behaviour choices.
 */
package com.privenex.appshut.constants;

public interface ScrollValues {
    String RECYCLING = "recycling";
    String SPEED_CONSTANT = "speedConstant";
    String SPEED_VARIABLE = "speedVariable";
    String SMOOTH = "smooth";
}
