package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;

import java.io.File;

/**
 * A package's config for a platform: "<pv>/<platform>/config" in the cache, downloaded from
 * "<pv>-<platform>.config".
 */
public class ConfigEntry extends CacheEntry {
    public ConfigEntry(File root, PackageFullVersion pv, Platform platform) {
        // For example, "HelloLib-1.0/linux/config" in the cache is fetched from
        // "HelloLib-1.0-linux.config".
        super(root, pv + "/" + platform + "/config", pv + "-" + platform + ".config");
    }
}
