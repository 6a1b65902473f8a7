/*
 * Keeps the application context in a static field for getAppContext, then sets up the crash
 * handler (only when its feature flag is on), PackageUtil and Analytics, in that order.
 */
package com.sec.app.screenrecorder;

import android.app.Application;
import android.content.Context;

import com.sec.app.screenrecorder.common.Feature;
import com.sec.app.screenrecorder.util.Analytics;
import com.sec.app.screenrecorder.util.CrashHandler;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.PackageUtil;

public class ScreenApplication extends Application {

	private static final String TAG = ScreenApplication.class.getSimpleName();
	/**
	 * Stays null until onCreate has run, so getAppContext returns null before that.
	 */
	private static Context sApplication;

	public ScreenApplication() {
		super();
	}

	public static Context getAppContext() {
		return sApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Dog.i(TAG, "*************** ScreenApplication onCreate ***************");
		sApplication = getApplicationContext();
		init();
	}

	private void init() {
		if (Feature.ENABLE_CRASH_HANDLER) {
			CrashHandler.getInstance(this).init();
		}
		PackageUtil.init(this);
		Analytics.init(this);
	}
}
