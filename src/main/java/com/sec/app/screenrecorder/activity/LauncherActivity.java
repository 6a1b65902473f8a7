/*
 * Entry activity that decides on each resume whether to start or stop the recording service.
 * onCreate reads the intent: for a view action the link path picks start or stop, and otherwise
 * start is the default. onResume then checks, in order, the legal-info preference, the overlay
 * permission and the app folder. If a check fails, it opens the disclaimer or the overlay settings
 * screen, or fails to create the folder, and finishes. If all pass, it calls startStopService.
 * Every branch ends in finish.
 */
package com.sec.app.screenrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.common.Feature;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.PackageUtil;
import com.sec.app.screenrecorder.util.SharePreference;

import java.io.File;

public class LauncherActivity extends Activity {
	private static final String TAG = LauncherActivity.class.getSimpleName();

	private SharePreference mPref;
	private Intent mIntent;
	private String mAction;
	/**
	 * Defaults to start; only a view-action link whose path names the stop command sets it to
	 * false.
	 */
	private boolean mStartRecording = true;

	private File mAppFolder;
	private boolean isShowLegalInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			Dog.i(TAG, " >>>>> App Version: " + pkgInfo.versionName + "(" + pkgInfo.versionCode + ")" + " <<<<< ");
		} catch (PackageManager.NameNotFoundException e) {
			Dog.e(TAG, e.getMessage(), false);
		}
		PackageUtil.addActivity(this);
		mIntent = getIntent();
		mAction = mIntent.getAction();
		// Matched with contains rather than equals, so any action string that includes the view
		// action text counts.
		if (mAction != null && mAction.contains(Intent.ACTION_VIEW)) {
			handleBixbyIntent();
		}
		mPref = SharePreference.getInstance();
		mAppFolder = new File(Constant.APP_FOLDER);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Dog.i(TAG, "onResume");
		// Defaults to true, so the disclaimer is shown until its agree button stores false, and
		// only while Feature.ENABLE_LEGAL_INFO is on.
		isShowLegalInfo = mPref.loadBooleanState(this, "show_legal_info_page", true);
		if (isShowLegalInfo && Feature.ENABLE_LEGAL_INFO) {
			Dog.i(TAG, "should show legal info (terms and conditions)");
			Intent intent = new Intent(this, DisclaimerActivity.class);
			startActivity(intent);
			finish();
		} else if (!android.provider.Settings.canDrawOverlays(this)) {
			Dog.i(TAG, "request overlay permission");
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
			Toast.makeText(this, R.string.grant_permission_overlay, Toast.LENGTH_LONG).show();
			finish();
		} else if (!mAppFolder.exists()) {
			if (mAppFolder.mkdirs()) {
				Dog.i(TAG, "app folder is created: " + mAppFolder);
				startStopService();
			} else {
				Dog.e(TAG, "create app folder failed!", true);
				finish();
			}
		} else {
			startStopService();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Dog.i(TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PackageUtil.removeActivity(this);
		Dog.i(TAG, "onDestroy");
	}

	/**
	 * Only the link path is matched, by substring, against the start string first and then the
	 * stop string; a path with neither keeps the true value from the field initialiser.
	 */
	private void handleBixbyIntent() {
		Dog.i(TAG, "handleBixbyIntent");
		Uri appLinkData = mIntent.getData();
		Dog.d(TAG, "appLinkData: " + appLinkData);
		// A link without a path starts or stops nothing.
		String path = appLinkData != null && appLinkData.getPath() != null ? appLinkData.getPath() : "";
		if (path.contains("viv.ScreenRecorderCN.StartRecorder")) {
			mStartRecording = true;
		} else if (path.contains("viv.ScreenRecorderCN.StopRecorder")) {
			mStartRecording = false;
		}
	}

	private boolean canDrawOverlay() {
		boolean result = true;
		if (!android.provider.Settings.canDrawOverlays(this)) {
			Dog.i(TAG, "request overlay permission");
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
			Toast.makeText(this, R.string.grant_permission_overlay, Toast.LENGTH_LONG).show();
			finish();
			result = false;
		}
		return result;
	}

	private boolean checkAndCreateAppFolder() {
		boolean result = true;
		File appFolder = new File(Constant.APP_FOLDER);
		if (!appFolder.exists()) {
			if (appFolder.mkdirs()) {
				Dog.i(TAG, "app folder is created: " + appFolder);
			} else {
				Dog.e(TAG, "create app folder failed!", true);
				result = false;
			}
		}
		return result;
	}

	private void startStopService() {

		if (mStartRecording) {
			startRecordingService();
		} else {
			stopRecordingService();
		}
	}

	private void startRecordingService() {
		// If PackageUtil reports the service as running, only a toast is shown instead of a second
		// start request.
		if (!PackageUtil.isServiceRunning(this, RecordingThreadService.class.getName())) {
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				Dog.e(TAG, e);
			}
			Intent serviceIntent = new Intent(this, RecordingThreadService.class);
			serviceIntent.setAction("com.sec.app.screenrecorder.ACTION_START");
			startService(serviceIntent);
		} else {
			Toast.makeText(this, R.string.notification_recording_title, Toast.LENGTH_LONG).show();
			Dog.w(TAG, "RecordingService is running!!");
		}
		finish();
	}

	private void stopRecordingService() {
		// Stopping also goes through startService, with the stop action string, so the request
		// reaches the running service as an intent rather than through stopService.
		if (PackageUtil.isServiceRunning(this, RecordingThreadService.class.getName())) {
			Dog.i(TAG, "going to stop recording");
			Intent stopService = new Intent(this, RecordingThreadService.class);
			stopService.setAction("com.sec.app.screenrecorder.ACTION_STOP");
			startService(stopService);
		} else {
			Toast.makeText(this, R.string.screen_recorder_is_not_running, Toast.LENGTH_LONG).show();
			Dog.w(TAG, "screen recorder is not running");
		}
		finish();
	}
}
