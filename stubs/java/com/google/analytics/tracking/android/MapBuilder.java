// Stand-in for MapBuilder of Google Analytics for Android v3 (not served): builds the hit map that
// EasyTracker.send takes.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mMap = new HashMap<>();

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder()
                .set("&t", "event")
                .set("&ec", category)
                .set("&ea", action)
                .set("&el", label)
                .set("&ev", value == null ? null : value.toString());
    }

    /**
     * A null value removes the key.
     */
    public MapBuilder set(String key, String value) {
        if (value == null)
            mMap.remove(key);
        else
            mMap.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(mMap);
    }
}
