package com.amazon.brazil.pkgcacher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A long-running package cache command that answers each request line with one line.
 */
public class BrazilPackageCacheProcess {
    private static final String[] DEFAULT_CMD = { "brazil-package-cache" };
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String command;
    private final Process process;
    private final Writer in;
    private final BufferedReader out;
    private boolean ended;

    /** Starts the default command, found on the PATH. */
    public BrazilPackageCacheProcess() { this(DEFAULT_CMD); }

    public BrazilPackageCacheProcess(String[] cmd) {
        // Kept as text for error messages, for example "[true]".
        command = Arrays.toString(cmd);
        try {
            // Errors go straight to this JVM's stderr, so no unread error pipe can fill up and
            // stall the process.
            process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        }
        catch (IOException ex) {
            // A command that cannot start fails unchecked, unlike a failed request.
            throw new RuntimeException("Unable to start " + command, ex);
        }
        in = new OutputStreamWriter(process.getOutputStream(), UTF8);
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF8));
    }

    /**
     * Writes the request as one line and returns the line that the process answers.
     */
    public String exec(String request) throws IOException {
        String answer;
        try {
            // The request must hold no line break, or the process sees two requests and the
            // answers fall out of step.
            in.write(request + "\n");
            // Without the flush the request can stay in the writer's buffer while readLine waits
            // forever.
            in.flush();
            answer = out.readLine();
        }
        catch (IOException ex) {
            // Once set, ended is never cleared.
            ended = true;
            throw new IOException(command + " has ended", ex);
        }
        // Null means the process closed its output.
        if (null == answer) {
            ended = true;
            throw new IOException(command + " has ended");
        }
        return answer;
    }

    /** True once a request has failed because the process ended or its pipes broke. */
    public boolean hasEnded() { return ended; }

    /** Ends the process. */
    public void destroy() { process.destroy(); }
}
