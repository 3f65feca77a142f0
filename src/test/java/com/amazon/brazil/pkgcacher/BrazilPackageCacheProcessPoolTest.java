/*
 * Tests the process pool against real child processes: the script under stubs, shell commands that
 * end early, and a command that cannot start.
 */
package com.amazon.brazil.pkgcacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class BrazilPackageCacheProcessPoolTest {
    private static final String[] STAND_IN = { new File("stubs/brazil-package-cache").getAbsolutePath() };

    @Test
    public void answersEachRequestFromOneProcess() throws IOException {
        // One process only, so every answer should carry the same pid prefix that the script puts
        // first.
        BrazilPackageCacheProcessPool pool = new BrazilPackageCacheProcessPool(1, STAND_IN);
        String first = pool.exec("cache HelloLib-1.0");
        String pid = first.split(" ")[0];
        assertEquals(pid + " cache HelloLib-1.0", first);
        assertEquals(pid + " status", pool.exec("status"));
        assertEquals(pid + " clean", pool.exec("clean"));
    }

    @Test
    public void endedProcessThrowsIOException() {
        try {
            // true exits at once without reading, so the first request gets no answer, and the
            // message is expected to name the command.
            new BrazilPackageCacheProcessPool(new String[] { "true" }).exec("status");
            fail("the process has ended");
        }
        catch (IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("true"));
        }
    }

    @Test
    public void processThatEndedIsReplaced() throws IOException {
        // Answers one request, then ends.
        BrazilPackageCacheProcessPool pool =
            new BrazilPackageCacheProcessPool(1, new String[] { "sh", "-c", "read l; echo \"$l\"" });
        // The shell reads one line, echoes it and exits, so the second request meets an ended
        // process and the third is expected to be answered by a new one.
        assertEquals("first", pool.exec("first"));
        try {
            pool.exec("second");
            fail("the process has ended");
        }
        catch (IOException expected) {
        }
        assertEquals("third", pool.exec("third"));
    }

    @Test(expected = RuntimeException.class)
    public void unstartableCommandFails() throws IOException {
        // A command that cannot start is expected to surface as a RuntimeException, not an
        // IOException.
        new BrazilPackageCacheProcessPool(new String[] { "no-such-package-cache-command" }).exec("status");
    }
}
