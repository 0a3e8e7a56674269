/*
 * Starts the NLS web application against an in-process daemon and drives its login commands over
 * HTTP, checking status codes, redirect targets, error pages and Set-Cookie headers. The daemon is
 * also called directly, to fetch the HMAC key and to prepare nonces. This lets the expected cookie
 * HMACs and the certificate signature be computed locally. Both servers are started once before
 * all tests and shared.
 */
package com.lordara.eam.nls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordara.eam.TestDaemon;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NLS web application as web.xml joins it (TestNLS: jetty-runner) against the daemon of TestDaemon: the
 * ?cmd= commands through NLSCommandServlet and NLSReceiver's cmd=get.
 */
public class NLSWebAppTest {

    private static String daemon;
    private static String nls;

    @BeforeClass
    public static void start() throws Exception {
        // The daemon is started first because the web application is given its URL.
        daemon = TestDaemon.start();
        nls = TestNLS.start(daemon);
    }

    private static Object call(String method, Object... args) throws Exception {
        return new XmlRpcClientLite(daemon).execute(method, new Vector(Arrays.asList(args)));
    }

    /** The HMAC CookieManager.makeHmac makes: HmacMD5 with KeyManager.getHMacKey, Base64. */
    private static String hmac(String id, String ip, String lat, String toa) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec((byte[]) call("KeyManager.getHMacKey"), "HmacMD5"));
        // Same recipe as the cookie HMAC: the four values joined without separators, EUC-KR bytes,
        // HmacMD5, then Base64.
        return Base64.getEncoder().encodeToString(mac.doFinal((id + ip + lat + toa).getBytes("EUC-KR")));
    }

    /**
     * Builds name=value pairs joined by '&' and URL-encodes only the values, so ("cmd", "Verify",
     * "toa", "3") gives cmd=Verify&toa=3. An odd argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String query(String... nameValues) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            q.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        return q.toString();
    }

    /** name -> value of the cookies set with domain 127.0.0.1 */
    private static Map<String, String> cookies(HttpURLConnection c) throws Exception {
        Map<String, String> set = new HashMap<>();
        List<String> headers = c.getHeaderFields().get("Set-Cookie");
        // With no Set-Cookie header the loop runs over an empty list and the map stays empty.
        for (String h : headers == null ? List.<String>of() : headers) {
            if (h.contains("Domain=127.0.0.1") && !h.contains("Max-Age=0")) {
                String nameValue = h.substring(0, h.indexOf(';'));
                // Splits at the first '=', so Base64 padding in the value survives, then
                // URL-decodes the value.
                set.put(nameValue.substring(0, nameValue.indexOf('=')), URLDecoder.decode(nameValue.substring(nameValue.indexOf('=') + 1), "UTF-8"));
            }
        }
        return set;
    }

    @Test
    public void verifyNexessCredentialWritesTheCookiesOfAGoodCredentialAndGoesToUURL() throws Exception {
        // A LAT of now, in seconds, so the credential is fresh.
        String lat = String.valueOf(System.currentTimeMillis() / 1000);
        String hmac = hmac("user01", "10.0.0.1", lat, "1");
        HttpURLConnection c = TestNLS.request(nls + "login?" + query("cmd", "VerifyNexessCredential", "LordaraEamUID", "user01",
                "LordaraEamUIP", "10.0.0.1", "LordaraEamUTOA", "1", "LordaraEamULAT", lat, "LordaraEamUHMAC", hmac,
                "UURL", "http://app.example.com/index.jsp"), null);
        // A good credential redirects to UURL and rewrites the cookies. The HMAC cookie is checked
        // against a local recomputation over the LAT the server set.
        assertEquals(302, c.getResponseCode());
        assertEquals("http://app.example.com/index.jsp", c.getHeaderField("Location"));
        Map<String, String> set = cookies(c);
        assertEquals("user01", set.get("LordaraEamUID"));
        assertEquals("10.0.0.1", set.get("LordaraEamUIP"));
        assertEquals("1", set.get("LordaraEamUTOA"));
        assertEquals(hmac("user01", "10.0.0.1", set.get("LordaraEamULAT"), "1"), set.get("LordaraEamUHMAC"));

        // an HMAC of other data: the error page with 5432
        c = TestNLS.request(nls + "login?" + query("cmd", "VerifyNexessCredential", "LordaraEamUID", "user01",
                "LordaraEamUIP", "10.0.0.1", "LordaraEamUTOA", "3", "LordaraEamULAT", lat, "LordaraEamUHMAC", hmac), null);
        // The TOA sent is 3 but the HMAC covers 1. The error comes back as status 200 with a page
        // carrying errorCode, not as a redirect, and no cookies are set.
        assertEquals(200, c.getResponseCode());
        assertTrue(TestNLS.body(c).contains("errorCode=5432"));
        assertTrue(cookies(c).isEmpty());

        // a good HMAC of a last access older than SessionTime (600 s): the error page with 5432
        String old = String.valueOf(System.currentTimeMillis() / 1000 - 700);
        c = TestNLS.request(nls + "login?" + query("cmd", "VerifyNexessCredential", "LordaraEamUID", "user01",
                "LordaraEamUIP", "10.0.0.1", "LordaraEamUTOA", "1", "LordaraEamULAT", old, "LordaraEamUHMAC", hmac("user01", "10.0.0.1", old, "1")), null);
        assertEquals(200, c.getResponseCode());
        assertTrue(TestNLS.body(c).contains("errorCode=5432"));
        assertTrue(cookies(c).isEmpty());
    }

    @Test
    public void anUnknownCommandEndsOnTheErrorCommandPage() throws Exception {
        HttpURLConnection c = TestNLS.request(nls + "login?cmd=NoSuch", null);
        assertEquals(200, c.getResponseCode());
        // An unknown cmd value ends on the error page with 5460.
        assertTrue(TestNLS.body(c).contains("errorCode=5460"));
    }

    @Test
    public void verify3rdPartyNonceLogsTheCertificateUserInAndWritesTheCookie() throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("nexess-home/config/user01.p12")) {
            p12.load(in, "changeit".toCharArray());
        }
        byte[] nonce = (byte[]) call("AuthEngine.authenticateBy3rdPartyPrepare", "127.0.0.1");
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign((PrivateKey) p12.getKey("user01", "changeit".toCharArray()));
        s.update("user01".getBytes());
        s.update(nonce);
        Base64.Encoder b64 = Base64.getEncoder();
        String form = query("cmd", "Verify3rdPartyNonce", "userid", "user01", "nonce", b64.encodeToString(nonce), "toa", "3",
                "signature", b64.encodeToString(s.sign()), "certificate", b64.encodeToString(p12.getCertificate("user01").getEncoded()));

        HttpURLConnection c = TestNLS.request(nls + "login", form);
        // Success redirects to tossCredential.jsp with LordaraEamTraceStart=TRUE and sets a
        // LordaraEamUPID cookie of nls1 besides the others.
        assertEquals(302, c.getResponseCode());
        assertEquals(nls + "tossCredential.jsp?LordaraEamTraceStart=TRUE", c.getHeaderField("Location"));
        Map<String, String> set = cookies(c);
        assertEquals("user01", set.get("LordaraEamUID"));
        assertEquals("127.0.0.1", set.get("LordaraEamUIP"));
        assertEquals("3", set.get("LordaraEamUTOA"));
        assertEquals("nls1", set.get("LordaraEamUPID"));
        assertEquals(hmac("user01", "127.0.0.1", set.get("LordaraEamULAT"), "3"), set.get("LordaraEamUHMAC"));

        // the nonce is used up: AuthEngine's code goes to the error command
        c = TestNLS.request(nls + "login", form);
        // The second identical form fails because the nonce was used up. AuthEngine's 5531 is
        // carried in the redirect to the Error command, and no cookies are set.
        assertEquals(nls + "login?cmd=Error&errorCode=5531", c.getHeaderField("Location"));
        assertTrue(cookies(c).isEmpty());
    }

    @Test
    public void nlsReceiverGetShowsTheAuthEngineItUses() throws Exception {
        // The get page must show the daemon URL both as the configured url and as the selected
        // AuthEngine.
        String page = TestNLS.body(TestNLS.request(nls + "NLSReceiver?cmd=get", null));
        assertTrue(page, page.contains("url=" + daemon));
        assertTrue(page, page.contains("selected AuthEngine Url = " + daemon));
    }
}
