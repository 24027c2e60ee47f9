/*
 * Lazily created process-wide singleton reached through i().
 */
package com.privenex.taflib.managers;

public class OrientationManager {

    private static class Loader {
        /**
         * The holder class is loaded on the first i() call, and the JVM's class initialization
         * makes that creation thread-safe.
         */
        static final OrientationManager INSTANCE = new OrientationManager();
    }

    public static OrientationManager i() {
        return Loader.INSTANCE;
    }
}
