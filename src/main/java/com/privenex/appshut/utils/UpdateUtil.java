/*
 * Takes a previous and a new version number for upgrade steps.
 */
package com.privenex.appshut.utils;

public class UpdateUtil {
    public static void runUpdates(int oldVersion, int newVersion) {
    }
}
