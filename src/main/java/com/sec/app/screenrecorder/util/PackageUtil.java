/*
 * Startup and environment checks for the recorder. init sets static Feature flags and can rewrite
 * the Constant editor package and class that MediaUtil's edit action relies on, so it must run
 * before notifications are built. init also migrates older numeric preference values to named ones
 * once. The other static helpers query package, service, process and device properties. A shared
 * static stack tracks live activities so they can all be finished together.
 */
package com.sec.app.screenrecorder.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SemSystemProperties;

import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.common.Feature;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Stack;

public class PackageUtil {

    private static final String TAG = PackageUtil.class.getSimpleName();
    /**
     * Created on the first addActivity; until then removeActivity and finishAllActivity do
     * nothing.
     */
    private static Stack<Activity> mActivityStack;

    public static void init(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite")) {
            Dog.i(TAG,  "this is a SEL_Lite device");
            Feature.sIsSamsungSepLiteFramework = true;
        } else {
            Dog.i(TAG,  "this is NOT a SEL_Lite device");
            Feature.sIsSamsungSepLiteFramework = false;
        }

        // The default editor package is preferred. If it is absent, the trim package is used and
        // both Constant fields are rewritten to point at it. If neither exists,
        // SUPPORT_VIDEO_EDITOR keeps its prior value.
        if (isPackageAvailable(pm,Constant.VIDEO_EDITOR_PACKAGE_NAME)) {
            Dog.i(TAG, "editor: " + Constant.VIDEO_EDITOR_PACKAGE_NAME);
            Feature.SUPPORT_VIDEO_EDITOR = true;
        } else if (isPackageAvailable(pm, "com.samsung.app.newtrim")) {
            Dog.i(TAG, "editor: " + "com.samsung.app.newtrim");
            Feature.SUPPORT_VIDEO_EDITOR = true;
            Constant.VIDEO_EDITOR_PACKAGE_NAME = "com.samsung.app.newtrim";
            Constant.VIDEO_EDITOR_CLASS_NAME = "com.samsung.app.newtrim.trimactivity.TrimActivity";
        }

        SharePreference preference = SharePreference.getInstance();
        // A missing stored version uses the default 100000000, which is below the threshold, so a
        // fresh install also runs the migration.
        int currentVersionCode = Integer.valueOf(preference.loadStringState(context, "version_code", "100000000"));
        if (currentVersionCode < 400600000) {
            try {
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                Dog.i(TAG, "version: " + pkgInfo.versionName + ", transforming parameters...");
                String storedSoundType = preference.loadStringState(context, "record_sound", "0");
                String storedVideoQuality = preference.loadStringState(context, "video_quality", "0");
                // Sound type "0" becomes "mute", "1" becomes "system_sound" and any other value
                // becomes "all_sounds_with_mic". Quality "0", "1" and others map to "high",
                // "medium" and "low" the same way.
                preference.saveStringState(context, "record_sound", storedSoundType.equals("0") ? "mute" : (storedSoundType.equals("1") ? "system_sound" : "all_sounds_with_mic"));
                preference.saveStringState(context, "video_quality", storedVideoQuality.equals("0") ? "high" : (storedVideoQuality.equals("1") ? "medium" : "low"));
                // Saving the current version code marks the migration done, so later launches skip
                // this block while that code is at or above the threshold.
                preference.saveStringState(context, "version_code", String.valueOf(pkgInfo.getLongVersionCode()));
                Dog.i(TAG, "transformation done, save version code: " + String.valueOf(pkgInfo.getLongVersionCode()));
            } catch (PackageManager.NameNotFoundException ex) {
                Dog.e(TAG, ex.getMessage(), false);
            }
        }
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 40 running services are examined, and each is matched by exact class name.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(40);
        boolean isServiceRunning = false;
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).service.getClassName().equals(serviceClassName)) {
                isServiceRunning = true;
                break;
            }
        }

        Dog.i(TAG, "Service is " + (isServiceRunning ? "running" : "not running"));
        return isServiceRunning;
    }

    public static boolean isSystemUid(Context context) {
        boolean isGotUid = false;

        try {
            // A package lookup failure is logged and treated as not the system UID.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.MATCH_UNINSTALLED_PACKAGES);
            // 1000 is the system uid
            if (ai.uid == android.os.Process.SYSTEM_UID) {
                isGotUid = true;
            } else {
                Dog.w(TAG, "uid = " + ai.uid);
                isGotUid = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Dog.e(TAG, e);
            isGotUid = false;
        }

        return isGotUid;
    }

    public static boolean isModel(String modelName) {
        boolean isOK = false;

        String productName = SemSystemProperties.get("ro.product.name");
        // Substring match, so a modelName that is part of a longer product name also returns true.
        if (productName != null && productName.contains(modelName))
            isOK = true;

        Dog.i(TAG, "Product name: " + productName);
        return isOK;
    }

    public static boolean isFolderModel(Context context) {
          PackageManager pm = context.getPackageManager();
          if (pm == null) {
              return false;
          }

          return pm.hasSystemFeature("com.sec.feature.folder_type");
      }

    public static boolean isSupportSoftNavigationBar(Context context) {
        boolean hasNavigationBar = false;

        // getIdentifier returns 0 when the framework resource does not exist, leaving the result
        // false.
        int resourceId = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId > 0) {
            hasNavigationBar = context.getResources().getBoolean(resourceId);
        }

        Dog.i(TAG, "support virtual navigation bar: " + hasNavigationBar);
        return hasNavigationBar;
    }

    /**
     * Reads the non-public processState field by reflection and returns the name of the first
     * process that is foreground or more important, has reason code 0 and has state 2. Returns
     * null when no process matches, when the list is null, or when any exception occurs, including
     * a missing field.
     */
    public static String getRunningTopProcess(Context context) {
        try {
            Field processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes == null) {
                return null;
            }

            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // process state 2 is the top activity state
                if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.importanceReasonCode == 0
                        && processStateField.getInt(process) == 2) {
                    return process.processName;
                }
            }
        } catch (Exception e) {
            Dog.e(TAG, e.getMessage(), true);
        }

        return null;
    }

    public static boolean isPackageAvailable(PackageManager pm, String packageName) {
        boolean exists = false;
        try {
            // Only the lookup's success matters; the returned info is discarded.
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            exists = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return exists;
    }

    public static boolean isClassAvailable(String className) {
        boolean isExist = true;
        try {
           // Class.forName also initializes the class when it is found; any exception during
           // loading counts as not available.
           Class.forName(className);
        } catch (Exception e) {
            Dog.w(TAG, "class (" + className + ") not found!");
            isExist = false;
        }

        return isExist;
    }

    public static void addActivity(Activity activity) {
        if (mActivityStack == null) {
            mActivityStack = new Stack<Activity>();
        }
        // The same activity can be added more than once; removeActivity removes only one
        // occurrence per call.
        mActivityStack.add(activity);
    }

    public static void removeActivity(Activity activity) {
        if (mActivityStack == null) return;
        mActivityStack.remove(activity);
    }

    public static void finishAllActivity() {
        if (mActivityStack == null) return;
        // finish() only requests finishing; the stack is cleared right after, regardless of when
        // each activity is destroyed.
        for (Activity activity : mActivityStack) {
            if (activity != null) {
                activity.finish();
                Dog.i(TAG, activity + " is finished.");
            }
        }

        mActivityStack.clear();
    }
}
