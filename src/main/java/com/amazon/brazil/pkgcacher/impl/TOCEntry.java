package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;

import java.io.File;

/**
 * A package's table of contents for a platform, one archive name a line: "<pv>/<platform>/toc"
 * in the cache, downloaded from "<pv>-<platform>.toc".
 */
public class TOCEntry extends CacheEntry {
    public TOCEntry(File root, PackageFullVersion pv, Platform platform) {
        // For example, "HelloLib-1.0/linux/toc" is fetched from "HelloLib-1.0-linux.toc", next to
        // the config.
        super(root, pv + "/" + platform + "/toc", pv + "-" + platform + ".toc");
    }
}
