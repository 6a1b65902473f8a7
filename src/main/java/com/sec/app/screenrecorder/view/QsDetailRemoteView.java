/*
 * Builds the detail panel for the quick settings tile, with a show-touches switch and three
 * sound-mode options. The constructor wires each control to broadcast its own action to
 * QuickSettingReceiver. updateQsDetailRemoteView then sets their checked states from the values
 * stored through SharePreference.
 */
package com.sec.app.screenrecorder.view;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.receiver.QuickSettingReceiver;
import com.sec.app.screenrecorder.util.SharePreference;

public class QsDetailRemoteView extends RemoteViews {
    private Context mContext;
    /**
     * All four PendingIntents share this request code; they stay distinct because their Intent
     * actions differ, and the action is part of PendingIntent matching.
     */
    private static final int QUICK_SETTING_DETAIL_VIEW_ACTION = 2;
    private SharePreference mPreUtil;
    private static final String TAG = QsDetailRemoteView.class.getSimpleName();

    QsDetailRemoteView(Context context) {
        super(context.getPackageName(), R.layout.qs_tile_detail);
        mContext = context;
        mPreUtil = SharePreference.getInstance();
        setOnClickPendingIntent();
    }

    private void setOnClickPendingIntent() {
        setOnClickPendingIntent(R.id.quick_settings_show_touch_switcher, getPendingIntent("com.sec.app.screenrecorder.show_touch_switch"));
        setOnClickPendingIntent(R.id.quick_settings_sound_type_mute, getPendingIntent("com.sec.app.screenrecorder.sound_mute_checked"));
        setOnClickPendingIntent(R.id.quick_settings_sound_type_system, getPendingIntent("com.sec.app.screenrecorder.sound_system_checked"));
        setOnClickPendingIntent(R.id.quick_settings_sound_type_all, getPendingIntent("com.sec.app.screenrecorder.sound_all_checked"));
    }

    private PendingIntent getPendingIntent(String action) {
        Intent intent = new Intent(action, null, mContext, QuickSettingReceiver.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getBroadcast(mContext,
                QUICK_SETTING_DETAIL_VIEW_ACTION,
                intent,
                0);
    }

    void updateQsDetailRemoteView() {
        // When nothing is stored yet, show-touches counts as on.
        boolean isShowTouches = mPreUtil.loadBooleanState(mContext, "show_touches", true);
        setCompoundButtonChecked(R.id.quick_settings_show_touch_switcher, isShowTouches);
        // A missing value counts as "mute"; any other unknown value leaves all three options
        // untouched, and the chosen option is only set checked, never the others cleared.
        switch (mPreUtil.loadStringState(mContext, "record_sound", "mute")) {
            case "mute":
                setCompoundButtonChecked(R.id.quick_settings_sound_type_mute, true);
                break;
            case "system_sound":
                setCompoundButtonChecked(R.id.quick_settings_sound_type_system, true);
                break;
            case "all_sounds_with_mic":
                setCompoundButtonChecked(R.id.quick_settings_sound_type_all, true);
                break;
            default:
                break;
        }
    }

}
