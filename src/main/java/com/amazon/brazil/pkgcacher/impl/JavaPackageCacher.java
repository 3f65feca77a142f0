/*
 * Fetches package pieces (config, table of contents, component archives) into a directory tree
 * under a cache root and returns the local files, contacting a download endpoint only when a file
 * is missing. Each fetch goes through cache(), which serializes threads on the entry's lock-file
 * path, takes the entry's shared lock and downloads from the endpoint picked by getEndpoint().
 * Component names and archive extensions come from parsing the cached table of contents by line
 * prefix. cleanupCache() deletes entries oldest first under an exclusive lock, and every entry
 * operation writes to the cache.log held open until close().
 */
package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.CachingException;
import com.amazon.brazil.pkgcacher.RemotePackageCacher;
import com.amazon.brazil.www.NetworkLocalityService;
import com.amazon.brazil.www.UserAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the RemotePackageCacher interface in Java.
 */
public class JavaPackageCacher implements RemotePackageCacher {
    /**
     * Every println is prefixed with the current millis and the JVM runtime name and flushed at
     * once, so each line is in the file as soon as it is written.
     */
    private static class CacheLog extends PrintWriter {

        private final String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        
        public CacheLog(File file) throws IOException {
            // Opened in append mode, so lines from earlier instances stay in cache.log.
            super(new FileOutputStream(file, true));
        }
        @Override
            public void println(String msg) {
            super.println(System.currentTimeMillis() + ": " + jvmName + " " + msg);
            flush();
        }
    }

    /**
     * Defaults to the home-directory cache root and a new UserAgent, with the endpoint chosen on
     * each getEndpoint call.
     */
    public JavaPackageCacher() { this(null, null, null); }

