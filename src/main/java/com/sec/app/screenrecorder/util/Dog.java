/*
 * Routes app logging to android.util.Log under the single tag "JDog->", moving each caller's tag
 * into the message text. Each level has an on/off flag, and w, i and v also skip tags found in
 * IGNORE_TAG_LIST. The e and d methods can print stack frames after the message.
 */
package com.sec.app.screenrecorder.util;

import android.util.Log;

public class Dog {

    private static final String TAG = "JDog->";
    private static final String DEBUG_TRACE_TAG = "LauncherActivity";
    private static final int VERBOSE = 1;
    private static final int INFO = 2;
    private static final int DEBUG = 3;
    private static final int WARN = 4;
    private static final int ERROR = 5;
    /**
     * All level flags start true. e and d print their stack frames even when their flag is false.
     */
    private static boolean E_FLAG = true;
    private static boolean W_FLAG = true;
    private static boolean I_FLAG = true;
    private static boolean D_FLAG = true;
    private static boolean V_FLAG = true;
    // Tags whose w/i/v messages are not logged
    private static final String[] IGNORE_TAG_LIST = {
            "",
            "",
            "",
    };

    private static boolean inIgnoreList(String tag) {
        for (int i = 0; i < IGNORE_TAG_LIST.length; i++) {
            if (IGNORE_TAG_LIST[i].equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the exception's text, then every frame of its own stack trace directly under the tag. e
     * must not be null, since getStackTrace is called on it.
     */
    public static void e(String tag, Exception e) {
        String msg = String.valueOf(e);
        if (E_FLAG) {
            log(ERROR, tag, msg);
        }
        StackTraceElement[] otherStacks = e.getStackTrace();
        if (e.getStackTrace().length > 0) {
            for (int j = 0; j < otherStacks.length; j++) {
                Log.e(TAG, "\tat " + otherStacks[j].toString());
            }
        }
    }

    /*
    * Logs an error and, if requested, the app's frames of the current stack
    */
    public static void e(String tag, String msg, boolean isShowTrace) {
        if (E_FLAG) {
            log(ERROR, tag, msg);
        }
        if (isShowTrace) {
            StackTraceElement[] currentStacks = Thread.currentThread().getStackTrace();
            // Walks from the outermost frame inward and prints only frames from app packages. It
            // leaves out Dog and CrashHandler so the logger itself does not show, and the printed
            // number is the frame's index in the array.
            for (int i = currentStacks.length - 1; i >= 0; i--) {
                if (currentStacks[i].toString().startsWith("com.sec.app.screenrecorder") &&
                   !currentStacks[i].toString().startsWith(Dog.class.getName()) &&
                   !currentStacks[i].toString().startsWith(CrashHandler.class.getName())) {
                    Log.e(TAG, "\t" + i + ": " + currentStacks[i]);
                }
            }
        }
    }

    public static void w(String tag, String msg) {
        if (W_FLAG && !inIgnoreList(tag)) {
            log(WARN, tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (I_FLAG && !inIgnoreList(tag)) {
            log(INFO, tag, msg);
        }
    }

    public static void i(String fileName, String methodName, String msg) {
        if (I_FLAG && !inIgnoreList(fileName)) {
            // The tag becomes "fileName.methodName", but the ignore check looks only at fileName.
            log(INFO, fileName + "." + methodName, msg);
        }
    }

    /*
    * Logs a debug message followed by the app's frames of the current stack
    */
    public static void d(String tag, String msg) {
        // Unlike e, the frame dump here always runs, and only Dog's own frames are excluded.
        StackTraceElement[] currentStacks = Thread.currentThread().getStackTrace();
        if (D_FLAG) {
            log(DEBUG, tag, msg);
        }
        for (int i = currentStacks.length - 1; i >= 0; i--) {
            if (currentStacks[i].toString().startsWith("com.sec.app.screenrecorder") && !currentStacks[i].toString().startsWith("com.sec.app.screenrecorder.util.Dog")) {
                    Log.d(TAG, "\t" + i + ": " + currentStacks[i]);
            }
        }
    }

    public static void v(String tag, String msg) {
        if (V_FLAG && !inIgnoreList(tag)) {
            log(VERBOSE, tag, msg);
        }
    }

    private static void log(int logCode, String tag, String msg) {
        StringBuilder sb = new StringBuilder();
        // Only a tag equal to DEBUG_TRACE_TAG gets the real thread id. For example, i("Analytics",
        // "x") logs "[0][Analytics] x" at info level.
        String threadId = tag.equals(DEBUG_TRACE_TAG) ? ("" + Thread.currentThread().getId()) : "0";
        sb.append("[" + threadId + "]");
        sb.append("[" + tag + "] ");
        sb.append(msg);
        // A logCode outside the five constants matches no case and logs nothing.
        switch (logCode) {
            case VERBOSE:
                Log.v(TAG, sb.toString());
                break;
            case INFO:
                Log.i(TAG, sb.toString());
                break;
            case DEBUG:
                Log.d(TAG, sb.toString());
                break;
            case WARN:
                Log.w(TAG, sb.toString());
                break;
            case ERROR:
                Log.e(TAG, sb.toString());
                break;
        }
    }
}
