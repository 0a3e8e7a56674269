package com.lordara.eam.smartenforcer;

import com.lordara.eam.TestDaemon;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.runner.Runner;

/**
 * Runs the SmartEnforcer sample application (004_eam/src/main/webapp/se) in this JVM with jetty-runner, as the
 * README does, on a copy whose web.xml points at the given daemon and NLS. The application's URLs are those of the
 * PDE's sample application (http://127.0.0.1:8080/...): requests carry that Host header.
 */
public final class TestSE {

    private TestSE() {
    }

    /** @return host and port the web application listens on, 127.0.0.1:port */
    public static String start(String daemonUrl, String nlsUrl, int emulatorPort) throws Exception {
        // The filter works on a temporary copy, so the source tree's web.xml is never changed.
        Path app = Files.createTempDirectory("se");
        // Relative path: the working directory has to be the folder that holds 004_eam.
        Path source = new File("004_eam/src/main/webapp/se").toPath();
        TestDaemon.copyTree(source, app);
        // Chosen before the edits, because the inserted excluding.url.3 value contains it.
        int port = TestDaemon.freePort();
        Path webXml = app.resolve("WEB-INF/web.xml");
        // Each replace needs its exact text in web.xml. Text that is absent is passed over without
        // error, and the old value stays.
        String xml = new String(Files.readAllBytes(webXml), StandardCharsets.UTF_8)
                .replace("http://127.0.0.1:5480/", daemonUrl)
                .replace("http://127.0.0.1:8180/nls/", nlsUrl)
                .replace("<param-value>7001</param-value>", "<param-value>" + emulatorPort + "</param-value>")
                .replace("<param-value>7003</param-value>", "<param-value>" + TestDaemon.freePort() + "</param-value>")
                // the agent's pages at the port it listens on (the Overseer calls its receiver there) pass the filter too
                .replace("<init-param><param-name>excluding.url.2</param-name>", "<init-param><param-name>excluding.url.3</param-name>"
                        + "<param-value>http://127.0.0.1:" + port + "/nexess/</param-value></init-param>\n"
                        + "    <init-param><param-name>excluding.url.2</param-name>")
                .replace("004_eam/src/main/webapp/se/WEB-INF/log4j.properties", app.resolve("WEB-INF/log4j.properties").toString())
                .replace("<param-value>nexess-home</param-value>", "<param-value>" + System.getProperty("nexess.home") + "</param-value>");
        Files.write(webXml, xml.getBytes(StandardCharsets.UTF_8));

        // An anonymous subclass reaches the protected _server. No reference is kept, so the server
        // runs until the JVM exits.
        new Runner() {
            {
                configure(new String[] { "--port", String.valueOf(port), "--path", "/", app.toString() });
                _server.start();
            }
        };
        // No scheme. get splits this at ':' into host and port.
        return "127.0.0.1:" + port;
    }

    /** An HTTP/1.0 GET with Host 127.0.0.1:8080 and the given Cookie header (or none). */
    public static Response get(String se, String path, String cookies) throws IOException {
        // se must be "host:port" exactly.
        String[] hostPort = se.split(":");
        try (Socket s = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
            OutputStream out = s.getOutputStream();
            // HTTP/1.0, so the server closes the connection after one response, which readAllBytes
            // needs to return. Cookie values must fit ISO-8859-1.
            out.write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1:8080\r\n"
                    + (cookies == null ? "" : "Cookie: " + cookies + "\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = s.getInputStream();
            String all = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // A response without a blank line gives -1 here, and substring then throws.
            int end = all.indexOf("\r\n\r\n");
            Response r = new Response();
            String[] lines = all.substring(0, end).split("\r\n");
            // For example, "HTTP/1.1 302 Found" gives 302.
            r.status = Integer.parseInt(lines[0].split(" ")[1]);
            for (int i = 1; i < lines.length; i++) {
                r.headers.add(lines[i]);
            }
            r.body = all.substring(end + 4);
            return r;
        }
    }

    public static class Response {
        public int status;
        public List<String> headers = new ArrayList<>();
        public String body;

        /** the value of the first header of that name, or null */
        public String header(String name) {
            for (String h : headers) {
                // The name is matched case-insensitively and must be followed directly by ':'.
                // "location: x" matches "Location".
                if (h.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                    return h.substring(name.length() + 1).trim();
                }
            }
            return null;
        }

        /** the Set-Cookie headers that name the cookie */
        public List<String> setCookies(String name) {
            List<String> set = new ArrayList<>();
            for (String h : headers) {
                // Case-sensitive, with exactly one space after the colon. The '=' keeps
                // "LordaraEamU" from matching "LordaraEamUID".
                if (h.startsWith("Set-Cookie: " + name + "=")) {
                    set.add(h.substring("Set-Cookie: ".length()));
                }
            }
            return set;
        }
    }

}
