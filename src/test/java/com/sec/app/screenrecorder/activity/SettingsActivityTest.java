/*
 * Checks under Robolectric that the settings screen shows, changes and stores the show-touches,
 * record-sound and video-quality options in four ways: when a voice action opens it, when a view
 * link opens it, through its own list clicks, and through voice states. It also checks how its
 * header and sound entries depend on device features. The helpers share one preferences file and
 * the SettingsFragment in the activity's main content. stored() reads saved values, shown() reads
 * what the screen displays, and click() and choose() drive the list and its dialogs. Each test
 * builds its own activity, so the helpers need an activity already set up.
 */
package com.sec.app.screenrecorder.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.ImageView;
import android.widget.ListView;

import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.Parameter;
import com.samsung.android.sdk.bixby.data.State;
import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.common.Feature;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;
import com.sec.app.screenrecorder.intelligence.bixby2.Bixby2ActionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app package's default preferences file, opened in private mode (0); tests seed it and
     * read it back to check what the screen saved.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.sec.app.screenrecorder_preferences", 0);

    /**
     * Joins the saved values, e.g. "false system_sound low", with true and null being what an
     * unwritten key yields; these are stored names, not labels.
     */
    private String stored() {
        return prefs.getBoolean("show_touches", true) + " " + prefs.getString("record_sound", null) + " " + prefs.getString("video_quality", null);
    }

    private static SettingsFragment fragment(SettingsActivity a) {
        return (SettingsFragment) a.getFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Reads what the user sees: the switch state and the two summaries, which carry labels such as
     * "System sound" where stored() has "system_sound".
     */
    private static String shown(SettingsActivity a) {
        SettingsFragment f = fragment(a);
        return ((SwitchPreference) f.findPreference("show_touches")).isChecked() + " "
                + f.findPreference("record_sound").getSummary() + " " + f.findPreference("video_quality").getSummary();
    }

    /**
     * Finds the list row whose adapter item is this very Preference object, compared by identity,
     * and clicks it through the ListView shadow; a key not on the screen clicks nothing.
     */
    private static void click(SettingsActivity a, String key) {
        ListView list = fragment(a).getListView();
        Preference p = fragment(a).findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) shadowOf(list).performItemClick(i);
        }
    }

    /**
     * A list preference opens an AlertDialog, and the latest one is taken. For item >= 0 that
     * entry is clicked, while -1 only opens the dialog so the caller can count its entries.
     */
    private static ShadowAlertDialog choose(SettingsActivity a, String key, int item) {
        click(a, key);
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        if (item >= 0) d.clickOnItem(item);
        return d;
    }

    /**
     * The voice action must report success in its JSON result and start an activity, and that
     * started intent builds the screen, so the seeded values must show.
     */
    @Test
    public void openedByVoiceActionShowsAndStoresChoices() {
        prefs.edit().putBoolean("show_touches", false).putString("record_sound", "system_sound").putString("video_quality", "low").commit();
        String[] result = new String[1];
        new Bixby2ActionHandler().executeAction(app, "viv.ScreenRecorderCN.OpenSettings", new Bundle(), r -> result[0] = r);
        assertTrue(result[0], result[0].contains("\"result\":\"success\""));
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("false System sound Low", shown(a));
        // The switch goes from false to true, entry 2 of three sound entries stores
        // all_sounds_with_mic, entry 1 of quality stores medium, and the summaries follow.
        click(a, "show_touches");
        assertEquals(3, choose(a, "record_sound", 2).getItems().length);
        choose(a, "video_quality", 1);
        assertEquals("true all_sounds_with_mic medium", stored());
        assertEquals("true All sounds with microphone Medium", shown(a));
    }

    @Test
    public void viewIntentStoresNamesRefreshesOnBroadcastAndLocksWhileRecording() {
        // The link's query words are not the stored names; the screen is expected to store
        // show_touches=no as false and the sound and quality asserted below.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://screenrecorder.app/settings?record_sound=loud&video_quality=ultra&show_touches=no"));
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, link).setup().get();
        assertEquals("false all_sounds_with_mic low", stored());
        assertEquals("false All sounds with microphone Low", shown(a));

        // Values change behind the screen and the record_sound row is removed, so the refresh on
        // the setting_changed broadcast must cope with a missing preference; idling the main
        // looper delivers it.
        prefs.edit().putBoolean("show_touches", true).putString("video_quality", "ultra").commit();
        fragment(a).getPreferenceScreen().removePreference(fragment(a).findPreference("record_sound"));
        app.sendBroadcast(new Intent("com.sec.app.screenrecorder.setting_changed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SwitchPreference) fragment(a).findPreference("show_touches")).isChecked());
        // A stored quality of ultra is expected to show as Low.
        assertEquals("Low", fragment(a).findPreference("video_quality").getSummary());

        // With the activity manager listing RecordingThreadService as running, a newly built
        // screen is expected to disable the quality choice.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RecordingThreadService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(fragment(a).findPreference("video_quality").isEnabled());
    }

    /**
     * Hands a state straight to the listener that the voice API singleton keeps in its private
     * mInterimStateListener field, then compares what was logged under the BixbyApi tag.
     */
    private static void say(String stateId, String slot, String expected) throws Exception {
        Field f = BixbyApi.class.getDeclaredField("mInterimStateListener");
        f.setAccessible(true);
        // Clearing the log keeps only this state's lines; a null slot sends no parameter list,
        // otherwise one "option" parameter carries the spoken value.
        ShadowLog.clear();
        ((BixbyApi.InterimStateListener) f.get(BixbyApi.getInstance())).onStateReceived(new State("ScreenRecorder_2", stateId,
                slot == null ? null : Collections.singletonList(new Parameter("option", slot))));
        // Each message gets a trailing space and the replacements strip the fixed text around
        // screen parameters, result parameters and response. With an empty result list
        // "AlreadyOn=no" keeps the space put in for "], resultParams=[", hence the double space
        // before SUCCESS.
        String log = "";
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("BixbyApi")) log += l.msg + " ";
        assertEquals(expected + " ", log.replaceAll("nlg request NlgRequestInfo\\{stateId=" + stateId + ", screenParams=\\[\\w+\\.", "")
                .replace("], resultParams=[", " ").replace("]}, mode NONE", "").replace("response STATE_", ""));
    }

    /**
     * From show touches off, a state that changes a value answers SUCCESS with AlreadyX=no.
     * Repeating On, repeating the sound choice in other letter case, or an unknown option ("loud",
     * "ultra") answers FAILURE and leaves the stored value as it was.
     */
    @Test
    public void voiceStatesStoreNamesAndAnswerWithNlg() throws Exception {
        prefs.edit().putBoolean("show_touches", false).commit();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        say("ShowTouchInteractionsOn", null, "AlreadyOn=no  SUCCESS");
        say("ShowTouchInteractionsOn", null, "AlreadyOn=yes  FAILURE");
        say("ShowTouchInteractionsOff", null, "AlreadyOff=no  SUCCESS");
        say("ChangeRecordSoundMode", "All Sounds", "AlreadySet=no Option=All sounds with microphone SUCCESS");
        say("ChangeRecordSoundMode", "all sounds", "AlreadySet=yes Option=All sounds with microphone FAILURE");
        say("ChangeRecordSoundMode", "loud", "FAILURE");
        say("ChangeRecordVideoQuality", "Medium", "AlreadySet=no Option=Medium SUCCESS");
        say("ChangeRecordVideoQuality", "ultra", "FAILURE");
        assertEquals("false all_sounds_with_mic medium", stored());
        assertEquals("false All sounds with microphone Medium", shown(a));
    }

    /**
     * Builds a new activity on every call, so a feature or property set just before is seen, and
     * returns the color of the first animation frame behind the help image in the list's first
     * row.
     */
    private int header() {
        ListView l = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get()).getListView();
        ImageView v = l.getAdapter().getView(0, null, l).findViewById(R.id.help_image);
        return ((GradientDrawable) ((AnimationDrawable) v.getBackground()).getFrame(0)).getColor().getDefaultColor();
    }

    /**
     * The header color is expected to change once the folder_type system feature is set and again
     * with the ro.product.name property; the values are only compared.
     */
    @Test
    public void headerByModelAndSoundEntriesByMicMode() {
        assertEquals(0xFF90CAF9, header());
        shadowOf(app.getPackageManager()).setSystemFeature("com.sec.feature.folder_type", true);
        assertEquals(0xFFFFCC80, header());
        ShadowSystemProperties.override("ro.product.name", "greatqltezc");
        assertEquals(0xFFA5D6A7, header());
        // ENABLE_MIC_MODE is a static flag, so finally sets it back for later tests; without it
        // the sound dialog is expected to offer two entries instead of three.
        Feature.ENABLE_MIC_MODE = false;
        try {
            SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals(2, choose(a, "record_sound", -1).getItems().length);
        } finally {
            Feature.ENABLE_MIC_MODE = true;
        }
    }
}
