/*
 * Each builder collects hit parameters in a map, sets its hit type in its constructor, and build()
 * returns a copy of the map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders: a hit is a map of its parameters.
 */
public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder> {
        protected final Map<String, String> params = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        public T setNewSession() {
            params.put("&sc", "start");
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setCustomDimension(int index, String value) {
            params.put("&cd" + index, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            params.put("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put("&ev", Long.toString(value));
            return this;
        }
    }
}
