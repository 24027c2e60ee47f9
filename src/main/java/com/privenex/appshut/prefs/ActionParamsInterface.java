/*
 * Lets an implementer expose its ActionParamsDialog listener registry.
 */
package com.privenex.appshut.prefs;

public interface ActionParamsInterface {
    ActionParamsDialog listeners();
}
