// Stand-in for the analytics SDK (its collection service is not part of this project): the
// settings the app hands over; only the user agreement is consulted, by SamsungAnalytics.
package com.samsung.context.sdk.samsunganalytics;

public class Configuration {
    private String mTrackingId;
    private String mVersion;
    private UserAgreement mUserAgreement;
    private boolean mAutoDeviceId;

    public Configuration setTrackingId(String trackingId) {
        mTrackingId = trackingId;
        return this;
    }

    public Configuration setVersion(String version) {
        mVersion = version;
        return this;
    }

    public Configuration enableUseInAppLogging(UserAgreement userAgreement) {
        mUserAgreement = userAgreement;
        return this;
    }

    public Configuration enableAutoDeviceId() {
        mAutoDeviceId = true;
        return this;
    }

    UserAgreement getUserAgreement() {
        return mUserAgreement;
    }
}
