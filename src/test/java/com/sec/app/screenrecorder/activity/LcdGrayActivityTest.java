/*
 * Checks that both voice-command actions resolve to LcdGrayActivity through the manifest and that
 * the activity, once run, logs its handling line under the app's tag and finishes at once.
 */
package com.sec.app.screenrecorder.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LcdGrayActivityTest {
    @Test
    public void voiceCommandsOpenLcdGrayActivityWhichLogsAndFinishes() {
        for (String action : new String[] {"android.intent.action.VOICE_COMMAND",
                "android.speech.action.VOICE_SEARCH_HANDS_FREE"}) {
            Intent intent = new Intent(action);
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertEquals(LcdGrayActivity.class.getName(), info.activityInfo.name);
            // Clearing the log on each pass makes the match prove that this launch wrote the line,
            // not the previous pass.
            ShadowLog.clear();
            Activity activity = Robolectric.buildActivity(LcdGrayActivity.class, intent).setup().get();
            assertTrue(activity.isFinishing());
            assertTrue(ShadowLog.getLogsForTag("JDog->").stream()
                    .anyMatch(l -> l.msg.contains("[LcdGrayActivity] onCreate ==> to handle ACTION_VOICE_COMMAND")));
        }
    }
}
