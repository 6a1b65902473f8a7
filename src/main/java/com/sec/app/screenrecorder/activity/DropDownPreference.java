/*
 * A framework preference that keeps parallel lists of entry labels and integer values and opens a
 * single-choice dialog of the labels on click. A tapped position goes through setSelectedItem,
 * which asks the callback first and, if it agrees, records the position and shows that label as
 * the summary. Items must be added before the click, since the dialog reads the lists at that
 * moment. An optional flag tints the summary text with the theme's colorPrimaryDark whenever the
 * row is bound.
 */
package com.sec.app.screenrecorder.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A framework preference the user picks one item from in a dialog. The callback hears each choice
 * and may refuse it; the summary shows the chosen entry.
 */
public class DropDownPreference extends Preference {
    /**
     * Index i of mEntries and mValues describe the same item; addItem and clearItems always change
     * both lists together, which keeps them aligned.
     */
    private final ArrayList<String> mEntries = new ArrayList<>();
    private final ArrayList<Integer> mValues = new ArrayList<>();
    /**
     * -1 means nothing is chosen, and setSingleChoiceItems then checks no row.
     */
    private int mSelectedPosition = -1;
    private Callback mCallback;
    private boolean mSummaryColorPrimaryDark;

    public DropDownPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearItems() {
        mEntries.clear();
        mValues.clear();
        // The summary is left as it was, so the last chosen label stays shown until a new item is
        // selected.
        mSelectedPosition = -1;
    }

    public void addItem(String entry, int value) {
        mEntries.add(entry);
        mValues.add(value);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * A position outside the items selects nothing. The callback is asked first, so a choice it
     * refuses leaves the current item.
     */
    public void setSelectedItem(int pos) {
        if (pos < 0 || pos >= mEntries.size()) {
            return;
        }
        if (mCallback != null && !mCallback.onItemSelected(pos, mValues.get(pos))) {
            return;
        }
        mSelectedPosition = pos;
        setSummary(mEntries.get(pos));
    }

    public void semSetSummaryColorToColorPrimaryDark(boolean enabled) {
        mSummaryColorPrimaryDark = enabled;
        // notifyChanged makes the list bind the row again, so onBindView runs with the new flag.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summary = view.findViewById(android.R.id.summary);
        if (mSummaryColorPrimaryDark && summary != null) {
            // If the theme has no colorPrimaryDark, getColor falls back to the summary's current
            // color, which leaves the text as it was.
            TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.colorPrimaryDark});
            summary.setTextColor(a.getColor(0, summary.getCurrentTextColor()));
            a.recycle();
        }
    }

    @Override
    protected void onClick() {
        // The dialog is dismissed whatever the callback answers, so a refused choice closes it and
        // keeps the old summary and checked row.
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(mEntries.toArray(new String[0]), mSelectedPosition,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setSelectedItem(which);
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    public interface Callback {
        /**
         * Return false to refuse the choice; value is the boxed Integer from mValues.
         */
        boolean onItemSelected(int pos, Object value);
    }
}
