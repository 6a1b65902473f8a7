// Stand-in for the vendor device framework's system properties (part of the device firmware, not
// of this project): hands on to the framework's hidden SystemProperties, which Robolectric shadows.
package android.os;

public class SemSystemProperties {
    private SemSystemProperties() {
    }

    public static String get(String key) {
        return SystemProperties.get(key);
    }
}
