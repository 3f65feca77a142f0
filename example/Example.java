/*
 * Drives the package cacher, the process pool and the text wrapper once each, printing what they
 * return. A cacher over the cache root and the endpoint from the first argument lists a package's
 * components, fetches its config, unpacks those components and the source, then runs a cleanup and
 * prints what is left under "pkg". The cacher is closed before the pool is started. The pool then
 * answers two request lines, and a wrap writer prints one sentence wrapped at 40 characters with a
 * line prefix.
 */
import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.BrazilPackageCacheProcessPool;
import com.amazon.brazil.pkgcacher.impl.JavaPackageCacher;
import com.amazon.brazil.util.text.WrapTextWriter;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;

/**
 * A caller of the library using each of its jobs once. Arguments: the package proxy's endpoint
 * URL, and optionally a cache folder (a new temporary one otherwise).
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // args[0] is read on the next line whatever this choice gives, so at least one argument is
        // required.
        File root = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("cache").toFile();
        JavaPackageCacher cacher = new JavaPackageCacher(root, null, new URL(args[0]));
        PackageFullVersion pv = new PackageFullVersion("HelloLib", "1.0");
        Platform platform = new Platform("linux");
        Flavor flavor = new Flavor("debug");

        // The names returned here are the ones requested below, so every component listed for this
        // flavor is fetched.
        Set<String> names = cacher.getPackageComponentNames(pv, platform, flavor);
        System.out.println("components of " + pv + " " + flavor + ": " + names);
        File config = cacher.cachePackageConfig(pv, platform);
        System.out.print("config " + config + ":\n" + new String(Files.readAllBytes(config.toPath()), "UTF-8"));
        list("components", cacher.cachePackageComponents(pv, platform, flavor, names));
        list("source", cacher.cachePackageSource(pv, platform));

        // Never enough: every entry older than now is deleted.
        cacher.cleanupCache(0, new JavaPackageCacher.IsEnough() {
            public boolean isEnough() { return false; }
        });
        // Lists "pkg" directly because only entries live there; the lock and tmp folders beside it
        // are left out.
        list("cache after cleanup", new File(root, "pkg"));
        cacher.close();

        BrazilPackageCacheProcessPool pool = new BrazilPackageCacheProcessPool();
        System.out.println("answer: " + pool.exec("cache HelloLib-1.0"));
        System.out.println("answer: " + pool.exec("status"));
        pool.close();

        StringWriter text = new StringWriter();
        // The setters return the writer, so they chain; the writer is closed before the
        // StringWriter is read, the same order the wrap tests use.
        WrapTextWriter writer = new WrapTextWriter(text).setMaxLength(40).setLinePrefix("  | ");
        writer.write("The cacher keeps the files of a package in a local folder, the pool keeps"
                     + " package cache processes running, and this writer wraps text.");
        writer.close();
        System.out.println(text);
    }

    private static void list(String title, File dir) {
        System.out.println(title + " in " + dir + ":");
        list(dir, "  ");
    }

    /**
     * Recurses depth first, indenting two more spaces per level; listFiles returns null for a
     * plain file or an unreadable path, which ends the recursion.
     */
    private static void list(File dir, String indent) {
        File[] files = dir.listFiles();
        if (null == files) return;
        for (File file : files) {
            System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : ""));
            list(file, indent + "  ");
        }
    }
}
