/*
 * Full-screen preview of a finished recording, opened with its path in the "path" extra. onCreate
 * wires up the play, share and optional edit buttons before it reads the path, which the listeners
 * use only later through mUri. Every resume reloads the thumbnail and restarts a 3 s timer on the
 * main looper that fades out and finishes the activity. Sharing cancels that timer while the
 * chooser is up. Play and edit hand off to other activities and finish at once.
 */
package com.sec.app.screenrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.common.Feature;
import com.sec.app.screenrecorder.receiver.Receiver;
import com.sec.app.screenrecorder.util.Analytics;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.MediaUtil;
import com.sec.app.screenrecorder.util.PackageUtil;

import java.util.ArrayList;

public class PreviewActivity extends Activity {
	private static final String TAG = "PreviewActivity";
	private String mPath;
	private RelativeLayout mEditLayout;
	private ImageView mVideoPreview;
	private ImageView mPreviewPlayBtn;
	private TextView mShareViaBtn;
	private TextView mEditBtn;
	private LinearLayout mController;
	private int mWidth;
	private int mHeight;
	private Uri mUri;
	private MediaUtil mUtil;
	/**
	 * Bound to the main looper so closeUIRunnable runs on the UI thread; onDestroy removes any
	 * pending run.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable closeUIRunnable = new Runnable() {

		@Override
		public void run() {
			closeUI();
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PackageUtil.addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to run before setContentView, or the platform throws.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.preview_layout);

		// initView runs before mPath and mUri are set, which works because the listeners read mUri
		// only when clicked.
		initView();
		mPath = this.getIntent().getStringExtra("path");
		mUtil = new MediaUtil(this);
		mUri = mUtil.getVideoContentUri(mPath);

	}

	@Override
	protected void onResume() {
		super.onResume();
		setPreviewImage();
		// Posted on every resume, replacing one still pending. Returning from the share chooser
		// re-arms the 3 s close that sharing cancelled.
		mHandler.removeCallbacks(closeUIRunnable);
		mHandler.postDelayed(closeUIRunnable, 3000L);
		Analytics.sendPageLog(TAG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		closeUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(closeUIRunnable);
		PackageUtil.removeActivity(this);
	}

	private void initView() {
		mVideoPreview = findViewById(R.id.preview_video);
		mPreviewPlayBtn = findViewById(R.id.preview_play_btn);
		mShareViaBtn = findViewById(R.id.share_btn);
		mEditBtn = findViewById(R.id.edit_btn);
		mEditLayout = findViewById(R.id.edit_layout);
		mController = findViewById(R.id.controller);
		// The controller slides in over 500 ms, overriding whatever duration the up animation
		// resource declares.
		Animation upAnim = AnimationUtils.loadAnimation(this, R.anim.up);
		upAnim.setDuration(500L);
		mController.startAnimation(upAnim);

		// When the flag is off, the edit layout keeps its layout-defined visibility and gets no
		// listener.
		if (Feature.SUPPORT_VIDEO_EDITOR) {
			mEditLayout.setVisibility(View.VISIBLE);
			mEditBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("*/*");
					intent.setClassName(Constant.VIDEO_EDITOR_PACKAGE_NAME,
							Constant.VIDEO_EDITOR_CLASS_NAME);
					// Same editor split as NotificationActivity, but both branches pass the
					// content URI, not a file URI.
					if (Constant.VIDEO_EDITOR_CLASS_NAME.equals("com.samsung.app.newtrim.trimactivity.TrimActivity")) {
						intent.putExtra("uri", mUri);
						intent.putExtra("CALLER_APP", "easyshare");
					} else {
						ArrayList<Uri> uri = new ArrayList<Uri>();
						uri.add(mUri);
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uri);
					}
					startActivity(intent);
					Analytics.sendEventLog("Edit_video_screenshot_from_preview");
					finish();
				}
			});
		}
		mPreviewPlayBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(mUri, "video/*");
				startActivity(intent);
				Analytics.sendEventLog("Play_video_screenshot_from_preview");
				// Sends the same NOTIFICATION_CLICK_PLAY broadcast to Receiver as the
				// notification's view action.
				Intent play = new Intent(PreviewActivity.this, Receiver.class);
				play.setAction("com.sec.app.screenrecorder.NOTIFICATION_CLICK_PLAY");
				sendBroadcast(play);
				finish();
			}
		});
		mShareViaBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("video/*");
				sharingIntent.putExtra(Intent.EXTRA_STREAM, mUri);
                sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Intent chooserIntent = Intent.createChooser(sharingIntent,
						getText(R.string.notification_share_btn_text));
				startActivity(chooserIntent);
				// Cancelling the timer keeps the preview open behind the chooser; onResume posts
				// it again when the user comes back.
				mHandler.removeCallbacks(closeUIRunnable);
				Analytics.sendEventLog("Share_video_screenshots_from_preview");
			}
		});
	}

	private void setPreviewImage() {
		MediaUtil mediaUtil = new MediaUtil(this);
		// A null bitmap leaves the image view and the stored width and height as they were.
		Bitmap videoPreview = mediaUtil.createBitmap(mPath);
		if (videoPreview == null) {
			Dog.d(TAG, "setPreviewImage/videoPreview=NULL");
		} else {
			mWidth = videoPreview.getWidth();
			mHeight = videoPreview.getHeight();
			Dog.i(TAG, "video preview width = " + mWidth + ", height = "
					+ mHeight);
			mVideoPreview.setImageBitmap(videoPreview);
		}
	}
	
	/**
	 * Example: resumed at t=0 and left untouched, the timer fires at 3 s and runs this once.
	 * overridePendingTransition(0, 0) directly after finish suppresses the platform's default exit
	 * transition.
	 */
	private void closeUI() {
		Dog.i(TAG, "up to 3 seconds, closing the preview UI");
		AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
		getWindow().getDecorView().startAnimation(alphaOut);
		finish();
		overridePendingTransition(0, 0);	
	}
	

}
