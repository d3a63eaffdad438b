// Stand-in for Fields of Google Analytics for Android v3 (not served): the hit keys the app sets.
package com.google.analytics.tracking.android;

public class Fields {

    public static final String SCREEN_NAME = "&cd";
}
