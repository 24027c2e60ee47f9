/*
 * Default values for user settings: four switches that start off and five integer settings for
 * scrolling and widget transparency.
 */
package com.privenex.appshut.constants;

public interface DefaultPrefs {

    boolean INVERT_DIRECTION = false;
    boolean AUTOSTART_SERVER_ON_APP_OPENING = false;
    boolean ONE_SHAKE_WIDGET = false;
    boolean SCROLL_ACCELERATION_BY_VOLUME_BUTTONS = false;
    int SCROLL_ACCELERATION = 27;
    int SCROLL_DECELERATION = 70;
    int WIDGET_TRANSPARENCY = 90;
    int HORIZONTAL_SCROLLING_SPEED = 40;
    int VERTICAL_SCROLLING_SPEED = 75;
}
