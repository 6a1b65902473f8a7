// Stand-in for the analytics SDK (its collection service is not part of this project): asked
// before each log is sent whether the user has agreed to collection.
package com.samsung.context.sdk.samsunganalytics;

public interface UserAgreement {
    boolean isAgreement();
}
