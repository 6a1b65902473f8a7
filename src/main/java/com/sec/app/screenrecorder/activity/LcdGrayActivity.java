/*
 * Sets no content and finishes inside onCreate, logging which voice intents it is meant to catch;
 * onDestroy only logs.
 */
package com.sec.app.screenrecorder.activity;

import android.app.Activity;
import android.os.Bundle;

import com.sec.app.screenrecorder.util.Dog;

public class LcdGrayActivity extends Activity {

	private static final String TAG = LcdGrayActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Dog.i(TAG, "onCreate ==> to handle ACTION_VOICE_COMMAND / ACTION_VOICE_SEARCH_HANDS_FREE");
		finish();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		Dog.i(TAG, "onDestroy");
	}

}
