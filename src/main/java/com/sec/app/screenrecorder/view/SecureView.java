/*
 * Shows a Presentation dialog on the given Display that inflates the presentation layout, makes
 * its no-camera text pulse in opacity, and logs when dismissed.
 */
package com.sec.app.screenrecorder.view;

import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.util.Dog;

public class SecureView extends Presentation {
    private static final String TAG = SecureView.class.getSimpleName();

    public SecureView(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation);
        // Opacity goes from fully opaque down to half over each one-second run.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(1.0f, 0.5f);
        fadeInAnimation.setDuration(1000);
        // REVERSE mode plays alternate runs backwards, so the text pulses; the first run plus 1000
        // repeats lasts about 1001 seconds.
        fadeInAnimation.setRepeatCount(1000);
        fadeInAnimation.setRepeatMode(Animation.REVERSE);
        TextView tv = findViewById(R.id.no_camera_text);
        tv.startAnimation(fadeInAnimation);
        // Dismissal only writes a log entry.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Dog.i(TAG, "onDismiss");

            }
        });
    }

}
