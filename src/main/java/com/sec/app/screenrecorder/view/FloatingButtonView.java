/*
 * Shows a draggable overlay button above other apps while recording, with entrance and press
 * animations, start and stop sounds and an optional fade. The constructor loads both sound pools,
 * and the start sound plays as soon as it finishes loading; it also reads the screen metrics and
 * the WindowManager that showView needs. Touch events decide between a drag, once the button has
 * moved more than 50 px, and a tap, which stops recording through RecordingThreadService once the
 * recorded time reaches the minimum. isShowing is static, so it is shared by every instance.
 * updatePosition reads mButtonParams and mButtonView, so showView must have run first.
 */
package com.sec.app.screenrecorder.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.common.Feature;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;
import com.sec.app.screenrecorder.util.Analytics;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.MediaUtil;
import com.sec.app.screenrecorder.util.PackageUtil;

public class FloatingButtonView implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = FloatingButtonView.class.getSimpleName();
    /**
     * Runs the fade-out and the delayed sound pool release on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private View mButtonView;
    /**
     * Stays 0 unless a soft navigation bar is supported; then it is twice the status bar height
     * and keeps drags clear of the screen bottom.
     */
    private int mNavigatorBarHeight;
    private int mScreenDpi;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mStatusBarHeight;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mButtonParams;
    private Intent stopService;

    /**
     * Static, so a second instance will not add another button while any instance reports one as
     * showing.
     */
    private static boolean isShowing = false;
    public TextView mTimerTextView;
    private ObjectAnimator mFadeOutAnimation;
    /**
     * Set when the fade animation starts and cleared during a drag; ACTION_DOWN uses it to decide
     * whether to cancel the fade and restore full opacity.
     */
    private boolean isFadeOut = false;
    private SoundPool mStartSoundPool;
    private SoundPool mStopSoundPool;
    /**
     * -1 means the sample has not finished loading yet, and playSound skips playback until
     * onLoadComplete stores the id.
     */
    private int mStartSoundId = -1;
    private int mStopSoundId = -1;

    /**
     * Drag anchor taken at ACTION_DOWN: the window position, the raw touch point and the measured
     * button size used for clamping.
     */
    private int startX, startY;
    private float touchX, touchY;
    private int thisWidth, thisHeight;
    /**
     * True only after the move in the current gesture passes 50 px; cleared on ACTION_UP so the
     * next gesture starts as a possible tap.
     */
    private boolean isDragging = false;

    ScaleAnimation zoomInAnimation;
    ScaleAnimation zoomOutAnimation;

    private enum SoundType {
        RECORDING_START,
        RECORDING_STOP
    }

    /**
     * Sets the button fully opaque, then fades it linearly to 0.3 alpha over 2 s; it is posted 5 s
     * after the button appears or the finger lifts, and removed on each touch down.
     */
    Runnable mFadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            Dog.i(TAG, "floating button fade out...");
            mButtonView.setAlpha(1.0f);
            PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat(View.ALPHA, 0.3f);
            mFadeOutAnimation = ObjectAnimator.ofPropertyValuesHolder(mButtonView, pvhA);
            mFadeOutAnimation.setDuration(2000);
            mFadeOutAnimation.setInterpolator(new LinearInterpolator());
            mFadeOutAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    isFadeOut = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mFadeOutAnimation.start();
        }
    };

    public FloatingButtonView(Context context) {
        mContext = context;
        initSoundPool();
        // Built once and reused on every qualifying tap.
        stopService = new Intent(mContext, RecordingThreadService.class);
        stopService.setAction("com.sec.app.screenrecorder.ACTION_STOP");
        // Also fetches mWindowManager, which showView needs before it can add the view.
        getScreenInfo();
    }

    public void showRecordingView() {
        if (!isShowing) {
            showView();
        }
    }

    public void removeRecordingView() {
        if (isShowing) {
            // The release waits 1 s so a stop sound started just before it can finish; the pools
            // are created only in the constructor, so showing the button again does not rebuild
            // them.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mStartSoundPool != null) {
                        mStartSoundPool.release();
                        mStartSoundPool = null;
                    }
                    if (mStopSoundPool != null) {
                        mStopSoundPool.release();
                        mStopSoundPool = null;
                    }
                }
            }, 1000);
            // The view is detached right away, before the delayed release runs.
            removeView();
        }
    }

    private void showView() {
        Dog.i(TAG, "show floating button view");
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mButtonView = inflater.inflate(R.layout.floating_button, null);

        // A 50.6 dp square overlay window that never takes focus, so keys and back go to the app
        // beneath, and that keeps the screen on while it is shown.
        mButtonParams = new WindowManager.LayoutParams(
                MediaUtil.dp2px(mContext, 50.6f),
                MediaUtil.dp2px(mContext, 50.6f),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        mButtonParams.gravity = Gravity.START | Gravity.TOP;
        mButtonView.measure(mScreenWidth, mScreenHeight);
        // Starts at the top right: e.g. a screen 1080 px wide, a 152 px button and a 40 px margin
        // give x = 888.
        mButtonParams.x = mScreenWidth - mButtonView.getMeasuredWidth() - mContext.getResources().getDimensionPixelSize(R.dimen.floating_main_margin_right);
        mButtonParams.y = mContext.getResources().getDimensionPixelSize(R.dimen.floating_main_margin_top);

        mTimerTextView = mButtonView.findViewById(R.id.floating_time_text);
        mButtonView.setOnTouchListener(this);
        mButtonView.setOnClickListener(this);
        // updateTimerText only writes a log line; it does not change mTimerTextView.
        updateTimerText(0);
        mWindowManager.addView(mButtonView, mButtonParams);
        isShowing = true;
        // onTouch starts zoomInAnimation and zoomOutAnimation, so these must exist before the
        // first touch.
        prepareButtonEffectAnimation();
        playAnimation();
        if (Feature.FAB_FADE_OUT) {
            mHandler.postDelayed(mFadeOutRunnable, 5000);
        }
        Analytics.sendPageLog(TAG);
    }

    private void removeView() {
        Dog.i(TAG, "remove floating button view");
        if (Feature.FAB_FADE_OUT) {
            mHandler.removeCallbacks(mFadeOutRunnable);
        }
        if (mWindowManager != null && mButtonView != null) {
			// The view is detached only while it is shown, but isShowing is cleared either way.
			if(mButtonView.isShown()) {
				mWindowManager.removeView(mButtonView);
			}
        }
        isShowing = false;
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonView) {
            // Taps are ignored until RecordingThreadService.mRecordTime reaches 3. The stop sound
            // is played before removal schedules the pool release.
            if (RecordingThreadService.mRecordTime >= Constant.MINIMUM_VIDEO_DURATION_S) {
                playSound(SoundType.RECORDING_STOP);
				removeRecordingView();
                // The stop action reaches the service only after the button has been removed.
                mContext.startService(stopService);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture captures the size, window position and raw touch point that
                // ACTION_MOVE measures against.
                thisWidth = mButtonView.getMeasuredWidth();
                thisHeight = mButtonView.getMeasuredHeight();
                startX = mButtonParams.x;
                startY = mButtonParams.y;
                touchX = event.getRawX();
                touchY = event.getRawY();

                // A press cancels any pending fade and, if the fade is already running, stops it
                // and restores full opacity.
                if (isShowing && Feature.FAB_FADE_OUT) {
                    mHandler.removeCallbacks(mFadeOutRunnable);
                    if (isFadeOut && mFadeOutAnimation != null) {
                        mFadeOutAnimation.cancel();
                        mButtonView.setAlpha(1.0f);
                    }
                }
                // Grows the button to 115%; fillAfter keeps it enlarged until a zoom-out runs.
                mButtonView.findViewById(R.id.stop_button).startAnimation(zoomInAnimation);
                break;
            case MotionEvent.ACTION_UP:
                if (!isDragging) {
                    // performClick sends the tap to onClick only when the gesture never passed the
                    // drag threshold.
                    v.performClick();
                }
                // A tap without a move never reached the zoom-out, so the release undoes the press.
                mButtonView.findViewById(R.id.stop_button).startAnimation(zoomOutAnimation);

                if (isShowing && Feature.FAB_FADE_OUT) {
                    // Lifting the finger starts a new 5 s countdown to the fade.
                    mHandler.postDelayed(mFadeOutRunnable, 5000);
                }
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // New position = anchor + finger travel, then clamped to the screen, e.g. width
                // 1080 and button 152 cap x at 928; the bottom limit also keeps clear of
                // mNavigatorBarHeight.
                mButtonParams.x = startX + (int) (event.getRawX() - touchX);
                mButtonParams.y = startY + (int) (event.getRawY() - touchY);

                if (mButtonParams.x < 0) {
                    mButtonParams.x = 0;
                }
                if (mButtonParams.y < 0) {
                    mButtonParams.y = 0;
                }
                if (mButtonParams.x > (mScreenWidth - thisWidth)) {
                    mButtonParams.x = mScreenWidth - thisWidth;
                }
                if (mButtonParams.y > (mScreenHeight - thisHeight - mNavigatorBarHeight)) {
                    mButtonParams.y = mScreenHeight - thisHeight - mNavigatorBarHeight;
                }

				//If moving mode has not been set yet, check whether moving distance is more than threshold value. If moving distance is more than threshold value, then
				//change the mode to move mode
	            if (Math.sqrt((mButtonParams.x - startX) * (mButtonParams.x - startX) + (mButtonParams.y - startY) * (mButtonParams.y - startY)) > 50f && !isDragging) {
	                // Measured from the ACTION_DOWN position after clamping: a 30 by 40 px move
	                // gives exactly 50 and stays a tap, while 40 by 40 gives about 56.6 and starts
	                // the drag, which stays on until ACTION_UP.
	                isDragging = true;
	            }

				//If moving mode has set, move window
	            if (isDragging) {
					// Before the threshold the window stays put even though mButtonParams already
					// holds the moved position.
					mWindowManager.updateViewLayout(mButtonView, mButtonParams);
	                if (isShowing && Feature.FAB_FADE_OUT) {
	                    isFadeOut = false;
                }
                }
                // Each move event shrinks the button back from its pressed size and consumes the
                // event.
                mButtonView.findViewById(R.id.stop_button).startAnimation(zoomOutAnimation);
                return true;
            case MotionEvent.ACTION_OUTSIDE:
                // Touches outside the window are not consumed; every other action returns true
                // below.
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Splits seconds into hours, minutes and seconds with zero padding, e.g. 3725 gives 1, 2 and 5
     * and logs "01:02:05"; hours above 99 simply get more digits.
     */
    public void updateTimerText(int time) {
        int h = time / 3600;
        int m = (time % 3600) / 60;
        int s = time % 60;
        Dog.i(TAG, (h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s));
    }

    private void initSoundPool() {
        // Two pools, one stream each, both on the system stream type, so the start and stop sounds
        // load and play separately.
        mStartSoundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_SYSTEM)
                        .build())
                .build();
        mStopSoundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_SYSTEM)
                        .build())
                .build();
        try {
            mStartSoundPool.load(mContext, R.raw.record_start, 1);
            mStartSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    mStartSoundId = sampleId;
                    // The start sound plays as soon as loading ends, which is during construction,
                    // not when the button is shown.
                    playSound(SoundType.RECORDING_START);
                }
            });
            mStopSoundPool.load(mContext, R.raw.record_stop, 1);
            mStopSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    mStopSoundId = sampleId;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playSound(SoundType type) {
        switch (type) {
            case RECORDING_START:
                if (mStartSoundId != -1) {
                    Dog.i(TAG, "play sound (start recording)");
                    // Plays at 0.8 volume on both channels with priority 0, no loop and normal
                    // rate.
                    mStartSoundPool.play(mStartSoundId, 0.8f, 0.8f, 0, 0, 1.0f);
                }
                break;
            case RECORDING_STOP:
                if (mStopSoundId != -1) {
                    Dog.i(TAG, "play sound (stop recording)");
                    mStopSoundPool.play(mStopSoundId, 0.8f, 0.8f, 0, 0, 1.0f);
                }
                break;
        }
    }

    private void prepareButtonEffectAnimation() {
		// Both press animations scale about the button's centre for 400 ms and keep their final
		// size.
		zoomInAnimation = new ScaleAnimation(1f, 1.15f, 1f, 1.15f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		zoomInAnimation.setDuration(400);
		zoomInAnimation.setFillAfter(true);

		zoomOutAnimation = new ScaleAnimation(1.15f, 1f, 1.15f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		zoomOutAnimation.setDuration(400);
		zoomOutAnimation.setFillAfter(true);
    }

    private void playAnimation() {
		// The entrance grows from 10% to full size over 500 ms, pivoting on the bottom centre of
		// the stop button.
		Animation scaleInAnim = new ScaleAnimation(0.1f, 1f, 0.1f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 1f);
		scaleInAnim.setDuration(500);
        mButtonView.findViewById(R.id.stop_button).startAnimation(scaleInAnim);
    }

    protected void getScreenInfo() {
        // Uses the application context's WindowManager, which showView and removeView also rely
        // on.
        mWindowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        mScreenDpi = dm.densityDpi;

        Point p = new Point();
        mWindowManager.getDefaultDisplay().getRealSize(p);
        // The height is replaced by the real display height, which includes the system bars, while
        // the width stays the app-area width.
        mScreenHeight = p.y;

        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // If the framework has no status_bar_height dimen, both bar heights keep their earlier
        // values, which start at 0.
        if (resourceId > 0) {
            mStatusBarHeight = mContext.getResources().getDimensionPixelSize(resourceId);
            if (PackageUtil.isSupportSoftNavigationBar(mContext)) {
                mNavigatorBarHeight = mStatusBarHeight * 2;
            }
        }
        // The navigator bar figure logged is the real height minus the app height, not
        // mNavigatorBarHeight.
        Dog.i(TAG, "getScreenInfo: " + mScreenWidth + "w * " + mScreenHeight + "h, @" + mScreenDpi + "dpi, status bar: " + mStatusBarHeight + ", navigator bar: " + (p.y - dm.heightPixels));
    }

    public void updatePosition(Configuration config) {
        // The position is kept as a fraction of the old screen size, e.g. y = 300 on a 2340 px
        // height is about 0.128 and becomes 138 on a 1080 px height.
        float VRatio = mButtonParams.y * 1.0f / mScreenHeight;
        float HRatio = mButtonParams.x * 1.0f / mScreenWidth;
        if (mScreenDpi != config.densityDpi) {
            // A density change rebuilds the view at the default spot, and the saved fractions then
            // overwrite that position.
            removeView();
            showView();
        }
        getScreenInfo();

        mButtonParams.x = (int) (mScreenWidth * HRatio);
        mButtonParams.y = (int) (mScreenHeight * VRatio);

        // thisWidth and thisHeight come from the last ACTION_DOWN and are 0 before any touch.
        if (mButtonParams.x > (mScreenWidth - thisWidth)) {
            mButtonParams.x = mScreenWidth - thisWidth;
        }

        if (mButtonParams.y > (mScreenHeight - thisHeight)) {
            mButtonParams.y = mScreenHeight - thisHeight;
        }
		// WindowManager rejects layout updates for a view it does not hold, so the update runs
		// only while the button is attached.
		if (mButtonView.isAttachedToWindow()) {
	        mWindowManager.updateViewLayout(mButtonView, mButtonParams);
        }
    }

}
