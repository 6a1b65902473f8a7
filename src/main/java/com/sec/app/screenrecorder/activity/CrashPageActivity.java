/*
 * Shows the crash page layout with one button that only finishes the activity, and reports a page
 * view to Analytics under the class's simple name on each resume.
 */
package com.sec.app.screenrecorder.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.util.Analytics;

public class CrashPageActivity extends Activity {
	private static final String TAG = CrashPageActivity.class.getSimpleName();
	private Button mBackBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crash_page);

		mBackBtn = findViewById(R.id.back_to_home);
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, not only on creation, so coming back to the page counts again.
		Analytics.sendPageLog(TAG);
	}
}
