// Stands in for Google Analytics' HitBuilders (com.google.android.gms.analytics.HitBuilders): each
// builder builds the hit's parameter map from what was set on it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds each hit as a map under readable keys such as type, dimension1 and session, where the
 * library's builders use Measurement Protocol keys such as &t, &cd1 and &sc.
 */
public class HitBuilders {
    static class Builder<T extends Builder<T>> {
        final Map<String, String> mParams = new HashMap<String, String>();

        Builder(String type) {
            mParams.put("type", type);
        }

        @SuppressWarnings("unchecked")
        T set(String key, Object value) {
            mParams.put(key, String.valueOf(value));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    public static class ScreenViewBuilder extends Builder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }

        public ScreenViewBuilder setCustomDimension(int index, String value) {
            return set("dimension" + index, value);
        }

        public ScreenViewBuilder setCustomMetric(int index, float value) {
            return set("metric" + index, value);
        }

        public ScreenViewBuilder setNewSession() {
            return set("session", "start");
        }
    }

    public static class EventBuilder extends Builder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public EventBuilder setValue(long value) {
            return set("value", value);
        }
    }

    public static class TimingBuilder extends Builder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            return set("category", category);
        }

        public TimingBuilder setVariable(String variable) {
            return set("variable", variable);
        }

        public TimingBuilder setLabel(String label) {
            return set("label", label);
        }

        public TimingBuilder setValue(long value) {
            return set("value", value);
        }
    }
}
