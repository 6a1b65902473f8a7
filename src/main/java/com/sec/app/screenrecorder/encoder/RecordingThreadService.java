/*
 * Runs one screen recording as a started Android service: an ACTION_START intent loads the saved
 * quality and sound settings. It starts an optional AudioRecorder and a worker thread that mirrors
 * the screen through a virtual display into an H.264 MediaCodec encoder, which writes a hidden
 * temporary MP4. Every stop path (notification, system broadcast, timer, audio error) goes through
 * stopRecording, which sets the shared mQuit flag that ends the encoder loop and picks how the
 * result is shown. With sound, a second thread merges the audio and video files into the final
 * file; without sound, the temporary video is renamed. The main-looper handler polls until mPath
 * is set, then shows a preview and/or a completion notification and stops the service.
 */
package com.sec.app.screenrecorder.encoder;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.activity.PreviewActivity;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.common.Feature;
import com.sec.app.screenrecorder.util.Analytics;
import com.sec.app.screenrecorder.util.CrashHandler;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.MediaUtil;
import com.sec.app.screenrecorder.util.PackageUtil;
import com.sec.app.screenrecorder.util.SharePreference;
import com.sec.app.screenrecorder.view.ControlPanelRemoteView;
import com.sec.app.screenrecorder.view.FloatingButtonView;
import com.sec.app.screenrecorder.view.SecureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself as the AudioRecorder listener, so microphone errors and the audio-ready signal
 * arrive through onAudioStateChanged.
 */
