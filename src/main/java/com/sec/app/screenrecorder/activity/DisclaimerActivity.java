/*
 * Shows the disclaimer screen with the action bar hidden and two buttons. Disagree only finishes.
 * Agree stores false under "show_legal_info_page", the preference LauncherActivity reads in
 * onResume, then starts LauncherActivity again and finishes, so the launcher moves past its legal
 * check.
 */
package com.sec.app.screenrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.util.Analytics;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.PackageUtil;
import com.sec.app.screenrecorder.util.SharePreference;

public class DisclaimerActivity extends Activity {

	private static final String TAG = DisclaimerActivity.class.getSimpleName();
	private TextView mAgree;
	private TextView mDisagree;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Dog.i(TAG, "DisclaimerActivity onCreate");
		// Paired with removeActivity in onDestroy.
		PackageUtil.addActivity(this);
		initialize();
	}


    @Override
    protected void onResume() {
        super.onResume();
        Analytics.sendPageLog(TAG);
    }

	private void initialize() {
		if (getActionBar() != null) {
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().hide();
		}

		setContentView(R.layout.accept_disclaimer);
		mAgree = findViewById(R.id.button_right);
		mDisagree = findViewById(R.id.button_left);
		mDisagree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Dog.d(TAG, "user disagree");
				// Nothing is saved here, so the next launch shows the disclaimer again.
				finish();
			}
		});

		mAgree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Dog.d(TAG, "user agree");
				// Writing false is what stops LauncherActivity from sending the user back to this
				// screen; without it, agreeing would land here again.
				SharePreference.getInstance().saveBooleanState(DisclaimerActivity.this, "show_legal_info_page",
						false);

				startActivity(new Intent(DisclaimerActivity.this, LauncherActivity.class));
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PackageUtil.removeActivity(this);
	}
}