    public JavaPackageCacher(File root, UserAgent ua, URL endpoint)
    {
        // A null root becomes user.home plus "brazil-cache"; the result of mkdirs is not checked
        // here, because the writable-directory test below rejects a root that could not be
        // created.
        if (null == root) {
            // TODO should let Brazil tell us our home directory for portability reasons
            StringBuilder sb = new StringBuilder();
            sb.append(System.getProperty("user.home"));
            sb.append(File.separator);
            sb.append("brazil-cache");
            root = new File(sb.toString());
            root.mkdirs();
        }
        if(null != root && (!root.canWrite()||!root.isDirectory())) {
            throw new IllegalArgumentException("'" + root + "' must be a writable directory");
        }
        try {
            // The log is opened in the constructor, so close() must be called to release it.
            cacheLog = new CacheLog(new File(root, "cache.log"));
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        this.root = root;
        this.ua = ua == null ? new UserAgent() : ua;
        this.endpoint = endpoint;
    }

    public File getCacheRoot()
    {
        return root;
    }

    public UserAgent getUserAgent() { return ua; }

    /**
     * Without a fixed endpoint, every call rebuilds the candidate list, resolving each host and
     * rereading s3proxy.config; nothing is remembered between calls.
     */
    public URL getEndpoint()
    {
        if(null != endpoint) return endpoint;

        NetworkLocalityService nls = new NetworkLocalityService(ua);
        File s3proxyConfig = new File(getCacheRoot(), "s3proxy.config");

        // Keyed by resolved address, so two URLs whose hosts resolve to the same address keep only
        // the one put last; config lines are put after the built-in proxies and replace them on a
        // match.
        Map<InetAddress, URL> addresses = new HashMap<InetAddress, URL>();
        try {
            // Single point of failure if these become unavailable
            // TODO consolidate this with the version in the S3Cacher
            put(addresses, new URL("http://cache-proxy-west.example/s3proxy/"));
            put(addresses, new URL("http://cache-proxy-east.example/s3proxy/"));
        }
        catch(MalformedURLException ex) {
            throw new RuntimeException(ex);
        }

        if (s3proxyConfig.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(s3proxyConfig), "UTF-8"));
                String line;
                while (null != (line = reader.readLine())) {
                    line = line.trim();
                    // Blank lines and lines whose first non-blank character is '#' are skipped.
                    if (line.length() != 0 && line.charAt(0) != '#') {
                        line = line.replaceFirst("/+(s3proxy)?/*$", "");
                        put(addresses, new URL(line + "/s3proxy/"));
                    }
                }
            }
            catch (Exception ex) {
                // A malformed URL or unresolvable host on any line fails the whole lookup.
                throw new RuntimeException("Exception when reading '" + s3proxyConfig + "'", ex);
            }
            finally {
                if (null != reader) try { reader.close(); } catch (IOException ex) {}
            }
        }

        // This code breaks a tie so that we don't always hit the first address in a set
        // TODO make this a library function
        InetAddress[] orderedAddresses = addresses.keySet().toArray(new InetAddress[addresses.size()]);
        // Arrays.asList is backed by the array, so shuffling the list reorders orderedAddresses
        // itself before sortByNearest sees it.
        Collections.shuffle(Arrays.asList(orderedAddresses));
        orderedAddresses = nls.sortByNearest(orderedAddresses);
        // The map is never empty here, because both built-in URLs were put or the method already
        // threw.
        return addresses.get(orderedAddresses[0]);
    }
    
    /**
     * Resolves the host once; an unresolvable host becomes an unchecked exception, so a single
     * unknown built-in proxy makes getEndpoint fail.
     */
    private static void put(Map<InetAddress, URL> map, URL url)
    {
        try {
            map.put(InetAddress.getByName(url.getHost()), url);
        }
        catch (UnknownHostException ex) {
            throw new RuntimeException(ex);
        }
    }

    public File cachePackageConfig(PackageFullVersion pv, Platform platform) throws CachingException
    {
        if (null == pv) throw new IllegalArgumentException("package version must not be null");
        if (null == platform) throw new IllegalArgumentException("platform must not be null when trying to cache '" + pv + "'");
        return cache(new ConfigEntry(getCacheRoot(), pv, platform));
    }

    public File cachePackageComponents(
        PackageFullVersion pv,
        Platform platform,
        Flavor flavor,
        Collection<String> components) throws CachingException
    {
        if (null == pv) throw new IllegalArgumentException("package version must not be null");
        if (null == platform) throw new IllegalArgumentException("platform must not be null when trying to cache '" + pv + "'");
        if (null == flavor) throw new IllegalArgumentException("flavor must not be null when trying to cache '" + pv + "'");
        if (null == components) throw new IllegalArgumentException("components must not be null when trying to cache '" + pv + "'");
        File result = null;
        // Caches the table of contents first if needed, then maps each component name to its
        // archive extension.
        Map<String, String> componentExtensionMap = getPackageComponentNameMap(pv, platform, flavor);
        // The generic flavor ignores the components collection and caches one entry with a null
        // component, returning that entry's file; other flavors return the parent directory of the
        // last component cached, or null when components is empty.
        if (Flavor.GENERIC_FLAVOR.equals(flavor)) {
            result = cache(new ComponentEntry(
                getCacheRoot(),
                pv,
                platform,
                flavor,
                null,
                componentExtensionMap.get(Flavor.GENERIC_FLAVOR.toString())));
        }
        else {
            for (String component : components) {
                // Checked inside the loop, so components before a null element have already been
                // cached when this throws.
                if (null == component) throw new IllegalArgumentException("components must not contain null elements when trying to cache '" + pv + "'");
                result = cache(new ComponentEntry(
                    getCacheRoot(),
                    pv,
                    platform,
                    flavor,
                    component,
                    componentExtensionMap.get(component))).getParentFile();
            }
        }
        return result;
    }

    /**
     * The file returned for the generic flavor is treated as the directory that holds "src".
     */
    public File cachePackageSource(PackageFullVersion pv, Platform platform) throws CachingException {
        // TODO Do this directly rather than through {@link #cachePackageComponents}
        // TODO it would be better if the return value wasnt collapsed up one level to the component directory
        return new File(cachePackageComponents(pv, platform, Flavor.GENERIC_FLAVOR,
                        Collections.singleton("src")), "src");
    }

    public Set<String> getPackageComponentNames(
        PackageFullVersion pv,
        Platform platform,
        Flavor flavor) throws CachingException
    {
        // For the generic flavor the key set has exactly one name.
        return getPackageComponentNameMap(pv, platform, flavor).keySet();
    }

    /**
     * Table-of-contents lines look like prefix plus component plus ".tar" or ".tgz"; with prefix
     * "pv-plat-fl-", the line "pv-plat-fl-lib.tgz" yields key "lib" with value "tgz".
     */
    private Map<String, String> getPackageComponentNameMap(PackageFullVersion pv, Platform platform, Flavor flavor) throws CachingException {
        File file = cache(new TOCEntry(getCacheRoot(), pv, platform));
        try {
            StringBuilder prefix = new StringBuilder();
            prefix.append(pv.toString());
            prefix.append("-");
            prefix.append(platform.toString());
            prefix.append("-");
            if (Flavor.GENERIC_FLAVOR.equals(flavor)) {
                Map<String, String> map = parseComponents(file, prefix.toString());
                // The generic map keeps only the generic key, and its value is null if no matching
                // line existed.
                return Collections.singletonMap(
                    Flavor.GENERIC_FLAVOR.toString(),
                    map.get(Flavor.GENERIC_FLAVOR.toString()));
            }
            else { 
                prefix.append(flavor.toString());
                prefix.append("-");
                return parseComponents(file, prefix.toString());
            }
        }
        catch (Exception ex) {
            throw new RuntimeException("Exception when parsing component names in " + file, ex);
        }
    }

    // Used to make mtime comparable
    private static class PackageMtime implements Comparable<PackageMtime> {
        /**
         * The mtime is a snapshot taken at listing time, compared again later under the lock.
         */
        private Long mtime;
        private File file;
        
        public PackageMtime(File file, long mtime)
        {
            this.file = file;
            this.mtime = new Long(mtime);
        }
        
        public long getMtime() { return mtime; }
        public File getFile() { return file; }
 
        // Orders by mtime first, then by file.
        public int compareTo(PackageMtime other) {
            // Ties on mtime fall back to the file, so two entries with equal mtimes are both kept
            // in the TreeSet instead of one being dropped as a duplicate.
            if (null == other) return 1;
            int result = mtime.compareTo(other.getMtime());
            if (0 != result) return result;
            return getFile().compareTo(other.getFile());
        }
    }

    /**
     * Asked after each deletion; returning true ends the cleanup.
     */
    public static interface IsEnough {
        boolean isEnough();
    }
    
    public void cleanupCache(int minExpireTimeSeconds, IsEnough isEnough)
    {
        // The 1000L makes the product long: 3,000,000 seconds times 1000 is 3e9, beyond the int
        // range.
        long expireTime = System.currentTimeMillis() - (minExpireTimeSeconds * 1000L);
        SortedSet<PackageMtime> mtimes = new TreeSet<PackageMtime>();
        // TODO decide if there are other potential race conditions.  This is very similar to S3Cacher.cleanupCache().
        try {
            // Depth 3 makes every path three levels under pkg, such as pkg/a/b/c, one candidate.
            addPackageMtimes(mtimes, new File(getCacheRoot(), "pkg"), 3);
            for (PackageMtime pkgMtime : mtimes) {
                // The set iterates oldest first, so the first entry newer than the cutoff means
                // all the rest are too.
                if (pkgMtime.getMtime() > expireTime) {
                    // All remaining files are newer than expireTime
                    log.fine("All remaining files are newer than " + expireTime);
                    return;
                }
                File file = pkgMtime.getFile();
                // This entire block should be atomic so two processes don't both decide that there is still work to be done
                CacheEntry entry = new CacheEntry(getCacheRoot());
                // Rebuilds the relative path from the last three name parts, matching the listing
                // depth.
                entry.setPath(getFileName(3, file));
                assert file.equals(entry.getFile()) : "CacheEntry should compute the same path";
                entry.exclusiveLock(cacheLog);
                try {
                    // An entry modified between listing and locking is left alone.
                    if (file.lastModified() != pkgMtime.getMtime()) {
                        // The entry was touched since it was listed; skip it.
                        log.fine("mtime change: " + entry.getName());
                        continue;
                    }
                    
                    // TODO improve sort to roughly mimic frecency order
                    entry.delete(cacheLog);
                    // isEnough is consulted only after an actual deletion, not after a skipped
                    // entry.
                    if (isEnough.isEnough()) return;
                }
                finally {
                    // Runs on continue and return too, so the exclusive lock is always released; a
                    // close error is logged, not thrown.
                    IOException ex = entry.close(cacheLog);
                    if (null != ex) {
                        log.log(Level.WARNING, "Error closing cache entry " + entry.getName(), ex);
                    }
                }
            }
        }
        catch(Exception ex) {
            throw new RuntimeException("Exception when cleaning the cache rooted in " + getCacheRoot(), ex);
        }
    }

    private void addPackageMtimes(SortedSet<PackageMtime> mtimes, File dir, int depth) {
        // listFiles returns null when dir is not a directory or cannot be read; that branch is
        // logged and skipped.
        File[] subdirs = dir.listFiles();
        if (null == subdirs) {
            log.info("Unable to list files '" + dir + "'");
        }
        else {
            for(File subdir : subdirs) {
                if (depth <= 1) {
                    mtimes.add(new PackageMtime(subdir, subdir.lastModified()));
                }
                else {
                    addPackageMtimes(mtimes, subdir, depth - 1);
                }
            }
        }
    }
    /**
     * With num 3 and file root/pkg/a/b/c this returns "a", "b", "c" joined by the platform
     * separator.
     */
    private String getFileName(int num, File file) {
        return (num > 1 ? getFileName(num - 1, file.getParentFile()) + File.separator : "") + file.getName();
    }



    private File root;
    private UserAgent ua;
    private URL endpoint;
    /**
     * Shared by every cache entry this instance opens.
     */
    private CacheLog cacheLog;

    public void close()
    {
        cacheLog.close();
    }

    private static Logger log = Logger.getLogger(JavaPackageCacher.class.getName());

    /**
     * Lines without the prefix or without a ".tar"/".tgz" ending are ignored; a repeated component
     * name keeps the last line's extension.
     */
    private Map<String, String> parseComponents(File file, String prefix) throws IOException
    {
        BufferedReader in = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), "UTF-8"));
        Map<String, String> result = new HashMap<String, String>();

        String line;
        try {
            while (null != (line = in.readLine())) {
                if (line.startsWith(prefix)) {
                    if (line.endsWith(".tar")) {
                        result.put(line.substring(prefix.length(), line.length() - ".tar".length()), "tar");
                    }
                    else if (line.endsWith(".tgz")) {
                        result.put(line.substring(prefix.length(), line.length() - ".tgz".length()), "tgz");
                    }
                }
            }
        }
        finally {
            in.close();
        }

        return result;
    }

    private File cache(CacheEntry entry)
    {
        // Interning gives one String object per path in this JVM, so threads caching the same
        // entry wait here while different entries proceed in parallel.
        synchronized(entry.getLockFile().getAbsolutePath().intern())
        {
            // TODO handle partial acquisitions
            // TODO Server errors
            try {
                entry.sharedLock(cacheLog);
                // An existing file is returned without calling getEndpoint or contacting any
                // server.
                if (!entry.getFile().exists()) {
                    // TODO add local caching
                    log.info("Caching " + entry.getName());
                    URL url = getEndpoint();
                    entry.cache(cacheLog, getUserAgent(), url);
                }
            }
            catch(IOException ex) {
                throw new RuntimeException("Error when caching " + entry.getName(), ex);
            }
            finally {
                // Always closes the entry, whether the download succeeded or threw; a close
                // failure is only logged.
                IOException ex = entry.close(cacheLog);
                if(null != ex) {
                    log.log(Level.WARNING, "Error closing cache entry " + entry.getName(), ex);
                }
            }
            // Reached only when no exception escaped, and returns the entry's path after its lock
            // has been released.
            return entry.getFile();
        }
    }
}
