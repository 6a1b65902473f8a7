// Stand-in for the analytics SDK (its collection service is not part of this project): builders
// whose build() gives a map with a "type" key plus the values set, in the order set.
package com.samsung.context.sdk.samsunganalytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogBuilders {
    private LogBuilders() {
    }

    /** Holds the log that each builder fills; build() hands out a copy. */
    private abstract static class LogBuilder {
        final Map<String, String> mLog = new LinkedHashMap<>();

        LogBuilder(String type) {
            mLog.put("type", type);
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mLog);
        }
    }

    public static class ScreenViewBuilder extends LogBuilder {
        public ScreenViewBuilder() {
            super("screenView");
        }

        public ScreenViewBuilder setScreenView(String screenView) {
            mLog.put("screenView", screenView);
            return this;
        }
    }

    public static class EventBuilder extends LogBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setEventName(String eventName) {
            mLog.put("eventName", eventName);
            return this;
        }
    }

    /** A repeated key keeps the last value. */
    public static class QuickSettingBuilder extends LogBuilder {
        public QuickSettingBuilder() {
            super("setting");
        }

        public QuickSettingBuilder set(String key, String value) {
            mLog.put(key, value);
            return this;
        }
    }
}
