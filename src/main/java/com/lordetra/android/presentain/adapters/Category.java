package com.lordetra.android.presentain.adapters;

/**
 * Analytics event categories of the older screens. The description is the category name sent
 * with each event.
 */
public enum Category {
    USER_FILES("User files"),
    PRESENTATION_LIST("Presentation list");

    private final String mDescription;

    Category(String description) {
        mDescription = description;
    }

    public String description() {
        return mDescription;
    }
}
