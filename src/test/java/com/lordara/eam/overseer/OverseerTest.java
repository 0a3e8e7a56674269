package com.lordara.eam.overseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordara.eam.TestDaemon;
import com.lordara.eam.adminengine.ComponentInfoList;
import com.lordara.eam.adminengine.NDComponentInfo;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.nls.TestNLS;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcComponent;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;
import com.lordara.util.Base64Util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Overseer of the daemon of TestDaemon (in a child JVM) with the NLS of TestNLS (in this JVM, isCipher as its
 * web.xml sets it) as the NonNDComponents/NLS of its nexess.xml and as the login URL of its NLSWatcher: the
 * KeyManager's signed key (KeyAnnouncer, cmd=key) and NLSAnnouncer's AuthEngine list (cmd=set, encrypted with that
 * key) reach the NLS's Environment, the Watcher reports the NLS (Overseer.getWatchedObjects), a key with a bad
 * signature is refused, and a stopped NLS is reported.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OverseerTest {

    private static Process daemonProcess;
    private static String daemon;
    private static String sessionKeyHash;
    private static String nls;
    private static String listener;
    private static String pageBefore;

    /**
     * Child JVM: starts TestDaemon, prints its URL and the hash of the KeyManager's session key, then reads the NLS's
     * URL and listener URL, makes them the NLS of nexess.xml (without the SE) and of NLSWatcher, tells the Overseer and
     * NLSWatcher, prints "ready" and runs until its stdin closes.
     */
    public static void main(String[] args) throws Exception {
        PrintStream out = System.out; // the daemon sends System.out to its home
        // Lines on this stream are read by start() in this order: daemon URL, session key hash,
        // then "ready".
        out.println(TestDaemon.start());
        XmlRpcDaemon xrd = XmlRpcDaemon.getInstance();
        // getComponent is null until a component is registered, and both are used below.
        while (xrd.getComponent("Overseer") == null || xrd.getComponent("NLSWatcher") == null) {
            Thread.sleep(100);
        }
        // Only the hash of the session key is printed; the tests compare it with the NLS page.
        out.println(KeyManager.hashKey(((KeyManager) xrd.getComponent("KeyManager")).key));
        out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The parent sends the NLS URL with a trailing '/', then the listener URL.
        String nlsUrl = in.readLine();
        Element nonND = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE).getRootElement()
                .getChild("Components").getChild("NonNDComponents");
        // Without the SE the Overseer watches one component only, which watchedStatus requires.
        nonND.removeChild("SE");
        Element nlsElement = nonND.getChild("NLS");
        nlsElement.setAttribute("url", nlsUrl.substring(0, nlsUrl.length() - 1));
        nlsElement.getChild("Listeners").getChild("Url").setAttribute("value", in.readLine());
        nlsElement.getChild("LoginUrl").setAttribute("value", nlsUrl + "cookieLogin.jsp");
        nlsElement.getChild("ErrorUrl").setAttribute("value", nlsUrl + "error.jsp");
        Element watcher = ConfigHelper.getMyComponent("NLSWatcher");
        watcher.getChild("LoginURL").setAttribute("url", nlsUrl + "cookieLogin.jsp");
        watcher.getChild("TestURL").setAttribute("url", nlsUrl + "cookieLogin.jsp");
        ((XmlRpcComponent) xrd.getComponent("NLSWatcher")).reset();
        ((Overseer) xrd.getComponent("Overseer")).fireConfigChanged();
        // "ready" is printed only after the Watcher is reset and the Overseer told of the change.
        out.println("ready");
        out.flush();
        // Blocks until the parent closes the pipe or kills this JVM, so the daemon lives as long
        // as the test class.
        while (in.read() != -1) {
        }
        System.exit(0);
    }

    @BeforeClass
    public static void start() throws Exception {
        daemonProcess = TestDaemon.startInChildJvm(OverseerTest.class);
        BufferedReader fromDaemon = new BufferedReader(new InputStreamReader(daemonProcess.getInputStream()));
        daemon = fromDaemon.readLine();
        sessionKeyHash = fromDaemon.readLine();
        // The NLS starts only after the child has printed the daemon URL it must point at.
        nls = TestNLS.start(daemon);
        listener = "http://127.0.0.1:" + TestNLS.listenerPort + "/";
        // Read before the child gets the NLS URL, so the page shows the NLS before any
        // announcement.
        pageBefore = get();
        Writer toDaemon = new OutputStreamWriter(daemonProcess.getOutputStream());
        toDaemon.write(nls + "\n" + listener + "\n");
        toDaemon.flush();
        // Blocks until the child has reconfigured the Overseer and NLSWatcher.
        assertEquals("ready", fromDaemon.readLine());
    }

    @AfterClass
    public static void stop() {
        daemonProcess.destroyForcibly();
    }

    private static Object call(String method) throws Exception {
        return new XmlRpcClientLite(daemon).execute(method, new Vector());
    }

    /** NLSReceiver's cmd=get */
    private static String get() throws Exception {
        return TestNLS.body(TestNLS.request(nls + "NLSReceiver?cmd=get", null));
    }

    /**
     * The NLS's status in Overseer.getWatchedObjects (NonNDComponentInfo.toString: [id, identifier, url, status, ...]),
     * -1 while the Overseer has not read the changed configuration.
     */
    private static int watchedStatus() throws Exception {
        Vector watched = (Vector) call("Overseer.getWatchedObjects");
        String info = (String) watched.get(0);
        // The prefix is id 0, identifier NLS and the NLS URL without its trailing '/'.
        if (watched.size() != 1 || !info.startsWith("[0, NLS, " + nls.substring(0, nls.length() - 1) + ", ")) {
            return -1;
        }
        // Field 3 of the comma split is the status.
        return Integer.parseInt(info.split(", ")[3]);
    }

    /** The NonNDComponentInfo the Overseer makes of the NLS element. */
    private static NonNDComponentInfo nlsInfo() {
        // Built like the Overseer's own entry: URL without the trailing '/' and receiver
        // NLSReceiver.
        NonNDComponentInfo info = new NonNDComponentInfo("NLS", nls.substring(0, nls.length() - 1), NonNDComponentInfo.STATUS_NONE, "NLSReceiver", true);
        info.addListenerInfo(new ListenerInfo(listener));
        return info;
    }

    @Test(timeout = 60000)
    public void announcesTheAuthEngineAndTheSignedKeyToTheCipheredNLS() throws Exception {
        // Before any announcement the NLS holds the fixed key.
        assertTrue(pageBefore, pageBefore.contains("keyHash = " + KeyManager.hashKey(KeyManager.getFixedKey())));
        // the Watcher finds the key hash of the NLS equal to the Overseer's only after both announcements
        while (watchedStatus() != NonNDComponentInfo.STATUS_OK) {
            Thread.sleep(500);
        }
        String page = get();
        assertTrue(page, page.contains("AuthEnginInfo : [{url=" + daemon + ", probability=100}]"));
        assertTrue(page, page.contains("isCipher = true"));
        assertTrue(page, page.contains("keyHash = " + sessionKeyHash));
    }

    /**
     * A key signed over other bytes (by the certified key of nexess.jks) is refused: an announcement encrypted with
     * it does not reach the Environment, which keeps the AuthEngine and key of the Overseer.
     */
    @Test
    public void keyWithABadSignatureIsRefused() throws Exception {
        // This depends on the first test (name order) having brought the session key and the
        // AuthEngine to the NLS.
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream("nexess-home/config/nexess.jks")) {
            ks.load(in, password);
        }
        // A random 16-byte key whose signature is over "other bytes". The certificate is valid,
        // but the signature does not match the key.
        byte[] badKey = new byte[16];
        new SecureRandom().nextBytes(badKey);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign((PrivateKey) ks.getKey("server", password));
        signer.update("other bytes".getBytes());
        Map rawData = new HashMap();
        rawData.put("key", badKey);
        rawData.put("signature", signer.sign());
        rawData.put("certificateByte", ks.getCertificate("server").getEncoded());
        rawData.put("cipherkey", new String(Base64Util.encode(KeyManager.getFixedKey())));
        KeyAnnouncer keyAnnouncer = new KeyAnnouncer(nlsInfo());
        keyAnnouncer.setCommand("key");
        keyAnnouncer.setRawData(rawData);
        keyAnnouncer.run();

        ComponentInfoList live = new ComponentInfoList();
        // A live component with a different URL: had the announcement been accepted, the
        // AuthEngine list would change.
        live.add(new NDComponentInfo(2, "http://127.0.0.1:9/", XmlRpcComponent.STATUS_OK, "127.0.0.1", 0));
        rawData = new HashMap();
        rawData.put("liveNDComponents", live);
        // This announcement is encrypted with the bad key, so it can reach the Environment only if
        // that key was accepted.
        rawData.put("cipherkey", new String(Base64Util.encode(badKey)));
        NLSAnnouncer announcer = new NLSAnnouncer(nlsInfo());
        announcer.setRawData(rawData);
        announcer.run();

        String page = get();
        assertTrue(page, page.contains("AuthEnginInfo : [{url=" + daemon + ", probability=100}]"));
        assertTrue(page, page.contains("keyHash = " + sessionKeyHash));
        // The bad key's hash must appear nowhere on the page.
        assertFalse(page, page.contains(KeyManager.hashKey(badKey)));
    }

    /**
     * In name order this test runs last; it stops the NLS the other tests need.
     */
    @Test(timeout = 60000)
    public void stoppingTheNLSTurnsItsWatchedStatusTo0AndNLSWatcherTo3() throws Exception {
        assertEquals(NonNDComponentInfo.STATUS_OK, watchedStatus());
        assertEquals(XmlRpcComponent.STATUS_OK, call("NLSWatcher.getStatus"));
        TestNLS.stop();
        // The Overseer's watched status drops first, then NLSWatcher's status. The timeout bounds
        // both loops.
        while (watchedStatus() != NonNDComponentInfo.STATUS_NONE) {
            Thread.sleep(500);
        }
        while (!call("NLSWatcher.getStatus").equals(XmlRpcComponent.STATUS_ERROR)) {
            Thread.sleep(500);
        }
    }
}
