/*
 * Drives the daemon's AuthEngine, KeyManager and RM methods over XML-RPC, plus NXNLSAPI's cookie
 * check, against a daemon that TestDaemon.start launches once for the class. Each test builds its
 * arguments, sends them through call as positional params and asserts on the result. For most
 * methods the first result element is 0 on success or a numeric error code. Some tests change
 * daemon state, such as user02's password, the login record or issued nonces, and read it back
 * through other methods such as RM.query or verifyNonce. The cookie tests compute the expected
 * HMAC locally with the daemon's own HMAC key, so renewed values can be checked exactly.
 */
package com.lordara.eam.authengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordara.eam.TestDaemon;
import com.lordara.eam.api.NXContext;
import com.lordara.eam.api.NXNLSAPI;
import com.lordara.eam.nls.TicketV3;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The AuthEngine jobs over XML-RPC against the daemon of the sample home (TestDaemon), and the
 * client API NXNLSAPI.readNexessCookie through it.
 */
public class AuthEngineTest {

    private static String url;

    @BeforeClass
    public static void startDaemon() throws Exception {
        // Started once before any test; every call below reuses this URL.
        url = TestDaemon.start();
    }

    private static Object call(String method, Object... args) throws Exception {
        // A new client for each call, though its idle connections sit in XmlRpcClientLite's static
        // pool keyed by the URL string, so later calls can reuse them when keep-alive is on.
        return new XmlRpcClientLite(url).execute(method, new Vector(Arrays.asList(args)));
    }

    private static Vector v(Object... items) {
        // Builds expected values; Vector.equals compares element by element, so v(0, "user01", 2)
        // matches a result holding Integer 0.
        return new Vector(Arrays.asList(items));
    }

    @Test
    public void passwordLoginComparesTheStoredPasswordAndRecordsTheLogin() throws Exception {
        // Arguments are userid, password, client address and a number that comes back as the third
        // element; the fourth element is the last password change time.
        Vector ok = (Vector) call("AuthEngine.authenticateByPassword", "user01", "pass1234", "10.0.0.1", 2);
        assertEquals(v(0, "user01", 2), new Vector(ok.subList(0, 3)));
        // the last password change, with its time of day (LASTPASSWDCHANGE of the sample data)
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-01 09:00:00"), ok.get(3));
        // Reads the stored row back: column 3 holds the address just used, column 5 holds the
        // number as a string, and column 8 holds a 19-character timestamp, the length of
        // yyyy-MM-dd HH:mm:ss.
        Vector row = (Vector) ((Vector) call("RM.query", "GET_IDENTITY_BY_USERID", v("user01"))).get(0);
        assertEquals("10.0.0.1", row.get(3));
        assertEquals("2", row.get(5));
        assertEquals(19, ((String) row.get(8)).length());

        // 5401 is a wrong password, 5402 an unknown user and 5403 a disabled account.
        assertEquals(5401, ((Vector) call("AuthEngine.authenticateByPassword", "user01", "pass9999", "10.0.0.1", 2)).get(0));
        assertEquals(5402, ((Vector) call("AuthEngine.authenticateByPassword", "nobody", "pass1234", "10.0.0.1", 2)).get(0));
        // user03 is disabled (ENABLE 'F'): the right password is not enough
        assertEquals(5403, ((Vector) call("AuthEngine.authenticateByPassword", "user03", "pass0000", "10.0.0.1", 2)).get(0));
    }

