package com.amazon.brazil.pkgcacher;

/**
 * The checked exception that the caching methods of a RemotePackageCacher declare.
 */
public class CachingException extends Exception {
    /**
     * Fixed, so the serialized form does not depend on a computed id.
     */
    private static final long serialVersionUID = 1L;
}
