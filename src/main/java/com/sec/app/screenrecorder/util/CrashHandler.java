/*
 * Catches uncaught exceptions app-wide, writes a crash report to disk and shuts the app down. init
 * saves the previous default handler and installs this singleton. On a crash, handleException logs
 * the stack trace and fills mCrashInfo with package version and Build fields. It then writes those
 * entries and the trace to a timestamped .log file in mLogFolder, and safeExit stops recording
 * work and kills the process. sendPreviousReportsToServer later walks those files in name order,
 * but a file is deleted only when postReport returns true.
 */
package com.sec.app.screenrecorder.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.sec.app.screenrecorder.ScreenApplication;
import com.sec.app.screenrecorder.activity.CrashPageActivity;
import com.sec.app.screenrecorder.common.Constant;
import com.sec.app.screenrecorder.common.Feature;
import com.sec.app.screenrecorder.encoder.RecordingThreadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CrashHandler";

    private static final String VERSION_NAME = "versionName";
    private static final String VERSION_CODE = "versionCode";
    private static final String CRASH_REPORTER_EXTENSION = ".log";

    // HIDE_CRASH_FOLDER picks the dot-prefixed name.
    private final File mLogFolder = new File(Constant.APP_FOLDER, (Feature.HIDE_CRASH_FOLDER ? "/.crash" : "/crash"));

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static CrashHandler mCrashHandler;
    ScreenApplication application;
    /**
     * Filled by collectCrashDeviceInfo and read by saveCrashInfoToFile. If collection runs again,
     * keys are overwritten rather than duplicated.
     */
    private Map<String, String> mCrashInfo = new HashMap<String, String>();

    private CrashHandler(ScreenApplication application) {
        this.application = application;
    }

    /**
     * The first call creates the instance with its argument. Later calls return that instance and
     * ignore the application they pass.
     */
    public static CrashHandler getInstance(ScreenApplication application) {
        if (mCrashHandler == null) {
            mCrashHandler = new CrashHandler(application);
        }
        return mCrashHandler;
    }

    public void init() {
        // The previous handler is read before this one is installed, because reading it afterwards
        // would return this object.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException always returns true, so the else branch decides. For a non-null
        // exception, safeExit has already called System.exit, which does not return, so delegation
        // to the saved handler is reached only with a null exception.
        if (!handleException(thread, ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else if (mDefaultHandler != null){
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * The order matters: the report file needs mCrashInfo filled first, and safeExit ends the
     * process. A null exception skips every step.
     */
    private boolean handleException(Thread thread, Throwable ex) {
        if (ex != null) {
            printCrashInfo(thread, ex);
            collectCrashDeviceInfo();
            saveCrashInfoToFile(ex);
            safeExit();
        }
        return true;
    }

    /**
     * Renders the stack trace into memory as UTF-8 and logs it with the app-frame trace option. If
     * encoding fails, info stays null and the text "null" is logged.
     */
    private void printCrashInfo(Thread thread, Throwable ex) {
        String info = null;
        ByteArrayOutputStream baos = null;
        PrintStream printStream = null;
        try {
            baos = new ByteArrayOutputStream();
            printStream = new PrintStream(baos, false, "UTF-8");
            ex.printStackTrace(printStream);
            byte[] data = baos.toByteArray();
            info = new String(data,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (printStream != null) {
                    printStream.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Dog.e(TAG, info, true);
    }

    public void collectCrashDeviceInfo() {
        try {
            PackageManager packageManager = application.getPackageManager();
            // A NameNotFoundException here only drops the two version entries; the Build fields
            // below are still collected.
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                mCrashInfo.put(VERSION_NAME, packageInfo.versionName == null ? "not set" : packageInfo.versionName);
                mCrashInfo.put(VERSION_CODE, "" + packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Dog.i(TAG, "Error while collect package info" + e);
        }
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // Build fields are static, so get(null) reads them. A field whose value is null
                // makes toString throw, and that is caught per field so the loop goes on.
                mCrashInfo.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Dog.e(TAG, "Error while collect crash info:" + e,false);
            }
        }
    }

    private void saveCrashInfoToFile(Throwable ex) {
        // If the folder can't be created, no report is written.
        if (!mLogFolder.exists()) {
            if(!mLogFolder.mkdirs()) {
                Dog.e(TAG, "Failed to create crash directory " ,false);
                return;
            } else {
                Dog.i(TAG, "Crash directory created");
            }
        }
        StringBuffer sbCrashInfo = new StringBuffer();
        // Report layout: one key=value line per collected entry in HashMap iteration order, then a
        // dashed separator, then the stack traces.
        for (Map.Entry<String, String> entry : mCrashInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sbCrashInfo.append(key + "=" + value + "\n");
        }
        sbCrashInfo.append("\n-----------------------------------------------------------------------\n");
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        // Each cause in the chain is printed after the main trace, stopping at the first throwable
        // that has no cause.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String result = info.toString();
        printWriter.close();
        sbCrashInfo.append(result);
        FileOutputStream fos = null;
        try {
            // A fixed locale keeps the formatted text independent of the device locale. Names take
            // the form crash_<MODEL>_yyyy-MM-dd_HH:mm:ss.log.
            SimpleDateFormat formatter = new SimpleDateFormat("_yyyy-MM-dd_HH:mm:ss", Locale.CHINA);
            String time = formatter.format(new Date());
            String fileName = "crash_" + Build.MODEL + time + CRASH_REPORTER_EXTENSION;
            fos = new FileOutputStream(mLogFolder.getAbsoluteFile() + File.separator + fileName);
            fos.write(sbCrashInfo.toString().getBytes("UTF-8"));
            fos.close();
        } catch (Exception e) {
            Dog.e(TAG, "an error occurs while writing report file\n" + e.getMessage(), false);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    public void sendPreviousReportsToServer() {
        Dog.i(TAG, "sendPreviousReportsToServer");

        sendCrashReportsToServer();
    }

    private void sendCrashReportsToServer() {
        String[] crFiles = getCrashReportFiles();
        // list returns null when the folder is missing or cannot be read, and that case is treated
        // the same as having no files.
        if (crFiles != null && crFiles.length > 0) {
            // Sorting by name groups files by model. Because the timestamp fields are zero-padded
            // and ordered from year to second, each model's reports come oldest first.
            TreeSet<String> sortedFiles = new TreeSet<String>();
            sortedFiles.addAll(Arrays.asList(crFiles));
            for (String fileName : sortedFiles) {
                File cr = new File(mLogFolder, fileName);
                // Deletion follows only a true result, so any report that is not posted stays for
                // the next call.
                boolean isSendToServer = postReport(cr);
                if (isSendToServer) {
                    if (!cr.delete()) {
                        Dog.e(TAG, "crash file can not be deleted!!", false);
                    }
                }
            }
        }
    }

    private String[] getCrashReportFiles() {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(CRASH_REPORTER_EXTENSION);
            }
        };
        return mLogFolder.list(filter);
    }

    private boolean postReport(File file) {
        Dog.i(TAG, "post crash report file: " + file.toString());
        // Reports are kept locally only; nothing is uploaded.
        return false;
    }

    /**
     * Static so it can run without the singleton. It takes the application context from
     * ScreenApplication rather than the stored application.
     */
    public static void safeExit() {
        Dog.i(TAG, "clean unfinished job...");
        Context c = ScreenApplication.getAppContext();

        if (PackageUtil.isServiceRunning(c, RecordingThreadService.class.getName())) {
            Dog.i(TAG, "stop RecordingThreadService...");
            c.stopService(new Intent(c, RecordingThreadService.class));
        }

        // Turns the system show_touches setting back off only when it is on, so a crash does not
        // leave touch markers showing.
        if (Settings.System.getInt(c.getContentResolver(), "show_touches", 0) == 1) {
            Settings.System.putInt(c.getContentResolver(), "show_touches", 0);
        }

        if (Feature.ENABLE_CRASH_PAGE) {
            Intent intent = new Intent(c, CrashPageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        }

        c.sendBroadcast(new Intent("com.sec.app.screenrecorder.off"));
        
        try {
            // A one-second pause separates the notifications above from finishing activities and
            // killing the process. An interrupt is only logged, and shutdown continues.
            Thread.sleep(1000);
        } catch (Exception e) {
            Dog.e(TAG, e);
        }

        PackageUtil.finishAllActivity();
        Dog.e(TAG, "kill myself!", false);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static void triggerCrash() {
        Dog.e(TAG, "EXCEPTION TEST!!!", false);
        // Throws on purpose so the whole handler path, from uncaughtException through safeExit,
        // can be exercised.
        throw new NullPointerException();
    }
}
