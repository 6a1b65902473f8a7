package com.sec.app.screenrecorder.intelligence;

/**
 * Defines rule Id (action) of Bixby.
 */
public class RuleId {
    /**
     * Each value is spelled exactly like its constant name, and matching is by exact string.
     */
    public static final String ScreenRecorder_1 = "ScreenRecorder_1";
    public static final String ScreenRecorder_2 = "ScreenRecorder_2";
}
