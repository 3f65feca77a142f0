package com.amazon.brazil.www;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP client that packages are downloaded with.
 */
public class UserAgent {
    private static final String USER_AGENT = "com.amazon.brazil.pkgcacher";

    /**
     * Opens the URL and returns its body; an error status fails with an IOException naming it.
     */
    public InputStream open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", USER_AGENT);
        int status = connection.getResponseCode();
        // Only 400 and above fail. Any lower status returns its body.
        if (status >= 400) {
            // No body is read here, so the connection is released at once.
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        // The caller must close the stream.
        return connection.getInputStream();
    }
}
