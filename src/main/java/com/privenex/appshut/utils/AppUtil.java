/*
 * Hands out increasing int ids from one shared static counter, so the first id is 1.
 */
package com.privenex.appshut.utils;

public class AppUtil {
    static int sIntId = 0;

    /**
     * Synchronized so that concurrent callers each get a distinct value.
     */
    public static synchronized int nextInt() {
        sIntId++;
        return sIntId;
    }
}
