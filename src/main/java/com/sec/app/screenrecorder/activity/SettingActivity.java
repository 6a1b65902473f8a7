/*
 * Hosts the settings fragment under a toolbar and keeps it in step with stored values. A view
 * intent's link, whether it arrives at launch or as a new intent, goes to handleBixbyAction. That
 * method writes the link's query values through SharePreference and then has the fragment reload
 * them. Each resume disables the preference screen while RecordingThreadService runs and registers
 * a receiver that reloads the fragment on the setting-changed broadcast; pause unregisters it.
 */
package com.sec.app.screenrecorder.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;
import com.sec.app.screenrecorder.util.Analytics;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.PackageUtil;
import com.sec.app.screenrecorder.util.SharePreference;

public class SettingActivity extends AppCompatActivity {
    private static final String TAG = SettingActivity.class.getSimpleName();

    protected SettingFragment mSettingFragment;
    /**
     * Set once a link has been applied, so onResume applies the launch link at most once for this
     * instance, even when that intent carries no link.
     */
    private boolean mIsBixbyCommandExecuted;

    private BroadcastReceiver mSettingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constant.ACTION_SETTING_CHANGED)) {
                mSettingFragment.updatePreference();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dog.i(TAG, "onCreate");

        setContentView(R.layout.setting_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSettingFragment = new SettingFragment();
        // commitAllowingStateLoss does not throw if the activity state has already been saved; the
        // transaction may then be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.preference_frame, mSettingFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Dog.i(TAG, "onNewIntent");
        // getIntent() still returns the launch intent here, so the flag stops onResume from
        // re-applying the old link over the values just saved.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleBixbyAction(intent.getData());
            mIsBixbyCommandExecuted = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Dog.i(TAG, "onResume");
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && !mIsBixbyCommandExecuted) {
            handleBixbyAction(getIntent().getData());
            mIsBixbyCommandExecuted = true;
        }

        // Checked only on resume, so a recording that starts or stops while this screen stays
        // visible leaves the enabled state unchanged until the next resume.
        if (PackageUtil.isServiceRunning(this, RecordingThreadService.class.getName())) {
            mSettingFragment.getPreferenceScreen().setEnabled(false);
        } else {
            mSettingFragment.getPreferenceScreen().setEnabled(true);
        }

        IntentFilter filter = new IntentFilter(Constant.ACTION_SETTING_CHANGED);
        // Paired with unregisterReceiver in onPause, which throws if this registration has not
        // happened.
        registerReceiver(mSettingChangedReceiver, filter);
        Analytics.sendPageLog(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mSettingChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home starts the settings action named in the intent, with activities above it cleared,
        // and finishes this screen; every other item goes to the superclass.
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent("com.samsung.settings.USEFUL_FEATURE_MAIN_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    /**
     * Each query parameter that is present overwrites its stored value, and a missing one leaves
     * that value alone. A null link changes nothing and skips the refresh. Matching is exact and
     * case-sensitive: show_touches=true stores true, while any other text, even TRUE, stores
     * false. record_sound=mute and record_sound=system_sound map to those values, and anything
     * else, such as foo, stores the microphone value. video_quality=low stores low as given,
     * without a check against VIDEO_VALUES.
     */
    private void handleBixbyAction(Uri appLinkData) {
        Dog.i(TAG, "handleBixbyAction, appLinkData = " + appLinkData);
        if (appLinkData != null) {
            String sound = appLinkData.getQueryParameter("record_sound");
            String quality = appLinkData.getQueryParameter("video_quality");
            String touches = appLinkData.getQueryParameter("show_touches");
            SharePreference preference = SharePreference.getInstance();

            if (touches != null) {
                preference.saveBooleanState(this, Constant.SHOW_TOUCHES, touches.equals("true"));
            }
            if (sound != null) {
                preference.saveStringState(this, Constant.RECORD_SOUND, sound.equals("mute") ? Constant.SOUND_VALUE_MUTE :
                        sound.equals("system_sound") ? Constant.SOUND_VALUE_SYSTEM : Constant.SOUND_VALUE_MICROPHONE
                );
            }
            if (quality != null) {
                preference.saveStringState(this, Constant.VIDEO_QUALITY, quality);
            }
            // Reloads the controls from storage so they show the values just written.
            mSettingFragment.updatePreference();
        }
    }
}
