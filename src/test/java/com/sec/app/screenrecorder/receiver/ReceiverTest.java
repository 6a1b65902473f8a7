/*
 * Checks how the app's broadcast receivers handle the completion notification (id 1334) posted by
 * MediaUtil.sendCompletionNotification, along with the two preferences that track it:
 * "is_notification_cancelled" and "last_saved_notified_file". Each case posts or primes state,
 * sends a broadcast, drains the main looper so the receivers run, and then checks whether the
 * notification is still present and what the preferences hold.
 */
package com.sec.app.screenrecorder.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.util.*;

import java.io.File;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharePreference pref = SharePreference.getInstance();
    private final String path = Constant.APP_FOLDER + "/SM_1.mp4";

    @Before
    public void recordedFile() throws Exception {
        // Creates an empty file at the recording path and registers an 8x6 frame for it with the
        // shadow retriever, so a frame lookup on that path returns a bitmap.
        new File(Constant.APP_FOLDER).mkdirs();
        new File(path).createNewFile();
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues the delivery; idling the main looper runs the receivers before
        // the assertions read any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted() {
        return shadowOf(nm).getNotification(1334);
    }

    private Notification post() {
        new MediaUtil(app).sendCompletionNotification(app, path);
        // Posting writes the cancelled flag as false; the default of true proves the value was
        // actually written.
        assertFalse(pref.loadBooleanState(app, "is_notification_cancelled", true));
        return posted();
    }

    private void assertCancelled(boolean cancelled) {
        assertEquals(cancelled, posted() == null);
        // The missing notification and the stored cancelled flag must agree in both directions.
        assertEquals(cancelled, pref.loadBooleanState(app, "is_notification_cancelled", false));
    }

    @Test
    public void clickPlayAndDismissCancel() throws Exception {
        post();
        send(new Intent("com.sec.app.screenrecorder.NOTIFICATION_CLICK_PLAY"));
        assertCancelled(true);
        // After the play action, the last notified file is stored as the literal string "null".
        assertEquals("null", pref.loadStringState(app, "last_saved_notified_file", ""));
        post().deleteIntent.send();
        // PendingIntent.send dispatches through the looper, so it must be idled before dismissing
        // via deleteIntent can be seen as a cancel.
        shadowOf(Looper.getMainLooper()).idle();
        assertCancelled(true);
    }

    @Test
    public void emergencyReasonsTwoAndThreeCancel() {
        for (int reason = 0; reason <= 5; reason++) {
            post();
            send(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", reason));
            // Of the reasons 0 to 5, only 2 and 3 cancel the notification.
            assertCancelled(reason == 2 || reason == 3);
        }
    }

    @Test
    public void bootAndThemeApplyRepostLastRecordOnceAndResetShowTouches() {
        // Three cases per action: i = 0 is an existing file with the repost flag set, so it is
        // posted again; i = 1 has the flag cleared; i = 2 names a missing file. Neither of the
        // last two posts anything.
        String[] files = {path, path, Constant.APP_FOLDER + "/gone.mp4"};
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "com.samsung.android.theme.themecenter.THEME_APPLY"}) {
            for (int i = 0; i < files.length; i++) {
                // cancelAll makes posted() reflect only what this broadcast did.
                nm.cancelAll();
                pref.saveStringState(app, "last_saved_notified_file", files[i]);
                pref.saveBooleanState(app, "reboot_and_notify_last_record", i != 1);
                Settings.System.putInt(app.getContentResolver(), "show_touches", 1);
                send(new Intent(action));
                // Both actions reset show_touches to 0 in every case, whether or not anything is
                // reposted.
                assertEquals(0, Settings.System.getInt(app.getContentResolver(), "show_touches", 1));
                assertEquals(i == 0, posted() != null);
                if (i == 0) {
                    assertEquals(path, shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("path"));
                    // The repost carries the file path in its content intent and then clears the
                    // stored file to "null", so a later broadcast posts nothing.
                    assertEquals("null", pref.loadStringState(app, "last_saved_notified_file", ""));
                }
            }
        }
    }

    @Test
    public void localeChangeRepostsUnlessCancelled() {
        Notification first = post();
        send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // A locale change posts the visible notification again as a new object.
        assertNotSame(first, posted());
        // With nothing shown, a locale change reposts nothing, whether the cancelled flag is
        // stored as true or absent.
        for (boolean stored : new boolean[] {true, false}) {
            nm.cancelAll();
            pref.saveStringState(app, "last_saved_notified_file", path);
            if (stored) pref.saveBooleanState(app, "is_notification_cancelled", true);
            else app.getSharedPreferences(SharePreference.PREFERENCES_SETTING, 0).edit().remove("is_notification_cancelled").commit();
            send(new Intent(Intent.ACTION_LOCALE_CHANGED));
            assertNull(posted());
        }
    }
}
