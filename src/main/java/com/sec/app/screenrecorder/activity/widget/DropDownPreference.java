package com.sec.app.screenrecorder.activity.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's drop-down list preference under the name SettingFragment and
 * settings_preference.xml use. It persists the chosen entry value under its key.
 */
public class DropDownPreference extends android.support.v7.preference.DropDownPreference {

    public DropDownPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
