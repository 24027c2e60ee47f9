/*
 * An id and title pair shown by DefaultListDialog; a null id makes the entry a bold header that
 * has no icon and cannot be picked.
 */
package com.privenex.appshut.ui.listDialog;

/**
 * An item of DefaultListDialog. An entry with a title only is a section header.
 */
public class Entry {
    private String mId;
    private String mTitle;

    public Entry(String title) {
        this(null, title);
    }

    public Entry(String id, String title) {
        mId = id;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
