package com.lordara.eam.nls;

import com.lordara.eam.TestDaemon;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.runner.Runner;
import org.eclipse.jetty.server.Server;

/**
 * Runs the NLS web application (004_eam/src/main/webapp/nls) in this JVM with jetty-runner, as the README
 * does, on a copy whose web.xml points at the given daemon and uses free ports.
 */
public final class TestNLS {

    /** the port of the NLSListener (NLSReceiver's init-param port) of the last start */
    public static int listenerPort;

    private static Server server;

    private TestNLS() {
    }

    /** @return the web application's URL, http://127.0.0.1:port/nls/ */
    public static String start(String daemonUrl) throws Exception {
        Path app = Files.createTempDirectory("nls");
        Path source = new File("004_eam/src/main/webapp/nls").toPath();
        TestDaemon.copyTree(source, app);
        Path webXml = app.resolve("WEB-INF/web.xml");
        // Each replace matches literal text in web.xml: the daemon URL, the listener port 7002 and
        // the home path. If that text changes, the replace does nothing.
        String xml = new String(Files.readAllBytes(webXml), StandardCharsets.UTF_8)
                .replace("http://127.0.0.1:5480/", daemonUrl)
                .replace("<param-value>7002</param-value>", "<param-value>" + (listenerPort = TestDaemon.freePort()) + "</param-value>")
                .replace("<param-value>nexess-home</param-value>", "<param-value>" + System.getProperty("nexess.home") + "</param-value>");
        // Only the copy in the temporary directory is rewritten; the source tree is left as it is.
        Files.write(webXml, xml.getBytes(StandardCharsets.UTF_8));

        int port = TestDaemon.freePort();
        // The anonymous subclass's initializer reaches Runner's _server. Starting it directly
        // returns once it is up, so start can go on and return the URL.
        new Runner() {
            {
                configure(new String[] { "--port", String.valueOf(port), "--path", "/nls", app.toString() });
                _server.start();
                // Only the last started server is kept, and stop() stops that one.
                server = _server;
            }
        };
        return "http://127.0.0.1:" + port + "/nls/";
    }

    /** Stops the web application of the last start. */
    public static void stop() throws Exception {
        server.stop();
    }

    /** A request that does not follow redirects; the response is read (and kept) by the caller. */
    public static HttpURLConnection request(String url, String postBody) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so callers see 302 responses and their Location.
        c.setInstanceFollowRedirects(false);
        if (postBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(postBody.getBytes(StandardCharsets.UTF_8));
        }
        // This sends the request and waits for the response, so headers and status are ready on
        // return.
        c.getResponseCode();
        return c;
    }

    public static String body(HttpURLConnection c) throws IOException {
        // HttpURLConnection throws IOException here for error statuses, so body() is only for
        // successful responses.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

}
