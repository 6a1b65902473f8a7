/*
 * Builds a RemoteViews for the recording control panel with a title, a tap-to-stop hint and a
 * running chronometer, all filled by one call to updateRecordingQuickPanel.
 */
package com.sec.app.screenrecorder.view;

import android.content.Context;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.sec.app.screenrecorder.R;

public class ControlPanelRemoteView extends RemoteViews {
	private static final String TAG = ControlPanelRemoteView.class.getSimpleName();

	private Context mContext;

	public ControlPanelRemoteView(Context context, int layout) {
		super(context.getPackageName(), layout);
		mContext = context;
	}

	public void updateRecordingQuickPanel(long startTime) {
		updateRecordingState();
		updateRecordingTime(startTime);
	}

	private void updateRecordingState() {
		setTextViewText(R.id.title, mContext.getResources().getText(R.string.record_screen));
		setTextViewText(R.id.recording_controller_state, mContext.getResources().getText(R.string.notification_tap_here_to_stop));
	}

	private void updateRecordingTime(long startTime) {
		// The wall-clock start is turned into an elapsedRealtime base, e.g. a start 90000 ms ago
		// gives base = now - 90000, so the chronometer shows 01:30 and keeps counting on its own.
		long durationTime = System.currentTimeMillis() - startTime;
		long baseTime = SystemClock.elapsedRealtime() - durationTime;
		setChronometer(R.id.recording_controller_time, baseTime, null, true);
		setTextViewText(R.id.maximum_time, "/60:00");
	}

}
