// Stand-in for the analytics SDK (its collection service is not part of this project): builders
// whose build() gives a map with a "type" key plus the values set, in the order set.
package com.samsung.context.sdk.samsunganalytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogBuilders {
    private LogBuilders() {
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> mLog = newLog("screenView");

        public ScreenViewBuilder setScreenView(String screenView) {
            mLog.put("screenView", screenView);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mLog);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mLog = newLog("event");

        public EventBuilder setEventName(String eventName) {
            mLog.put("eventName", eventName);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mLog);
        }
    }

    /** A repeated key keeps the last value. */
    public static class QuickSettingBuilder {
        private final Map<String, String> mLog = newLog("setting");

        public QuickSettingBuilder set(String key, String value) {
            mLog.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mLog);
        }
    }

    private static Map<String, String> newLog(String type) {
        Map<String, String> log = new LinkedHashMap<>();
        log.put("type", type);
        return log;
    }
}
