package com.lordara.eam.smartenforcer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordara.eam.TestDaemon;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.nls.TestNLS;
import com.lordara.eam.seadmin.SeAdmin;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SmartEnforcer sample application as its web.xml joins it (TestSE: jetty-runner; RequestFilter behind
 * ExcludingFilterWrapper, SharedMemoryEmulator, ApplicationEnvironment) against the daemon of TestDaemon (in a
 * child JVM) whose nexess.xml NonNDComponents name this SE's listener and the NLS of TestNLS; the Nexess cookies of
 * user01 are the ones the NLS writes (cmd=VerifyNexessCredential).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmartEnforcerWebAppTest {

    /**
     * The sample application's own address. TestSE.get sends this Host header, so every UURL the
     * filter builds starts with it rather than with jetty's real port.
     */
    private static final String SAMPLE = "http://127.0.0.1:8080";

    private static Process daemonProcess;
    private static String daemon;
    private static String nls;
    private static String se;
    private static String cookies;

    /**
     * Child JVM: starts TestDaemon, prints its URL, then reads the NLS's URL and the SE's listener URL and puts them
     * into its nexess.xml NonNDComponents, tells SeAdmin, prints "ready" and runs until its stdin closes. (In the daemon's JVM the
     * web applications' XML-RPC handlers would join the daemon's component table.)
     */
    public static void main(String[] args) throws Exception {
        PrintStream out = System.out; // the daemon sends System.out to its home
        // First line of the stdout protocol with start(): the daemon's URL, read there by the
        // first readLine.
        out.println(TestDaemon.start());
        out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The parent writes two lines in this order: the NLS URL, then the emulator's listener URL
        // (read below).
        String nlsUrl = in.readLine();
        Element nonND = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE).getRootElement()
                .getChild("Components").getChild("NonNDComponents");
        nonND.getChild("SE").getChild("Listeners").getChild("Url").setAttribute("value", in.readLine());
        // nlsUrl is used as a prefix, so it has to end in '/'. The Location asserts in the tests
        // assume the same.
        nonND.getChild("NLS").getChild("LoginUrl").setAttribute("value", nlsUrl + "cookieLogin.jsp");
        nonND.getChild("NLS").getChild("ErrorUrl").setAttribute("value", nlsUrl + "error.jsp");
        // as after a configuration change (the SE is not up yet; its SeAdmin.reset brings the next push)
        ((SeAdmin) XmlRpcDaemon.getInstance().getComponent("SeAdmin")).notifyConfigChange();
        // The parent starts the SE only after this line, so the SE never sees the configuration
        // before the URLs are in.
        out.println("ready");
        out.flush();
        // Keeps the daemon alive until stdin reaches end of stream, which happens when the
        // parent's end of the pipe closes.
        while (in.read() != -1) {
        }
        System.exit(0);
    }

    @BeforeClass
    public static void start() throws Exception {
        daemonProcess = TestDaemon.startInChildJvm(SmartEnforcerWebAppTest.class);
        BufferedReader fromDaemon = new BufferedReader(new InputStreamReader(daemonProcess.getInputStream()));
        // Blocks until the child has printed the daemon's URL.
        daemon = fromDaemon.readLine();
        nls = TestNLS.start(daemon);
        int emulatorPort;
        // Port 0 gives a free port. The socket is closed at once so that only the number is kept,
        // for the SE's emulator to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            emulatorPort = s.getLocalPort();
        }
        Writer toDaemon = new OutputStreamWriter(daemonProcess.getOutputStream());
        // Same order as main reads them. The listener URL ends in '/'.
        toDaemon.write(nls + "\n" + "http://127.0.0.1:" + emulatorPort + "/\n");
        toDaemon.flush();
        // Past this point the child has put both URLs into its nexess.xml and told SeAdmin, so the
        // SE may start.
        assertEquals("ready", fromDaemon.readLine());
        se = TestSE.start(daemon, nls, emulatorPort);
        // Built once and shared by all tests. It needs the SE up only insofar as the NLS and
        // daemon are already running.
        cookies = nlsCookies();
    }

    @AfterClass
    public static void stop() {
        daemonProcess.destroyForcibly();
    }

    private static Object call(String method, Object... args) throws Exception {
        return new XmlRpcClientLite(daemon).execute(method, new Vector(Arrays.asList(args)));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The Cookie header of the Nexess cookies the NLS writes for a good credential of user01. */
    private static String nlsCookies() throws Exception {
        // Seconds, not milliseconds. The same string goes into the HMAC and into LordaraEamULAT.
        String lat = String.valueOf(System.currentTimeMillis() / 1000);
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec((byte[]) call("KeyManager.getHMacKey"), "HmacMD5"));
        // MAC input is uid, ip, lat and the UTOA value "1", joined with no separator, as EUC-KR
        // bytes. It has to match the query parameters below.
        String hmac = Base64.getEncoder().encodeToString(mac.doFinal(("user01" + "127.0.0.1" + lat + "1").getBytes("EUC-KR")));
        HttpURLConnection c = TestNLS.request(nls + "login?cmd=VerifyNexessCredential&LordaraEamUID=user01&LordaraEamUIP=127.0.0.1"
                + "&LordaraEamUTOA=1&LordaraEamULAT=" + lat + "&LordaraEamUHMAC=" + enc(hmac), null);
        StringBuilder header = new StringBuilder();
        for (String h : c.getHeaderFields().get("Set-Cookie")) {
            // Only the LordaraEamU cookies the NLS sets. Deleting cookies (Max-Age=0) are left
            // out.
            if (h.startsWith("LordaraEamU") && !h.contains("Max-Age=0")) {
                // Keeps name=value before the first ';' and joins with "; ". For example,
                // "LordaraEamUID=user01; Path=/" gives "LordaraEamUID=user01".
                header.append(header.length() == 0 ? "" : "; ").append(h, 0, h.indexOf(';'));
            }
        }
        assertTrue(header.toString(), header.toString().contains("LordaraEamUHMAC="));
        return header.toString();
    }

    @Test
    public void withoutACookieTheProtectedPageGoesToTheLoginServerAndTheExcludedOnePasses() throws Exception {
        TestSE.Response r = TestSE.get(se, "/index.html", null);
        assertEquals(302, r.status);
        // UURL is the URL-encoded sample address, not the jetty port, and the protected page asks
        // for RTOA=1.
        assertEquals(nls + "cookieLogin.jsp?UURL=" + enc(SAMPLE + "/index.html") + "&RTOA=1", r.header("Location"));
        // The trailing ';' makes sure the whole cookie value is compared, not just a prefix.
        assertTrue(r.headers.toString(), r.setCookies("LordaraEamUURL").get(0).startsWith("LordaraEamUURL=" + enc(SAMPLE + "/index.html") + ";"));
        assertTrue(r.headers.toString(), r.setCookies("LordaraEamRTOA").get(0).startsWith("LordaraEamRTOA=1;"));

        // the anonymous role's page, and a page ExcludingFilterWrapper keeps from the filter
        assertEquals(200, TestSE.get(se, "/public.html", null).status);
        r = TestSE.get(se, "/nexess/excluded.html", null);
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("excluded.html"));
    }

    /** The cookies are checked with the HMAC key the emulator's own check at start installed. */
    @Test
    public void theSampleUsersCookiesOpenThePermittedPageAndTheRefusedOneGoesToTheErrorPage() throws Exception {
        TestSE.Response r = TestSE.get(se, "/index.html", cookies);
        assertEquals(r.headers.toString(), 200, r.status);
        assertTrue(r.body, r.body.contains("sample page index.html"));

        // Same cookies, a page the user is not permitted. The filter redirects with the refused
        // URL as UURL.
        r = TestSE.get(se, "/secret.html", cookies);
        assertEquals(302, r.status);
        assertEquals(nls + "error.jsp?errorCode=1200&UURL=" + enc(SAMPLE + "/secret.html"), r.header("Location"));
    }

    @Test
    public void aCookieWithAWrongHmacIsRemovedAndEndsOnTheErrorPage() throws Exception {
        // [^;]* stops at the next cookie. The new value has the form of a 16-byte MAC in Base64,
        // URL-encoded (%3D is '='), so only its value is wrong.
        String forged = cookies.replaceAll("LordaraEamUHMAC=[^;]*", "LordaraEamUHMAC=AAAAAAAAAAAAAAAAAAAAAA%3D%3D");
        TestSE.Response r = TestSE.get(se, "/index.html", forged);
        assertEquals(302, r.status);
        // Unlike a refused page, no query string is added; the reason travels in the
        // LordaraEamERCD cookie.
        assertEquals(nls + "error.jsp", r.header("Location"));
        List<String> removed = r.setCookies("LordaraEamUHMAC");
        // The bad HMAC cookie is deleted by a Max-Age=0 Set-Cookie.
        assertTrue(r.headers.toString(), !removed.isEmpty() && removed.get(0).contains("Max-Age=0"));
        assertTrue(r.headers.toString(), r.setCookies("LordaraEamERCD").get(0).startsWith("LordaraEamERCD=1002;"));
    }

    /**
     * SeAdmin pushes the daemon's PDE list on each change; passOnError is false in web.xml. Runs last (name order):
     * before it the emulator holds what its own check at start installed (after SeAdmin's first push), after it
     * what SeAdmin pushed.
     */
    @Test(timeout = 60000)
    public void withoutThePDETheDaemonsPushMakesTheFilterAnswerAsPassOnErrorSays() throws Exception {
        String emulator = "/nexess/SharedMemoryEmulator";
        // What the emulator shows once the daemon is again the only PDE server.
        String pde = "pdeServerVec=[{url=" + daemon + ", probability=100}]";
        // The login server list from the first push must already be there, or the waits below
        // prove nothing.
        assertTrue(TestSE.get(se, emulator, null).body.contains("loginServerVec=[{url=" + nls + "cookieLogin.jsp, probability=100}]"));
        // The push is asynchronous, so the emulator page is polled. The test timeout bounds both
        // loops.
        call("PDE.unload");
        try {
            while (!TestSE.get(se, emulator, null).body.contains("pdeServerVec=[]")) {
                Thread.sleep(500);
            }
            TestSE.Response r = TestSE.get(se, "/index.html", cookies);
            assertEquals(302, r.status);
            // With no PDE server and passOnError false, even a permitted page is refused.
            assertEquals(nls + "error.jsp?errorCode=5465&UURL=" + enc(SAMPLE + "/index.html"), r.header("Location"));
        } finally {
            // Runs even when the asserts fail, so the daemon gets its PDE back.
            call("PDE.reset");
        }
        // Waits for SeAdmin's push to restore the list before checking that the page opens again.
        while (!TestSE.get(se, emulator, null).body.contains(pde)) {
            Thread.sleep(500);
        }
        assertEquals(200, TestSE.get(se, "/index.html", cookies).status);
    }
}
