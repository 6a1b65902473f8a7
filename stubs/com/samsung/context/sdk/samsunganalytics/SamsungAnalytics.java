// Stand-in for the analytics SDK (its collection service is not part of this project): a log is
// passed on to android.util.Log only while the configured UserAgreement agrees; otherwise it is
// dropped without logging its content.
package com.samsung.context.sdk.samsunganalytics;

import android.app.Application;
import android.util.Log;

import java.util.Map;

public class SamsungAnalytics {
    private static final String TAG = "SamsungAnalytics";

    private static final SamsungAnalytics sInstance = new SamsungAnalytics();
    private static volatile Configuration sConfiguration;

    private volatile boolean mUncaughtExceptionLogging;

    private SamsungAnalytics() {
    }

    public static void setConfiguration(Application application, Configuration configuration) {
        sConfiguration = configuration;
    }

    /** Usable before setConfiguration; sendLog then drops every log. */
    public static SamsungAnalytics getInstance() {
        return sInstance;
    }

    /** Only records the flag. */
    public SamsungAnalytics enableUncaughtExceptionLogging() {
        mUncaughtExceptionLogging = true;
        return this;
    }

    /** Returns 0 when the log was passed on, -1 when it was dropped. */
    public int sendLog(Map<String, String> log) {
        final Configuration configuration = sConfiguration;
        final UserAgreement agreement =
                configuration == null ? null : configuration.getUserAgreement();
        if (agreement == null || !agreement.isAgreement()) {
            Log.i(TAG, "not agreed, dropped");
            return -1;
        }
        Log.i(TAG, "send " + log);
        return 0;
    }
}
