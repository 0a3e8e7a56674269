/*
 * Exercises the user administration calls of the client API against one in-process daemon, which
 * is started before the tests and shared through a static context. Each test works on its own user
 * id, chains add, read, change and remove calls, and checks both the values read back and the
 * codes of refused calls. The attribute test first runs a JUnit 3 test class step by step and
 * requires that whole run to succeed before it checks a user's attribute values.
 */
package com.lordara.eam.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordara.eam.TestDaemon;
import com.lordara.eam.base.APIException;
import com.lordara.eam.base.EmptyResultException;

import java.util.List;

import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * User administration through the client API (NXUserAPI, NXAttributeAPI) against the daemon started
 * in-process: APIConnector hands the named queries to the RM.
 */
public class UserAdministrationTest {

    private static NXContext context;

    @BeforeClass
    public static void startDaemon() throws Exception {
        String url = TestDaemon.start();
        // Set before any test runs, so anything that reads nexess.test.url during the tests gets
        // this daemon's address.
        System.setProperty("nexess.test.url", url);
        context = new NXContext(url);
    }

    @Test
    public void addReadChangeRemoveUser() throws Exception {
        NXUserAPI api = new NXUserAPI(context);
        api.addUser("t-life", "T", "홍길동", "life@example.com", "pw-life");
        assertTrue(api.existUser("t-life"));
        NXUserInfo info = api.getUserInfo("t-life");
        assertEquals("홍길동", info.getName());
        assertEquals("life@example.com", info.getEmail());
        // The password passed to addUser reads back unchanged through getEncpasswd.
        assertEquals("pw-life", info.getEncpasswd());
        assertTrue(info.getEnable());

        // The overload with a number changes the name alone. The next call sets the enable flag to
        // "F" and a new email, and it passes the current name back so the name is kept.
        api.changeUserInfo("t-life", 2, "전우치");
        api.changeUserInfo("t-life", "F", api.getUserInfo("t-life").getName(), "new@example.com");
        info = api.getUserInfo("t-life");
        assertEquals("전우치", info.getName());
        assertEquals("new@example.com", info.getEmail());
        assertFalse(info.getEnable());

        // what the user holds goes with him
        api.addAccountToUser("t-life", "ERP", "erp-life", "erp-pw");
        // The account added just before must go with the user. The id is re-added below and found
        // to have no accounts, which checks this.
        api.removeUser("t-life");
        assertFalse(api.existUser("t-life"));
        // Changing a removed user is refused with 2102 instead of silently doing nothing.
        try {
            api.changeUserInfo("t-life", "T", "x", "x");
            fail("no row is updated for an unknown user");
        } catch (APIException e) {
            assertEquals(2102, e.getCode());
        }
        // Re-adding the same id gives getUserAccounts an existing user to ask about, so the
        // EmptyResultException can only mean the old account is gone.
        api.addUser("t-life", "T", "홍길동", "life@example.com", "pw-life");
        try {
            api.getUserAccounts("t-life");
            fail("the account of the removed user must be gone");
        } catch (EmptyResultException e) {
            assertEquals(9002, e.getCode());
        }
    }

    @Test
    public void passwordByAdminThenBySelfWithTheOldOne() throws Exception {
        NXUserAPI api = new NXUserAPI(context);
        api.addUser("t-pw", "T", "김철수", "pw@example.com", "first");
        api.changePasswordByAdmin("t-pw", "second");
        assertEquals("second", api.getUserInfo("t-pw").getEncpasswd());
        api.changePassword("t-pw", "second", "third");
        assertEquals("third", api.getUserInfo("t-pw").getEncpasswd());
        // A wrong old password is refused with 2202, and the assertion after it shows the stored
        // password is untouched.
        try {
            api.changePassword("t-pw", "wrong", "fourth");
            fail("a wrong old password must be refused");
        } catch (APIException e) {
            assertEquals(2202, e.getCode());
        }
        assertEquals("third", api.getUserInfo("t-pw").getEncpasswd());
        // changePasswordBySelf is given no old password, yet it replaces the stored one.
        api.changePasswordBySelf("t-pw", "fifth");
        assertEquals("fifth", api.getUserInfo("t-pw").getEncpasswd());
    }

