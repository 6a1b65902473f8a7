/*
 * Shows the screen recorder's settings. onCreate mounts a SettingsFragment in main_content and
 * then applies any settings carried by a VIEW link, so the fragment exists before handleIntent or
 * the receiver use it. Each time the activity resumes, it locks the whole preference screen if
 * RecordingThreadService is running, and it listens for the setting_changed broadcast to refresh
 * the fragment until it pauses. PackageUtil is told about the activity in onCreate and onDestroy.
 */
package com.sec.app.screenrecorder.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;
import com.sec.app.screenrecorder.util.Analytics;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.PackageUtil;
import com.sec.app.screenrecorder.util.SharePreference;

public class SettingsActivity extends Activity {

    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Set in onCreate and read by onResume, the receiver and handleIntent, which all rely on
     * onCreate having run first.
     */
    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageUtil.addActivity(this);
        setContentView(R.layout.settings_preference);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The saved state bundle becomes the fragment's arguments and is null on a first launch.
        mSettingsFragment = (SettingsFragment) Fragment.instantiate(this, SettingsFragment.class.getName(), savedInstanceState);
        getFragmentManager().beginTransaction().replace(R.id.main_content, mSettingsFragment).commit();
        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the preferences stay locked while a recording runs and
        // unlock once the service has stopped.
        if (PackageUtil.isServiceRunning(this, RecordingThreadService.class.getName())) {
            Dog.i(TAG, "recording");
            mSettingsFragment.getPreferenceScreen().setEnabled(false);
        } else {
            Dog.i(TAG, "NOT recording");
            mSettingsFragment.getPreferenceScreen().setEnabled(true);
        }
        final IntentFilter settingChangedIntentFilter = new IntentFilter("com.sec.app.screenrecorder.setting_changed");
        // Registered here and unregistered in onPause, so the refresh only happens while the
        // activity is in the foreground; the two calls must stay paired because unregistering a
        // receiver that is not registered throws.
        registerReceiver(mSettingChangedReceiver, settingChangedIntentFilter);
        Analytics.sendPageLog(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mSettingChangedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PackageUtil.removeActivity(this);
    }

    private BroadcastReceiver mSettingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.sec.app.screenrecorder.setting_changed")) {
                mSettingsFragment.updateSettings();
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Up goes to the system useful-features settings screen instead of a parent activity, then
        // closes this screen.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent("com.samsung.settings.USEFUL_FEATURE_MAIN_SETTINGS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // Applies settings passed as query parameters of a VIEW app link
    private void handleIntent(Intent intent) {
        final String appLinkAction = intent.getAction();
        final Uri appLinkData = intent.getData();
        if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null) {
            Dog.d(TAG, "appLinkData: " + appLinkData);
            final String recordingSoundPref = appLinkData.getQueryParameter("record_sound");
            final String videoQualityPref = appLinkData.getQueryParameter("video_quality");
            final String showTouchesPref = appLinkData.getQueryParameter("show_touches");
            final SharePreference preference = SharePreference.getInstance();
            // A missing parameter leaves its stored value unchanged; any value other than the
            // exact string "true" saves false.
            if (showTouchesPref != null) {
                preference.saveBooleanState(this, "show_touches", showTouchesPref.equals("true"));
            }
            if (recordingSoundPref != null) {
                // Values other than "mute" or "system_sound" fall back to "all_sounds_with_mic",
                // so "loud" is stored as all_sounds_with_mic.
                preference.saveStringState(this, "record_sound",
                        recordingSoundPref.equals("mute")
                                ? "mute" : recordingSoundPref.equals("system_sound")
                                ? "system_sound" : "all_sounds_with_mic");
            }
            if (videoQualityPref != null) {
                // Values that are unknown, such as "ultra", are stored as "low".
                preference.saveStringState(this, "video_quality",
                        videoQualityPref.equals("high")
                                ? "high" : videoQualityPref.equals("medium")
                                ? "medium" : "low");
            }
            // Reloads the fragment so it shows the values just saved.
            mSettingsFragment.updateSettings();
        }
    }
}
