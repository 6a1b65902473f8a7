// Stand-in for the voice assistant's SDK (the assistant is a host app that is not part of this
// project): a state the host side (tests) delivers to the app's listener.
package com.samsung.android.sdk.bixby.data;

import java.util.List;

public class State {
    private final String mRuleId;
    private final String mStateId;
    private final List<Parameter> mParameters;

    public State(String ruleId, String stateId, List<Parameter> parameters) {
        mRuleId = ruleId;
        mStateId = stateId;
        mParameters = parameters;
    }

    public String getStateId() {
        return mStateId;
    }

    public String getRuleId() {
        return mRuleId;
    }

    public List<Parameter> getParameters() {
        return mParameters;
    }
}
