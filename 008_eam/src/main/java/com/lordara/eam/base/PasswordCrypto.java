package com.lordara.eam.base;

import com.lordara.eam.config.ConfigHelper;

import org.apache.log4j.Logger;
import org.jdom.Element;

public abstract class PasswordCrypto {
    static final String DEFAULT_IMPLEMENT_CLASS = "com.lordara.eam.base.ProtectPasswd";
    static Logger logger = Logger.getLogger(PasswordCrypto.passwordCryptoClass==null?(passwordCryptoClass=loadClass("com.lordara.eam.base.PasswordCrypto")):PasswordCrypto.passwordCryptoClass);
    private static boolean bUseHash = false;

    public static PasswordCrypto newInstance() {
        String className = DEFAULT_IMPLEMENT_CLASS;
        Element globalConfig = ConfigHelper.getGlobal();
        Element elemPasswordCrypto = globalConfig.getChild("PasswordCrypto");
        if(elemPasswordCrypto != null) {
            className = elemPasswordCrypto.getAttributeValue("className", DEFAULT_IMPLEMENT_CLASS);
            String useHash = elemPasswordCrypto.getAttributeValue("useHash");
            if(useHash != null && useHash.equalsIgnoreCase("true")) bUseHash = true;
        }

        try {
            logger.debug("PasswordCrypto Class Name [" + className + "]");
            return (PasswordCrypto)Class.forName(className).newInstance();
        } catch(Exception e) {
            logger.error("PasswordCrypto Class.forName() error, USE Default class",e);
            return new ProtectPasswd();
        }
    }

    /**
     * return config info.
     * if set true, hashing is used for passwords.
     * @return bUseHash config info
     */
    public boolean isUseHash() {
        return bUseHash;
    }

    /**
     * Encrypt password with key
     * @param password a plain string to encrypt
     * @param key a string to generate encryption key from
     * @return encrypted value as a string
     */
    public abstract String encryptPassword(String password, String key);
    /**
     * Decrypt password with key
     * @param encrypted an encrypted string to decrypt
     * @param key a string to generate encryption key from
     * @return decrypted string
     */
    public abstract String decryptPassword(String encrypted, String key);
    /**
     * Hash password with salt
     * @param password a plain string to hash
     * @param salt a string to use for hashing salt.
     * @return hashed value as a string
     */
    public abstract String hashPassword(String password, String salt);

    /**
     * Generate salt string.
     *
     * @return salt string value
     */
    public abstract String makeSalt();

    static Class passwordCryptoClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
