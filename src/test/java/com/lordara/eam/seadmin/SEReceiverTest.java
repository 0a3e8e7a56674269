/*
 * Runs the SEAnnouncer of the Overseer by hand against a SmartEnforcer sample application started
 * by TestSE, and checks through the SharedMemoryEmulator's page that the announced login server,
 * PDE and error URL arrive. The test builds the NonNDComponentInfo entries and raw data itself, as
 * the Overseer would, so no daemon runs.
 */
package com.lordara.eam.seadmin;

import com.lordara.eam.TestDaemon;
import static org.junit.Assert.assertTrue;

import com.lordara.eam.adminengine.ComponentInfoList;
import com.lordara.eam.adminengine.NDComponentInfo;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.overseer.ListenerInfo;
import com.lordara.eam.overseer.NonNDComponentInfo;
import com.lordara.eam.overseer.SEAnnouncer;
import com.lordara.eam.smartenforcer.TestSE;
import com.lordara.util.Base64Util;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The Overseer's SEAnnouncer (plain, as nexess.xml's SE has it) to the SmartEnforcer sample application of TestSE: the
 * receiver SR (SEReceiver) hands the announced PDE and login servers through SEListener to the SharedMemoryEmulator.
 * The SE's listener URL is the emulator's port, as in nexess.xml. No daemon: the emulator's own check finds nothing.
 */
public class SEReceiverTest {


    @Test
    public void theAnnouncedPDEAndLoginServerReachTheEmulator() throws Exception {
        int emulatorPort = TestDaemon.freePort();
        // The daemon and NLS URLs given to TestSE are fresh free ports where nothing listens, so
        // the emulator's own check at start installs nothing.
        String se = TestSE.start("http://127.0.0.1:" + TestDaemon.freePort() + "/", "http://127.0.0.1:" + TestDaemon.freePort() + "/nls/", emulatorPort);
        String emulator = "/nexess/SharedMemoryEmulator";
        String page = TestSE.get(se, emulator, null).body;
        // Both lists start empty, so the later contents can only come from the announcement.
        assertTrue(page, page.contains("loginServerVec=[]") && page.contains("pdeServerVec=[]"));

        // as Overseer.resetNonNDCompontsConfig and announceAll make them
        NonNDComponentInfo seInfo = new NonNDComponentInfo("SE", "http://" + se + "/nexess", NonNDComponentInfo.STATUS_NONE, "SR", false);
        // The announcer sends to this listener URL, and it is the emulator's port, so the
        // announcement reaches the emulator.
        seInfo.addListenerInfo(new ListenerInfo("http://127.0.0.1:" + emulatorPort + "/"));
        seInfo.setProperty("enable", Boolean.TRUE);
        seInfo.setProperty("sessiontime", Integer.valueOf(600));
        seInfo.setProperty("reusetime", Integer.valueOf(600));
        seInfo.setProperty("CookieDomain", "127.0.0.1");
        NonNDComponentInfo nlsInfo = new NonNDComponentInfo("NLS", "http://127.0.0.1:8180/nls", NonNDComponentInfo.STATUS_OK, "NLSReceiver", true);
        nlsInfo.setProperty("LoginUrl", "http://127.0.0.1:8180/nls/cookieLogin.jsp");
        nlsInfo.setProperty("ErrorUrl", "http://127.0.0.1:8180/nls/error.jsp");
        ComponentInfoList nonND = new ComponentInfoList();
        nonND.add(seInfo);
        nonND.add(nlsInfo);
        ComponentInfoList live = new ComponentInfoList();
        // The one live PDE; with a single server, the page is expected to show it at probability
        // 100.
        live.add(new NDComponentInfo(3, "http://127.0.0.1:5480/", 2, "127.0.0.1", 0));
        Map rawData = new HashMap();
        rawData.put("nonNDComponents", nonND);
        rawData.put("liveNDComponents", live);
        // The Base64 fixed key goes in as cipherkey, although the SE entry was built with its last
        // flag false.
        rawData.put("cipherkey", new String(Base64Util.encode(KeyManager.getFixedKey())));
        SEAnnouncer announcer = new SEAnnouncer(seInfo, new SimpleAlgorithm());
        announcer.setRawData(rawData);
        // run() is called directly, so the announcement is made on this thread before the emulator
        // page is read again.
        announcer.run();

        page = TestSE.get(se, emulator, null).body;
        assertTrue(page, page.contains("loginServerVec=[{url=http://127.0.0.1:8180/nls/cookieLogin.jsp, probability=100}]"));
        assertTrue(page, page.contains("pdeServerVec=[{url=http://127.0.0.1:5480/, probability=100}]"));
        assertTrue(page, page.contains("errorURL=http://127.0.0.1:8180/nls/error.jsp"));
    }
}
