/*
 * Walks the app's launch path under Robolectric as a user would and prints each step instead of
 * asserting. open starts an activity and reports the next activity and service the app queued, and
 * its result feeds the following step: disclaimer, agree, overlay screen, permission granted, icon
 * again. printLog runs after each start and prints only the log lines that start added. The final
 * line prints whether the disclaimer would show again.
 */
package com.sec.app.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.sec.app.screenrecorder.util.SharePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app under Robolectric the way the launcher icon does, as a user goes on: the
 * disclaimer is agreed, the overlay permission granted, the icon tapped again. Prints the app's
 * log lines (tag JDog->) and each activity or service it opens.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Index of the next ShadowLog entry to scan; ShadowLog keeps every line for the whole test, so
     * this keeps earlier lines from printing twice.
     */
    private int mPrinted;

    @Test
    public void start() throws Exception {
        Intent icon = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Intent opened = open(icon);
        // The launcher forwards to the disclaimer only while the disclaimer has not been agreed.
        if (opened != null && opened.getComponent().getClassName().endsWith("DisclaimerActivity")) {
            System.out.println(">> the user agrees");
            Activity disclaimer = start(opened);
            // The agree button: it stores the agreement and starts the launcher again, and open
            // replays that start.
            disclaimer.findViewById(R.id.button_right).performClick();
            opened = open(shadowOf(mApp).getNextStartedActivity());
        }
        if (opened != null && android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(opened.getAction())) {
            System.out.println(">> the user grants the overlay permission and taps the icon again");
            // The next launch then passes the overlay check and goes on to start recording.
            ShadowSettings.setCanDrawOverlays(true);
            open(icon);
        }
        // Defaults to true when unset; after agreeing it prints false.
        System.out.println(">> show_legal_info_page = "
                + SharePreference.getInstance().loadBooleanState(mApp, "show_legal_info_page", true));
    }

    /** Starts the activity the intent resolves to and prints what it opened. */
    private Intent open(Intent intent) throws Exception {
        // Each poll removes one entry from its queue, so an activity or service started earlier
        // and never read would be reported here.
        start(intent);
        Intent activity = shadowOf(mApp).getNextStartedActivity();
        Intent service = shadowOf(mApp).getNextStartedService();
        if (activity != null) {
            System.out.println(">> opened activity " + describe(activity));
        }
        if (service != null) {
            System.out.println(">> started service " + describe(service));
        }
        return activity;
    }

    private Activity start(Intent intent) throws Exception {
        // Resolving through the manifest lets implicit intents such as the launcher one run; if
        // nothing matches, resolveActivity returns null and this throws.
        String name = mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        System.out.println(">> starting " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup drives the activity through create, start, postCreate, resume and visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        printLog();
        return activity;
    }

    private static String describe(Intent intent) {
        // For example an overlay-permission intent has no component, so only the " action ..."
        // part is printed.
        return (intent.getComponent() != null ? intent.getComponent().getClassName() : "")
                + (intent.getAction() != null ? " action " + intent.getAction() : "");
    }

    private void printLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; mPrinted < logs.size(); mPrinted++) {
            ShadowLog.LogItem item = logs.get(mPrinted);
            // Only the app's own tag at INFO or above is printed; DEBUG and VERBOSE lines are
            // skipped.
            if ("JDog->".equals(item.tag) && item.type >= Log.INFO) {
                System.out.println(item.tag + " " + item.msg);
            }
        }
    }
}