    @Test
    public void changePasswordReplacesTheStoredPassword() throws Exception {
        // changePassword returns a bare code rather than a vector; a disabled account gets 5403
        // even with its right password.
        assertEquals(5401, call("AuthEngine.changePassword", "user02", "wrong", "newpass02"));
        assertEquals(5403, call("AuthEngine.changePassword", "user03", "pass0000", "newpass03"));
        assertEquals(0, call("AuthEngine.changePassword", "user02", "pass5678", "newpass02"));

        // From here on user02's stored password is the new one for the rest of the run, which this
        // test confirms both ways.
        assertEquals(0, ((Vector) call("AuthEngine.authenticateByPassword", "user02", "newpass02", "10.0.0.2", 1)).get(0));
        assertEquals(5401, ((Vector) call("AuthEngine.authenticateByPassword", "user02", "pass5678", "10.0.0.2", 1)).get(0));
        // isMatchedPassword answers with a one-element vector holding a Boolean.
        assertEquals(v(Boolean.TRUE), call("AuthEngine.isMatchedPassword", "user02", "newpass02"));
        assertEquals(v(Boolean.FALSE), call("AuthEngine.isMatchedPassword", "user02", "pass5678"));
    }

    @Test
    public void certificateLoginVerifiesTheSignatureOfUseridAndNonce() throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // Loads user01's private key and certificate from the PKCS12 file in the sample home,
        // under alias user01.
        try (FileInputStream in = new FileInputStream("nexess-home/config/user01.p12")) {
            p12.load(in, "changeit".toCharArray());
        }
        PrivateKey key = (PrivateKey) p12.getKey("user01", "changeit".toCharArray());
        byte[] cert = p12.getCertificate("user01").getEncoded();

        // The server issues the nonce for a given client address; it comes back as raw bytes.
        byte[] nonce = (byte[]) call("AuthEngine.authenticateBy3rdPartyPrepare", "10.0.0.3");
        byte[] signature = sign(key, "user01", nonce);
        // Argument order is userid, address, nonce, number, signature and DER-encoded certificate;
        // success echoes 0, the userid and the number.
        assertEquals(v(0, "user01", 3), call("AuthEngine.authenticateBy3rdParty", "user01", "10.0.0.3", nonce, 3, signature, cert));
        // the nonce is used up
        assertEquals(5531, ((Vector) call("AuthEngine.authenticateBy3rdParty", "user01", "10.0.0.3", nonce, 3, signature, cert)).get(0));

