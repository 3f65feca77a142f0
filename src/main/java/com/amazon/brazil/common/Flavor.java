package com.amazon.brazil.common;

/**
 * The name of a package build's flavor; flavors with equal names are equal.
 */
public class Flavor {
    /** The flavor whose one archive holds what every flavor shares, such as the source. */
    public static final Flavor GENERIC_FLAVOR = new Flavor("generic-flavor");

    private final String name;

    /**
     * The name must not be null: equals and hashCode call methods on it.
     */
    public Flavor(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        // Equality depends on the name alone.
        return other instanceof Flavor && name.equals(((Flavor) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
