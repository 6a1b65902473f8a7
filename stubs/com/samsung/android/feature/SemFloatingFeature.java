// Stand-in for the vendor device framework's feature table (part of the device firmware, not of
// this project): backed by Java system properties, so a run can turn a feature on with
// System.setProperty or -D before the app reads it.
package com.samsung.android.feature;

public class SemFloatingFeature {
    private static final SemFloatingFeature sInstance = new SemFloatingFeature();

    private SemFloatingFeature() {
    }

    public static SemFloatingFeature getInstance() {
        return sInstance;
    }

    /** False unless the system property of that name is "true" (any case). */
    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(System.getProperty(name));
    }
}
