// Stand-in for the voice assistant's SDK (the assistant is a host app that is not part of this
// project): one slot of a State, built by the host side (tests).
package com.samsung.android.sdk.bixby.data;

public class Parameter {
    private final String mSlotType;
    private final String mSlotValue;

    public Parameter(String slotType, String slotValue) {
        mSlotType = slotType;
        mSlotValue = slotValue;
    }

    public String getSlotValue() {
        return mSlotValue;
    }

    public String getSlotValueType() {
        return mSlotType;
    }
}
