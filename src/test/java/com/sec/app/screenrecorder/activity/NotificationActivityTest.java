/*
 * Posts the completion notification through MediaUtil for a recording with a first frame, fires
 * its content or action PendingIntents and runs the NotificationActivity they start. The tests
 * cover view, share, edit with each installed editor, a confirmed delete, and files that are
 * missing or lie outside the app folder. Installed packages are set up through
 * PreviewActivityTest.startApp, and its freshProcess resets the statics after each test. Media is
 * registered under the media authority so that the app's scan request lands in its calls queue.
 */
package com.sec.app.screenrecorder.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.util.MediaUtil;

import java.io.File;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationActivityTest {
    /** The device's media provider; records the scanner's calls. */
    public static class Media extends ContentProvider {
        /**
         * Static, so the test can read calls made on the instance Robolectric creates; poll waits
         * up to 10 s for a call made on any thread.
         */
        static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        @Override public Bundle call(String method, String arg, Bundle extras) {
            calls.add(method + ":" + arg);
            return new Bundle();
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private NotificationManager nm;
    private final File file = new File(Constant.APP_FOLDER, "SM_1.mp4");

    /**
     * Installs the given packages first, so the second notification action targets whichever
     * editor is present.
     */
    private void start(String... packages) {
        app = PreviewActivityTest.startApp(packages);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void freshProcess() {
        // Robolectric keeps statics between tests, so the editor settings are reset here.
        new PreviewActivityTest().freshProcess();
    }

    /** A recorded file with a first frame, and its completion notification as the service posts it. */
    private Notification post(File f) throws Exception {
        f.getParentFile().mkdirs();
        f.createNewFile();
        // ShadowMediaMetadataRetriever returns this 8x6 bitmap as the frame at time 1 for this
        // path.
        ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        new MediaUtil(app).sendCompletionNotification(app, f.getPath());
        // Tests read the notification by this id; it returns null once the app cancels it, which
        // later asserts rely on.
        return shadowOf(nm).getNotification(1334);
    }

    private Activity open(PendingIntent pi) throws Exception {
        // Under Robolectric, sending the PendingIntent queues the activity start, which next()
        // then reads.
        pi.send();
        Intent i = next();
        assertEquals(NotificationActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(NotificationActivity.class, i).setup().get();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void viewAndShareActions() throws Exception {
        start();
        Notification n = post(file);
        // Share is at index 0; index 1 is edit when an editor is installed and delete when none
        // is.
        assertEquals(2, n.actions.length);

        Activity a = open(n.contentIntent);
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(Uri.fromFile(file), view.getData());
        assertTrue(a.isFinishing());
        // The cancel runs as a main-looper task, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(1334));

        a = open(n.actions[0].actionIntent);
        // Share goes through a chooser whose EXTRA_INTENT holds the send intent.
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(a.isFinishing());
    }

    private Intent edit(String editor, String activity) throws Exception {
        start(editor);
        Notification n = post(file);
        assertEquals(app.getString(R.string.edit), n.actions[1].title);
        open(n.actions[1].actionIntent);
        Intent edit = next();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(new ComponentName(editor, activity), edit.getComponent());
        return edit;
    }

    @Test
    public void editWithVideoEditor() throws Exception {
        Intent edit = edit("com.sec.android.app.vepreload", "com.sec.android.app.vepreload.activity.SimpleVideoEditActivity");
        // The video editor takes the file as the first item of a stream list.
        assertEquals(Uri.fromFile(file), edit.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
    }

    @Test
    public void editWithTrimEditor() throws Exception {
        Intent edit = edit("com.samsung.app.newtrim", "com.samsung.app.newtrim.trimactivity.TrimActivity");
        // The trim editor takes a single uri extra plus a caller tag.
        assertEquals(Uri.fromFile(file), edit.getParcelableExtra("uri"));
        assertEquals("easyshare", edit.getStringExtra("CALLER_APP"));
    }

    @Test
    public void deleteConfirmed() throws Exception {
        start();
        // Registers Media under the media authority, so the app's scan call reaches Media.call.
        Robolectric.setupContentProvider(Media.class, "media");
        // With no editor installed, action 1 is delete, which asks for confirmation; the file
        // remains until the positive button is pressed.
        Activity a = open(post(file).actions[1].actionIntent);
        assertTrue(file.exists());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        // The scan request carries the file's canonical path.
        assertEquals("scan_file:" + file.getCanonicalPath(), Media.calls.poll(10, TimeUnit.SECONDS));
        assertEquals(app.getString(R.string.item_is_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(nm).getNotification(1334));
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingOrOutsideFileIsNoSuchItem() throws Exception {
        start();
        String dir = Constant.APP_FOLDER;
        // Four cases: a missing file, a file outside APP_FOLDER, a path that leaves it through
        // "..", and a sibling folder whose name only starts with APP_FOLDER's name.
        File[] files = {new File(dir, "gone.mp4"), new File(Constant.SDCARD, "x.mp4"),
                new File(dir + "/../x.mp4"), new File(dir + "2/x.mp4")};
        for (int i = 0; i < files.length; i++) {
            Notification n = post(files[i]);
            // The first pass makes gone.mp4 missing; on later passes it is already gone, while the
            // other files stay on disk, so only their location leads to no_such_item.
            files[0].delete();
            Activity a = open(n.contentIntent);
            assertNull(files[i].getPath(), next());
            // The count rising by one on each pass shows each open shows exactly one toast.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.no_such_item), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(nm).getNotification(1334));
            assertTrue(a.isFinishing());
        }
    }
}
