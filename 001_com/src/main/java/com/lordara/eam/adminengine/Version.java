/*
 * Lazily created singleton that reads version strings from a properties resource through a
 * VersionFetcher, and prints the "version" entry when run directly. The fetcher is a static field
 * set by the private constructor. If creating the fetcher throws, the path and stack trace go to
 * standard error and the fetcher stays null.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.base.VersionFetcher;

public class Version {
    private final static String DESCRIPTION_FILE = "com/lordara/eam/adminengine/Version.properties";

    private static VersionFetcher fetcher = null;
    private static Version version;

    private Version() {
        try {
            fetcher = new VersionFetcher(DESCRIPTION_FILE);
        } catch (Exception e) {
            System.err.println("[A] Invalid File Path : "
                    + DESCRIPTION_FILE);
            e.printStackTrace();
        }
    }

    public static Version getInstance() {
        if (version == null) {
            version = new Version();
        }

        return version;
    }

    public String getVersion(String key) {
        return fetcher.fetch(key);
    }

    public static void main(String[] args) {
        System.out.println("Nexess Daemon Ver. "
                + Version.getInstance().getVersion("version"));
    }
}
