// Stand-in for the OpenCard Framework class opencard.core.util.SystemAccess, written from the project's callers.
package opencard.core.util;

/** Access to system properties. */
public class SystemAccess {

    private static final SystemAccess access = new SystemAccess();

    public static SystemAccess getSystemAccess() {
        return access;
    }

    /** The system property, or null when unset. */
    public String getProperty(String key) {
        return System.getProperty(key);
    }
}
