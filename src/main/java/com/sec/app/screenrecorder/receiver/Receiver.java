/*
 * Keeps the completion notification and the show-touches system setting consistent across user and
 * system events. The preference last_saved_notified_file holds the path of the last recording,
 * with the literal string "null" meaning none. The preference is_notification_cancelled records
 * whether a tap, a cancel or an emergency mode dismissed the notice. Boot or theme apply re-posts
 * the notice once when a flag asks for it, while a locale change re-posts it whenever it was not
 * cancelled.
 */
package com.sec.app.screenrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.MediaUtil;
import com.sec.app.screenrecorder.util.SharePreference;

import java.io.File;

public class Receiver extends BroadcastReceiver {
    private static final String TAG = Receiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Dog.i(TAG, "action = " + intent.getAction());
        String action = intent.getAction();
        MediaUtil mediaUtil = new MediaUtil(context);
        if (action.equals("com.sec.app.screenrecorder.NOTIFICATION_CLICK_PLAY") ||
                action.equals("com.sec.app.screenrecorder.NOTIFICATION_CANCEL")) {
            mediaUtil.cancelNotification();
            SharePreference.getInstance().saveBooleanState(context,
                    "is_notification_cancelled", true);
        } else if (action.equals("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")) {
            // A missing extra reads as 0; only the enabled and enabling reasons dismiss the
            // notification.
            int state = intent.getIntExtra("reason", 0);
            Dog.i(TAG, "EMERGENCY_STATE_CHANGED, reason = " + state);
            if (state == Constant.EM_ENABLED
                    || state == Constant.EM_ENABLING) {
                    mediaUtil.cancelNotification();
                    SharePreference.getInstance().saveBooleanState(context,
                            "is_notification_cancelled", true);
            }
        } else if (action.equals("android.intent.action.BOOT_COMPLETED") ||
                action.equals("com.samsung.android.theme.themecenter.THEME_APPLY")) {
            String filePath = SharePreference.getInstance().loadStringState(
                    context, "last_saved_notified_file", "null");
            boolean shouldDisplayNotify = SharePreference.getInstance().loadBooleanState(
                    context, "reboot_and_notify_last_record", false);
            Dog.i(TAG, "need to notify: " + shouldDisplayNotify);
            // All three must hold: a saved path, the file still on disk and the reboot flag set.
            if (!filePath.equals("null") && new File(filePath).exists() && shouldDisplayNotify) {
                mediaUtil.sendCompletionNotification(context, filePath);
                // Resetting the path keeps later boots or theme changes from posting it again.
                SharePreference.getInstance().saveStringState(context,
                        "last_saved_notified_file", "null");
            }
            Dog.i(TAG, "the last video file is null, " +
                    "and system reboot/recover, need to check unexpected things" +
                    "(touch point/quick button status)");
            // Runs on every boot or theme apply, whatever the notification outcome, so touch
            // points left on are turned off.
            if (Settings.System.getInt(context.getContentResolver(),
                    "show_touches", 0) == 1) {
                Settings.System.putInt(context.getContentResolver(),
                        "show_touches", 0);
            }
        } else if (action.equals("android.intent.action.LOCALE_CHANGED")) {
            String filePath = SharePreference.getInstance().loadStringState(
                    context, "last_saved_notified_file", "null");
            boolean reNotify = !SharePreference.getInstance().loadBooleanState(
                    context, "is_notification_cancelled", true);
            Dog.i(TAG, "ACTION_LOCALE_CHANGED, re-post: " + reNotify);
            if (!filePath.equals("null")
                    && new File(filePath).exists()
                    && reNotify) {
                // The path is not reset here, so each later locale change can post it again.
                mediaUtil.sendCompletionNotification(context, filePath);
            }
        }
    }
}
