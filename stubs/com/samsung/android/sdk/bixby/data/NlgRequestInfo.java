// Stand-in for the voice assistant's SDK (the assistant is a host app that is not part of this
// project): a natural-language reply request; it only collects its parameters in the order added
// (repeated names are all kept) and lists them in toString.
package com.samsung.android.sdk.bixby.data;

import java.util.ArrayList;
import java.util.List;

public class NlgRequestInfo {
    private final String mStateId;
    private final List<String> mScreenParams = new ArrayList<>();
    private final List<String> mResultParams = new ArrayList<>();

    public NlgRequestInfo(String stateId) {
        mStateId = stateId;
    }

    public NlgRequestInfo addScreenParam(String screenParamName, String attributeName,
            String attributeValue) {
        mScreenParams.add(screenParamName + "." + attributeName + "=" + attributeValue);
        return this;
    }

    public NlgRequestInfo addResultParam(String name, String value) {
        mResultParams.add(name + "=" + value);
        return this;
    }

    @Override
    public String toString() {
        return "NlgRequestInfo{stateId=" + mStateId
                + ", screenParams=" + mScreenParams
                + ", resultParams=" + mResultParams + "}";
    }
}
