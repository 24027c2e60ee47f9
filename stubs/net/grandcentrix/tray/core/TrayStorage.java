/*
 * Stand-in for the Tray library's TrayStorage: only its Type, which the stand-in accepts and does
 * not act on, since every module is kept in the app's private storage.
 */
package net.grandcentrix.tray.core;

public interface TrayStorage {
    enum Type {
        USER,
        DEVICE,
    }
}
