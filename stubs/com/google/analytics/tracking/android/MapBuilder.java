/*
 * Stand-in for Google Analytics v3 for Android's MapBuilder (not served by the registry); only the
 * members this app calls. Keys are the Measurement Protocol's parameter names.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of one hit.
 */
public class MapBuilder {

    private final Map<String, String> params = new HashMap<>();

    private MapBuilder(String hitType) {
        params.put("&t", hitType);
    }

    public static MapBuilder createAppView() {
        return new MapBuilder("appview");
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder("event");
        builder.params.put("&ec", category);
        builder.params.put("&ea", action);
        builder.params.put("&el", label);
        builder.params.put("&ev", String.valueOf(value));
        return builder;
    }

    public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
        MapBuilder builder = new MapBuilder("timing");
        builder.params.put("&utc", category);
        builder.params.put("&utt", String.valueOf(intervalInMilliseconds));
        builder.params.put("&utv", name);
        builder.params.put("&utl", label);
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<>(params);
    }
}
