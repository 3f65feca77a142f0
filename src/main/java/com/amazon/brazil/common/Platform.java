package com.amazon.brazil.common;

/**
 * The name of a platform that a package is built for.
 */
public class Platform {
    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // The bare name goes into cache paths such as "<pv>/linux/config".
        return name;
    }
}
