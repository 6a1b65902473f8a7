/*
 * Checks PackageUtil.init, which reads installed packages and system features to set static flags
 * in Feature and Constant, and migrates stored settings based on "version_code". These statics
 * live for the whole JVM, so their original values are captured in fields and restored after each
 * test. freshProcess resets the editor fields to their starting values before detection runs.
 */
package com.sec.app.screenrecorder.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.common.Feature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PackageUtil.init is called again, as ScreenApplication's start does, after the device is set up. */
@RunWith(RobolectricTestRunner.class)
public class PackageUtilTest {
    private static final String VEPRELOAD = "com.sec.android.app.vepreload";
    private static final String TRIM = "com.samsung.app.newtrim";
    private static final String VEPRELOAD_CLASS = VEPRELOAD + ".activity.SimpleVideoEditActivity";
    private final Application app = RuntimeEnvironment.getApplication();
    private final boolean lite = Feature.sIsSamsungSepLiteFramework;
    private final boolean editor = Feature.SUPPORT_VIDEO_EDITOR;
    private final String editorPackage = Constant.VIDEO_EDITOR_PACKAGE_NAME;
    private final String editorClass = Constant.VIDEO_EDITOR_CLASS_NAME;
    private final SharedPreferences prefs = app.getSharedPreferences(SharePreference.PREFERENCES_SETTING, 0);

    @After
    public void restore() {
        Feature.sIsSamsungSepLiteFramework = lite;
        Feature.SUPPORT_VIDEO_EDITOR = editor;
        Constant.VIDEO_EDITOR_PACKAGE_NAME = editorPackage;
        Constant.VIDEO_EDITOR_CLASS_NAME = editorClass;
    }

    private static void freshProcess() {
        // Editor support off, with package and class set to the vepreload names, is the starting
        // point the assertions in the first test assume.
        Feature.SUPPORT_VIDEO_EDITOR = false;
        Constant.VIDEO_EDITOR_PACKAGE_NAME = VEPRELOAD;
        Constant.VIDEO_EDITOR_CLASS_NAME = VEPRELOAD_CLASS;
    }

    private void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void initMarksLiteFrameworkAndPicksEditor() {
        // With no editor package and no lite feature, both flags stay false and the vepreload name
        // is kept.
        freshProcess();
        PackageUtil.init(app);
        assertFalse(Feature.sIsSamsungSepLiteFramework);
        assertFalse(Feature.SUPPORT_VIDEO_EDITOR);
        assertEquals(VEPRELOAD, Constant.VIDEO_EDITOR_PACKAGE_NAME);

        // With only the trim package installed, editor support turns on and both package and class
        // switch to trim's.
        install(TRIM);
        PackageUtil.init(app);
        assertTrue(Feature.SUPPORT_VIDEO_EDITOR);
        assertEquals(TRIM, Constant.VIDEO_EDITOR_PACKAGE_NAME);
        assertEquals("com.samsung.app.newtrim.trimactivity.TrimActivity", Constant.VIDEO_EDITOR_CLASS_NAME);

        // Trim is still installed from the step above, so with both editors and the lite feature
        // present, vepreload is chosen.
        freshProcess();
        install(VEPRELOAD);
        shadowOf(app.getPackageManager()).setSystemFeature("com.samsung.feature.samsung_experience_mobile_lite", true);
        PackageUtil.init(app);
        assertTrue(Feature.sIsSamsungSepLiteFramework);
        assertTrue(Feature.SUPPORT_VIDEO_EDITOR);
        assertEquals(VEPRELOAD, Constant.VIDEO_EDITOR_PACKAGE_NAME);
        assertEquals(VEPRELOAD_CLASS, Constant.VIDEO_EDITOR_CLASS_NAME);
    }

    @Test
    public void initMigratesOldValuesOnce() {
        // Each row gives an old stored value and the expected sound and quality: "0" gives
        // mute/high, "1" gives system_sound/medium, and "7" gives all_sounds_with_mic/low.
        String[][] cases = {{"0", "mute", "high"}, {"1", "system_sound", "medium"},
                {"7", "all_sounds_with_mic", "low"}};
        for (String[] c : cases) {
            // Removing version_code makes every round look like an old install, so the migration
            // runs each time.
            prefs.edit().remove("version_code").putString("record_sound", c[0])
                    .putString("video_quality", c[0]).commit();
            PackageUtil.init(app);
            assertEquals(c[1], prefs.getString("record_sound", null));
            assertEquals(c[2], prefs.getString("video_quality", null));
        }
        // Once version_code holds the current code, a further init leaves the new-style values
        // untouched.
        assertEquals("400600000", prefs.getString("version_code", null));
        prefs.edit().putString("record_sound", "mute").putString("video_quality", "medium").commit();
        PackageUtil.init(app);
        assertEquals("mute", prefs.getString("record_sound", null));
        assertEquals("medium", prefs.getString("video_quality", null));
    }
}
