package com.lordara.eam;

import com.lordara.eam.adminengine.AdminEngine;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the daemon in this JVM on a copy of nexess-home whose ports are free ones, and waits until the
 * YooHoo heartbeat has made it master and brought the RM's URL. (Surefire gives each test class its own JVM.)
 */
public final class TestDaemon {

    private static String url;

    private TestDaemon() {
    }

    /** @return the daemon's XML-RPC URL, http://127.0.0.1:port/ */
    public static synchronized String start() throws Exception {
        // One daemon per JVM. Later calls return the same URL.
        if (url != null) {
            return url;
        }
        Path home = Files.createTempDirectory("nexess-home");
        copyTree(new File("nexess-home/config").toPath(), home.resolve("config"));
        Path xrsFile = home.resolve("config/xrs.xml");
        String xrs = new String(Files.readAllBytes(xrsFile), StandardCharsets.UTF_8);
        int port = freePort();
        // Every listed port is moved to a free one. Only the new 5480 port is kept for the
        // returned URL.
        for (String p : new String[] { "5480", "5477", "5475", "5479" }) {
            xrs = xrs.replace("port=\"" + p + "\"", "port=\"" + (p.equals("5480") ? port : freePort()) + "\"");
        }
        Files.write(xrsFile, xrs.getBytes(StandardCharsets.UTF_8));
        // the SE and NLS listeners of NonNDComponents (7001, 7002) and their receivers and pages (8080, 8180) on free
        // ports, so that the pushes of SeAdmin and the Overseer (and the KeyManager's key) do not reach web
        // applications run by hand on the README's ports
        Path nexessFile = home.resolve("config/nexess.xml");
        String nexess = new String(Files.readAllBytes(nexessFile), StandardCharsets.UTF_8);
        for (String p : new String[] { "7001", "7002", "8080", "8180" }) {
            nexess = nexess.replace("127.0.0.1:" + p + "/", "127.0.0.1:" + freePort() + "/");
        }
        Files.write(nexessFile, nexess.getBytes(StandardCharsets.UTF_8));
        // Must be set before the daemon starts so that it reads the copied config.
        System.setProperty("nexess.home", home.toString());

        XmlRpcDaemon.getInstance();
        AdminEngine ae = AdminEngine.getInstance();
        // the first heartbeat makes it master, the next one brings the ASL with the RM
        for (int i = 0; i < 300 && !rmKnown(ae); i++) {
            // Waits up to 300 × 100 ms = 30 seconds, then returns the URL even if no RM is known
            // yet.
            Thread.sleep(100);
        }
        url = "http://127.0.0.1:" + port + "/";
        return url;
    }

    private static boolean rmKnown(AdminEngine ae) {
        try {
            // Throws XmlRpcException while no master RM is known.
            ae.getMasterRMUrl();
            return true;
        } catch (XmlRpcException e) {
            return false;
        }
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a port. The socket is closed before the port is used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Copies the directory source to target (a web application or the sample home's config), leaving out .bak files. */
    public static void copyTree(Path source, Path target) throws IOException {
        // Files.walk lists a directory before its contents, so parent directories exist before
        // files are copied into them.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Resolving the relative path as a string lets source and target be on different
                // file systems.
                Path to = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else if (!p.getFileName().toString().endsWith(".bak")) {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Runs mainClass's main in a child JVM with this class path (a daemon apart from the web applications of the test's
     * JVM: the XML-RPC handler table is per JVM). Its stderr goes to this JVM's.
     */
    public static Process startInChildJvm(Class mainClass) throws IOException {
        // Uses the same java binary and class path as this JVM. stdout stays a pipe that the
        // caller reads through getInputStream.
        return new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), mainClass.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }
}
