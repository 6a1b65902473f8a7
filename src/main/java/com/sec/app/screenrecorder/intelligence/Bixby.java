/*
 * Wraps the Bixby SDK for the screen recorder. A device feature flag decides once whether the SDK
 * instance is fetched. When it is not, every method that reaches the SDK does nothing, but logging
 * still happens. Callers queue result parameters with addNlgResultParam, then requestNlg looks up
 * the screen request for a resource id through NlgManager, appends the queued parameters and sends
 * it. The queue is emptied after each requestNlg whether or not a request was found, so parameters
 * never carry over to the next request.
 */
package com.sec.app.screenrecorder.intelligence;

import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.NlgRequestInfo;
import com.sec.app.screenrecorder.util.Dog;

import java.util.ArrayList;
import java.util.List;

public class Bixby {
    private static final String TAG = Bixby.class.getSimpleName();

    /**
     * Read once when the class loads; false leaves mBixbyApi null for every instance.
     */
    public static final boolean SUPPORTED =
            SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_COMMON_SUPPORT_BIXBY");

    private BixbyApi mBixbyApi;

    // List<NlgParam>, pending key-val pair of parameters to be sent to Bixby
    // reflect result action parameter
    private List<NlgParam> mResultParamList = null;

    public Bixby() {
        if (SUPPORTED) {
            mBixbyApi = BixbyApi.getInstance();
        }
    }

    public void setInterimStateListener(BixbyApi.InterimStateListener listener) {
        if (mBixbyApi != null) {
            // The old listener is cleared first, so only the given one stays registered.
            mBixbyApi.clearInterimStateListener();
            mBixbyApi.setInterimStateListener(listener);
        }
    }

    public void logEnterState(final String stateId) {
        Dog.i(TAG, "logEnterState: " + stateId);
        if (mBixbyApi != null) {
            mBixbyApi.logEnterState(stateId);
        }
    }

    public void logExitState(final String stateId) {
        Dog.i(TAG, "logExitState: " + stateId);
        if (mBixbyApi != null) {
            // Leaving a state also drops the interim listener set earlier.
            mBixbyApi.clearInterimStateListener();
            mBixbyApi.logExitState(stateId);
        }
    }

    public void sendResponse(boolean isSuccess) {
        Dog.i(TAG, "sendResponse: " + (isSuccess ? "SUCCESS" : "FAILURE"));
        if (mBixbyApi != null) {
            if (isSuccess) {
                mBixbyApi.sendResponse(BixbyApi.ResponseResults.STATE_SUCCESS);
            } else {
                mBixbyApi.sendResponse(BixbyApi.ResponseResults.STATE_FAILURE);
            }
        }
    }

    public void requestNlg(final int nlgGroupId) {
        NlgRequestInfo nlgRequestInfo = NlgManager.getNlgRequestInfo(nlgGroupId);
        if (nlgRequestInfo != null) {
            // append result param here
            if (mResultParamList != null) {
                final int listSize = mResultParamList.size();
                for (int i = 0; i < listSize; i++) {
                    final NlgParam nlgParam = mResultParamList.get(i);
                    nlgRequestInfo.addResultParam(nlgParam.getName(), nlgParam.getValue());
                }
            }
            Dog.i(TAG, "nlgRequestInfo = " + nlgRequestInfo);

            if (mBixbyApi != null) {
                mBixbyApi.requestNlg(nlgRequestInfo, BixbyApi.NlgParamMode.NONE);
            }
        }
        // Runs even when no request info exists, so parameters queued for an unknown id are
        // discarded.
        clearNlgParams();
    }

    public void addNlgResultParam(final String name, final String value) {
        if (mResultParamList == null) {
            mResultParamList = new ArrayList<>();
        }
        mResultParamList.add(new NlgParam(name, value));
    }

    private void clearNlgParams() {
        mResultParamList = null;
    }

    private static class NlgParam {
        private String mName;
        private String mValue;

        NlgParam(final String name, final String value) {
            mName = name;
            mValue = value;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }
    }
}
