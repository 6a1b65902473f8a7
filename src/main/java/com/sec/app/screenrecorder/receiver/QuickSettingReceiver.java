/*
 * Applies quick setting broadcasts to stored preferences: one action flips the show-touches flag
 * and three others store which sound source to record. After every handled change it broadcasts
 * setting_changed so listeners can reload. Actions not listed are ignored and send nothing.
 */
package com.sec.app.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.SharePreference;

public class QuickSettingReceiver extends BroadcastReceiver {
    public static final String ACTION_SHOW_TOUCH_SWITCH =
            "com.sec.app.screenrecorder.show_touch_switch";
    private static final String TAG = QuickSettingReceiver.class.getSimpleName();
    public static final String ACTION_SOUND_ALL_CHECKED =
            "com.sec.app.screenrecorder.sound_all_checked";
    public static final String ACTION_SOUND_MUTE_CHECKED =
            "com.sec.app.screenrecorder.sound_mute_checked";
    public static final String ACTION_SOUND_SYSTEM_CHECKED =
            "com.sec.app.screenrecorder.sound_system_checked";

    /**
     * Fetched once per receiver instance, when the instance is created.
     */
    SharePreference mPreUtil = SharePreference.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Dog.i(TAG, "onReceive: " + action);
        switch (action) {
            case ACTION_SHOW_TOUCH_SWITCH:
                // The default of true means the first toggle, with nothing stored, saves false.
                boolean state = mPreUtil.loadBooleanState(context,
                        "show_touches", true);
                mPreUtil.saveBooleanState(context, "show_touches", !state);
                context.sendBroadcast(new Intent("com.sec.app.screenrecorder.setting_changed"));
                break;
            case ACTION_SOUND_MUTE_CHECKED:
                // The three sound actions exclude one another: each overwrites the same
                // record_sound key with its own value.
                mPreUtil.saveStringState(context, "record_sound",
                        "mute");
                context.sendBroadcast(new Intent("com.sec.app.screenrecorder.setting_changed"));
                break;
            case ACTION_SOUND_SYSTEM_CHECKED:
                mPreUtil.saveStringState(context, "record_sound",
                        "system_sound");
                context.sendBroadcast(new Intent("com.sec.app.screenrecorder.setting_changed"));
                break;
            case ACTION_SOUND_ALL_CHECKED:
                mPreUtil.saveStringState(context, "record_sound",
                        "all_sounds_with_mic");
                context.sendBroadcast(new Intent("com.sec.app.screenrecorder.setting_changed"));
                break;
        }
    }
}
