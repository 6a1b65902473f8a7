/*
 * Builds the recorder's settings screen: a show-touches switch, a record-sound drop-down and a
 * video-quality drop-down, each saved through the shared SharePreference store under the keys
 * "show_touches", "record_sound" and "video_quality". The two drop-downs store the name at the
 * picked position in Constant.SOUND_VALUES or Constant.VIDEO_VALUES, and updateSettings maps a
 * stored name back to a position to select it. onResume registers a Bixby listener when Bixby is
 * supported and then calls updateSettings. Voice states received by that listener change the same
 * three settings, pick a reply text and report success or failure back through Bixby.
 */
package com.sec.app.screenrecorder.activity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.ParamFilling;
import com.samsung.android.sdk.bixby.data.Parameter;
import com.samsung.android.sdk.bixby.data.ScreenStateInfo;
import com.samsung.android.sdk.bixby.data.State;
import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.common.Feature;
import com.sec.app.screenrecorder.intelligence.Bixby;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.PackageUtil;
import com.sec.app.screenrecorder.util.SharePreference;

import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener  {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Singleton store shared by the UI callbacks, updateSettings and the Bixby listener, so a
     * change from any of them is read back by the others.
     */
    private SharePreference mPreUtil = SharePreference.getInstance();
    private Context mContext;
    /**
     * Looked up in onCreate and may stay null if the XML lacks the key; the Bixby handler
     * dereferences it without a check.
     */
    private DropDownPreference mSoundPreference;
    private DropDownPreference mQualityPreference;
    private SwitchPreference showTouchPreference;
    /**
     * Labels filled in onCreate from one of two resource arrays, chosen by
     * Feature.ENABLE_MIC_MODE.
     */
    String[] mSoundModeEntries;
    String[] mVideoQualityEntries;

    /* Bixby */
    private Bixby mBixby;
    /**
     * Screen state id, returned when Bixby asks for the screen state and passed to the enter and
     * exit logging in onResume and onPause.
     */
    private static final String STATE = "RecordScreenSettings";
    /**
     * Registered on a fresh Bixby instance on every onResume; each state it handles ends in at
     * most one sendResponse call.
     */
    BixbyApi.InterimStateListener mInterimStateListener = new BixbyApi.InterimStateListener() {
        // Holds the last received state so a cancel with a null rule id can still be answered; set
        // on every onStateReceived and cleared only in onRuleCanceled.
        private State savedState = null;

        @Override
        public ScreenStateInfo onScreenStatesRequested() {
            return new ScreenStateInfo(STATE);
        }

        @Override
        public boolean onParamFillingReceived(ParamFilling paramFilling) {
            // Returning false leaves parameter filling unhandled by this screen.
            return false;
        }

        @Override
        public void onRuleCanceled(String ruleId) {
            Dog.i(TAG + ".Bixby", "PathRule is canceled: " + ruleId);
            // Answers with failure only when a state was received and the cancel carries no rule
            // id; a cancel naming a rule only gets logged.
            if (ruleId == null && savedState != null) {
                mBixby.sendResponse(false);
                savedState = null;
            }
        }

        @Override
        public void onStateReceived(State state) {
            String stateId = state.getStateId();
            Dog.i(TAG + ".Bixby", "onStateReceived, " + String.format("stateId -> %s, ruleId: %s", stateId, state.getRuleId()));
            savedState = state;
            // Each case compares the request with the current setting first, so asking for the
            // current value gets the "already" reply and sendResponse(false) instead of a change.
            switch (stateId) {
                case "ShowTouchInteractionsOn":
                    if (showTouchPreference.isChecked()) {
                        Dog.i(TAG + ".Bixby", "show touch is already on");
                        mBixby.requestNlg(R.string.Settings_6901_1);
                        mBixby.sendResponse(false);
                    } else {
                        // setChecked on the switch does not run its change listener, so the value
                        // is also saved by hand on the next line; without that the store would
                        // keep the old value.
                        showTouchPreference.setChecked(true);
                        mPreUtil.saveBooleanState(mContext,
                                "show_touches",
                                true);
                        Dog.i(TAG + ".Bixby", "show touch is turned on");
                        mBixby.requestNlg(R.string.Settings_6901_2);
                        mBixby.sendResponse(true);
                    }
                    break;
                case "ShowTouchInteractionsOff":
                    if (!showTouchPreference.isChecked()) {
                        Dog.i(TAG + ".Bixby", "show touch is already off");
                        mBixby.requestNlg(R.string.Settings_6902_1);
                        mBixby.sendResponse(false);
                    } else {
                        showTouchPreference.setChecked(false);
                        mPreUtil.saveBooleanState(mContext,
                                "show_touches",
                                false);
                        Dog.i(TAG + ".Bixby", "show touch is turned off");
                        mBixby.requestNlg(R.string.Settings_6902_2);
                        mBixby.sendResponse(true);
                    }
                    break;
                case "ChangeRecordSoundMode":
                    List<Parameter> soundModeParameters = state.getParameters();
                    // With a null or empty parameter list the case ends without a reply text or
                    // any sendResponse call.
                    if (soundModeParameters == null || soundModeParameters.size() <= 0) {
                        break;
                    }
                    // Only the first parameter is read; any further ones are ignored.
                    Parameter p = soundModeParameters.get(0);
                    String value = p.getSlotValue();
                    Dog.i(TAG + ".Bixby", "slotValueType = " + p.getSlotValueType() + ", slotValue = " + p.getSlotValue());
                    int parameterValueIndex;
                    // Position of the stored name, which defaults to "mute".
                    int currentSoundModeIndex = Arrays.asList(Constant.SOUND_VALUES).indexOf(
                            SharePreference.getInstance().loadStringState(mContext, "record_sound", "mute"));
                    String option;

                    // Matching ignores case, so "System Sound" gives index 1 and the sound_system
                    // label; any other text is answered with failure and no reply text.
                    if (value.equalsIgnoreCase("mute")) {
                        parameterValueIndex = 0;
                        option = getResources().getString(R.string.sound_mute);
                    } else if (value.equalsIgnoreCase("system sound")) {
                        parameterValueIndex = 1;
                        option = getResources().getString(R.string.sound_system);
                    } else if (value.equalsIgnoreCase("all sounds")) {
                        parameterValueIndex = 2;
                        option = getResources().getString(R.string.sound_all);
                    } else {
                        Dog.e(TAG, "invalid parameter value!!!", false);
                        mBixby.sendResponse(false);
                        break;
                    }

                    // If the stored name is missing from SOUND_VALUES, indexOf gives -1, which
                    // never equals 0 to 2, so the request always goes to the change path.
                    if (parameterValueIndex == currentSoundModeIndex) {
                        Dog.i(TAG + ".Bixby", "record sound is already set to " + value);
                        mBixby.addNlgResultParam("Option", option);
                        mBixby.requestNlg(R.string.Settings_6903_2);
                        mBixby.sendResponse(false);
                    } else {
                        // The drop-down hands the new position to its callback, which stores
                        // the name.
                        mSoundPreference.setSelectedItem(parameterValueIndex);
                        Dog.i(TAG + ".Bixby", "set record sound to " + value);
                        mBixby.addNlgResultParam("Option", option);
                        mBixby.requestNlg(R.string.Settings_6903_1);
                        mBixby.sendResponse(true);
                    }
                    break;
                case "ChangeRecordVideoQuality":
                    List<Parameter> videoQualityParameters = state.getParameters();
                    // Same rule as the sound case: no parameters means no response at all.
                    if (videoQualityParameters == null || videoQualityParameters.size() <= 0) {
                        break;
                    }
                    Parameter parameter = videoQualityParameters.get(0);
                    value = parameter.getSlotValue();
                    Dog.i(TAG + ".Bixby", "slotValueType = " + parameter.getSlotValueType() + ", slotValue = " + parameter.getSlotValue());
                    int currentVideoQualityIndex = Arrays.asList(Constant.VIDEO_VALUES).indexOf(
                            SharePreference.getInstance().loadStringState(mContext, "video_quality", "high"));

                    // "Medium" in any case maps to position 1; positions 0, 1 and 2 are treated as
                    // positions in Constant.VIDEO_VALUES.
                    if (value.equalsIgnoreCase("high")) {
                        parameterValueIndex = 0;
                        option = getResources().getString(R.string.video_quality_high);
                    } else if (value.equalsIgnoreCase("medium")) {
                        parameterValueIndex = 1;
                        option = getResources().getString(R.string.video_quality_medium);
                    } else if (value.equalsIgnoreCase("low")) {
                        parameterValueIndex = 2;
                        option = getResources().getString(R.string.video_quality_low);
                    } else {
                        Dog.e(TAG, "invalid parameter value!!!", false);
                        mBixby.sendResponse(false);
                        break;
                    }

                    // Example: stored "high" is position 0 and a request for "HIGH" also gives 0,
                    // so the reply is the Settings_6904_2 text with success false.
                    if (parameterValueIndex == currentVideoQualityIndex) {
                        Dog.i(TAG + ".Bixby", "record video quality is already set to " + value);
                        mBixby.addNlgResultParam("Option", option);
                        mBixby.requestNlg(R.string.Settings_6904_2);
                        mBixby.sendResponse(false);
                    } else {
                        mQualityPreference.setSelectedItem(parameterValueIndex);
                        Dog.i(TAG + ".Bixby", "set record video quality to " + value);
                        mBixby.addNlgResultParam("Option", option);
                        mBixby.requestNlg(R.string.Settings_6904_1);
                        mBixby.sendResponse(true);
                    }
                default:
                    break;
            }
        }
    };


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity serves as the context for every preference read and write in this
        // fragment.
        mContext = this.getActivity();
        // Must run before the findPreference lookups below, which return null until the XML is
        // loaded.
        addPreferencesFromResource(R.xml.settings_fragment_preference);

        showTouchPreference = (SwitchPreference) findPreference("show_touches");
        // Registers for change and click; the change callback is what saves the user's toggle.
        if (showTouchPreference != null) {
            showTouchPreference.setOnPreferenceChangeListener(this);
            showTouchPreference.setOnPreferenceClickListener(this);
        }

        mSoundPreference = (DropDownPreference) findPreference("record_sound");
        if (mSoundPreference != null) {
            // Clears any existing items so the list holds only the entries added next.
            mSoundPreference.clearItems();
            int[] valuesRecordSound;
            // The flag picks both the labels and their values, so the two arrays added together
            // come from the same source.
            if (Feature.ENABLE_MIC_MODE) {
                mSoundModeEntries = getResources().getStringArray(R.array.entry_settings_record_sound_mode);
                valuesRecordSound = getResources().getIntArray(R.array.entry_value_settings_record_sound_mode);
            } else {
                mSoundModeEntries = getResources().getStringArray(R.array.pref_entries_settings_record_sound);
                valuesRecordSound = getResources().getIntArray(R.array.pref_entry_value_settings_record_sound);
            }
            // Stops at the shorter array, so a label without a value, or a value without a label,
            // is dropped.
            for (int i = 0; i < mSoundModeEntries.length && i < valuesRecordSound.length; i++) {
                mSoundPreference.addItem(mSoundModeEntries[i], valuesRecordSound[i]);
            }

            mSoundPreference.setCallback(new DropDownPreference.Callback() {
                @Override
                public boolean onItemSelected(int pos, Object newValue) {
                    // Saves the name at this position, which updateSettings and the Bixby handler
                    // map back to a position.
                    mPreUtil.saveStringState(mContext, "record_sound", Constant.SOUND_VALUES[pos]);
                    return true;
                }
            });

            mSoundPreference.semSetSummaryColorToColorPrimaryDark(true);
        }

        // Built like the sound list, but from a single pair of arrays with no feature switch.
        mQualityPreference = (DropDownPreference) findPreference("video_quality");
        if (mQualityPreference != null) {
            mQualityPreference.clearItems();
            mVideoQualityEntries = getResources().getStringArray(R.array.pref_entries_settings_video_quality);
            int[] valuesVideoQuality = getResources().getIntArray(R.array.pref_entry_value_settings_video_quality);
            for (int i = 0; i < mVideoQualityEntries.length && i < valuesVideoQuality.length; i++) {
                mQualityPreference.addItem(mVideoQualityEntries[i], valuesVideoQuality[i]);
            }

            mQualityPreference.setCallback(new DropDownPreference.Callback() {
                @Override
                public boolean onItemSelected(int pos, Object newValue) {
                    // Example: choosing position 2 saves Constant.VIDEO_VALUES[2]; returning true
                    // accepts the selection.
                    mPreUtil.saveStringState(mContext, "video_quality", Constant.VIDEO_VALUES[pos]);
                    return true;
                }
            });

            mQualityPreference.semSetSummaryColorToColorPrimaryDark(true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set the help animation for settings header
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it becomes a list header rather than a child of an
        // existing view.
        View header = inflater.inflate(R.layout.settings_help_animation, null);
        ImageView animationView = header.findViewById(R.id.help_image);
        // Four model names get one animation, folder models another, and all others the default
        // one.
        if (PackageUtil.isModel("dream") || PackageUtil.isModel("star") || PackageUtil.isModel("great") || PackageUtil.isModel("crown")) {
            animationView.setBackgroundResource(R.drawable.help_animation_dream);
        } else if (PackageUtil.isFolderModel(mContext)){
            animationView.setBackgroundResource(R.drawable.help_animation_folder);
        } else {
            animationView.setBackgroundResource(R.drawable.help_animation);
        }
        // The cast assumes the chosen background resource is a frame animation; a null background
        // just skips starting it.
        AnimationDrawable animation = (AnimationDrawable) animationView.getBackground();
        if (animation != null) {
            animation.start();
        }
        // getListView needs the fragment's view to exist, which is why this runs here and not in
        // onCreate.
        getListView().addHeaderView(header);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Bixby object is made and the listener registered on each resume, before the enter
        // state is logged.
        if (Bixby.SUPPORTED) {
            mBixby = new Bixby();
            mBixby.setInterimStateListener(mInterimStateListener);
            mBixby.logEnterState(STATE);
        }
        // Called on every resume, so changes stored while the screen was away show up when it
        // returns.
        updateSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Bixby.SUPPORTED) {
            // Uses the object made in onResume under the same flag, so the two calls stay paired.
            mBixby.logExitState(STATE);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false leaves the click unconsumed, so the switch still toggles and fires
        // onPreferenceChange.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object object) {
        // Only the switch is handled here; the drop-downs save through their own callbacks.
        if (preference.getKey().equals("show_touches")) {
            boolean value = (boolean) object;
            mPreUtil.saveBooleanState(mContext,"show_touches", value);
        }
        // Returning true lets the preference take the new value.
        return true;
    }

    /**
     * Copies stored values into the three widgets; the Bixby handler and the drop-down callbacks
     * read and write the same keys.
     */
    public void updateSettings() {
        Dog.i(TAG, "updateSettings");
        // Show touches defaults to on when nothing is stored. Sound and quality default to
        // "mute" and "high", position 0.
        boolean showTouchEnabled = mPreUtil.loadBooleanState(mContext, "show_touches", true);
        if (showTouchPreference != null) {
            showTouchPreference.setChecked(showTouchEnabled);
        }
        // A stored name not in SOUND_VALUES gives -1, which is passed on to setSelectedItem as it
        // is.
        int position = Arrays.asList(Constant.SOUND_VALUES).indexOf(mPreUtil.loadStringState(mContext, "record_sound", "mute"));
        DropDownPreference record = (DropDownPreference) findPreference("record_sound");
        if (record != null) {
            // Looked up again by key rather than through the field, with its own null check.
            record.setSelectedItem(position);
        }
        position = Arrays.asList(Constant.VIDEO_VALUES).indexOf(mPreUtil.loadStringState(mContext, "video_quality", "high"));
        DropDownPreference quality = (DropDownPreference) findPreference("video_quality");
        if (quality != null) {
            quality.setSelectedItem(position);
        }
    }
}
