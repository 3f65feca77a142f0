package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.www.UserAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * One entry of the cache, a file or a folder at "<root>/pkg/<path>", where the path has three
 * parts. Its lock file lies at "<root>/lock/<path>", outside "pkg", so that no lock is listed as
 * an entry.
 */
public class CacheEntry {
    private final File root;
    /**
     * Three parts, such as "HelloLib-1.0/linux/config". The same path names the entry and its lock
     * file.
     */
    private String path;
    /**
     * Only the protected constructor sets this, and cache needs it to build the URL.
     */
    private String remoteName;
    /**
     * Set by lock and cleared by close.
     */
    private FileChannel lockChannel;

    public CacheEntry(File root) {
        this.root = root;
    }

    /**
     * An entry that is downloaded from the file named remoteName under the endpoint.
     */
    protected CacheEntry(File root, String path, String remoteName) {
        this(root);
        setPath(path);
        this.remoteName = remoteName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return path;
    }

    public File getFile() {
        return new File(new File(root, "pkg"), path);
    }

    public File getLockFile() {
        return new File(new File(root, "lock"), path);
    }

    /**
     * Takes a shared lock; an entry that exists counts as used now, so its mtime is set to now.
     */
    public void sharedLock(PrintWriter log) throws IOException {
        lock(log, true);
        // An entry that is not downloaded yet has no file to touch. Cleanup orders entries by this
        // mtime, least recently used first.
        if (getFile().exists()) {
            getFile().setLastModified(System.currentTimeMillis());
        }
    }

    public void exclusiveLock(PrintWriter log) throws IOException {
        lock(log, false);
    }

    private void lock(PrintWriter log, boolean shared) throws IOException {
        File lockFile = getLockFile();
        // Lock files mirror the entry paths, so the folders above the lock file must exist first.
        lockFile.getParentFile().mkdirs();
        lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
        // Locks the whole file. Shared locks can be held together, and an exclusive lock waits
        // until no other lock is held.
        lockChannel.lock(0, Long.MAX_VALUE, shared);
        log.println((shared ? "shared" : "exclusive") + " lock " + path);
    }

    /**
     * Releases the lock, if one is held, and returns the exception that doing so met, if any.
     */
    public IOException close(PrintWriter log) {
        // Closing without a lock, or closing twice, does nothing.
        if (null == lockChannel) return null;
        try {
            // Closing the channel releases its lock.
            lockChannel.close();
            log.println("unlock " + path);
            return null;
        }
        catch (IOException ex) {
            // Even then the lock counts as dropped, because the field is cleared in finally.
            return ex;
        }
        finally {
            lockChannel = null;
        }
    }

    public void delete(PrintWriter log) throws IOException {
        log.println("delete " + path);
        // Deletes the whole tree and leaves the lock file in place.
        deleteTree(getFile());
    }

    /**
     * Downloads the entry into a temporary folder under "<root>/tmp" and moves it into place only
     * when it is complete, so that an entry that exists is whole.
     */
    public void cache(PrintWriter log, UserAgent userAgent, URL endpoint) throws IOException {
        URL url = new URL(endpoint, remoteName);
        log.println("download " + url + " to " + path);
        File tmpRoot = new File(root, "tmp");
        tmpRoot.mkdirs();
        // The download folder is under the same root as "pkg", so the move stays on one file
        // system, which ATOMIC_MOVE needs.
        File tmp = Files.createTempDirectory(tmpRoot.toPath(), "download").toFile();
        try {
            File download = new File(tmp, "entry");
            InputStream in = userAgent.open(url);
            try {
                save(in, download);
            }
            finally {
                in.close();
            }
            getFile().getParentFile().mkdirs();
            // A reader sees either no entry or the whole one, never a partial download.
            Files.move(download.toPath(), getFile().toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        finally {
            // This also runs on failure, so a broken download leaves nothing behind. After a
            // successful move only an empty folder is left.
            deleteTree(tmp);
        }
    }

    /**
     * Saves the downloaded body at the given path, which does not exist yet.
     */
    protected void save(InputStream in, File file) throws IOException {
        // Files.copy fails if the file exists. Here it never does, because each download gets a
        // fresh folder.
        Files.copy(in, file.toPath());
    }

    private static void deleteTree(File file) throws IOException {
        // Null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (null != children) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // A missing file is not an error.
        Files.deleteIfExists(file.toPath());
    }
}
