/*
 * Shows three settings, touch display, sound source and video quality, and reloads them from
 * SharePreference on each resume or updatePreference call. onCreate inflates the preference XML
 * before initPreference looks the controls up by their storage keys. Only the touch switch gets
 * this fragment as change listener. onPreferenceChange saves that value itself, sets the switch,
 * then returns false.
 */
package com.sec.app.screenrecorder.activity;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.ScreenApplication;
import com.sec.app.screenrecorder.activity.widget.DropDownPreference;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.SharePreference;

public class SettingFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    private static final String TAG = SettingFragment.class.getSimpleName();
    private SharePreference mPref = SharePreference.getInstance();

    private SwitchPreferenceCompat mShowTouchPreference;
    private DropDownPreference mSoundTypePreference;
    private DropDownPreference mVideoQualityPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initPreference, because findPreference returns null for keys not yet
        // inflated and would leave the fields null.
        addPreferencesFromResource(R.xml.settings_preference);
        initPreference();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors what another screen, the tile or a voice action stored while this one was away.
        updatePreference();
    }

    /**
     * The casts throw ClassCastException if the XML gives a key another type. A key absent from
     * the XML leaves its field null, which updatePreference tolerates.
     */
    public void initPreference() {
        Dog.i(TAG, "initPreference");
        mShowTouchPreference = (SwitchPreferenceCompat) findPreference(Constant.SHOW_TOUCHES);
        if (mShowTouchPreference != null) {
            mShowTouchPreference.setOnPreferenceChangeListener(this);
        }

        mSoundTypePreference = (DropDownPreference) findPreference(Constant.RECORD_SOUND);
        mVideoQualityPreference = (DropDownPreference) findPreference(Constant.VIDEO_QUALITY);
    }

    /**
     * The defaults apply when nothing is stored: touches shown, sound mute, quality high. The
     * application context is used, so loading does not need the fragment's activity.
     */
    public void updatePreference() {
        Dog.i(TAG, "updatePreference");
        boolean showTouch = mPref.loadBooleanState(ScreenApplication.getAppContext(), Constant.SHOW_TOUCHES, true);
        String sound = mPref.loadStringState(ScreenApplication.getAppContext(), Constant.RECORD_SOUND, Constant.SOUND_VALUE_MUTE);
        String quality = mPref.loadStringState(ScreenApplication.getAppContext(), Constant.VIDEO_QUALITY, Constant.VIDEO_VALUE_HIGH);
        if (mShowTouchPreference != null) {
            mShowTouchPreference.setChecked(showTouch);
        }

        if (mSoundTypePreference != null) {
            mSoundTypePreference.setValue(sound);
        }

        if (mVideoQualityPreference != null) {
            mVideoQualityPreference.setValue(quality);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Dog.i(TAG, "onPreferenceChange, newValue = " + newValue);
        if (preference.getKey().equals(Constant.SHOW_TOUCHES)) {
            mPref.saveBooleanState(getActivity(), Constant.SHOW_TOUCHES, (boolean) newValue);
            mShowTouchPreference.setChecked((boolean) newValue);
        }
        // Returning false keeps the framework from applying the value, so the save and setChecked
        // above are the only effect; a change for any other key is rejected.
        return false;
    }
}
