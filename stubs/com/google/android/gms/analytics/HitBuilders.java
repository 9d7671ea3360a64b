/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics): it only logs the hits.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders of the hits a Tracker sends.
 */
public class HitBuilders {

    /**
     * Builds an event hit as a map of its fields.
     */
    public static class EventBuilder {
        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        public EventBuilder() {
            fields.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(fields);
        }
    }
}
