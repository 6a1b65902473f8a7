/*
 * Drives SettingActivity and its SettingFragment through the show_touches, record_sound and
 * video_quality preferences, all kept in the default shared preferences file. The tests cover the
 * tile's settings intent, view links whose query sets values on launch and on new intents, a
 * broadcast refresh, locking while the recording service runs and the up button. shown reads the
 * fragment's widgets and stored reads the file, both as space-joined strings, so one assert
 * compares all three values.
 */
package com.sec.app.screenrecorder.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;
import com.sec.app.screenrecorder.view.RecordScreenTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The package's default preferences file, opened in private mode.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.sec.app.screenrecorder_preferences", 0);

    /**
     * For example "true mute high": checked state, then the sound value, then the quality value.
     */
    private static String shown(SettingActivity a) {
        SettingFragment f = a.mSettingFragment;
        return ((TwoStatePreference) f.findPreference("show_touches")).isChecked() + " "
                + ((ListPreference) f.findPreference("record_sound")).getValue() + " "
                + ((ListPreference) f.findPreference("video_quality")).getValue();
    }

    private String stored() {
        // When unset, show_touches reads true and the strings read null.
        return prefs.getBoolean("show_touches", true) + " " + prefs.getString("record_sound", null) + " " + prefs.getString("video_quality", null);
    }

    private static Spinner spinner(SettingActivity a, String key) {
        return row(a, key).findViewById(android.support.v7.preference.R.id.spinner);
    }

    /**
     * Idling 100 ms lets the RecyclerView lay out its rows; findViewHolderForAdapterPosition gives
     * null for a row that is not bound.
     */
    private static View row(SettingActivity a, String key) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = a.mSettingFragment.getListView();
        int pos = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(a.mSettingFragment.findPreference(key));
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    @Test
    public void tileSettingsIntentShowsAndStoresChoices() {
        // Written before launch, so the fragment starts with these values.
        prefs.edit().putBoolean("show_touches", false).putString("record_sound", "system_sound").putString("video_quality", "low").commit();
        Intent intent = Robolectric.buildService(RecordScreenTile.class).create().get().semGetSettingsIntent();
        assertEquals(SettingActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertEquals("false system_sound low", shown(a));
        row(a, "show_touches").performClick();
        // Per the assert below, spinner position 2 is all_sounds_with_mic and position 1 is
        // medium.
        spinner(a, "record_sound").setSelection(2);
        spinner(a, "video_quality").setSelection(1);
        // Lets the spinners' selection callbacks run and write the values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("true all_sounds_with_mic medium", stored());
        assertEquals("true all_sounds_with_mic medium", shown(a));
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://screenrecorder.app/settings?" + query));
    }

    @Test
    public void appLinkStoresValuesOnLaunchAndOnNewIntent() {
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class,
                link("record_sound=loud&video_quality=ultra&show_touches=yes"));
        assertEquals(SettingActivity.class.getName(), app.getPackageManager().resolveActivity(c.getIntent(), 0).activityInfo.name);
        SettingActivity a = c.create().start().resume().get();
        // Trace: this launch link leaves show_touches false, record_sound all_sounds_with_mic and
        // video_quality ultra.
        assertEquals("false all_sounds_with_mic ultra", stored());
        prefs.edit().putString("video_quality", "high").commit();
        c.pause().resume();
        // A pause and resume does not apply the launch link again, so the high written in between
        // stays.
        assertEquals("the launch link is applied once", "false all_sounds_with_mic high", stored());
        c.visible();
        // Lets the fragment bind, after which its widgets match the file.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stored(), shown(a));
        // A new intent's query is stored and shown at once.
        c.newIntent(link("record_sound=system_sound&video_quality=low"));
        assertEquals("false system_sound low", stored());
        assertEquals("false system_sound low", shown(a));
        c.newIntent(link("show_touches=true"));
        // This link's effect is checked after a pause and resume.
        c.pause().resume();
        assertEquals("true system_sound low", stored());
        assertEquals("true system_sound low", shown(a));
    }

    @Test
    public void refreshesOnBroadcastLocksWhileRecordingAndUpOpensSystemSettings() {
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, new Intent("com.sec.app.screenrecorder.START_SETTINGS")).setup();
        SettingActivity a = c.get();
        assertTrue(a.mSettingFragment.getPreferenceScreen().isEnabled());
        prefs.edit().putBoolean("show_touches", false).putString("record_sound", "system_sound").putString("video_quality", "medium").commit();
        // Values written straight to the file are not shown until the broadcast; "true mute high"
        // is what the fragment showed at launch.
        assertEquals("true mute high", shown(a));
        app.sendBroadcast(new Intent("com.sec.app.screenrecorder.setting_changed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false system_sound medium", shown(a));

        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RecordingThreadService.class);
        // With the service listed as running, a pause and resume disables show_touches and the
        // video_quality row.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        c.pause().resume();
        assertFalse(a.mSettingFragment.findPreference("show_touches").isEnabled());
        assertFalse(row(a, "video_quality").isEnabled());

        Toolbar bar = a.findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child, so clicking each ImageButton
        // presses up.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        Intent up = shadowOf(app).getNextStartedActivity();
        // Up opens the system settings screen by this action and finishes the activity.
        assertEquals("com.samsung.settings.USEFUL_FEATURE_MAIN_SETTINGS", up.getAction());
        assertTrue(a.isFinishing());
    }
}
