/*
 * Runs PreviewActivity for a recording in the app folder whose first frame comes from
 * ShadowMediaMetadataRetriever. The tests check the shown frame, play, share, edit and the auto
 * close, timed by advancing the paused main looper. startApp and freshProcess are static helpers
 * NotificationActivityTest also uses: one resets the editor statics and installs packages, the
 * other restores those statics after each test.
 */
package com.sec.app.screenrecorder.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.common.*;
import com.sec.app.screenrecorder.util.*;

import java.io.File;
import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PreviewActivityTest {
    private Application app;
    private final File file = new File(Constant.APP_FOLDER, "SM_1.mp4");
    /**
     * The frame the retriever returns; sameAs compares it with the shown bitmap pixel by pixel.
     */
    private final Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);

    /** Statics as a new process has them: Robolectric keeps them from test to test. */
    @After
    public void freshProcess() {
        // Restores the values a new process starts with.
        Feature.SUPPORT_VIDEO_EDITOR = false;
        Constant.VIDEO_EDITOR_PACKAGE_NAME = "com.sec.android.app.vepreload";
        Constant.VIDEO_EDITOR_CLASS_NAME = "com.sec.android.app.vepreload.activity.SimpleVideoEditActivity";
    }

    /** Starts the app on a device where the given packages are installed. */
    static Application startApp(String... packages) {
        // Reset first, so each start begins with default editor settings before any package is
        // installed.
        new PreviewActivityTest().freshProcess();
        for (String p : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            // Installing into the system context's package manager makes the app's package lookups
            // see these packages.
            shadowOf(((Context) ActivityThread.currentActivityThread().getSystemContext()).getPackageManager()).installPackage(info);
        }
        return RuntimeEnvironment.getApplication();
    }

    private Activity start(String... packages) throws Exception {
        app = startApp(packages);
        file.getParentFile().mkdirs();
        file.createNewFile();
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, frame);
        // The activity is created, started and resumed, but not made visible.
        return preview().get();
    }

    private ActivityController<PreviewActivity> preview() {
        return Robolectric.buildActivity(PreviewActivity.class,
                new Intent(app, PreviewActivity.class).putExtra("path", file.getPath())).create().start().resume();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsFirstFrameAndPlays() throws Exception {
        Activity a = start();
        // Posted so the test can check that play cancels it.
        new MediaUtil(app).sendCompletionNotification(app, file.getPath());
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.preview_video)).getDrawable()).getBitmap();
        assertTrue(frame.sameAs(shown));
        // With no editor installed the edit row is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.edit_layout).getVisibility());
        a.findViewById(R.id.preview_play_btn).performClick();
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(Uri.fromFile(file), view.getData());
        assertTrue(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1334));
        // Cancelling through play also stores is_notification_cancelled as true.
        assertTrue(SharePreference.getInstance().loadBooleanState(app, "is_notification_cancelled", false));
    }

    @Test
    public void closesThreeSecondsAfterEachResumeUnlessSharing() throws Exception {
        Activity a = start();
        // 2999 ms and then 1 ms pin the close at exactly 3000 ms after resume.
        idle(2999);
        assertFalse(a.isFinishing());
        idle(1);
        assertTrue(a.isFinishing());

        ActivityController<PreviewActivity> c = preview();
        c.get().findViewById(R.id.share_btn).performClick();
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // While sharing is open, 5000 ms pass without a close; after pause and resume the 3000 ms
        // timer runs again.
        idle(5000);
        assertFalse(c.get().isFinishing());
        c.pause().resume();
        idle(2999);
        assertFalse(c.get().isFinishing());
        idle(1);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void editOpensInstalledEditor() throws Exception {
        // With the editor package installed, the edit row shows and its button opens that editor.
        Activity a = start("com.sec.android.app.vepreload");
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_layout).getVisibility());
        a.findViewById(R.id.edit_btn).performClick();
        Intent edit = next();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(Constant.VIDEO_EDITOR_CLASS_NAME, edit.getComponent().getClassName());
        assertEquals(Uri.fromFile(file), edit.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        assertTrue(a.isFinishing());
    }
}
