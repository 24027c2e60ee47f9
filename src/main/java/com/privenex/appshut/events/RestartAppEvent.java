/*
 * Marker event with no fields, so only its type carries meaning.
 */
package com.privenex.appshut.events;

public class RestartAppEvent {

    public RestartAppEvent() {
    }
}
