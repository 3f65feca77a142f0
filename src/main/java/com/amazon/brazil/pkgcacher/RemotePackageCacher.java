package com.amazon.brazil.pkgcacher;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;

import java.io.File;
import java.util.Collection;
import java.util.Set;

/**
 * Caches a package's files from a remote store into a local folder and returns where they are.
 */
public interface RemotePackageCacher {
    /**
     * Returns the local file where the config was cached.
     */
    File cachePackageConfig(PackageFullVersion pv, Platform platform) throws CachingException;

    File cachePackageComponents(
        PackageFullVersion pv,
        Platform platform,
        Flavor flavor,
        Collection<String> components) throws CachingException;

    File cachePackageSource(PackageFullVersion pv, Platform platform) throws CachingException;

    /**
     * The names that can be passed as components to cachePackageComponents for the same package,
     * platform and flavor.
     */
    Set<String> getPackageComponentNames(
        PackageFullVersion pv,
        Platform platform,
        Flavor flavor) throws CachingException;
}
