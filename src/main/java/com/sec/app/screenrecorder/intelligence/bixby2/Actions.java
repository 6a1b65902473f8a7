/*
 * Action identifier strings, each sharing the ScreenRecorderCN name that JsonResult also uses as
 * its app name.
 */
package com.sec.app.screenrecorder.intelligence.bixby2;

public class Actions {
    public static final String ACTION_START = "viv.ScreenRecorderCN.StartRecorder";
    public static final String ACTION_STOP = "viv.ScreenRecorderCN.StopRecorder";
    public static final String ACTION_SETTINGS = "viv.ScreenRecorderCN.OpenSettings";
    public static final String ACTION_CHANGE_SETTING = "viv.ScreenRecorderCN.ChangeSetting";
}
