/*
 * Holds state identifier strings, each equal to its field name, of the kind that
 * Bixby.logEnterState and logExitState take as their stateId.
 */
package com.sec.app.screenrecorder.intelligence;

public class StateId {
    public static final String BixbyRecordScreen = "BixbyRecordScreen";
    public static final String ShowTouchInteractionsOn = "ShowTouchInteractionsOn";
    public static final String ShowTouchInteractionsOff = "ShowTouchInteractionsOff";
    public static final String RecordScreenSettings = "RecordScreenSettings";
    public static final String ChangeRecordVideoQuality = "ChangeRecordVideoQuality";
    public static final String ChangeRecordSoundMode = "ChangeRecordSoundMode";
    public static final String BixbyScreenVideoPreview = "BixbyScreenVideoPreview";
}
