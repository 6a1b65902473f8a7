/*
 * Drives Bixby2ActionHandler.executeAction the way the voice assistant does, then checks both the
 * JSON answer and what the handler did through Robolectric's shadow application: started
 * activities, started services, stored preferences and broadcasts. Whether a recording is running
 * is faked through the shadow ActivityManager's list of running services, and StartRecorder and
 * StopRecorder succeed or fail depending on it. ChangeSetting takes its arguments as a
 * serializable map from key to a list of values, stored under "params" in the Bundle.
 */
package com.sec.app.screenrecorder.intelligence.bixby2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sec.app.screenrecorder.activity.LauncherActivity;
import com.sec.app.screenrecorder.activity.SettingsActivity;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;
import com.sec.app.screenrecorder.util.SharePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Bixby2ActionHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the voice assistant: runs the action and returns the answer it got. */
    private String run(String action, Bundle params) {
        // A one-element array lets the lambda hand back the answer, since captured locals must be
        // effectively final; it stays null if the callback is never invoked.
        String[] answer = new String[1];
        new Bixby2ActionHandler().executeAction(app, "viv.ScreenRecorderCN." + action, params, r -> answer[0] = r);
        return answer[0];
    }

    /**
     * Answers are compared as whole strings, so key order, quoting and spacing here must match the
     * handler's output exactly.
     */
    private static String json(String action, boolean ok) {
        return "{\"appName\":\"ScreenRecorderCN\",\"actionId\":\"viv.ScreenRecorderCN." + action
                + "\",\"result\":\"" + (ok ? "success" : "failure") + "\"}";
    }

    /**
     * An empty list means nothing is running; when running, a single entry naming
     * RecordingThreadService is what the handler's state check finds.
     */
    private void setRecording(boolean running) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        if (running) {
            list.add(new ActivityManager.RunningServiceInfo());
            list.get(0).service = new ComponentName(app, RecordingThreadService.class);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    @Test
    public void startAndStopFollowTheRecordingState() {
        setRecording(false);
        // With no recording, start succeeds and opens LauncherActivity with action "bixby", while
        // stop fails and starts no service.
        assertEquals(json("StartRecorder", true), run("StartRecorder", null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bixby", started.getAction());
        assertEquals(json("StopRecorder", false), run("StopRecorder", null));
        assertNull(shadowOf(app).getNextStartedService());

        // With a recording running the results flip: start fails without opening anything, and
        // stop succeeds by sending ACTION_STOP to RecordingThreadService.
        setRecording(true);
        assertEquals(json("StartRecorder", false), run("StartRecorder", null));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(json("StopRecorder", true), run("StopRecorder", null));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(RecordingThreadService.class.getName(), stop.getComponent().getClassName());
        assertEquals("com.sec.app.screenrecorder.ACTION_STOP", stop.getAction());
    }

    @Test
    public void openSettingsStartsSettingsActivity() {
        assertEquals(json("OpenSettings", true), run("OpenSettings", null));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private String change(String key, String value) {
        HashMap<String, List<String>> map = new HashMap<>();
        // A null key leaves the map empty, which the handler rejects with
        // IllegalArgumentException.
        if (key != null) {
            map.put(key, List.of(value));
        }
        Bundle b = new Bundle();
        b.putSerializable("params", map);
        return run("ChangeSetting", b);
    }

    @Test
    public void changeSettingStoresNamesAndBroadcasts() {
        String ok = json("ChangeSetting", true);
        for (boolean on : new boolean[] {false, true}) {
            assertEquals(ok, change("show_touches", String.valueOf(on)));
            // The default passed is the opposite of the value just set, so a missing key cannot
            // make the assertion pass.
            assertEquals(on, SharePreference.getInstance().loadBooleanState(app, "show_touches", !on));
        }
        String[][] cases = {{"record_sound", "all_sounds_with_mic", "system_sound", "mute", "loud"},
                {"video_quality", "low", "medium", "high", "ultra"}};
        for (String[] c : cases) {
            for (int i = 1; i < 5; i++) {
                assertEquals(ok, change(c[0], c[i]));
                // For i from 1 to 3 the value is stored as given; for i = 4 the unknown value is
                // still answered with success and the first value is stored instead, so "loud"
                // stores "all_sounds_with_mic" and "ultra" stores "low".
                assertEquals(c[i < 4 ? i : 1], SharePreference.getInstance().loadStringState(app, c[0], null));
            }
        }
        // Clearing first makes get(0) the broadcast caused by the "volume" request, which is
        // answered with failure but still sends setting_changed.
        shadowOf(app).clearBroadcastIntents();
        assertEquals(json("ChangeSetting", false), change("volume", "1"));
        assertEquals("com.sec.app.screenrecorder.setting_changed",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertThrows(IllegalArgumentException.class, () -> change(null, null));
        // A Bundle with no "params" entry is rejected the same way as an empty map.
        assertThrows(IllegalArgumentException.class, () -> run("ChangeSetting", new Bundle()));
    }
}
