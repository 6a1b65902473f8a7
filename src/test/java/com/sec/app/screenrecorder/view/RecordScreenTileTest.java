/*
 * Checks that the quick settings tile, both settings screens (SettingActivity with support
 * preferences, SettingsActivity with framework preferences), Bixby and the recording service all
 * agree on show_touches, record_sound and video_quality in the default shared preferences file.
 * The tile's detail view is built through apply into a throwaway FrameLayout, and tapping it
 * writes the preferences and broadcasts setting_changed. What recording reads is taken from a log
 * line under the tag "JDog->".
 */
package com.sec.app.screenrecorder.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.Parameter;
import com.samsung.android.sdk.bixby.data.State;
import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.activity.SettingActivity;
import com.sec.app.screenrecorder.activity.SettingsActivity;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;
import com.sec.app.screenrecorder.intelligence.bixby2.Bixby2ActionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RecordScreenTileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.sec.app.screenrecorder_preferences", 0);

    private View detail(RecordScreenTile tile) {
        return tile.semGetDetailView().apply(app, new FrameLayout(app));
    }

    /**
     * Encodes the show-touch, mute, system and all-sounds controls as a string of 0s and 1s; for
     * example, "0010" means show touches off with system sound chosen.
     */
    private static String checked(View v) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.quick_settings_show_touch_switcher, R.id.quick_settings_sound_type_mute,
                R.id.quick_settings_sound_type_system, R.id.quick_settings_sound_type_all}) {
            b.append(((CompoundButton) v.findViewById(id)).isChecked() ? 1 : 0);
        }
        return b.toString();
    }

    private String tap(View v, int id) {
        shadowOf(app).clearBroadcastIntents();
        v.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.sec.app.screenrecorder.setting_changed".equals(i.getAction())));
        // Each tap must broadcast setting_changed, and the result is "show_touches record_sound"
        // as stored.
        return prefs.getBoolean("show_touches", true) + " " + prefs.getString("record_sound", null);
    }

    @Test
    public void clickStateAndDetailViewStoreChoices() {
        RecordScreenTile tile = Robolectric.buildService(RecordScreenTile.class).create().get();
        tile.onStartListening();
        // Nothing is recording, so the tile starts inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        prefs.edit().putBoolean("show_touches", false).putString("record_sound", "system_sound").commit();
        View v = detail(tile);
        assertEquals("0010", checked(v));
        assertEquals("false all_sounds_with_mic", tap(v, R.id.quick_settings_sound_type_all));
        assertEquals("false mute", tap(v, R.id.quick_settings_sound_type_mute));
        assertEquals("false system_sound", tap(v, R.id.quick_settings_sound_type_system));
        // Tapping the show-touch switch turns it on and leaves the sound choice as it was.
        assertEquals("true system_sound", tap(v, R.id.quick_settings_show_touch_switcher));
        prefs.edit().putString("record_sound", "loud").commit();
        // The unknown value "loud" leaves all three sound controls unchecked, so only show touches
        // is set.
        assertEquals("1000", checked(detail(tile)));

        // A click opens LauncherActivity and marks the tile active; with the service running it
        // stays active on listening, and no detail view is offered (null).
        tile.onClick();
        assertEquals("com.sec.app.screenrecorder.activity.LauncherActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RecordingThreadService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertNull(tile.semGetDetailView());
    }

    private static String shown(SettingActivity a) {
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.preference_frame);
        return ((android.support.v7.preference.TwoStatePreference) f.findPreference("show_touches")).isChecked() + " "
                + f.findPreference("record_sound").getSummary() + " " + f.findPreference("video_quality").getSummary();
    }

    private static String shown(SettingsActivity a) {
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.main_content);
        return ((TwoStatePreference) f.findPreference("show_touches")).isChecked() + " "
                + f.findPreference("record_sound").getSummary() + " " + f.findPreference("video_quality").getSummary();
    }

    private String recordingReads() {
        ShadowLog.clear();
        // Starts RecordingThreadService with ACTION_START and returns the logged line from
        // SHOW_TOUCHES onward, or null if no line mentions SOUND_MODE.
        Intent start = new Intent(app, RecordingThreadService.class).setAction("com.sec.app.screenrecorder.ACTION_START");
        Robolectric.buildService(RecordingThreadService.class, start).create().startCommand(0, 1);
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("JDog->")) {
            if (l.msg.contains("SOUND_MODE")) return l.msg.substring(l.msg.indexOf("SHOW_TOUCHES"));
        }
        return null;
    }

    @Test
    public void choiceAnywhereIsWhatBothScreensShowAndRecordingReads() throws Exception {
        ActivityController<SettingActivity> main = Robolectric.buildActivity(SettingActivity.class, new Intent("com.sec.app.screenrecorder.START_SETTINGS")).setup();
        RecordScreenTile tile = Robolectric.buildService(RecordScreenTile.class).create().get();
        tile.onStartListening();
        tap(detail(tile), R.id.quick_settings_sound_type_system);
        // Only the sound was tapped; show touches and quality appear as true and High.
        assertEquals("true System sound High", shown(main.get()));

        main.pause();
        // With the main screen paused, the Bixby OpenSettings action starts SettingsActivity,
        // which is then built from that exact intent.
        new Bixby2ActionHandler().executeAction(app, "viv.ScreenRecorderCN.OpenSettings", new Bundle(), r -> { });
        ActivityController<SettingsActivity> joined = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("true System sound High", shown(joined.get()));
        // The private listener is read from the BixbyApi singleton so a state can be delivered as
        // Bixby would send it, here setting the video quality to low.
        Field f = BixbyApi.class.getDeclaredField("mInterimStateListener");
        f.setAccessible(true);
        ((BixbyApi.InterimStateListener) f.get(BixbyApi.getInstance())).onStateReceived(
                new State("ScreenRecorder_2", "ChangeRecordVideoQuality", Collections.singletonList(new Parameter("option", "low"))));
        joined.pause().stop().destroy();
        // Closing that screen and resuming the main one must refresh its summary to Low, and the
        // tile detail and the recording service must read the same values.
        main.resume();
        assertEquals("true System sound Low", shown(main.get()));
        assertEquals("1010", checked(detail(tile)));
        assertEquals("SHOW_TOUCHES = [true], SOUND_MODE = [system_sound], VIDEO_QUALITY = [low]", recordingReads());
    }
}
