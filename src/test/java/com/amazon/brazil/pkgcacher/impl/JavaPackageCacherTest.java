/*
 * Runs the cacher against an HTTP server on loopback that serves files from stubs/s3proxy and
 * records each requested name. This lets tests check both the files in the temporary cache root
 * and how many downloads happened. Each test gets a fresh server and cacher, and both are closed
 * after it. The tests cover component names, config caching, tar and tgz unpacking, cleanup order,
 * choosing the endpoint from a config file, and ordering addresses by nearness.
 */
package com.amazon.brazil.pkgcacher.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.www.NetworkLocalityService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaPackageCacherTest {
    private static final PackageFullVersion PV = new PackageFullVersion("HelloLib", "1.0");
    private static final Platform PLATFORM = new Platform("linux");
    private static final Flavor DEBUG = new Flavor("debug");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private JavaPackageCacher cacher;

    /** Serves the sample package of stubs/s3proxy on loopback, recording each request. */
    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which endpoint() reads back; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/s3proxy/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The path without the context prefix is the remote name, for example
                // /s3proxy/HelloLib-1.0-linux.config gives HelloLib-1.0-linux.config, and that is
                // what the requests list records.
                String name = exchange.getRequestURI().getPath().substring("/s3proxy/".length());
                requests.add(name);
                File file = new File("stubs/s3proxy", name);
                if (!file.isFile()) {
                    // A length of -1 means no body, so a missing file is a bare 404, which
                    // UserAgent turns into an IOException.
                    exchange.sendResponseHeaders(404, -1);
                }
                else {
                    exchange.sendResponseHeaders(200, file.length());
                    OutputStream body = exchange.getResponseBody();
                    Files.copy(file.toPath(), body);
                    body.close();
                }
                exchange.close();
            }
        });
        server.start();
        cacher = new JavaPackageCacher(folder.getRoot(), null, endpoint());
    }

    @After
    public void tearDown() {
        cacher.close();
        server.stop(0);
    }

    private URL endpoint() throws IOException {
        return new URL("http://localhost:" + server.getAddress().getPort() + "/s3proxy/");
    }

    @Test
    public void componentNamesComeFromTheTableOfContents() throws Exception {
        assertEquals(new HashSet<String>(Arrays.asList("lib", "bin")),
                     cacher.getPackageComponentNames(PV, PLATFORM, DEBUG));
    }

    @Test
    public void readingTheTableOfContentsLeavesNoFileOpen() throws Exception {
        cacher.getPackageComponentNames(PV, PLATFORM, DEBUG);
        // Counts this process's open descriptors through /proc, so this check needs Linux; it
        // passes with up to nine extra descriptors after twenty more reads.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            cacher.getPackageComponentNames(PV, PLATFORM, DEBUG);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void configIsCachedOnce() throws Exception {
        // The first call downloads; the second must return the same file without a new request, as
        // the single recorded request confirms.
        File config = cacher.cachePackageConfig(PV, PLATFORM);
        assertEquals(new File(folder.getRoot(), "pkg/HelloLib-1.0/linux/config"), config);
        assertEquals(config, cacher.cachePackageConfig(PV, PLATFORM));
        assertArrayEquals(Files.readAllBytes(new File("stubs/s3proxy/HelloLib-1.0-linux.config").toPath()),
                          Files.readAllBytes(config.toPath()));
        assertEquals(Collections.singletonList("HelloLib-1.0-linux.config"), requests);
    }

    @Test
    public void componentsAreUnpackedFromTarAndTgz() throws Exception {
        // Both components land under one flavor folder, each in a subfolder named after its
        // component.
        File dir = cacher.cachePackageComponents(PV, PLATFORM, DEBUG, Arrays.asList("lib", "bin"));
        assertEquals(new File(folder.getRoot(), "pkg/HelloLib-1.0/linux-debug"), dir);
        assertTrue(new File(dir, "lib/libhello.txt").isFile());
        assertTrue(new File(dir, "bin/hello").isFile());
    }

    @Test
    public void sourceIsUnpackedFromTheGenericFlavor() throws Exception {
        File src = cacher.cachePackageSource(PV, PLATFORM);
        // The source is expected inside the generic flavor's unpacked archive, not under the debug
        // flavor's folder.
        assertEquals(new File(folder.getRoot(), "pkg/HelloLib-1.0/linux/generic-flavor/src"), src);
        assertTrue(new File(src, "hello/Hello.java").isFile());
    }

    @Test
    public void unlistedComponentFailsNamingIt() throws Exception {
        try {
            // docs is not among the names the stub package lists, so the call is expected to fail
            // with its name in the message.
            cacher.cachePackageComponents(PV, PLATFORM, DEBUG, Collections.singleton("docs"));
            fail("docs is not in the table of contents");
        }
        catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("docs"));
        }
    }

    @Test
    public void cleanupDeletesExpiredEntriesLeastRecentlyUsedFirst() throws Exception {
        // The toc is never fetched here by hand, yet it is expected to exist after the calls
        // below.
        File toc = new File(folder.getRoot(), "pkg/HelloLib-1.0/linux/toc");
        File config = cacher.cachePackageConfig(PV, PLATFORM);
        File dir = cacher.cachePackageComponents(PV, PLATFORM, DEBUG, Arrays.asList("lib", "bin"));
        long now = System.currentTimeMillis();
        // The backdated times make the least recently used order toc, config, lib, bin, before the
        // read below moves toc to the end.
        toc.setLastModified(now - 3000000);
        config.setLastModified(now - 2000000);
        new File(dir, "lib").setLastModified(now - 1000000);
        new File(dir, "bin").setLastModified(now - 600000);
        // Reading the table of contents again uses it, which makes it the newest entry.
        cacher.getPackageComponentNames(PV, PLATFORM, DEBUG);
        final int[] deleted = { 0 };
        // The counter reaches 2 on the second call, and by then exactly config and lib, the two
        // oldest after toc moved, are expected to be gone, leaving bin.
        cacher.cleanupCache(500, new JavaPackageCacher.IsEnough() {
            public boolean isEnough() { return ++deleted[0] == 2; }
        });
        assertFalse(config.exists());
        assertFalse(new File(dir, "lib").exists());
        assertTrue(new File(dir, "bin").exists());

        // Never enough this time: bin is expected to go, while toc, just touched by the read,
        // survives.
        cacher.cleanupCache(500, new JavaPackageCacher.IsEnough() {
            public boolean isEnough() { return false; }
        });
        assertFalse(new File(dir, "bin").exists());
        assertTrue(toc.exists());
    }

    @Test
    public void endpointFromConfigIsUsedWhenNearest() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "s3proxy.config"));
        // The file holds a comment line and a URL without the s3proxy path; getEndpoint is
        // expected to equal the served endpoint with that path.
        out.write(("# this machine's proxy\nhttp://localhost:" + server.getAddress().getPort() + "/\n").getBytes("UTF-8"));
        out.close();
        JavaPackageCacher nearest = new JavaPackageCacher(folder.getRoot(), null, null);
        assertEquals(endpoint(), nearest.getEndpoint());
        assertTrue(nearest.cachePackageConfig(PV, PLATFORM).isFile());
        // The single recorded request shows the download went to the endpoint read from the file.
        assertEquals(Collections.singletonList("HelloLib-1.0-linux.config"), requests);
        nearest.close();
    }

    @Test
    public void defaultEndpointIsTheNearerProxy() throws Exception {
        JavaPackageCacher defaults = new JavaPackageCacher(folder.getRoot(), null, null);
        assertEquals(new URL("http://cache-proxy-west.example/s3proxy/"), defaults.getEndpoint());
        defaults.close();
    }

    @Test
    public void sortByNearestKeepsTiesInOrder() throws Exception {
        InetAddress own = InetAddress.getByName("127.0.0.1");
        InetAddress a = InetAddress.getByName("127.0.0.2");
        InetAddress b = InetAddress.getByName("127.0.0.3");
        NetworkLocalityService nls = new NetworkLocalityService(null);
        assertArrayEquals(new InetAddress[] { own, b, a }, nls.sortByNearest(new InetAddress[] { b, a, own }));
        assertArrayEquals(new InetAddress[] { own, a, b }, nls.sortByNearest(new InetAddress[] { a, own, b }));
    }
}
