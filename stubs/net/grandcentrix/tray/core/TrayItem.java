/*
 * Stand-in for the Tray library's TrayItem: one stored item of a module, its value a string.
 */
package net.grandcentrix.tray.core;

public class TrayItem {
    private String mKey;
    private String mValue;

    public TrayItem(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String key() {
        return mKey;
    }

    public String value() {
        return mValue;
    }
}
