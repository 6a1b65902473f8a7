/*
 * Exercises the CrashHandler that the application installs as the default uncaught-exception
 * handler. On a crash it writes a report under APP_FOLDER/.crash, stops RecordingThreadService,
 * resets show_touches, broadcasts "off", finishes tracked activities, kills the process and calls
 * System.exit(0). The installed handler is captured when the test object is built; after each test
 * it is put back and the reports are deleted.
 */
package com.sec.app.screenrecorder.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.activity.CrashPageActivity;
import com.sec.app.screenrecorder.activity.DisclaimerActivity;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read at construction, before a test can replace it, so this is the handler the application
     * set up.
     */
    private final Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
    private final File crashDir = new File(Constant.APP_FOLDER, ".crash");

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(installed);
        clean();
    }

    private void clean() {
        File[] files = crashDir.listFiles();
        // listFiles returns null when the folder does not exist, and the loop condition covers
        // that case.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionWritesReportAndShutsDown() throws Exception {
        assertTrue(installed instanceof CrashHandler);
        clean();
        // A fake running recording service gives the handler a service to stop.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, RecordingThreadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        Settings.System.putInt(app.getContentResolver(), "show_touches", 1);
        Activity tracked = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();

        // The value stays -1 if exit is never reached.
        int[] exitStatus = {-1};
        // safeExit ends with System.exit(0): refuse it, so the test JVM goes on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }

            // The empty override allows every other check, including the setSecurityManager(null)
            // call in the finally block.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            // The handler does not return normally: the refused exit throws SecurityException, so
            // reaching fail means exit was never called.
            installed.uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom", new RuntimeException("root cause")));
            fail("the process goes on");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }

        File[] logs = crashDir.listFiles();
        assertEquals(1, logs.length);
        // The name holds the device model, a four-digit year with dashed date parts, and a
        // colon-separated time.
        assertTrue(logs[0].getName(), logs[0].getName().matches(
                "crash_" + Build.MODEL + "_\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d\\.log"));
        String report = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        // The report must contain the app version, device fields, and both the exception and its
        // cause.
        for (String part : new String[] {"versionName=4.0.06", "versionCode=400600000",
                "MODEL=" + Build.MODEL, "MANUFACTURER=" + Build.MANUFACTURER,
                "IllegalStateException: boom", "RuntimeException: root cause"}) {
            assertTrue(part, report.contains(part));
        }
        assertEquals(RecordingThreadService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "show_touches", -1));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.sec.app.screenrecorder.off".equals(i.getAction())));
        assertTrue(tracked.isFinishing());
        // ShadowProcess records the killProcess call on the test's own pid.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(0, exitStatus[0]);
    }

    @Test
    public void previousReportsAreReadBeforeAnyCrashInThisProcess() throws Exception {
        // The constructor is not public, so reflection builds a second handler without installing
        // it as the default.
        java.lang.reflect.Constructor<CrashHandler> fresh =
                CrashHandler.class.getDeclaredConstructor(com.sec.app.screenrecorder.ScreenApplication.class);
        fresh.setAccessible(true);
        crashDir.mkdirs();
        File earlier = new File(crashDir, "crash_earlier.log");
        Files.write(earlier.toPath(), "report".getBytes("UTF-8"));
        // Reading reports left by an earlier run must leave the file in place.
        fresh.newInstance((com.sec.app.screenrecorder.ScreenApplication) app).sendPreviousReportsToServer();
        // Nothing uploads them, so they stay.
        assertTrue(earlier.exists());
    }

    @Test
    public void crashPageBackButtonCloses() {
        Activity page = Robolectric.buildActivity(CrashPageActivity.class).setup().get();
        page.findViewById(R.id.back_to_home).performClick();
        assertTrue(page.isFinishing());
    }
}
