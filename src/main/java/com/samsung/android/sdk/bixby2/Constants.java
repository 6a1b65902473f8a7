package com.samsung.android.sdk.bixby2;

public class Constants {
    /**
     * Keys of the key-value pairs in the Bundle that carries the result of an action execution.
     */
    public static class Result{
        public static final String KEY_ACTION_RESULT = "result";
    }
}
