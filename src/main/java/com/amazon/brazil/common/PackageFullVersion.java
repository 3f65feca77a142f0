package com.amazon.brazil.common;

/**
 * A package's name and version; printed as "<name>-<version>", the form that the package's file
 * names start with.
 */
public class PackageFullVersion {
    private final String name;
    private final String version;

    public PackageFullVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String toString() {
        // For example, "HelloLib" and "1.0" print as "HelloLib-1.0".
        return name + "-" + version;
    }
}
