/*
 * Describes one component archive and unpacks it as it is downloaded. The constructor derives both
 * the cache path and the remote file name from package, platform, flavor and component, and leaves
 * the component out for the generic flavor. The inherited download step then hands the body to
 * save, which here writes the archive's files into a new folder.
 */
package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A component archive, tar or tgz, unpacked into a folder. The generic flavor's one archive
 * "<pv>-<platform>-generic-flavor.<extension>" goes to "<pv>/<platform>/generic-flavor"; a
 * component of another flavor, "<pv>-<platform>-<flavor>-<component>.<extension>", goes to
 * "<pv>/<platform>-<flavor>/<component>".
 */
public class ComponentEntry extends CacheEntry {
    private final String extension;

    public ComponentEntry(
        File root,
        PackageFullVersion pv,
        Platform platform,
        Flavor flavor,
        String component,
        String extension)
    {
        // For HelloLib-1.0, linux, debug, lib, tgz: path HelloLib-1.0/linux-debug/lib, remote
        // HelloLib-1.0-linux-debug-lib.tgz; with the generic flavor the component is ignored,
        // giving HelloLib-1.0/linux/generic-flavor and HelloLib-1.0-linux-generic-flavor.tgz.
        super(root,
              Flavor.GENERIC_FLAVOR.equals(flavor)
                  ? pv + "/" + platform + "/" + flavor
                  : pv + "/" + platform + "-" + flavor + "/" + component,
              pv + "-" + platform + "-" + flavor
                  + (Flavor.GENERIC_FLAVOR.equals(flavor) ? "" : "-" + component) + "." + extension);
        this.extension = extension;
    }

    @Override
    protected void save(InputStream in, File dir) throws IOException {
        // Any extension other than "tgz" is read as plain tar.
        TarArchiveInputStream tar = new TarArchiveInputStream(
            "tgz".equals(extension) ? new GzipCompressorInputStream(in) : in);
        dir.mkdirs();
        TarArchiveEntry entry;
        while (null != (entry = tar.getNextEntry())) {
            File file = new File(dir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
            }
            else {
                file.getParentFile().mkdirs();
                // The tar stream yields only the current entry's bytes, so Files.copy stops at the
                // entry's end; the target must not exist yet.
                Files.copy(tar, file.toPath());
            }
        }
    }
}
