/*
 * Checks what reaches the analytics sender by reading the "send ..." lines logged under the tag
 * "SamsungAnalytics" through ShadowLog. Sending is held back until the disclaimer is agreed to,
 * and setting logs are limited by the time stored in "sa_send_log_date".
 */
package com.sec.app.screenrecorder.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.activity.CrashPageActivity;
import com.sec.app.screenrecorder.activity.DisclaimerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> sent() {
        // Keeps only send lines and clears the log, so each call sees just what was sent since the
        // previous call.
        List<String> out = ShadowLog.getLogsForTag("SamsungAnalytics").stream()
                .map(l -> l.msg).filter(m -> m.startsWith("send ")).collect(Collectors.toList());
        ShadowLog.clear();
        return out;
    }

    private void settingLog() {
        Analytics.sendSettingLog(app, "show_touches", "true", "record_sound", "mute", "video_quality", "high");
    }

    @Test
    public void logsAreSentOnlyAfterTheDisclaimerIsAgreed() {
        Activity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        Analytics.sendEventLog("Start_recording_video_screenshot");
        // Before agreement, an event log produces no send line at all.
        assertEquals(List.of(), sent());

        // Clicking button_right counts as agreement; after that, the screen view, the event and
        // the setting pairs are sent in call order, with the settings kept in argument order.
        disclaimer.findViewById(R.id.button_right).performClick();
        Robolectric.buildActivity(CrashPageActivity.class).setup();
        Analytics.sendEventLog("Start_recording_video_screenshot");
        settingLog();
        assertEquals(List.of("send {type=screenView, screenView=CrashPageActivity}",
                "send {type=event, eventName=Start_recording_video_screenshot}",
                "send {type=setting, show_touches=true, record_sound=mute, video_quality=high}"), sent());
    }

    @Test
    public void settingLogIsSentAtMostOncePerDay() {
        // Storing show_legal_info_page as false lets logs through without opening the disclaimer
        // screen.
        SharePreference.getInstance().saveBooleanState(app, "show_legal_info_page", false);
        settingLog();
        settingLog();
        assertEquals(1, sent().size());
        long last = SharePreference.getInstance().loadLongState(app, "sa_send_log_date", 0);
        // Moves the stored time back by 24 hours plus 1 ms (86,400,001 ms), which makes the next
        // setting log due again.
        SharePreference.getInstance().saveLongState(app, "sa_send_log_date", last - 24 * 3600 * 1000L - 1);
        settingLog();
        assertEquals(1, sent().size());
    }
}