        byte[] other = (byte[]) call("AuthEngine.authenticateBy3rdPartyPrepare", "10.0.0.3");
        // A fresh nonce with the signature made over the first nonce gives 5540, so the signature
        // must cover the nonce that is presented.
        assertEquals(5540, ((Vector) call("AuthEngine.authenticateBy3rdParty", "user01", "10.0.0.3", other, 3, signature, cert)).get(0));
    }

    /**
     * Signs the userid bytes followed by the nonce bytes with SHA1withRSA; getBytes uses the
     * platform charset, which for this ASCII id gives the same bytes as ASCII.
     */
    private static byte[] sign(PrivateKey key, String userid, byte[] nonce) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(userid.getBytes());
        s.update(nonce);
        return s.sign();
    }

    @Test
    public void verifyNonceKnowsTheNonceAndItsAddressUntilDeleted() throws Exception {
        // verifyNonce returns v(0) for the address the nonce was issued to and v(5532) for any
        // other; after deleteNonce it gives 5531, the same code as a used-up nonce.
        byte[] nonce = (byte[]) call("AuthEngine.authenticateBy3rdPartyPrepare", "10.0.0.4");
        assertEquals(v(0), call("AuthEngine.verifyNonce", nonce, "10.0.0.4"));
        assertEquals(v(5532), call("AuthEngine.verifyNonce", nonce, "10.0.0.40"));
        assertEquals(v(0), call("AuthEngine.deleteNonce", nonce));
        assertEquals(v(5531), call("AuthEngine.verifyNonce", nonce, "10.0.0.4"));
    }

    @Test
    public void sessionKeyComesWithATicketThatCarriesIt() throws Exception {
        // The result holds a 16-byte session key, a value handed to TicketV3.makeTicket, and 600.
        Vector res = (Vector) call("AuthEngine.getSessionKey", "10.0.0.5");
        byte[] sessionKey = (byte[]) res.get(0);
        assertEquals(16, sessionKey.length);
        assertEquals(600, res.get(2));

        // the login server makes the ticket of id and TOA with the session key found in the encrypted part
        String encIDAndTOA = TicketV3.makeTicket((String) res.get(1), "10.0.0.5", 60000, "user01", "1").getEncIDAndTOA();
        // SEED in ECB mode comes from the Bouncy Castle provider; decrypting with the session key
        // must give the id and TOA joined by "&&".
        Cipher seed = Cipher.getInstance("SEED/ECB/PKCS5Padding", new BouncyCastleProvider());
        seed.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "SEED"));
        // The MIME decoder accepts Base64 broken into lines.
        assertEquals("user01&&1", new String(seed.doFinal(Base64.getMimeDecoder().decode(encIDAndTOA))));
    }

    /** The HMAC CookieManager.makeHmac puts in a cookie: HmacMD5 with KeyManager.getHMacKey, Base64. */
    private static String cookieHmac(String id, String ip, String lat, String toa) throws Exception {
        // The MAC covers id, address, LAT and TOA joined with no separator, encoded as EUC-KR; the
        // key is fetched from the daemon on each call.
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec((byte[]) call("KeyManager.getHMacKey"), "HmacMD5"));
        return Base64.getEncoder().encodeToString(mac.doFinal((id + ip + lat + toa).getBytes("EUC-KR")));
    }

    @Test
    public void readNexessCookieChecksTheHmacAndTheSessionTime() throws Exception {
        // LAT is in seconds, 100 s in the past.
        String lat = String.valueOf(System.currentTimeMillis() / 1000 - 100);
        String hmac = cookieHmac("user01", "10.0.0.6", lat, "1");
        // Params are id, TOA, address, LAT, HMAC, the two time limits as strings, and the daemon
        // URL; the result is a code, then a LAT and an HMAC.
        Vector renewed = (Vector) call("AuthEngine.readNexessCookie", v("user01", "1", "10.0.0.6", lat, hmac, "10", "600", url));
        assertEquals("0", renewed.get(0));
        // older than the reuse time: a new LAT and its HMAC
        assertTrue(Long.parseLong((String) renewed.get(1)) > Long.parseLong(lat));
        assertEquals(cookieHmac("user01", "10.0.0.6", (String) renewed.get(1), "1"), renewed.get(2));

        // A TOA of "2" with an HMAC computed over "1" gives "1002", so the TOA is part of the
        // signed data.
        assertEquals("1002", ((Vector) call("AuthEngine.readNexessCookie", v("user01", "2", "10.0.0.6", lat, hmac, "10", "600", url))).get(0));
        // "0", "0": the WebSession times of nexess.xml (600 s)
        String old = String.valueOf(System.currentTimeMillis() / 1000 - 700);
        // LAT 700 s old, with both limits "0", gives "1001"; per the comment above, the 600 s
        // WebSession time applies.
        assertEquals("1001", ((Vector) call("AuthEngine.readNexessCookie",
                v("user01", "1", "10.0.0.6", old, cookieHmac("user01", "10.0.0.6", old, "1"), "0", "0", url))).get(0));
    }

    @Test
    public void nxnlsapiReadNexessCookieAsksTheDaemon() throws Exception {
        // The same check through the client API, which takes the limits as ints and returns only
        // the code.
        NXNLSAPI api = new NXNLSAPI(new NXContext(url));
        String lat = String.valueOf(System.currentTimeMillis() / 1000 - 100);
        String hmac = cookieHmac("user01", "10.0.0.7", lat, "1");
        assertEquals("0", api.readNexessCookie("user01", "1", "10.0.0.7", lat, hmac, 10, 600));
        // An address other than the one in the HMAC gives "1002", and all-empty input gives "100".
        assertEquals("1002", api.readNexessCookie("user01", "1", "10.0.0.8", lat, hmac, 10, 600));
        assertEquals("100", api.readNexessCookie("", "", "", "", "", 10, 600));

        // the request form: the browser's cookies in, the renewed LAT and HMAC cookies out
        Cookie[] browser = { new Cookie("LordaraEamUID", "user01"), new Cookie("LordaraEamUTOA", "1"),
                new Cookie("LordaraEamUIP", "10.0.0.7"), new Cookie("LordaraEamULAT", lat),
                new Cookie("LordaraEamUHMAC", URLEncoder.encode(hmac, "UTF-8")) };
        // The dynamic proxy answers the listed methods and returns null for any other; a call to
        // another method with a primitive return type would fail unboxing that null. The HMAC
        // cookie is URL-encoded because Base64 may contain + / and =.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpServletRequest.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getCookies": return browser;
                    case "getScheme": return "http";
                    case "getServerName": return "app.example.com";
                    case "getServerPort": return 8080;
                    case "getRequestURI": return "/app/index.jsp";
                    default: return null;
                    }
                });
        // Collects each cookie passed to addCookie, in order.
        List<Cookie> set = new ArrayList<>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpServletResponse.class }, (p, m, a) -> {
                    if (m.getName().equals("addCookie")) {
                        set.add((Cookie) a[0]);
                    }
                    return null;
                });
        // The call must add exactly two cookies, LAT first and then the HMAC; the LAT cookie's
        // domain is expected to be the server name without its first label.
        assertEquals("0", api.readNexessCookie(request, response, 10, 600));
        assertEquals(2, set.size());
        assertEquals("LordaraEamULAT", set.get(0).getName());
        assertEquals(".example.com", set.get(0).getDomain());
        // The HMAC cookie is URL-encoded and must match the MAC over the renewed LAT.
        assertEquals(URLEncoder.encode(cookieHmac("user01", "10.0.0.7", set.get(0).getValue(), "1"), "UTF-8"), set.get(1).getValue());
    }

    @Test
    public void logoutIsAuditedAndStoredInTheNamedField() throws Exception {
        // Arguments are userid, address and the name of the user field to store the logout time
        // in.
        assertEquals(v("1"), call("AuthEngine.logout", "user01", "10.0.0.9", "LASTLOGOUT"));

        // The named field now holds a 19-character timestamp.
        Vector rows = (Vector) call("RM.query", "GET_EXTERNAL_FIELDS_USER_INFO", v("LASTLOGOUT"), v("user01"));
        assertEquals(19, ((String) ((Vector) rows.get(0)).get(1)).length());
        String home = System.getProperty("nexess.home");
        String audit = "";
        // The audit line may reach the file after the call returns, so the whole file is reread
        // every 100 ms, up to 50 times (about 5 s).
        for (int i = 0; i < 50 && !audit.contains("user01|10.0.0.9|LOGOUT"); i++) {
            Thread.sleep(100);
            audit = new String(Files.readAllBytes(Paths.get(home, "logs", "audit.log")), StandardCharsets.UTF_8);
        }
        // On failure the assertion message is the audit text read so far.
        assertTrue(audit, audit.contains("user01|10.0.0.9|LOGOUT"));
    }

    @Test
    public void clientSideSsoDataComesFromTheRepository() throws Exception {
        // getScripts returns two parallel vectors: site names and form descriptors in the same
        // order.
        assertEquals(v(v("groupware", "mail"), v("form=login&id=userid&pw=password&submit=true",
                "form=loginForm&id=uid&pw=passwd&submit=true")), call("AuthEngine.getScripts", "10.0.0.10"));
        assertEquals(v("hong.gildong", "gw-pass-01"), call("AuthEngine.getSSOInfo", "user01", "groupware"));
        // user02 has no entry for that site, which gives 5402.
        assertEquals(5402, ((Vector) call("AuthEngine.getSSOInfo", "user02", "mail")).get(0));
    }
}
