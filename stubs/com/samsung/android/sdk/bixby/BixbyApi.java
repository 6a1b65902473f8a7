// Stand-in for the voice assistant's SDK (the assistant is a host app that is not part of this
// project): keeps the listener the app sets, so the host side (tests) can read it by reflection and
// deliver a State to it, and logs everything the app sends back.
package com.samsung.android.sdk.bixby;

import android.util.Log;

import com.samsung.android.sdk.bixby.data.NlgRequestInfo;
import com.samsung.android.sdk.bixby.data.ParamFilling;
import com.samsung.android.sdk.bixby.data.ScreenStateInfo;
import com.samsung.android.sdk.bixby.data.State;

public class BixbyApi {
    private static final String TAG = "BixbyApi";

    private static BixbyApi sInstance;

    /** Read by the host side (tests) through reflection. */
    private volatile InterimStateListener mInterimStateListener;

    public enum ResponseResults {
        STATE_SUCCESS,
        STATE_FAILURE
    }

    public enum NlgParamMode {
        NONE
    }

    public interface InterimStateListener {
        ScreenStateInfo onScreenStatesRequested();

        boolean onParamFillingReceived(ParamFilling paramFilling);

        void onRuleCanceled(String ruleId);

        void onStateReceived(State state);
    }

    private BixbyApi() {
    }

    public static synchronized BixbyApi getInstance() {
        if (sInstance == null) {
            sInstance = new BixbyApi();
        }
        return sInstance;
    }

    public void setInterimStateListener(InterimStateListener listener) {
        mInterimStateListener = listener;
    }

    public void clearInterimStateListener() {
        mInterimStateListener = null;
    }

    public void logEnterState(String stateId) {
        Log.i(TAG, "enter state " + stateId);
    }

    public void logExitState(String stateId) {
        Log.i(TAG, "exit state " + stateId);
    }

    public void sendResponse(ResponseResults result) {
        Log.i(TAG, "response " + (result == null ? null : result.name()));
    }

    public void requestNlg(NlgRequestInfo info, NlgParamMode mode) {
        Log.i(TAG, "nlg request " + info + ", mode " + mode);
    }
}
