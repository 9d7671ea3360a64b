/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics): it only logs the hits.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        public EventBuilder() {
            this.fields.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            this.fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            this.fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            this.fields.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(this.fields);
        }
    }
}