    /** The first commit's TestAttributeAPI, in its declaration order: each step works on the one before. */
    @Test
    public void attributeValueAddRenameRemove() throws Exception {
        TestSuite suite = new TestSuite();
        String[] steps = { "testGetAllAttributes", "testAddAttributeValueTree", "testAddAttributeValuePartition",
                "testChangeAttributeValueDescription", "testRemoveAttributeValue" };
        for (int i = 0; i < steps.length; i++) {
            suite.addTest(new TestAttributeAPI(steps[i]));
        }
        // The text runner prints its own report. Its result is folded into one assertion, so any
        // failing step fails this test.
        TestResult result = junit.textui.TestRunner.run(suite);
        assertTrue("TestAttributeAPI failed", result.wasSuccessful());

        // a user's value of the tree type 부서
        NXUserAPI api = new NXUserAPI(context);
        api.addUser("t-attr", "T", "이영희", "attr@example.com", "pw");
        // The value is given as a slash path. The description read back is its last segment.
        api.addAttributeToUser("t-attr", "부서", "/ExampleCorp/영업부/영업팀");
        List values = api.getUserAttributes("t-attr", "부서");
        assertEquals(1, values.size());
        assertEquals("영업팀", ((NXAttributeValue) values.get(0)).getDescription());
        api.removeAttributeFromUser("t-attr", "부서", "/ExampleCorp/영업부/영업팀");
        // Once the only value is removed, the call throws IllegalArgumentException with the
        // expected message fragment instead of returning an empty list.
        try {
            api.getUserAttributes("t-attr", "부서");
            fail("the user has no value left");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("속성값을 갖지 않습니다") != -1);
        }
    }

    @Test
    public void externalFieldSetAndRead() throws Exception {
        NXUserAPI api = new NXUserAPI(context);
        // The must-fields set of the external field metadata is filled before the user is added,
        // so birthday is set when the user is created.
        NXExternalFieldSet must = NXExternalFieldMetaAPI.getInstance(context).getExternalFieldMetaSet().getMustFields();
        must.getExternalField("birthday").setValue("1999-09-09");
        api.addUser("t-ext", "T", "박영수", "ext@example.com", "pw", must);
        assertEquals("1999-09-09", api.getUserExternalField("t-ext", "birthday").getValue());

        api.addExternalFieldValueToUser("t-ext", "home", "부산");
        // home accepts one value: a second add is refused with 2150.
        try {
            api.addExternalFieldValueToUser("t-ext", "home", "광주");
            fail("home holds one value only");
        } catch (APIException e) {
            assertEquals(2150, e.getCode());
        }
        // The field name is given in upper case here, yet the check below finds the changed value
        // under lower-case home.
        api.changeUserExternalFieldValue("t-ext", "HOME", "광주");
        NXExternalFieldSet fields = api.getUserExternalFields("t-ext");
        assertEquals(2, fields.size());
        // contains compares against a new NXExternalField built from name and value, so it depends
        // on NXExternalField's equality.
        assertTrue(fields.contains(new NXExternalField("home", "광주")));

        api.removeExternalFieldValueFromUser("t-ext", "home");
        // After removal the named lookup returns an empty set instead of throwing, unlike
        // getUserAttributes above.
        assertEquals(0, api.getUserExternalFields("t-ext", "home").size());
    }

    @Test
    public void accountAddReadRemove() throws Exception {
        NXUserAPI api = new NXUserAPI(context);
        api.addUser("t-acc", "T", "최민수", "acc@example.com", "pw");
        api.addAccountToUser("t-acc", "ERP", "erp-acc", "erp-pw");
        NXAccount account = api.getUserAccount("t-acc", "ERP");
        assertEquals("erp-acc", account.getAccountName());
        assertEquals("erp-pw", account.getAccountPassword());
        api.changeUserAccount("t-acc", "ERP", "erp-acc", "erp-pw2");
        // The changed password also reads back through getUserSSOAccount.
        assertEquals("erp-pw2", api.getUserSSOAccount("t-acc", "ERP").getAccountPassword());
        assertEquals(1, api.getUserAccounts("t-acc").size());

        api.removeAccountFromUser("t-acc", "ERP");
        // Reading a removed account raises APIException with 2400.
        try {
            api.getUserAccount("t-acc", "ERP");
            fail("the account is removed");
        } catch (APIException e) {
            assertEquals(2400, e.getCode());
        }
    }
}