public class RecordingThreadService extends Service
		implements AudioRecorder.AudioStateChangedListener {
	private static final String TAG = RecordingThreadService.class.getSimpleName();
	/**
	 * Elapsed recording seconds. startTimer resets it to 0 and the timer thread advances it once a
	 * second; the encoder thread, doFinish and stayForeground read it for the minimum-length rule
	 * and the notification clock.
	 */
	public static int mRecordTime;

	// proc states
	public static final int MAKING_BIG_VIDEO			= 12;
	public static final int LOADING_DIALOG				= 11;   // message use to show loading dialog
	public static final int START_RECORDING             = 7;    // message use to set start recording UI
	public static final int SHORT_RECORD_TIME 			= 9;   // message to warn user record time is too short
	public static final int MAXIMUM_RECORD_TIME 		= 10;   // message to warn user record time is out of max limit

	// video recording error codes
	public static final int ERROR_NONE					= 0;	// error none, normal stop
	public static final int ERROR_SHUT_DOWN				= 1;	// error shutting down
	public static final int ERROR_EM					= 2;	// error emergency mode was activated
	public static final int ERROR_START_FAILURE			= 3;	// error start failure
	public static final int ERROR_CONFLICT_STOP			= 4;	// error conflicting with other applications
	public static final int ERROR_FORCE_CLOSE			= 5;	// error convert to background
	public static final int ERROR_BUILD_VIDEO			= 6;	// error building video
	public static final int VIDEO_SAVED					= 8;	// notify video is saved

	private static final String VIDEO_MIME_TYPE = "video/avc"; // H.264 Advanced Video
	private static final int FRAME_RATE = 30; // 30fps
	private static final int I_FRAME_INTERVAL = 2; // 2 seconds between I-frames
	/**
	 * Serves two uses: a 10000 ms delay before a screen-off stop, and the dequeueOutputBuffer
	 * wait, which that API takes in microseconds.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * Stays -1 until stopRecording stores the code it was given; waitToBuildMediaTask reads it to
	 * decide on the saved toast.
	 */
	private int mStopCode = -1;
	/**
	 * Base bitrate, scaled by the quality ratio in loadSettings; for "medium", 8388608 * 0.75
	 * gives 6291456.
	 */
	private int mBitrate = 8388608;

	private Context mContext;
	private AudioRecorder mAudioRecorder;
	private MediaUtil mMediaUtil;

	/**
	 * Used to track the current foreground application while recording, so that
	 * recording can be stopped when a blocked application is started.
	 */
	private String oldForegroundPackage, foregroundPackage;
	/**
	 * Bound to the main looper, so toasts, the loading dialog and addRecordingUI run on the UI
	 * thread even when the encoder, muxer or timer threads request them by message code.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_RECORDING:
				addRecordingUI();
				break;
			case ERROR_BUILD_VIDEO:
				Toast.makeText(mContext, R.string.unable_to_record_screen_try_later,
						Toast.LENGTH_LONG).show();
				break;
			case ERROR_START_FAILURE:
				Dog.e(TAG, "unable to start new recording. Other application is already"
						+ " recording video with microphone.", false);
				Toast.makeText(RecordingThreadService.this,
						R.string.unable_to_start_new_recording, Toast.LENGTH_LONG).show();
				break;
			case VIDEO_SAVED:
				Toast.makeText(mContext, R.string.notification_recording_done_title,
						Toast.LENGTH_LONG).show();
				break;
			case SHORT_RECORD_TIME: // Error when record time is too short
				Toast.makeText(mContext, R.string.record_time_is_too_short,
						Toast.LENGTH_LONG).show();
				break;
			case MAXIMUM_RECORD_TIME: // Error when too long recording
				Toast.makeText(mContext, R.string.max_recording_time,
						Toast.LENGTH_LONG).show();
				break;
			case LOADING_DIALOG:
				createLoadingDialog();
				break;
			}
		}
	};
	private int mRecordHeight, mRecordWidth;
	private int mScreenDpi, mScreenHeight, mScreenWidth;

	/**
	 * Posted with a TIMEOUT delay when the screen turns off and removed when it turns on, so
	 * recording ends only if the screen stays off that long.
	 */
	Runnable mScreenOffStopRecording = new Runnable() {
		@Override
		public void run() {
			stopRecording(ERROR_NONE);
		}
	};

	/*
	 * Use to stop recording when certain applications are in foreground.
	 */
	Runnable checkForegroundTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the main looper once a second. The block list is scanned only when the top
			// package differs from the one seen last, so staying inside a blocked app does not
			// call stopRecording again every second.
			foregroundPackage = PackageUtil.getRunningTopProcess(RecordingThreadService.this);
			if (foregroundPackage != null
					&& !foregroundPackage.equals(oldForegroundPackage)) {
				Dog.i(TAG, "foreground package -> " + foregroundPackage);
				for (String packageName : Constant.BLOCK_SC_APP_LIST) {
					if (packageName.equals(foregroundPackage)) {
						Dog.w(TAG, foregroundPackage + " is started! stop recording!!");
						stopRecording(ERROR_CONFLICT_STOP);
					}
				}
				oldForegroundPackage = foregroundPackage;
			}

			// Reschedules itself on every run; only the removeCallbacks in onDestroy ends the
			// polling.
			mHandler.postDelayed(this, 1000);
		}
	};

	Dialog mLoadingDialog;

	/**
	 * Posted by doFinish, it polls every 500 ms until a worker thread sets mPath to the finished
	 * file. If Constant.LOADING_TIME_OUT passes (counted from startTimeInMillis) it drops the
	 * dialog and stops the service without showing anything.
	 */
	Runnable waitToBuildMediaTask = new Runnable() {
		@Override
		public void run() {
			if (mPath != null) {
				removeLoadingDialog();
				// A conflict stop shows no loading dialog or preview, so this toast is the only
				// sign on screen that the file was kept.
				if(mStopCode == ERROR_CONFLICT_STOP) {
				mHandler.sendEmptyMessage(VIDEO_SAVED);
				}
				presentMediaResult(mPath);
			} else {
				if (System.currentTimeMillis() - startTimeInMillis < Constant.LOADING_TIME_OUT) {
					Dog.i(TAG, "building screen video...");
					mHandler.postDelayed(this, 500);
				} else {
					Dog.e(TAG, "TIMEOUT: 60000!"
							+ ", mVideoPath = " + mVideoPath + ", mAudioPath = "
							+ mAudioPath, false);
					removeLoadingDialog();
					stopSelf();
				}
			}
		}
	};

	private WindowManager mWindowManager;
	private NotificationCompat.Builder mNotifyBuilder;
	private SecureView mSecureView;

	private SharePreference mPref;
	/**
	 * doFinish sets isPreview and isNotify for each stop code and presentMediaResult reads them;
	 * isTouchShow comes from the saved settings.
	 */
	private boolean isPreview, isNotify, isTouchShow;
	private String mRecordSound, mVideoQuality;
	private MediaCodec mEncoder;
	private Surface mSurface;
	private MediaMuxerWrapper mMediaMuxerWrapper;
	protected volatile boolean mRequestPause;
	/**
	 * Set once the encoder reports its output format and the muxer track is added; an encoded
	 * buffer that arrives before that makes the loop throw.
	 */
	private boolean mMuxerStarted = false;
	private int mVideoTrackIndex = -1;
	/**
	 * Stop flag shared across threads: the encoder loop runs while it is false, and both
	 * stopRecording and onDestroy set it.
	 */
	private AtomicBoolean mQuit = new AtomicBoolean(false);
	private Timer mRecordingTimer;
	private TimerTask mTimerTask;
	private Thread mVideoRecorderThread;
	private VideoRecorderTask mVideoRecorderTask = new VideoRecorderTask();
	private long mLastPausedTimeUs;
	private long mLastResumedTimeUs;
	/**
	 * The audio and video paths are temporary files whose names start with a dot. mPath stays null
	 * until the final .mp4 exists, and waitToBuildMediaTask waits on that change.
	 */
	private String mAudioPath, mVideoPath, mPath;
	private String mFileName;
	private long mDateTaken;
	private ControlPanelRemoteView mRemoteView;
	private FloatingButtonView mFloatingView;

	/**
	 * Appends "_" plus 14 timestamp digits to Build.MODEL in every file name, so recordings made
	 * in different seconds get different names.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.CHINA);
	private DisplayManager mDisplayManager;
	private VirtualDisplay mVirtualDisplay;
	private BroadcastReceiver mEventReceiver;
	private int mOldOrientation;
	private int mOldDensityDpi;
	private long startTimeInMillis;
	private int mOldDisplayDevice;
	private int mOldUiMode;

	/**
	 * Tracks the most recently added display. On that display's first change event after it is
	 * added, the listener builds a SecureView on it; if the display is removed first, the pending
	 * state is cleared.
	 */
	private final DisplayManager.DisplayListener mDisplayListener =
			new DisplayManager.DisplayListener() {
		private boolean mNewDisplayAdded = false;
		private int mCurrentDisplayId = -1;

		@Override
		public void onDisplayAdded(int displayId) {
			Display[] displays = mDisplayManager.getDisplays();
			StringBuilder sb = new StringBuilder();
			for (Display display : displays) {
				if (display.getDisplayId() == displayId) continue;
				sb.append(display.getDisplayId());
			}
			Dog.i(TAG, "onDisplayAdded, [id = " + sb.toString()
					+ "] + [id = " + displayId + "]");
			mNewDisplayAdded = true;
			mCurrentDisplayId = displayId;
		}

		@Override
		public void onDisplayRemoved(int displayId) {
			Dog.i(TAG, "onDisplayRemoved, id = " + displayId);
			if (mCurrentDisplayId == displayId) {
				mNewDisplayAdded = false;
				mCurrentDisplayId = -1;
			}
		}

		@Override
		public void onDisplayChanged(int displayId) {
			// The one-shot flag keeps later change events on the same display from creating a new
			// SecureView each time.
			if (mCurrentDisplayId == displayId && mNewDisplayAdded) {
				mNewDisplayAdded = false;
				Display display = mDisplayManager.getDisplay(displayId);
				mSecureView = new SecureView(RecordingThreadService.this, display);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onAudioStateChanged(int stateCode) {
		// Shows the failure toast through the handler, then stops; in doFinish,
		// ERROR_START_FAILURE ends the service without building a video.
		if (stateCode == AudioRecorder.ERROR_MIC_TAKEN) {
			Dog.e(TAG, "stop recording because microphone is taken by other app!", false);
			mHandler.sendEmptyMessage(ERROR_START_FAILURE);
			stopRecording(ERROR_START_FAILURE);
		} else if (stateCode == AudioRecorder.ERROR_NONE_READY) {
			Dog.i(TAG, "audio recorder is ready");
			// In this mode the video thread is started only after the audio recorder reports
			// ready, so both tracks start together; the other sound modes start video directly in
			// startRecording. The UI is set up through a message because this callback may not be
			// on the main thread.
			if (mRecordSound.equals("all_sounds_with_mic")) {
				mVideoPath = Constant.APP_FOLDER + File.separator + "." + Build.MODEL
						+ dateFormat.format(new Date()) + ".video.mp4";
				mVideoRecorderThread = new Thread(mVideoRecorderTask);
				mVideoRecorderThread.start();
				mHandler.sendEmptyMessage(START_RECORDING);
			}
		}
	}

	private void registerEventReceiver() {
		mEventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Dog.i(TAG, "onReceive, action = " + action);
				if (action.equals(Intent.ACTION_SCREEN_ON)) {
					Dog.i(TAG, "screen on");
					KeyguardManager keyguardManager = (KeyguardManager) context
							.getSystemService(Context.KEYGUARD_SERVICE);
					// With a secure lock screen, recording stops as soon as the screen turns on.
					// In every case the pending screen-off stop is cancelled below.
					if (keyguardManager.isKeyguardSecure()) {
						Dog.i(TAG, "keyguardSecure: "
								+ getResources().getString(R.string.notification_recording_done_title));
						Toast.makeText(context, R.string.notification_recording_done_title,
								Toast.LENGTH_LONG).show();
						stopRecording(ERROR_NONE);
					}
					mHandler.removeCallbacks(mScreenOffStopRecording);
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					mHandler.postDelayed(mScreenOffStopRecording, TIMEOUT);
				} else if (action.equals(Intent.ACTION_SHUTDOWN)) {
					Dog.w(TAG, "system shut down, stop recording");
					stopRecording(ERROR_SHUT_DOWN);
				} else if (action.equals("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")) {
					int reason = intent.getIntExtra("reason", 0);
					Dog.w(TAG, "emergency state changed (reason = " + reason + ")");
					if (reason == Constant.EM_ENABLING || reason == Constant.EM_ENABLED) {
						stopRecording(ERROR_EM);
					}
				} else if (action.equals("com.samsung.android.theme.themecenter.THEME_APPLY_START")) {
					Dog.i(TAG, "apply new theme, stop recording");
					// Reuses ERROR_SHUT_DOWN, so doFinish stores the deferred-notify preference
					// and still waits for the video to be built.
					stopRecording(ERROR_SHUT_DOWN);
				} else if (action.equals("com.sec.android.app.camera.ACTION_CAMERA_START")) {
					Dog.i(TAG, "SAMSUNG camera is started");
					// A camera start conflicts only when the microphone is being recorded or the
					// Feature flag is set; otherwise recording continues.
					if (mRecordSound.equals("all_sounds_with_mic") || Feature.sIsSamsungSepLiteFramework) {
						stopRecording(ERROR_CONFLICT_STOP);
					}
				} else if (action.equals("com.sec.app.screenrecorder.video_saved")) {
					Dog.i(TAG, "SAMSUNG camera is started");
					if (mRecordSound.equals("all_sounds_with_mic") || Feature.sIsSamsungSepLiteFramework) {
						stopRecording(ERROR_CONFLICT_STOP);
					}
				} else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
					Dog.i(TAG, "system language is changed");
					// Rebuilds the foreground notification so its layout is inflated again from
					// resources in the new language.
					stayForeground();
				} else if (action.equals(Intent.ACTION_USER_BACKGROUND)) {
					int user = intent.getExtras().getInt("android.intent.extra.user_handle");
					Dog.i(TAG, "user " + user + " switch to background");
					// ERROR_FORCE_CLOSE ends the service without building a video, so a user
					// switch discards the recording.
					stopRecording(ERROR_FORCE_CLOSE);
				} else if(action.equals("IME_PASSWORD_EDITOR")) {
					boolean start = intent.getBooleanExtra("passwrod_start_input", false);
					if(start) {
						if(mSecureView != null) {
							Dog.d(TAG, "start inputting password, show secure view");
							mSecureView.show();
						}
					} else {
						if(mSecureView != null) {
							Dog.d(TAG, "stop inputting password, dismiss secure view");
							mSecureView.dismiss();
						}
					}
				}
			}
		};

		IntentFilter eventFilter = new IntentFilter();
		eventFilter.addAction(Intent.ACTION_SHUTDOWN);
		eventFilter.addAction("com.samsung.android.theme.themecenter.THEME_APPLY_START");
		eventFilter.addAction("com.samsung.intent.action.EMERGENCY_STATE_CHANGED");
		eventFilter.addAction("com.sec.android.app.camera.ACTION_CAMERA_START");
		eventFilter.addAction("com.sec.app.screenrecorder.video_saved");
		eventFilter.addAction(Intent.ACTION_SCREEN_OFF);
		eventFilter.addAction(Intent.ACTION_SCREEN_ON);
		eventFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		eventFilter.addAction(Intent.ACTION_USER_BACKGROUND);
		eventFilter.addAction("IME_PASSWORD_EDITOR");
		// Only senders holding this signature permission (and the system) reach the receiver.
		registerReceiver(mEventReceiver, eventFilter,
				"com.sec.app.screenrecorder.permission.SEND_RECORDING_EVENT", null);
	}

	@Override
	public void onCreate() {
		// Saves the starting configuration so onConfigurationChanged can tell which property
		// changed. The display listener is registered with a null handler, so its callbacks come
		// on this thread's looper.
		super.onCreate();
		Dog.i(TAG, "onCreate");
		mContext = this;
		mMediaUtil = new MediaUtil(this, VIDEO_MIME_TYPE);
		mFloatingView = new FloatingButtonView(this);
		mPref = SharePreference.getInstance();
		Configuration oldConfiguration = getResources().getConfiguration();
		mOldOrientation = oldConfiguration.orientation;
		mOldDensityDpi = oldConfiguration.densityDpi;
		if (PackageUtil.isModel("winner")) {
			mOldDisplayDevice = oldConfiguration.smallestScreenWidthDp;
		}
		mOldUiMode = oldConfiguration.uiMode;

		mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
		mDisplayManager.registerDisplayListener(mDisplayListener, null);
		mWindowManager = (WindowManager) mContext.getApplicationContext().getSystemService(WINDOW_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// ACTION_STOP also arrives from the notification's content intent built in stayForeground.
		if (action.equals("com.sec.app.screenrecorder.ACTION_STOP")) {
			Dog.i(TAG, "onStartCommand: ACTION_STOP");
			stopRecording(ERROR_NONE);
		} else if (action.equals("com.sec.app.screenrecorder.ACTION_START")) {
			// loadSettings must run first, because startRecording and the encoder thread read the
			// sound mode, the record size and mBitrate that it sets.
			loadSettings();
			registerEventReceiver();
			startRecording();
			if (Feature.ENABLE_FOREGROUND_APP_CHECK) {
				mHandler.post(checkForegroundTask);
			}
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it, so a
		// killed recording is not resumed.
		return START_NOT_STICKY;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the first matching branch runs per call, so an orientation or density change takes
		// priority over a uiMode change reported in the same configuration.
		if (mOldOrientation != newConfig.orientation
				|| mOldDensityDpi != newConfig.densityDpi) {
			Dog.i(TAG, "configuration changed, orientation = " + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
							? "LANDSCAPE" : "PORTRAIT") + ", densityDpi = " + newConfig.densityDpi);
			mFloatingView.updatePosition(newConfig);
			mOldOrientation = newConfig.orientation;
			mOldDensityDpi = newConfig.densityDpi;
		} else if (mOldUiMode != newConfig.uiMode) {
			// A uiMode change such as night mode rebuilds the notification, which picks the night
			// or day panel layout in stayForeground.
			stayForeground();
			mOldUiMode = newConfig.uiMode;
		} else if (PackageUtil.isModel("winner")
				&& mOldDisplayDevice != newConfig.smallestScreenWidthDp) {
			mFloatingView.updatePosition(newConfig);
			mOldDisplayDevice = newConfig.smallestScreenWidthDp;
		}
	}

	@Override
	public void onDestroy() {
		if (mHandler != null) {
			mHandler.removeCallbacks(waitToBuildMediaTask);
			mHandler.removeCallbacks(checkForegroundTask);
		}

		if (mEventReceiver != null) {
			unregisterReceiver(mEventReceiver);
		}

		if (mDisplayListener != null) {
			mDisplayManager.unregisterDisplayListener(mDisplayListener);
		}

		sendBroadcast(new Intent("com.sec.app.screenrecorder.off"));
		// Setting mQuit here ends the encoder loop even when the service is destroyed without
		// going through stopRecording.
		mQuit.set(true);
		super.onDestroy();
		Dog.i(TAG, "onDestroy");
	}

	private void loadSettings() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		mScreenDpi = displayMetrics.densityDpi;
		Point p = new Point();
		// getRealSize gives the full display size, without subtracting system decorations, so the
		// recording covers the whole screen.
		mWindowManager.getDefaultDisplay().getRealSize(p);
		mScreenWidth = p.x;
		mScreenHeight = p.y;
		Dog.i(TAG, "[real screen] width = " + mScreenWidth + ", height = " + mScreenHeight);
		SharePreference sp = SharePreference.getInstance();
		isTouchShow = sp.loadBooleanState(RecordingThreadService.this,
				"show_touches", Feature.SHOW_TOUCH_DEFAULT);
		mRecordSound = sp.loadStringState(RecordingThreadService.this,
				"record_sound", "mute");
		mVideoQuality = sp.loadStringState(RecordingThreadService.this,
				"video_quality", "high");

		Dog.i(TAG, "SHOW_TOUCHES = [" + isTouchShow + "], "
				+ "SOUND_MODE = [" + mRecordSound + "], "
				+ "VIDEO_QUALITY = [" + mVideoQuality + "]");

		final float HIGH_RATIO = 1f, MEDIUM_RATIO = 0.75f, LOW_RATIO = 0.5f;
		// Worked case: a 1080x2340 screen at "low" gives 540x1170 and half the bitrate. An unknown
		// quality string leaves the size and bitrate as they were.
		switch (mVideoQuality) {
			case "high":
				mRecordWidth = (int) (mScreenWidth * HIGH_RATIO);
				mRecordHeight = (int) (mScreenHeight * HIGH_RATIO);
				mBitrate = (int) (mBitrate * HIGH_RATIO);
				break;
			case "medium":
				mRecordWidth = (int) (mScreenWidth * MEDIUM_RATIO);
				mRecordHeight = (int) (mScreenHeight * MEDIUM_RATIO);
				mBitrate = (int) (mBitrate * MEDIUM_RATIO);
				break;
			case "low":
				mRecordWidth = (int) (mScreenWidth * LOW_RATIO);
				mRecordHeight = (int) (mScreenHeight * LOW_RATIO);
				mBitrate = (int) (mBitrate * LOW_RATIO);
				break;
		}

		// The scaled size is passed through MediaUtil to get the size actually used for both the
		// encoder format and the virtual display.
		MediaUtil.ScreenInfo screenInfo =
				mMediaUtil.getSupportedWidthHeight(mRecordWidth, mRecordHeight);
		mRecordWidth = screenInfo.getWidth();
		mRecordHeight = screenInfo.getHeight();
		Dog.i(TAG, "virtual display: " + mRecordWidth + "w * "
				+ mRecordHeight +"h");
		Analytics.sendSettingLog(this, "show_touches", String.valueOf(isTouchShow),
				"record_sound", mRecordSound, "video_quality", mVideoQuality);
	}

	private void startRecording() {
		// When checkMemoryOverFlow reports too little storage, nothing is recorded: a toast is
		// shown and the service stops.
		if (!mMediaUtil.checkMemoryOverFlow()) {
			// Every mode other than "mute" records audio to its own temporary file, which is later
			// merged by Mp4MuxerTask.
			if (!mRecordSound.equals("mute")) {
				mAudioPath = Constant.APP_FOLDER + File.separator + "." + Build.MODEL
						+ dateFormat.format(new Date()) + ".audio.m4a";
				mAudioRecorder = new AudioRecorder(mAudioPath, mRecordSound, this);
				mAudioRecorder.start();
			}
			// "all_sounds_with_mic" leaves video start to onAudioStateChanged; every other mode
			// starts the encoder thread and the UI here.
			if (!mRecordSound.equals("all_sounds_with_mic")) {
				mVideoPath = Constant.APP_FOLDER + File.separator + "." + Build.MODEL
						+ dateFormat.format(new Date()) + ".video.mp4";
				mVideoRecorderThread = new Thread(mVideoRecorderTask);
				mVideoRecorderThread.start();
				addRecordingUI();
			}
			Analytics.sendEventLog("Start_recording_video_screenshot");
		} else {
			Toast.makeText(this, R.string.storage_not_enough, Toast.LENGTH_LONG).show();
			stopSelf();
		}
	}

	private void stopRecording(int stopCode) {
		// Removing the UI first stops the timer, so mRecordTime is final before doFinish and the
		// encoder thread read it.
		removeRecordingUI();
		Dog.i(TAG, "stopRecording > mQuit = " + mQuit.get());
		// A false result means mQuit was already set, for example by an earlier stop; the rest of
		// the method runs either way.
		if (!mQuit.compareAndSet(false, true)) {
			Dog.i(TAG, "mQuit status is wrong");
		} else {
			Dog.i(TAG, "stopRecording > mQuit = " + mQuit.get());
		}

		if (mAudioRecorder != null) {
			mAudioRecorder.stopAudioRecording();
		}

		mStopCode = stopCode;
		Dog.i(TAG, "stopRecording", "mStopCode = " + mStopCode);
		// Codes without a case here, such as ERROR_BUILD_VIDEO, skip doFinish entirely, so the
		// service is not stopped from this method.
		switch (mStopCode) {
			case ERROR_SHUT_DOWN:   // shut down
				doFinish(false, false, false, true, true);
				break;
			case ERROR_EM:   // EM mode
				doFinish(false, false, false, false, true);
				break;
			case ERROR_START_FAILURE:   // cannot get audio source
				doFinish(false, false, false, false, false);
				break;
			case ERROR_CONFLICT_STOP:
				doFinish(false, false, true, false, true);
				break;
			case ERROR_FORCE_CLOSE:
				doFinish(false, false, false, false, false);
				break;
			case ERROR_NONE:   // normal stop
				doFinish(true, true, true, false, true);
				break;
		}

		Analytics.sendEventLog("Stop_recording_video_screenshot");
	}

	private void doFinish(boolean loading, boolean preview, boolean notify,
                          boolean delayNotify, boolean makingVideo) {
		Dog.i(TAG, "doFinish, loading = " + loading + ", preview = " + preview
				+ ", notify = " + notify + ", delayNotify = " + delayNotify
				+ ", waitBuild = " + makingVideo);
		isPreview = preview;
		isNotify = notify;
		// delayNotify is true only for the shutdown code; it is saved so a notice about the last
		// recording can be given after restart.
		mPref.saveBooleanState(this, "reboot_and_notify_last_record", delayNotify);
		// Worked case: a normal stop after one second fails the minimum, so the short-record toast
		// is shown (notify is true) and the service stops without waiting for a file.
		if (!makingVideo || mRecordTime < Constant.MINIMUM_VIDEO_DURATION_S) { // recording time must be at least 3 seconds
			if (notify && mRecordTime < Constant.MINIMUM_VIDEO_DURATION_S) {
				mHandler.sendEmptyMessage(SHORT_RECORD_TIME);
			}
			stopSelf();
		} else {
			if (loading) {
				mHandler.sendEmptyMessage(LOADING_DIALOG);
			}
			mHandler.post(waitToBuildMediaTask);
			// startTimeInMillis marks the start of the wait that waitToBuildMediaTask measures
			// against its timeout.
			startTimeInMillis = System.currentTimeMillis();
		}
	}

	private void presentMediaResult(String path) {
		if (isPreview) {
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
			startActivity(new Intent(this, PreviewActivity.class)
					.putExtra("path", path)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}

		if (isNotify) {
			mMediaUtil.sendCompletionNotification(this, path);
		}

		// Stopping the service here ends the recording session once the result has been shown.
		stopSelf();
	}

	private void addRecordingUI() {
		Dog.i(TAG, "addRecordingUI()");
		startTimer();
		stayForeground();
		mFloatingView.showRecordingView();
		sendBroadcast(new Intent("com.sec.app.screenrecorder.on"));

		// The system show_touches setting can be written only when the app runs with the system
		// uid; removeRecordingUI turns it back off.
		if (isTouchShow && PackageUtil.isSystemUid(this)) {
			if (Settings.System.getInt(getContentResolver(), "show_touches", 0) == 0) {
				Settings.System.putInt(getContentResolver(), "show_touches", 1);
			}
		}
	}

	private void removeRecordingUI() {
		Dog.i(TAG, "removeRecordingUI()");
		if (mFloatingView != null) {
			mFloatingView.removeRecordingView();
		}
		stopForeground(true);
		stopTimer();

		if (PackageUtil.isSystemUid(this)) {
			if (Settings.System.getInt(getContentResolver(), "show_touches", 0) == 1) {
				Dog.i(TAG, "hide system touch");
				Settings.System.putInt(getContentResolver(), "show_touches", 0);
			}
		}
	}

	private void stayForeground() {
		mRemoteView = new ControlPanelRemoteView(this, MediaUtil.isNightMode(this)
				? R.layout.recording_panel_controller_night : R.layout.recording_panel_controller);
		// The panel's clock base is set back by the seconds already recorded, so a rebuilt
		// notification keeps counting; at 42 seconds the base is 42000 ms before now.
		mRemoteView.updateRecordingQuickPanel(System.currentTimeMillis() - (mRecordTime * 1000L));
		Intent intent = new Intent(mContext, RecordingThreadService.class);
		intent.setAction("com.sec.app.screenrecorder.ACTION_STOP");
		mNotifyBuilder = new NotificationCompat.Builder(this, MediaUtil
				.createNotificationChannelAndGetChannelId(this))
				.setPriority(Notification.PRIORITY_MAX)
				.setCategory(Notification.CATEGORY_PROGRESS)
				.setSmallIcon(R.drawable.stat_notify_recording_anim)
				.setCustomContentView(mRemoteView)
				.setContentIntent(PendingIntent.getService(mContext, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT)).setShowWhen(false)
				.setOngoing(true);
		// The ongoing notification keeps the service in the foreground while recording;
		// removeRecordingUI removes it with stopForeground(true).
		startForeground(Constant.NOTIFICATION_RECORDING, mNotifyBuilder.build());
	}

	private void startTimer() {
		mRecordTime = 0;
		mRecordingTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// The first tick comes one second after start. The tick that finds 3600 shows the
				// limit toast and stops, which makes the 3601st tick the last.
				if (mRecordTime == 3600) { // reach max record time, notify user
					mHandler.sendEmptyMessage(MAXIMUM_RECORD_TIME);
					stopTimer();
					stopRecording(ERROR_NONE);
				}
				mRecordTime += 1;
				mFloatingView.updateTimerText(mRecordTime);
			}
		};
		// Fixed-rate scheduling keeps one tick per second on average even if a tick runs late.
		mRecordingTimer.scheduleAtFixedRate(mTimerTask, 1000, 1000);
	}

	private void stopTimer() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mRecordingTimer != null) {
			mRecordingTimer.cancel();
			mRecordingTimer = null;
		}
	}

	class VideoRecorderTask implements Runnable {

		@Override
		public void run() {
			MediaFormat mediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, mRecordWidth, mRecordHeight);
			// COLOR_FormatSurface means frames come from the input surface created below, not from
			// buffers the app fills.
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
			mediaFormat.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, FRAME_RATE);
			mediaFormat.setInteger("VideoMinQP_I", 10);
			mediaFormat.setInteger("VideoMaxQP_I", 35);
			mediaFormat.setInteger("VideoMinQP_P", 15);
			mediaFormat.setInteger("VideoMaxQP_P", 45);
			mediaFormat.setInteger("VideoMinQP_B", 25);
			mediaFormat.setInteger("VideoMaxQP_B", 50);
			// The remaining settings (the named QP bounds and the High profile) are passed to the
			// codec as plain keys.
			mediaFormat.setInteger(MediaFormat.KEY_PROFILE,	MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);

			try {
				mEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
				mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				// MediaCodec requires createInputSurface to be called after configure and before
				// start.
				mSurface = mEncoder.createInputSurface();
				mEncoder.start();

				mMediaMuxerWrapper = new MediaMuxerWrapper(mVideoPath);
				// AUTO_MIRROR makes the virtual display render the default display's contents into
				// the encoder surface at the record size and screen density.
				mVirtualDisplay = mDisplayManager.createVirtualDisplay(TAG + "-display",
						mRecordWidth, mRecordHeight, mScreenDpi, mSurface,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR);
				Dog.i(TAG, mVirtualDisplay.toString());

				MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
				Dog.i(TAG, "start video recorder runnable task, mQuit status = " + mQuit.get());
				while (!mQuit.get()) {
					// The loop checks mQuit after every dequeue, so a stop takes effect within one
					// wait period.
					int encoderStatus = mEncoder.dequeueOutputBuffer(bufInfo, TIMEOUT);
					// The muxer can take a track only once the codec has produced its real output
					// format, which happens once per encoder; a second format change throws.
					if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						if (mMuxerStarted) {
							throw new IllegalStateException("output format already changed!");
						}
						MediaFormat newFormat = mEncoder.getOutputFormat();
						mVideoTrackIndex = mMediaMuxerWrapper.addTrack(newFormat);
						mMuxerStarted = mMediaMuxerWrapper.start();
						Dog.i(TAG, "Media Muxer Wrapper is started! videoIndex = "
								+ mVideoTrackIndex);
					} else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Dog.e(TAG, e.getMessage(), false);
						}
					} else if (encoderStatus >= 0) {
						if (!mMuxerStarted) {
							throw new IllegalStateException("MediaMuxer does not call"
									+ " resetOutputFormat().addTrack(format)");
						}
						ByteBuffer encodeBuffer = mEncoder.getOutputBuffer(encoderStatus);
						if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
							// The codec config data was pulled out and fed to muxer when we got
							// the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
							bufInfo.size = 0;
						}

						// Zero-size buffers (including codec config data) are not written, but the
						// buffer is still released below.
						if (bufInfo.size == 0) {
							encodeBuffer = null;
						}

						if (encodeBuffer != null) {
							encodeBuffer.position(bufInfo.offset);
							encodeBuffer.limit(bufInfo.offset + bufInfo.size);
							mMediaMuxerWrapper.writeSampleData(mVideoTrackIndex, encodeBuffer, bufInfo);
						}
						// Every dequeued output buffer must be returned to the codec, or the
						// encoder runs out of buffers and stalls.
						mEncoder.releaseOutputBuffer(encoderStatus, false);
					}
				}
			} catch (Exception e) {
				// Any encoder or muxer failure removes the recording UI and exits through
				// CrashHandler; cleanup still runs in the finally block.
				Dog.e(TAG, e);
				removeRecordingUI();
				CrashHandler.safeExit();
			} finally {
				try {
					if (mEncoder != null) {
						mEncoder.stop();
						mEncoder.release();
						mEncoder = null;
					}

					if (mVirtualDisplay != null) {
						mVirtualDisplay.release();
					}

					if (mMediaMuxerWrapper != null) {
						mMediaMuxerWrapper.release();
					}

					Dog.i(TAG, "Record time: " + mRecordTime);
					File file;
					// Recordings with sound need a merge step; recordings that are too short have
					// both temporary files deleted, which leaves mPath null.
					if (!mRecordSound.equals("mute")) {
						Dog.i(TAG, "record video has sound, need to mux");
						if (mRecordTime < Constant.MINIMUM_VIDEO_DURATION_S) {
							file = new File(mAudioPath);
							File videoFile = new File(mVideoPath);
							if (file.delete() && videoFile.delete()) {
								Dog.w(TAG, "record time is too short, "
										+ "delete audio & video files");
							}
						} else {
							// wait briefly before muxing
							try {
								// Waits 500 ms before the merge thread starts, so the audio side
								// has time to finish after stopAudioRecording.
								Thread.sleep(500);
							} catch (Exception ex) {
								Dog.e(TAG, ex);
							}
							new Thread(new Mp4MuxerTask()).start();
						}
					} else {
						file = new File(mVideoPath);
						// A short mute recording is deleted here, and then fails the length check
						// below, so mPath stays null.
						if (mRecordTime < Constant.MINIMUM_VIDEO_DURATION_S && file.delete()) { // too short, delete the file
							Dog.w(TAG, "record time is too short, delete video file");
						} else { // no audio, so just rename video file only
							Dog.i(TAG, "record video has no sound, no need to mux");
						}

						mDateTaken = System.currentTimeMillis();
						mFileName = Build.MODEL + dateFormat.format(new Date(mDateTaken));
						String mp4Path = Constant.APP_FOLDER + File.separator + mFileName + ".mp4";
						// Only a file longer than 10 bytes that renames successfully becomes the
						// result; setting mPath is what lets waitToBuildMediaTask finish.
						if (file.length() > 10L && file.exists() && file.renameTo(new File(mp4Path))) {
							mPath = mp4Path;
							mMediaUtil.insertToDB(mFileName, mDateTaken, mPath,
									mRecordWidth, mRecordHeight, false, mRecordTime * 1000L);
							Dog.i(TAG, "screen video (no sound) has been made successfully!\n" + mPath);
						}
					}
				} catch (Exception ex) {
					Dog.e(TAG, ex);
				}
			}
		}
	}

	/**
	 * Merges the temporary video and audio files into one MP4 named after Build.MODEL and the
	 * time, records it in the media database, deletes both temporary files, and sets mPath for the
	 * main-thread poll.
	 */
	class Mp4MuxerTask implements Runnable {
		@Override
		public void run() {
			mDateTaken = System.currentTimeMillis();
			mFileName = Build.MODEL + dateFormat.format(new Date(mDateTaken));
			String mp4Path = Constant.APP_FOLDER + File.separator + mFileName + ".mp4";
			Dog.i(TAG, "[ThreadId:" + Thread.currentThread().getId()
					+ "] Start building video(.mp4), mVideoPath = " + mVideoPath
					+ ", mAudioPath = " + mAudioPath);
			FileOutputStream fos = null;
			try {
				Movie video = MovieCreator.build(mVideoPath);
				Movie audio = MovieCreator.build(mAudioPath);
				// Only the first track of the audio file is added to the video movie.
				Track audioTrack = audio.getTracks().get(0);
				video.addTrack(audioTrack);
				Container mp4file = new DefaultMp4Builder().build(video);
				fos = new FileOutputStream(new File(mp4Path));
				mp4file.writeContainer(fos.getChannel());
				fos.close();
			} catch (Exception e) {
				Dog.e(TAG, "build video error", false);
				Dog.e(TAG, e);
				// A merge failure shows the build-error toast, drops the dialog and exits through
				// CrashHandler.
				mHandler.sendEmptyMessage(ERROR_BUILD_VIDEO);
				removeLoadingDialog();
				CrashHandler.safeExit();
				return;
			} catch (OutOfMemoryError e) {
				Dog.e(TAG, "Muxer Out of Memory Error!!!" + e.getMessage() + "\n", true);

				// keep the video without sound
				File originFile = new File(mVideoPath);
				File destPathFile = new File(mp4Path);
				Dog.i(TAG, "rename video file: " + originFile.renameTo(destPathFile));
				System.gc();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}

					// mPath is set here whether the merge succeeded or fell back to the silent
					// file, and the database entry is marked as having sound in both cases.
					mPath = mp4Path;
					Dog.i(TAG, "[ThreadId:" + Thread.currentThread().getId()
							+ "] Finish building video, mPath = " + mPath);
					mMediaUtil.insertToDB(mFileName, mDateTaken, mPath,
							mRecordWidth, mRecordHeight, true, mRecordTime * 1000L);
					Dog.i(TAG, "screen video (has sound) made successfully!\n"
							+ "mPath = " +	mPath);
					File audioFile = new File(mAudioPath);
					File videoFile = new File(mVideoPath);
					if (audioFile.exists() && audioFile.delete()) {
						Dog.i(TAG, "deleting audio file...");
					}

					if (videoFile.exists() && videoFile.delete()) {
						Dog.i(TAG, "deleting video file...");
					}
				} catch (IOException e) {
					Dog.e(TAG, e);
				}
			}
		}
	}

	private void createLoadingDialog() {
		if (mLoadingDialog == null) {
			Dog.i(TAG, "createLoadingDialog");

			// TYPE_SYSTEM_ALERT lets the service show a dialog without an activity window; the
			// null check keeps it to one dialog per service.
			mLoadingDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View loadingView = inflater.inflate(R.layout.loading, null);
			Window win = mLoadingDialog.getWindow();
			win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			win.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mLoadingDialog.setContentView(loadingView);
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.show();
		}
	}

	private void removeLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			// The dialog is dismissed only when its context wraps a Service, that is, the dialog
			// created by createLoadingDialog in this service.
			Context context = ((ContextWrapper) mLoadingDialog.getContext()).getBaseContext();
			if (context instanceof Service) {
				Dog.i(TAG, "removeLoadingDialog");
				mLoadingDialog.dismiss();
			}
		}
	}
}
