/*
 * Wraps the analytics library for the app: init registers a configuration and uncaught-exception
 * logging, and the send methods build page, event and setting logs on that same library instance.
 * Setting logs are limited to one per day by a timestamp kept in shared preferences, while page
 * and event logs are sent on every call.
 */
package com.sec.app.screenrecorder.util;

import android.content.Context;

import com.samsung.context.sdk.samsunganalytics.Configuration;
import com.samsung.context.sdk.samsunganalytics.LogBuilders;
import com.samsung.context.sdk.samsunganalytics.SamsungAnalytics;
import com.samsung.context.sdk.samsunganalytics.UserAgreement;
import com.sec.app.screenrecorder.ScreenApplication;

public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();
    /**
     * 86,400,000 ms; the product fits in an int before it is widened to long.
     */
    private static final long ONE_DAY_MS = 1000 * 60 * 60 * 24;

    public static void init(final ScreenApplication application) {
        SamsungAnalytics.setConfiguration(application,
                new Configuration()
                        .setTrackingId("YOUR_TRACKING_ID")
                        .setVersion("2.1")
                        .enableUseInAppLogging(new UserAgreement() {
                                                   @Override
                                                   public boolean isAgreement() {
                                                       // Consent is the inverse of the
                                                       // "show_legal_info_page" flag, which defaults to
                                                       // true, so the user counts as not agreeing until
                                                       // that flag is saved as false.
                                                       return !SharePreference.getInstance().loadBooleanState(application, "show_legal_info_page",true);
                                                   }
                                               }
                        )
                        .enableAutoDeviceId());
        SamsungAnalytics.getInstance().enableUncaughtExceptionLogging();
    }

    public static void sendPageLog(String page) {
        Dog.i(TAG, "SamsungAnalytics: sendPageLog [" + page + "]");
        SamsungAnalytics.getInstance().sendLog(new LogBuilders.ScreenViewBuilder().setScreenView(page).build());
    }

    public static void sendEventLog(String event) {
        Dog.i(TAG, "SamsungAnalytics: sendEventLog [" + event + "]");
        SamsungAnalytics.getInstance().sendLog(new LogBuilders.EventBuilder().setEventName(event).build());
    }

    public static void sendSettingLog(Context context, String pre1, String val1, String pre2, String val2, String pre3, String val3) {
        if (!isAvailableSendLog(context)) {
            Dog.d(TAG, "Send SA logging is not available");
        } else {
            Dog.i(TAG, "SamsungAnalytics: sendSettingLog [" + pre1 + ": " + val1 + ", " + pre2 + ": " + val2 + ", " + pre3 + ": " + val3 + "]");
            // The send time is stored before the log is built, and isAvailableSendLog measures the
            // next one-day window from it.
            SharePreference.getInstance().saveLongState(context, "sa_send_log_date", System.currentTimeMillis());
            SamsungAnalytics.getInstance().sendLog(new LogBuilders.QuickSettingBuilder().set(pre1, val1).set(pre2, val2).set(pre3, val3).build());
        }
    }

    private static boolean isAvailableSendLog(Context context) {
        long date = SharePreference.getInstance().loadLongState(context, "sa_send_log_date", 0);
        long curDate = System.currentTimeMillis();
        // The comparison is strictly later than one day after the last send. With no stored value
        // the default 0 makes this true. After a send at time T, calls are refused until T +
        // 86,400,001 ms.
        return curDate > date + ONE_DAY_MS;
    }
}
