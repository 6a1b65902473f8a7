// Stand-in for the voice assistant's SDK (the assistant is a host app that is not part of this
// project): the screen state the app reports when the host asks for it.
package com.samsung.android.sdk.bixby.data;

public class ScreenStateInfo {
    private final String mStateId;

    public ScreenStateInfo(String stateId) {
        mStateId = stateId;
    }

    @Override
    public String toString() {
        return "ScreenStateInfo{stateId=" + mStateId + "}";
    }
}
