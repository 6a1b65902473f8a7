/*
 * Answers assistant actions for the screen recorder. The ActionHandler base class passes each
 * action name, its parameter bundle and a callback to executeAction, which starts or stops
 * recording, opens settings, or hands a settings change to handleSettingAction. Before start and
 * stop, it asks PackageUtil whether RecordingThreadService is running, and reports failure when
 * the request cannot apply. Each branch that completes replies through the callback with the JSON
 * of a JsonResult named after the action.
 */
package com.sec.app.screenrecorder.intelligence.bixby2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.sdk.bixby2.action.ActionHandler;
import com.samsung.android.sdk.bixby2.action.ResponseCallback;
import com.sec.app.screenrecorder.activity.LauncherActivity;
import com.sec.app.screenrecorder.activity.SettingsActivity;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.PackageUtil;
import com.sec.app.screenrecorder.util.SharePreference;

import java.util.HashMap;
import java.util.List;

public class Bixby2ActionHandler extends ActionHandler {

    public static final String TAG = Bixby2ActionHandler.class.getSimpleName();

    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_FAILURE = "failure";

    public Bixby2ActionHandler() {
    }

    @Override
    public void executeAction(Context context, String actionName, Bundle params, ResponseCallback callback) {
        // Used by the start, stop and settings branches, which only set its outcome before
        // serializing it; the change-setting branch builds its own.
        JsonResult result = new JsonResult(actionName);

        Dog.d(TAG, "actionId = " + actionName);

        // Action names other than the four Actions constants match no case, so no reply is sent
        // for them.
        switch (actionName) {
            case Actions.ACTION_START:
                // A start while the service is already running reports failure instead of
                // launching again.
                boolean isRecording = PackageUtil.isServiceRunning(context, RecordingThreadService.class.getName());
                if (isRecording == false) {
                    // The context here need not be an Activity, so startActivity needs
                    // FLAG_ACTIVITY_NEW_TASK. Success is reported once the activity is launched,
                    // before any recording begins.
                    Intent i = new Intent(context, LauncherActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setAction("bixby");
                    context.startActivity(i);

                    boolean showLegalInfo = SharePreference.getInstance().loadBooleanState(context, "show_legal_info_page", true);
                    if (showLegalInfo == false) {
                        Dog.d(TAG, "for bixby2.0, it may need to have some prompt here");
                    }
                    result.setResult(RESULT_SUCCESS);

                } else {
                    Dog.w(TAG, "screen recorder is already running...");
                    result.setResult(RESULT_FAILURE);
                }

                callback.onComplete(result.toJson().toString());
                break;

            case Actions.ACTION_STOP:
                // The stop request reaches the running service through startService with its stop
                // action, so the service gets it as a new command; when nothing is running,
                // failure is reported.
                boolean running = PackageUtil.isServiceRunning(context, RecordingThreadService.class.getName());
                if (running) {
                    Dog.i(TAG, "going to stop recording");

                    Intent stopService = new Intent(context, RecordingThreadService.class);
                    stopService.setAction("com.sec.app.screenrecorder.ACTION_STOP");
                    context.startService(stopService);
                    result.setResult(RESULT_SUCCESS);

                } else {
                    Dog.w(TAG, "screen recorder is not running");
                    result.setResult(RESULT_FAILURE);
                }

                callback.onComplete(result.toJson().toString());
                break;

            case Actions.ACTION_SETTINGS:
                Dog.i(TAG, "going to open settings");
                Intent settings = new Intent(context, SettingsActivity.class);
                settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settings);

                result.setResult(RESULT_SUCCESS);

                callback.onComplete(result.toJson().toString());
                break;

            case Actions.ACTION_CHANGE_SETTING:
                handleSettingAction(context, params, callback);
                break;
        }

    }

    private void handleSettingAction(Context context, Bundle params, ResponseCallback callback) {
        SharePreference preference = SharePreference.getInstance();
        // The bundle must hold a serializable map under "params" from setting name to a list of
        // values, and only the first value of each list is read.
        JsonResult result = new JsonResult(Actions.ACTION_CHANGE_SETTING);

        @SuppressWarnings("unchecked")
        HashMap<String, List<String>> pairs = (HashMap<String, List<String>>) params.getSerializable("params");

        // A missing or empty map throws before any callback, so the caller gets no JSON reply.
        if (pairs == null || pairs.isEmpty()) {
            throw new IllegalArgumentException("params/type cannot be null or empty");
        }

        // Each known key is saved on its own, but the single JsonResult is overwritten on each
        // pass. The reply therefore holds the outcome of whichever key HashMap iteration visits
        // last, so {show_touches:[true], foo:[x]} may report either success or failure.
        for (String key : pairs.keySet()) {
            List<String> value = pairs.get(key);
            String v = value.get(0);
            Dog.i(TAG, "key = " + key + ", value = " + v);

            if (key.equals("show_touches")) {
                // Only the exact string "true" turns touches on; "True" or "1" saves false.
                preference.saveBooleanState(context, "show_touches", v.equals("true"));
                result.setResult(RESULT_SUCCESS);
            } else if (key.equals("record_sound")) {
                // Anything other than "mute" or "system_sound" is stored as "all_sounds_with_mic",
                // so unknown values are saved rather than rejected. For example, "loud" gives
                // "all_sounds_with_mic".
                preference.saveStringState(context, "record_sound", v.equals("mute") ? "mute" : (v.equals("system_sound") ? "system_sound" : "all_sounds_with_mic"));
                result.setResult(RESULT_SUCCESS);
            } else if (key.equals("video_quality")) {
                // "high" and "medium" are stored as given, and any other value gives "low".
                preference.saveStringState(context, "video_quality", v.equals("high") ? "high" : (v.equals("medium") ? "medium" : "low"));
                result.setResult(RESULT_SUCCESS);
            } else {
                result.setResult(RESULT_FAILURE);
            }
        }

        Dog.d(TAG, "JSON result: " + result.toJson().toString());
        callback.onComplete(result.toJson().toString());

        // The change broadcast goes out after the reply whatever the outcome, even when every key
        // was unknown.
        context.sendBroadcast(new Intent("com.sec.app.screenrecorder.setting_changed"));

    }

    public static class Actions {

        public static final String ACTION_START = "viv.ScreenRecorderCN.StartRecorder";
        public static final String ACTION_STOP = "viv.ScreenRecorderCN.StopRecorder";
        public static final String ACTION_SETTINGS = "viv.ScreenRecorderCN.OpenSettings";
        public static final String ACTION_CHANGE_SETTING = "viv.ScreenRecorderCN.ChangeSetting";

    }

}
