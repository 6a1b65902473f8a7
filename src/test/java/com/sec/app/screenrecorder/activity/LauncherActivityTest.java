/*
 * Checks the launch path of LauncherActivity and DisclaimerActivity under Robolectric: the
 * disclaimer until agreed, then the overlay permission screen with a toast until granted, then the
 * app folder is created and the recording service is started, or a toast is shown if it already
 * runs. The second test covers view links that start or stop the service. Each step launches the
 * intent the previous step queued, read from the shadow application's queues, and the service's
 * state is faked through the shadow ActivityManager.
 */
package com.sec.app.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;
import com.sec.app.screenrecorder.util.SharePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Collections;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolves the intent through its manifest filter, so the launcher intent and view links reach
     * their target class, then runs it through the whole setup lifecycle.
     */
    private Activity launch(Intent intent) throws Exception {
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Removes the oldest queued start, so calls must follow the order in which the app started
     * activities.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Lists the recording service, or nothing, as running in the shadow ActivityManager.
     */
    private void setServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RecordingThreadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /**
     * Defaults to true, so an unset preference reads as not yet agreed.
     */
    private boolean legalPage() {
        return SharePreference.getInstance().loadBooleanState(app, "show_legal_info_page", true);
    }

    @Test
    public void launchGoesThroughDisclaimerOverlayAndFolderToStartOrRunningToast() throws Exception {
        Intent icon = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertTrue(launch(icon).isFinishing());
        Intent disclaimer = nextActivity();
        assertEquals(DisclaimerActivity.class.getName(), disclaimer.getComponent().getClassName());

        Activity page = launch(disclaimer);
        // The left button declines: the page finishes, nothing opens, the preference stays true,
        // and the next icon launch goes to the disclaimer again.
        page.findViewById(R.id.button_left).performClick();
        assertTrue(page.isFinishing());
        assertNull(nextActivity());
        assertTrue(legalPage());
        launch(icon);
        assertEquals(DisclaimerActivity.class.getName(), nextActivity().getComponent().getClassName());

        page = launch(disclaimer);
        // The right button agrees: the preference becomes false and the launcher is started again.
        page.findViewById(R.id.button_right).performClick();
        assertFalse(legalPage());
        assertTrue(page.isFinishing());
        Intent again = nextActivity();
        assertEquals(LauncherActivity.class.getName(), again.getComponent().getClassName());

        assertTrue(launch(again).isFinishing());
        // Without the overlay permission the launcher opens the system screen, shows a toast and
        // starts no service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());
        assertEquals(app.getString(R.string.grant_permission_overlay), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Removing APP_FOLDER first lets the later assert prove that the launch creates it;
        // reverse order deletes each child before its directory.
        File folder = new File(Constant.APP_FOLDER);
        if (folder.exists()) {
            try (Stream<Path> all = Files.walk(folder.toPath())) {
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        assertFalse(folder.exists());
        assertTrue(launch(icon).isFinishing());
        assertTrue(folder.isDirectory());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RecordingThreadService.class.getName(), start.getComponent().getClassName());
        assertEquals(Constant.ACTION_START, start.getAction());
        assertNull(nextActivity());

        setServiceRunning(true);
        // Clearing the toasts makes the latest toast the one from this launch.
        ShadowToast.reset();
        assertTrue(launch(icon).isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.notification_recording_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinksStartOrStopTheRunningServiceOrToastNotRunning() throws Exception {
        // Stores the agreement and grants the overlay permission up front, so the links skip the
        // disclaimer and overlay steps.
        SharePreference.getInstance().saveBooleanState(app, "show_legal_info_page", false);
        ShadowSettings.setCanDrawOverlays(true);
        Intent stop = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://screenrecorder.app/viv.ScreenRecorderCN.StopRecorder"));
        Intent start = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://screenrecorder.app/viv.ScreenRecorderCN.StartRecorder"));

        setServiceRunning(false);
        // A stop link while nothing runs starts no service and only toasts.
        assertTrue(launch(stop).isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.screen_recorder_is_not_running), ShadowToast.getTextOfLatestToast());
        launch(start);
        assertEquals(Constant.ACTION_START, shadowOf(app).getNextStartedService().getAction());

        setServiceRunning(true);
        // With the service listed as running, the stop link sends it an explicit ACTION_STOP.
        launch(stop);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(RecordingThreadService.class.getName(), sent.getComponent().getClassName());
        assertEquals(Constant.ACTION_STOP, sent.getAction());
    }
}
