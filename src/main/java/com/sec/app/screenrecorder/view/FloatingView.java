/*
 * Shows a recording overlay over other apps: a full-screen border that animates around its edges,
 * and a small draggable stop button that shows the elapsed time. The constructor loads the start
 * and stop sounds into two SoundPools, and the start sound plays as soon as it has loaded.
 * showRecordingView and removeRecordingView add and remove the windows, guarded by a static
 * isShowing flag, and log entering and leaving a named state when Bixby.SUPPORTED. A tap on the
 * button or a matching assistant state plays the stop sound and sends the stop intent to
 * RecordingThreadService. With Feature.FAB_FADE_OUT, the button fades when left untouched.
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
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.ParamFilling;
import com.samsung.android.sdk.bixby.data.ScreenStateInfo;
import com.samsung.android.sdk.bixby.data.State;
import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.common.Feature;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;
import com.sec.app.screenrecorder.intelligence.Bixby;
import com.sec.app.screenrecorder.util.Analytics;
import com.sec.app.screenrecorder.util.Dog;
import com.sec.app.screenrecorder.util.MediaUtil;
import com.sec.app.screenrecorder.util.PackageUtil;

import java.util.Locale;

public class FloatingView implements View.OnClickListener, View.OnTouchListener {
    private static final String STATE = "BixbyRecordScreen";
    private static final String TAG = "FloatingView";
    /**
     * Static, so the shown state is shared by every FloatingView instance rather than kept per
     * object.
     */
    private static boolean isShowing = false;
    private static final int BORDER_ANIMATION_DURATION = 200;
    private static final int START_ANIMATION = 1;

    ScaleAnimation zoomInAnimation;
    ScaleAnimation zoomOutAnimation;
    private ObjectAnimator mFadeOutAnimation;

    public TextView mTimerTextView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mBorderParams;
    private WindowManager.LayoutParams mButtonParams;
    private View mButtonView;
    private View mBorderView;
    private View left;
    private View up;
    private View down;
    private View right;
    private Context mContext;
    /**
     * Bound to the main looper, so the fade-out and sound-release runnables run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isFadeOut = false;

    /**
     * Set once a move carries the button more than 50 px from where the press started; it decides
     * whether the release counts as a click.
     */
    private boolean isDragging;
    private float touchX;
    private float touchY;
    private int startX;
    private int startY;
    /**
     * Button size captured at each touch-down and used to clamp positions; both stay zero until
     * the first touch.
     */
    private int thisWidth;
    private int thisHeight;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mScreenDpi;
    private int mStatusBarHeight;
    private int mNavigatorBarHeight;
    /**
     * Built once and reused for every stop request, whether it comes from a tap or from the
     * assistant state.
     */
    private Intent stopService;

    private SoundPool mStartSoundPool;
    private SoundPool mStopSoundPool;
    /**
     * Both stay -1 until the pool's load callback supplies the sample id, and playSound skips a
     * sound whose id is still -1.
     */
    private int mStartSoundId = -1;
    private int mStopSoundId = -1;

    private enum SoundType {
        RECORDING_START, RECORDING_STOP
    }

    private Bixby mBixby;

    public FloatingView(Context context) {
        mContext = context;
        initSoundPool();
        stopService = new Intent(mContext, RecordingThreadService.class);
        stopService.setAction("com.sec.app.screenrecorder.ACTION_STOP");

        // getScreenInfo also fetches mWindowManager, which showView and removeView use, so it must
        // run before any show.
        getScreenInfo();
    }

    public void showRecordingView() {
        // A second call while shown is ignored, so the overlay windows are never added twice.
        if (isShowing == false) {
            if (Bixby.SUPPORTED) {
                mBixby = new Bixby();
                mBixby.setInterimStateListener(mInterimStateListener);
                mBixby.logEnterState(STATE);
            }

            showView();
        }
    }

    public void removeRecordingView() {
        if (isShowing) {
            if (Bixby.SUPPORTED) {
                mBixby.logExitState(STATE);
            }

            // The pools are released one second later rather than at once, so a stop sound started
            // just before, as onClick does, is not cut off by the release.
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

            removeView();
        }
    }

    private void showView() {
        Dog.i(TAG, "show floating button view");
        LayoutInflater layoutinflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mBorderView = layoutinflater.inflate(R.layout.floating_border, null);
        mButtonView = layoutinflater.inflate(R.layout.floating_button, null);
        // The border covers the whole screen as a system overlay. The button window is 50.6 dp
        // square and not focusable, so key input stays with the app underneath, and it watches
        // outside touches so onTouch receives ACTION_OUTSIDE.
        mBorderParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        mBorderParams.semAddExtensionFlags(131072);
        mButtonParams = new WindowManager.LayoutParams(MediaUtil.dp2px(mContext, 50.6f), MediaUtil.dp2px(mContext, 50.6f),
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        mButtonParams.semAddExtensionFlags(131072);
        mButtonParams.semAddExtensionFlags(Integer.MIN_VALUE);

        mButtonParams.gravity = Gravity.START | Gravity.TOP;
        // The button is measured first so its width is known, then placed at the top right. For
        // example, on a 1080 px wide screen with a 152 px button, x is 1080 - 152 - the right
        // margin.
        mButtonView.measure(mScreenWidth, mScreenHeight);
        mButtonParams.x = mScreenWidth - mButtonView.getMeasuredWidth() - mContext.getResources().getDimensionPixelSize(R.dimen.floating_main_margin_right);
        mButtonParams.y = mContext.getResources().getDimensionPixelSize(R.dimen.floating_main_margin_top);

        right = mBorderView.findViewById(R.id.right);
        down = mBorderView.findViewById(R.id.down);
        left = mBorderView.findViewById(R.id.left);
        up = mBorderView.findViewById(R.id.up);
        mTimerTextView = mButtonView.findViewById(R.id.floating_time_text);
        mButtonView.setOnTouchListener(this);
        mButtonView.setOnClickListener(this);

        updateTimerText(0);

        // The border window is added only when there is no soft navigation bar; removeView checks
        // isShown, so a border that was never added is skipped.
        if (!PackageUtil.isSupportSoftNavigationBar(mContext)) {
            mWindowManager.addView(mBorderView, mBorderParams);
        }
        mWindowManager.addView(mButtonView, mButtonParams);

        isShowing = true;

        // Must run after the views above are found, since it animates them; it also creates the
        // zoom animations that onTouch relies on.
        playAnimation(START_ANIMATION);

        if (Feature.FAB_FADE_OUT) {
            // After five seconds without a touch the button starts fading; each press cancels this
            // and each release schedules it again.
            mHandler.postDelayed(mFadeOutRunnable, 5000);
        }

        Analytics.sendSAViewLog(TAG);
    }

    private void removeView() {
        Dog.i(TAG, "remove floating button view");
        if (mWindowManager != null) {
            if (mButtonView != null && mButtonView.isShown()) {
                mWindowManager.removeView(mButtonView);
            }
            if (mBorderView != null && mBorderView.isShown()) {
                mWindowManager.removeView(mBorderView);
            }
        }

        isShowing = false;

        if (Feature.FAB_FADE_OUT) {
            mHandler.removeCallbacks(mFadeOutRunnable);
            // A running fade is cancelled and full opacity restored, so the next show starts
            // opaque.
            if (isFadeOut && mFadeOutAnimation != null) {
                mFadeOutAnimation.cancel();
                mButtonView.setAlpha(1f);
            }
        }
    }

    public void updatePosition(Configuration config) {
        // The position is kept as a fraction of the screen across configuration changes. The
        // fractions are taken first because showView and getScreenInfo replace the params and
        // dimensions they come from. For example, x = 900 on a 1080 px width gives 0.833, which
        // becomes 1850 on a 2220 px width before the right-edge clamp.
        float VRatio = mButtonParams.y * 1.0f / mScreenHeight;
        float HRatio = mButtonParams.x * 1.0f / mScreenWidth;

        // Dp sizes are resolved when showView inflates and measures, so a density change rebuilds
        // both windows; the saved fractions are then applied to the fresh params.
        if (mScreenDpi != config.densityDpi) {
            removeView();
            showView();
        }

        getScreenInfo();
        mButtonParams.x = (int) (mScreenWidth * HRatio);
        mButtonParams.y = (int) (mScreenHeight * VRatio);

        // thisWidth and thisHeight come from the last touch-down, so before any touch these clamps
        // only keep the top-left corner on screen.
        if (mButtonParams.x > (mScreenWidth - thisWidth)) {
            mButtonParams.x = mScreenWidth - thisWidth;
        }
        if (mButtonParams.y > (mScreenHeight - thisHeight)) {
            mButtonParams.y = mScreenHeight - thisHeight;
        }

        mWindowManager.updateViewLayout(mButtonView, mButtonParams);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until RecordingThreadService.mRecordTime reaches 3. The sound plays
        // before removeRecordingView schedules the pool release.
        if (v == mButtonView && RecordingThreadService.mRecordTime >= Constant.MINIMUM_VIDEO_DURATION_S) {
            playSound(SoundType.RECORDING_STOP);
            removeRecordingView();
            mContext.startService(stopService);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        // Records the window position and raw finger position at the press; every later move is
        // measured from these.
        case MotionEvent.ACTION_DOWN:
            thisWidth = mButtonView.getMeasuredWidth();
            thisHeight = mButtonView.getMeasuredHeight();
            startX = mButtonParams.x;
            startY = mButtonParams.y;
            touchX = event.getRawX();
            touchY = event.getRawY();

            // Pressing cancels a pending or running fade and restores full opacity.
            if (isShowing && Feature.FAB_FADE_OUT) {
                mHandler.removeCallbacks(mFadeOutRunnable);
                if (isFadeOut && mFadeOutAnimation != null) {
                    mFadeOutAnimation.cancel();
                    mButtonView.setAlpha(1f);
                }
            }

            mButtonView.findViewById(R.id.stop_button).startAnimation(zoomInAnimation);
            break;

        case MotionEvent.ACTION_UP:
            // Returning true from onTouch consumes the events, so the view's own click handling
            // never runs. A release without a drag therefore calls performClick itself to reach
            // onClick.
            if (!isDragging) {
                v.performClick();
            }
            // A tap without a move never reached the zoom-out, so the release undoes the press.
            mButtonView.findViewById(R.id.stop_button).startAnimation(zoomOutAnimation);

            if (isShowing && Feature.FAB_FADE_OUT) {
                mHandler.postDelayed(mFadeOutRunnable, 5000);
            }

            // Reset so the next press starts as a possible tap.
            isDragging = false;
            break;

        case MotionEvent.ACTION_MOVE:
            // The new position is the start position plus the raw finger displacement, clamped to
            // the screen. When a soft navigation bar exists, the bottom limit also subtracts its
            // estimated height.
            mButtonParams.x = startX + (int) (event.getRawX() - touchX);
            mButtonParams.y = startY + (int) (event.getRawY() - touchY);

            if (mButtonParams.x < 0) {
                mButtonParams.x = 0;
            }
            if (mButtonParams.y < 0) {
                mButtonParams.y = 0;
            }

            // keep stop button in window
            if (mButtonParams.x > mScreenWidth - thisWidth) {
                mButtonParams.x = mScreenWidth - thisWidth;
            }
            if (mButtonParams.y > mScreenHeight - thisHeight - (PackageUtil.isSupportSoftNavigationBar(mContext) ? mNavigatorBarHeight : 0)) {
                mButtonParams.y = mScreenHeight - thisHeight - (PackageUtil.isSupportSoftNavigationBar(mContext) ? mNavigatorBarHeight : 0);
            }

            // drag: distanceOffset > 50f or isDragging is true
            double distance = Math.sqrt((mButtonParams.x - startX) * (mButtonParams.x - startX) + (mButtonParams.y - startY) * (mButtonParams.y - startY));
            // Measured on the clamped position. From a start of (100, 200), a move to (130, 240)
            // gives exactly 50 and stays a tap, while (131, 240) gives about 50.6 and starts a
            // drag.
            if (distance > 50f && !isDragging) {
                isDragging = true;
            }

            // The window follows the finger only once dragging, so a slight wobble still counts as
            // a tap.
            if (isDragging) {
                mWindowManager.updateViewLayout(mButtonView, mButtonParams);
                if (isShowing && Feature.FAB_FADE_OUT) {
                    isFadeOut = false;
                }
            }

            // Every move event starts the zoom-out, so the enlargement from the press is undone as
            // soon as the finger moves.
            mButtonView.findViewById(R.id.stop_button).startAnimation(zoomOutAnimation);
            break;

        case MotionEvent.ACTION_OUTSIDE:
            // ACTION_OUTSIDE, delivered because of FLAG_WATCH_OUTSIDE_TOUCH, is reported as not
            // handled.
            return false;

        default:
            break;
        }

        return true;
    }

    /**
     * Shows total minutes and seconds against a fixed 10:00; for 75 seconds, m is 1 and s is 15,
     * giving "1:15/10:00". Minutes are the whole recordTime / 60, so 3600 seconds shows as 60:00,
     * and h appears only in the log. mTimerTextView must already be set by showView.
     */
    public void updateTimerText(int recordTime) {
        int h = recordTime / 60 / 60;
        int m = (recordTime / 60);
        int s = recordTime % 60;
        Dog.i(TAG, (h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s));

        String time = String.format(Locale.CHINA, "%01d:%02d/10:00", m, s);

        mTimerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        mTimerTextView.setText(time);
    }

    /**
     * Two single-stream pools with notification usage keep the start and stop sounds apart.
     * Loading is asynchronous, and the start sound plays from its load callback, so it sounds when
     * this object has been constructed and the load finishes.
     */
    private void initSoundPool() {
        mStartSoundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()).build();
        mStopSoundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()).build();

        try {
            mStartSoundPool.load(mContext, R.raw.record_start, 1);
            mStartSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    mStartSoundId = sampleId;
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
                // Volume 0.8 on both channels, priority 0, no loop, normal rate.
                mStartSoundPool.play(mStartSoundId, 0.8f, 0.8f, 0, 0, 1);
            }
            break;

        case RECORDING_STOP:
            if (mStopSoundId != -1) {
                Dog.i(TAG, "play sound (stop recording)");
                mStopSoundPool.play(mStopSoundId, 0.8f, 0.8f, 0, 0, 1);
            }
            break;

        default:
            break;
        }

    }

    private void playAnimation(int type) {
        // The press animations are rebuilt on every call; fill-after holds the 1.15 scale until
        // zoomOut returns it to 1.0.
        zoomInAnimation = new ScaleAnimation(1.0f, 1.15f, 1.0f, 1.15f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        zoomInAnimation.setDuration(400);
        zoomInAnimation.setFillAfter(true);

        zoomOutAnimation = new ScaleAnimation(1.15f, 1.0f, 1.15f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        zoomOutAnimation.setDuration(400);
        zoomOutAnimation.setFillAfter(true);

        switch (type) {
        case START_ANIMATION:
            // The four border edges animate in turn, right, down, left, then up, with offsets of
            // 0, 200, 400 and 600 ms and 200 ms each, so the sweep takes 800 ms.
            Animation animRight = AnimationUtils.loadAnimation(mContext, R.anim.right);
            animRight.setStartOffset(0);

            Animation animDown = AnimationUtils.loadAnimation(mContext, R.anim.down);
            animDown.setStartOffset(BORDER_ANIMATION_DURATION);

            Animation animLeft = AnimationUtils.loadAnimation(mContext, R.anim.left);
            animLeft.setStartOffset(BORDER_ANIMATION_DURATION * 2);

            Animation animUp = AnimationUtils.loadAnimation(mContext, R.anim.up);
            animUp.setStartOffset(BORDER_ANIMATION_DURATION * 3);

            animRight.setDuration(BORDER_ANIMATION_DURATION);
            animDown.setDuration(BORDER_ANIMATION_DURATION);
            animLeft.setDuration(BORDER_ANIMATION_DURATION);
            animUp.setDuration(BORDER_ANIMATION_DURATION);

            right.startAnimation(animRight);
            down.startAnimation(animDown);
            left.startAnimation(animLeft);
            up.startAnimation(animUp);

            // The button grows from 10% to full size in 500 ms, pivoting at its horizontal center
            // and bottom edge.
            Animation scaleAnimation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
            scaleAnimation.setDuration(500);
            mButtonView.findViewById(R.id.stop_button).startAnimation(scaleAnimation);
            break;

        default:
            break;
        }
    }

    /**
     * Answers the assistant while the overlay is shown. It reports the same screen state as STATE,
     * declines parameter filling, and keeps the last received state so that a cancel can be
     * answered.
     */
    BixbyApi.InterimStateListener mInterimStateListener = new BixbyApi.InterimStateListener() {

        private State savedState = null;

        @Override
        public ScreenStateInfo onScreenStatesRequested() {
            return new ScreenStateInfo("BixbyRecordScreen");
        }

        @Override
        public boolean onParamFillingReceived(ParamFilling paramFilling) {
            return false;
        }

        @Override
        public void onStateReceived(State pathRuleState) {
            String stateId = pathRuleState.getStateId();
            String ruleId = pathRuleState.getRuleId();

            Dog.i(TAG + ".Bixby", "onStateReceived, " + String.format("stateId -> %s, ruleId: %s", stateId, ruleId));

            savedState = pathRuleState;

            // Only the video-preview state acts: it stops recording the way a tap does, then
            // answers with a spoken message and success. Other states are only saved.
            switch (stateId) {
            case "BixbyScreenVideoPreview":
                playSound(SoundType.RECORDING_STOP);
                mContext.startService(stopService);
                mBixby.requestNlg(R.string.ScreenRecorder_2_2);
                mBixby.sendResponse(true);
                break;

            default:
                break;
            }
        }

        @Override
        public void onRuleCanceled(String ruleId) {
            Dog.i(TAG + ".Bixby", "PathRule is canceled: " + ruleId);

            // path rule was canceled while a state was pending
            if (ruleId == null && savedState != null) {
                mBixby.sendResponse(false);
                savedState = null;
            }
        }

    };

    /**
     * Fades the button from full opacity to 0.3 over two seconds. isFadeOut is set when the
     * animation starts, and that flag lets a press or removeView cancel it.
     */
    Runnable mFadeOutRunnable = new Runnable() {
        public void run() {
            Dog.i(TAG, "floating button fade out...");
            mButtonView.setAlpha(1f);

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
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            mFadeOutAnimation.start();
        }
    };

    protected void getScreenInfo() {
        // Width comes from the display metrics, but height is replaced by the real display size,
        // which includes any navigation bar. The navigator figure in the log is the difference
        // between the two.
        mWindowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        mScreenDpi = dm.densityDpi;

        Point p = new Point();
        mWindowManager.getDefaultDisplay().getRealSize(p);
        mScreenHeight = p.y;

        // The navigation bar height is estimated as twice the status bar height. If the platform
        // dimension is not found, both keep their previous values, which are zero on the first
        // call.
        final int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            mStatusBarHeight = mContext.getResources().getDimensionPixelSize(resourceId);
            mNavigatorBarHeight = mStatusBarHeight * 2;
        }
        Dog.i(TAG, "getScreenInfo: " + mScreenWidth + "w * " + mScreenHeight + "h, @" + mScreenDpi + "dpi, status bar: " + mStatusBarHeight + ", navigator bar: " + (mScreenHeight - dm.heightPixels));
    }

}
