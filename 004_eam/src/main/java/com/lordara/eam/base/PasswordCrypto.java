/*
 * Chooses a password-protection implementation from the global configuration and creates it
 * reflectively, falling back to ProtectPasswd. Subclasses supply key-based encryption and
 * decryption, salted hashing and salt creation, while isUseHash reports whether configuration
 * asked for hashing.
 */
package com.lordara.eam.base;

import com.lordara.eam.config.ConfigHelper;

import org.apache.log4j.Logger;
import org.jdom.Element;

public abstract class PasswordCrypto {

    static final String DEFAULT_IMPLEMENT_CLASS =
            "com.lordara.eam.base.ProtectPasswd";
    static Logger logger = Logger.getLogger(PasswordCrypto.class);
    /**
     * Static and shared by every instance; newInstance only ever sets it to true, so once any call
     * sees useHash="true" it stays true for the life of the class.
     */
    private static boolean bUseHash = false;

    public static PasswordCrypto newInstance () {
        String className = DEFAULT_IMPLEMENT_CLASS;

        Element globalConfig = ConfigHelper.getGlobal();

        Element elemPasswordCrypto = globalConfig.getChild("PasswordCrypto");

        if (elemPasswordCrypto != null) {
            className = elemPasswordCrypto.getAttributeValue("className",
                    DEFAULT_IMPLEMENT_CLASS);

            String useHash = elemPasswordCrypto.getAttributeValue("useHash");
            if (useHash != null && useHash.equalsIgnoreCase("true")) {
                bUseHash = true;
            }
        }

        try {
            logger.debug("PasswordCrypto Class Name [" + className + "]");
            // Needs a public no-argument constructor; a missing class, a failed construction or a
            // class that is not a PasswordCrypto is caught below.
            return (PasswordCrypto) Class.forName(className).newInstance();
        } catch (Exception e) {
            logger.error("PasswordCrypto Class.forName() error, USE Default "
                    + "class", e);
            return new ProtectPasswd();
        }
    }

    public boolean isUseHash () {
        return bUseHash;
    }

    public abstract String encryptPassword (String password, String key);

    public abstract String decryptPassword (String encPassword, String key);

    public abstract String hashPassword (String password, String hashSalt);

    public abstract String makeSalt ();

}
