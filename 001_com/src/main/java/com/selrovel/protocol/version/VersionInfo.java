package com.selrovel.protocol.version;

/**
 * Build stamp sent with uploaded log files; taken from the jar's manifest when there is one.
 */
public class VersionInfo {

    public static String getCommit() {
        // getPackage() can be null, and without a manifest entry there is no version; both cases
        // give "dev".
        String v = VersionInfo.class.getPackage() == null ? null
                : VersionInfo.class.getPackage().getImplementationVersion();
        return v == null ? "dev" : v;
    }

    public static String getBuildTime() {
        return "";
    }
}
