package com.samsung.android.sdk.bixby2.action;

/**
 * Receives the result of an action that {@link ActionHandler#executeAction} ran.
 */
public interface ResponseCallback {
    /**
     * @param result the JSON text that reports the outcome of the action.
     */
    void onComplete(String result);
}
