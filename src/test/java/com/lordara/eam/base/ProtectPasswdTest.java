/*
 * Checks the password-protection classes: that ciphertext round-trips through decryption with the
 * same salt, and how the result depends on the key. The default ProtectPasswd constructor takes
 * its key from the configuration named in the comment below, which the test matches against an
 * explicit key.
 */
package com.lordara.eam.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The password tool's job: ProtectPasswd keyed by xrs.xml's absurd (surefire sets nexess.home). */
public class ProtectPasswdTest {

    @Test
    public void encryptsWithTheConfiguredKeyAndDecryptsBack() {
        ProtectPasswd tool = new ProtectPasswd();
        String salt = tool.makeSalt();
        String encrypted = tool.encryptPassword("pass1234", salt);

        assertFalse("pass1234".equals(encrypted));
        assertEquals("pass1234", tool.decryptPassword(encrypted, salt));
        // the key comes from nexess-home/config/xrs.xml @absurd
        assertEquals(encrypted, new ProtectPasswd("nexess-sample-absurd").encryptPassword("pass1234", salt));
        assertFalse(encrypted.equals(new ProtectPasswd("another-absurd").encryptPassword("pass1234", salt)));
    }

    @Test(expected = IllegalStateException.class)
    public void protectPasswdBCFailsToHashInsteadOfGivingEveryPasswordTheSameEmptyHash() {
        // The test passes only if hashPassword throws IllegalStateException.
        new ProtectPasswdBC("nexess-sample-absurd").hashPassword("pass1234", "c2GqlM31c5UtKRKwJJQeLXJk");
    }

    @Test
    public void theSha2ClassesKeepPlainPasswordsWhenTheAbsurdIsEmpty() {
        // The anonymous subclasses override getAbsurd so that the configured key is never read;
        // both classes must hand the input back unchanged in each direction.
        PasswordCrypto[] plain = {
            new ProtectPasswordSHA256() { protected String getAbsurd() { return ""; } },
            new ProtectPasswordSHA512() { protected String getAbsurd() { return ""; } } };
        for (int i = 0; i < plain.length; i++) {
            assertEquals("pass1234", plain[i].encryptPassword("pass1234", "c2GqlM31c5UtKRKwJJQeLXJk"));
            assertEquals("pass1234", plain[i].decryptPassword("pass1234", "c2GqlM31c5UtKRKwJJQeLXJk"));
        }
    }

    @Test
    public void theCbcClassesWithARandomIVDecryptWhatTheyEncrypted() {
        // Only the round trip is checked, not any fixed ciphertext, so these classes may produce
        // different output on each call.
        PasswordCrypto[] tools = { new ProtectPasswdBC("nexess-sample-absurd"), new ProtectPasswdShinhan("nexess-sample-absurd") };
        for (int i = 0; i < tools.length; i++) {
            String salt = tools[i].makeSalt();
            String encrypted = tools[i].encryptPassword("pass1234", salt);

            assertFalse("pass1234".equals(encrypted));
            assertEquals("pass1234", tools[i].decryptPassword(encrypted, salt));
        }
    }
}
