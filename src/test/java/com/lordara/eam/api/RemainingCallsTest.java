/*
 * Drives client API classes against one daemon started in-process and shared by all tests through
 * a single static NXContext. Each test builds its own API object on that context and checks what
 * the daemon answers from its sample data. The access-history test reads the audit log under the
 * nexess.home property and polls it, because the entries may appear only after the calls return.
 */
package com.lordara.eam.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.eam.TestDaemon;
import com.lordara.eam.base.APIException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remaining client calls against the daemon started in-process: MobileEngine, ErrorAnalyzer,
 * PDE.getProfileFromIMMS, DAISHIN_IS_EXIST_GRADE, the access history and GET_USER_NO_ACCOUNT_SYSTEM.
 */
public class RemainingCallsTest {

    /**
     * Set once before any test runs and shared by all of them.
     */
    private static NXContext context;

    @BeforeClass
    public static void startDaemon() throws Exception {
        context = new NXContext(TestDaemon.start());
    }

    @Test
    public void mobileTokenGivesTheUserBackOnceAndRefusesAnAlteredKey() throws Exception {
        NXMobileAPI api = new NXMobileAPI(context);
        Vector token = api.setMobileToken("user01", "10.0.0.1", "1", "http://127.0.0.1:8080/m", "temp-1");
        String hmacKey = (String) token.get(0);
        // Flips the first character between 'A' and 'B' so the altered key always differs from the
        // real one: a key "Axyz" becomes "Bxyz", while any key not starting with 'A' gets 'A' in
        // front of its remainder.
        String altered = (hmacKey.charAt(0) == 'A' ? "B" : "A") + hmacKey.substring(1);
        // The altered key is tried before the real one is used, so its refusal cannot come from
        // the token having been consumed.
        assertEquals("3", api.getMobileToken(altered).get(0));
        Vector user = api.getMobileToken(hmacKey);
        assertEquals("0", user.get(0));
        assertEquals("user01", user.get(1));
        assertEquals("temp-1", user.get(2));
        // A second lookup with the same key gets the refusal again, so the token gives the user
        // back for one read only.
        assertEquals("3", api.getMobileToken(hmacKey).get(0));
    }

    @Test
    public void superApiExplainsTheErrorOfAnEarlierCall() throws Exception {
        NXUserAPI api = new NXUserAPI(context);
        try {
            api.addUser("user01", "T", "홍길동", "dup@example.com", "pw");
            fail("user01 exists");
        } catch (APIException e) {
            // The client sees one code, while the nonce carried by the exception lets later calls
            // fetch the daemon-side code and text of that same failure.
            assertEquals(9007, e.getCode());
            assertNotNull(e.getNonce());
            assertEquals(2100, api.getErrorCode(e.getNonce()));
            assertEquals("Duplicate id", api.getErrorDescription(e.getNonce()));
        }
    }

    @Test
    public void mmsProfileOfTheSampleUser() throws Exception {
        NXProfile_mms api = new NXProfile_mms(context);
        NXApplication app = api.getProfileFromIMMS_SAM_EAM("user01", "http://127.0.0.1:8080");
        assertNotNull(app.findNXResourceByCodePath("/index.html"));
        assertNull(app.findNXResourceByCodePath("/secret.html"));
        assertEquals("General", ((NXResourceSet) app.iterator().next()).getActionTypeID());
        api.clearCacheAlgorithmForMMS();
        assertEquals(6, api.getProfileFromIMMS("user02", "http://127.0.0.1:8080").size());
    }

    @Test
    public void daishinGradeAnswersFromTheData() throws Exception {
        NXNOBasicAPI api = new NXNOBasicAPI(context);
        assertTrue(api.daisinExistGrade("사원"));
        assertFalse(api.daisinExistGrade("회장"));
    }

    @Test
    public void accessHistoryIsWrittenToTheAuditLogAndAccountsAreCounted() throws Exception {
        NXUserAPI api = new NXUserAPI(context);
        assertTrue(api.agentAccessHistory("user01", "10.0.0.21", "ERP", "SE", "0"));
        assertTrue(api.setAccessHistory("ERP", "00:11:22:33:44:55", "10.0.0.22", "user02", "1", "1", "denied"));
        String home = System.getProperty("nexess.home");
        String audit = "";
        // Polls up to 50 times at 100 ms, about five seconds, and stops early once the second
        // entry shows up.
        for (int i = 0; i < 50 && !audit.contains("user02|10.0.0.22|ACCESS|1|ERP|00:11:22:33:44:55|1|denied"); i++) {
            Thread.sleep(100);
            audit = new String(Files.readAllBytes(Paths.get(home, "logs", "audit.log")), StandardCharsets.UTF_8);
        }
        assertTrue(audit, audit.contains("user01|10.0.0.21|AGENT_ACCESS|0|ERP|SE"));
        assertTrue(audit, audit.contains("user02|10.0.0.22|ACCESS|1|ERP|00:11:22:33:44:55|1|denied"));

        // Same system, different users: the count is 1 for user01 and 0 for user02.
        assertEquals(1, api.auditNoAccountSystem("user01", "ERP", "10.0.0.21"));
        assertEquals(0, api.auditNoAccountSystem("user02", "ERP", "10.0.0.22"));
    }
}
