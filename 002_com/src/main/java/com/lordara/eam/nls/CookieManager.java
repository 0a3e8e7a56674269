/*
 * Issues, reads, encrypts and removes session cookies, using only static methods and static key
 * state. The static block sets up one shared HMAC engine and one shared SEED/CBC cipher. setKey or
 * retreiveHmacKey then derives both the HMAC key and the SEED key from a single byte array that
 * later calls reuse. writeNexessCookie computes an HMAC over id, ip, LAT and TOA and writes six
 * cookies, optionally SEED-encrypting ID, IP and PID, and getCookieValue reverses that encryption
 * on read. The read and verify methods hand a parsed session cookie to Authentication.doAuth and,
 * on success, rewrite the LAT and HMAC cookies.
 */
package com.lordara.eam.nls;

import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.Mac;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.eam.api.NXContext;
import com.lordara.eam.base.APIException;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.smartenforcer.Authentication;
import com.lordara.eam.smartenforcer.NexessSessionCookie;
import com.lordara.eam.smartenforcer.SECode;
import com.lordara.eam.xmlrpc.Base64;
import com.lordara.provider.crypto.LordaraProvider;

import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All state is static, so the key, the encryption flag and the SameSite flag apply to every caller
 * that shares this loaded class.
 */
public class  CookieManager {

    private static final Logger logger = LogManager.getLogger(CookieManager.class);


    /**
     * Acts as the "key loaded" marker: retreiveHmacKey and makeHmac(String, byte[]) build or fetch
     * keys only while this is null.
     */
    private static SecretKeySpec skey;

    /**
     * Raw key bytes from which both the HMAC key and the SEED key are built; readNexessCookie
     * passes them to Authentication.doAuth and getHmacKey hands out a copy.
     */
    private static byte[] key;

    /**
     * One Mac instance shared by all threads, which is why makeHmac locks on it around init and
     * doFinal.
     */
    private static Mac mac;

    private static String hmac_algorithm;

    /**
     * When true, the ID, IP and PID cookies are SEED-encrypted on write and decrypted on read;
     * other cookies are never encrypted.
     */
    private static boolean isCookieEncrypt = false;

    /**
     * When true, addCookie appends Secure and SameSite=None to every Set-Cookie header it writes.
     */
    private static boolean isCookieSameSite = false; 

    /**
     * Normally set together with skey; if still null at the first encrypt or decrypt, it is built
     * from defaultSeedKey, and later key loading then replaces it with a different key.
     */
    private static SecretKey seedKey = null;

    /**
     * Shared cipher used in both directions; each use locks it and re-inits it, so the mode left
     * by one call never carries into the next.
     */
    private static Cipher cipherSeed = null;

    // default SEED key, also used as IV (placeholder value)
    private static byte[] defaultSeedKey = new byte[16];

    /**
     * The provider is inserted at position 2 only when none with that name is registered. Any
     * failure is logged and swallowed, leaving mac or cipherSeed null; makeHmac then returns null
     * and encryptWithSEED throws a NullPointerException.
     */
    static
    {
        try {
            if(Security.getProvider("Lordara") == null)
            {
                Security.insertProviderAt(new LordaraProvider(false, false),2); 

                // Provider init
                new LordaraProvider(false, false);
            }   
            // The same name serves as the Mac algorithm and as the SecretKeySpec algorithm in
            // every key setup below.
            hmac_algorithm = "HMACwithSHA256";

            mac = Mac.getInstance(hmac_algorithm, "Lordara");

            cipherSeed = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Lordara");

            logger.info("COOKIE HMAC ALGORITHM : " + hmac_algorithm);
            logger.info("COOKIE ENC  ALGORITHM : SEED/CBC/PKCS5Padding");  
        } catch (Throwable t) {
            logger.error("암호화 라이브러리 에러",t);
            t.printStackTrace();
        }
    }

    /**
     * cookie 암호화 설정
     * @param isEnc
     */
    public static void setEncStatus(boolean isEnc)
    {
        // Affects only later reads and writes; cookies already issued stay in whatever form they
        // were written.
        isCookieEncrypt = isEnc;

        logger.debug(isCookieEncrypt ? "Cookie Encrypt Enabled" : "Cookie Encrypt Disabled");
    }
    
    public static boolean getEncStatus()
    {
        return isCookieEncrypt;
    }

    /**
     * cookie SameSite 설정
     * @param isSameSite
     */
    public static void setSameSiteStatus(boolean isSameSite)
    {
        isCookieSameSite = isSameSite;

        logger.debug(isCookieSameSite ? "Cookie SameSite Enabled" : "Cookie SameSite Disabled");
    }
    
    public static boolean getSameSiteStatus()
    {
        return isCookieSameSite;
    }

    /**
     * Cookie encrypt, hmac key setting<br>
     *
     * @param bKey
     */
    public static void setKey(byte[] bKey)
    {
        try {
            // key is replaced before the specs are built, so if building throws, key holds the new
            // bytes while skey and seedKey keep their old values. Once skey is set,
            // retreiveHmacKey no longer contacts the server.
            key = bKey;
            skey = new SecretKeySpec(key, hmac_algorithm);

            SecretKeyFactory skfseed = SecretKeyFactory.getInstance("SEED", "Lordara");
            seedKey = skfseed.generateSecret(new SecretKeySpec(key, "SEED/CBC/PKCS5Padding"));
        } catch (Throwable t) {
            logger.error("Make SecretKey Error",t);
        }
    }

    /**
     * Get Cookie value<br>
     *
     * @param request
     * @param cookieName
     * @return String
     */
    public static String getCookieValue(String cookieName, HttpServletRequest request)
    {
        try {
            // Returns null when there are no cookies or none matches, the first match's
            // URL-decoded value otherwise, and an empty string if decoding or decryption throws.
            Cookie[] cookies = request.getCookies();  

            if (cookies == null) {
                return null;
            }

            String cookieValue = null;

            for (int i = 0 ; i < cookies.length ; i++) {
                Cookie cookieInfo = cookies[i];

                if(cookieInfo.getName().equals(cookieName))
                {
                    // Encrypted values are URL-decoded first and then Base64-decoded and
                    // SEED-decrypted, the reverse of encryptWithSEED followed by addCookie's URL
                    // encoding.
                    if(isCookieEncrypt && 
                            (cookieName.equals(SECode.USER_ID) || 
                                    cookieName.equals(SECode.USER_IP) || 
                                    cookieName.equals(SECode.USER_PID)))
                    {
                        cookieValue = decryptWithSEED(URLDecoder.decode(cookieInfo.getValue()));
                    } else {
                        cookieValue = cookieInfo.getValue();
                        // A cookie with a null value is returned as null rather than decoded.
                        if( cookieValue != null ){
                        	cookieValue = URLDecoder.decode(cookieValue);
                        }
                    }

                    return cookieValue;
                }                
            }

            return cookieValue;
        }   catch (Exception e) {
            logger.error("", e);
            return "";
        }
    }

    /**
     * Set Cookie <br>
     *
     * @param request
     * @param response
     * @param name cookie name
     * @param value cookie value
     * @param domain
     * @param path
     */
    public static void addCookie(String name, String value, String domain, String path, HttpServletRequest request, HttpServletResponse response)
    {
        // The P3P header is set, not added, so several cookies written into one response share a
        // single header.
        response.setHeader("P3P", "CP=\"ALL CURa ADMa DEVa TAIa OUR BUS IND PHY " +
                "ONL UNI PUR FIN COM NAV INT DEM CNT STA POL HEA PRE LOC OTC\"");

        String strSameSiteOption = "";
        if (isCookieSameSite)
            strSameSiteOption = " Secure; SameSite=None;";

        // The header is written as a raw string without Max-Age, so browsers keep it only for the
        // session. Example: SameSite on, name ID, value "a b", domain d, path / gives "ID=a+b;
        // HTTPOnly; Secure; SameSite=None; domain=d;path=/". A null value makes URLEncoder.encode
        // throw.
        response.addHeader("Set-Cookie", name + "=" + URLEncoder.encode(value)
                + "; HTTPOnly;" + strSameSiteOption + " domain=" + domain + ";path=" + path);
    }

    /**
     * Set Error Code Cookie<br>
     *
     * @param request
     * @param response
     * @param errorCode
     * @param domain
     */
    public static void addErrorCookie(int errorCode, String domain, String path, HttpServletRequest request, HttpServletResponse response)
    {
        // The code is stored as decimal text; code 1005 becomes the value "1005" under
        // SECode.ERROR_CODE.
        addCookie(SECode.ERROR_CODE, String.valueOf(errorCode), domain, path, request, response);
    }

    /**
     * Set Cookie<br>
     *
     * @param response
     * @param name cookie name
     * @param value cookie value
     * @param domain
     */
    public static void addCookie(String name, String value, String domain, HttpServletResponse response)
    {
        // Uses path / and passes a null request, which works because the six-argument addCookie
        // never reads the request.
        addCookie(name, value, domain, "/", null, response);
    }

    /**
     * Set Nexess Cookie
     * @param response HttpServletResponse
     * @param id String
     * @param ip String
     * @param LAT String
     * @param TOA String
     * @param pid String
     * @param domain String
     * @return written cookie values
     */ 
    public static List writeNexessCookie(String id, String ip, String LAT, String TOA,
            String pid, String domain, HttpServletResponse response)
    {    
        String mixStr  = id + ip + LAT + TOA;
        // makeHmac returns null when the key or engine is unavailable, and addCookie then throws
        // while writing the sixth cookie.
        String Hmac = makeHmac(mixStr);

        Cookie cookie = null;
        String[] nameArray = getNexessCookieNames();  
        // Positions must match getNexessCookieNames: ID, IP, LAT, TOA, PID, HMAC.
        String[] valuesArray = {id, ip, LAT, TOA, pid, Hmac};

        List ret = new ArrayList(6);

        // The returned list holds the six values in name order, as written before URL encoding and
        // encrypted where encryption applied.
        for(int i = 0; i < 6; i++)
        {
            // ID, IP and PID are encrypted when cookie encryption is enabled
            if(isCookieEncrypt && 
                    (nameArray[i].equals(SECode.USER_ID) || 
                            nameArray[i].equals(SECode.USER_IP) || 
                            nameArray[i].equals(SECode.USER_PID)))
            {
                String encrypedCookie = null;
                try {
                    encrypedCookie = encryptWithSEED(valuesArray[i]);
                } catch (Throwable t) {
                    // On failure the plain value is written and logged. With encryption on, a
                    // later getCookieValue then fails to decrypt it and returns an empty string.
                    encrypedCookie = valuesArray[i];

                    logger.error("쿠키 암호화 실패 [" + nameArray[i] + "] = [" + encrypedCookie + "]",t);
                }

                addCookie(nameArray[i], encrypedCookie, domain, response);
                ret.add(encrypedCookie);
            }
            else
            {
                addCookie(nameArray[i], valuesArray[i], domain, response);
                ret.add(valuesArray[i]);
            }
        }

        return ret;
    }

    public static int readNexessCookie(HttpServletRequest request, HttpServletResponse response, String domainName) throws ServletException {
        // Defaults the reuse time to 10 and the session time to 300; both are passed on unchanged,
        // and Authentication decides their units.
        return readNexessCookie(request, response, domainName, 10, 300);
    }

    /**
     * <pre>
     * Validate nexess cookie<br>
     * </pre>
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param domain Refresh cookie domain name
     * @param reuseTime
     * @param sessionTime
     * @return
     * @throws ServletException
     */
    public static int readNexessCookie(HttpServletRequest request, HttpServletResponse response, String domain, int reuseTime, int sessionTime) throws ServletException {
        // Loads the key first because doAuth receives the raw key bytes; if loading failed, key
        // can still be null here.
        retreiveHmacKey();

        NexessSessionCookie nsc = new NexessSessionCookie(request);
        int errCode = Authentication.doAuth(request, response, nsc, domain, reuseTime, sessionTime, key);

        return errCode;
    }

    /**
     * 
     * @param str String
     * @return boolean
     */
    private static boolean isExist(String str) {
        // A whitespace-only string counts as absent.
        if(str == null || str.trim().equals("")){
            return false;
        }
        return true;
    }

    /**
     * [초기도입 페이징] 파라미터로 넘어오는 쿠키 전체 파라미터가 비어있거나 null일 경우 100번 에러리턴
     * 
     * @param String lordaraEamUID
     * @param String lordaraEamUTOA
     * @param String lordaraEamUIP
     * @param String lordaraEamULAT
     * @param String lordaraEamUHMAC
     * @return
     * @throws ServletException
     */
    public static int readNexessCookie(String lordaraEamUID, String lordaraEamUTOA, String lordaraEamUIP, String lordaraEamULAT, String lordaraEamUHMAC, int reuseTime, int sessionTime) throws ServletException {
        // Returns 100 only when all five values are absent; if even one is present, validation
        // goes ahead with the others as given.
        if(isExist(lordaraEamUID) == false && isExist(lordaraEamUTOA) == false && isExist(lordaraEamUIP) == false && isExist(lordaraEamULAT) == false && isExist(lordaraEamUHMAC) == false){
            return 100;
        }  

        NexessSessionCookie nsc = new NexessSessionCookie(lordaraEamUID,lordaraEamUTOA,lordaraEamUIP,lordaraEamULAT,lordaraEamUHMAC);
        retreiveHmacKey();
        // Element 0 of the result is the code as decimal text; new Integer throws
        // NumberFormatException if it is not numeric.
        Vector retVec = Authentication.doAuth(nsc, reuseTime, sessionTime, key);

        String retCode = (String) retVec.elementAt(0);

        return new Integer(retCode).intValue();
    }

    /**
     * Remove Nexess Cookie<br>
     *
     * @param response HttpServletResponse
     * @param domainName
     */
    public static void removeNexessCookie(String domainName, HttpServletResponse response) {        

        Cookie cookie = null;
        // Each of the six names is expired with an empty value at path /. The domain must equal
        // the one used when writing, or the browser keeps the cookie.
        String[] cNameArray = getNexessCookieNames();

        for (int i = 0; i < 6; i++)
        {
            removeCookie(cNameArray[i],domainName,response);

        }
    }

    public static String[] getNexessCookieNames() {
        return new String[]{SECode.USER_ID, SECode.USER_IP, SECode.USER_LAT, SECode.USER_TOA, SECode.USER_PID, SECode.USER_HMAC};
    }

    public static String getIP(HttpServletRequest request)
    {
        return request.getRemoteAddr();
    }

    public static String getLAT(HttpSession session)
    {
        // Seconds since the epoch, truncated by integer division; 1234567 ms gives "1234".
        return new Long(session.getLastAccessedTime() / 1000).toString();
    }

    public static boolean compareHmac(String id, String ip, String LAT, 
            String TOA, String Hmac){    
        // Recomputes with the currently loaded key; if makeHmac returns null, newHmac.equals
        // throws NullPointerException instead of returning false.
        String mixStr  = id + ip + LAT + TOA;
        String newHmac = makeHmac(mixStr);

        if(newHmac.equals(Hmac))
        {
            return true;
        }else{
            return false;
        }
    }

    public static String makeHmac(String mixedStr, byte[] key) {
        // The given key is used only when no key is loaded yet and is ignored afterwards. If setup
        // here fails, makeHmac(String) can still try to fetch a key from the server.
        if(skey==null)
        {
            try {
                skey = new SecretKeySpec(key, hmac_algorithm);

                SecretKeyFactory skfseed = SecretKeyFactory.getInstance("SEED","Lordara");
                seedKey = skfseed.generateSecret(new SecretKeySpec(key, "SEED/CBC/PKCS5Padding"));
            } catch (Throwable t) {
                logger.error("Make SecretKey Error",t);
            }
        }
        return makeHmac(mixedStr);
    }

    /**
     * Fetches the key over XML-RPC from the engine Environment selects, and only while skey is
     * null, so later calls return at once. Any exception during the call falls back to
     * KeyManager.getFixedKey. A null key leaves skey null, so the next call tries again.
     */
    public static void retreiveHmacKey() {
        /********************************************************************************    Get Hmac Key                *********************************************************************************/
        if(skey == null)
        {
            //Request key        
            String url = null;

            try {
                url = Environment.selectAuthEngine();

                String method = "KeyManager.getHMacKey";

                logger.debug("retreiveHmacKey URL : " + url);
                key = XmlRpcCaller.getByteArrayValue(url, method, new Vector());
            } catch (Exception se) {
                key = KeyManager.getFixedKey();                        
            }
            if(key==null)
            {
                return ;
            }
            try {
                skey = new SecretKeySpec(key, hmac_algorithm);

                SecretKeyFactory skfseed = SecretKeyFactory.getInstance("SEED","Lordara");
                seedKey = skfseed.generateSecret(new SecretKeySpec(key, "SEED/CBC/PKCS5Padding"));
            } catch (Throwable t) {
                logger.error("Make SecretKey Error",t);
            }
        }
    }

    /**
     * Same flow with the caller's URL; because both overloads share skey, whichever succeeds first
     * fixes the key for the whole class.
     */
    public static void retreiveHmacKey(String serverURL) {
        /********************************************************************************    Get Hmac Key                *********************************************************************************/
        if(skey == null)
        {
            String url = null;

            try {
                url = serverURL;
                String method = "KeyManager.getHMacKey";

                logger.debug("retreiveHmacKey URL : " + url);
                key = XmlRpcCaller.getByteArrayValue(url, method, new Vector());
            } catch (Exception se) {
                key = KeyManager.getFixedKey();                        
            }
            if(key==null)
            {
                return ;
            }
            try {
                skey = new SecretKeySpec(key, hmac_algorithm);

                SecretKeyFactory skfseed = SecretKeyFactory.getInstance("SEED","Lordara");
                seedKey = skfseed.generateSecret(new SecretKeySpec(key, "SEED/CBC/PKCS5Padding"));
            } catch (Throwable t) {
                logger.error("Make SecretKey Error",t);
            }
        }
    }

    /**
     * Produces the trimmed Base64 text of an HMAC-SHA256 over the input's EUC-KR bytes. The
     * 32-byte MAC becomes 44 Base64 characters. Any failure, including a key that cannot be
     * loaded, prints the trace and returns null.
     */
    public static String makeHmac(String mixedStr) {
        /********************************************************************************        Make HMAC                *********************************************************************************/        
        byte[] macData = null;
        byte[] macResult = null;
        try {
            // Get key
            retreiveHmacKey();

            // init and doFinal must run as one step under the lock, or another thread's init could
            // reset the shared engine between them.
            synchronized (mac)
            {
                mac.init(skey);

                // Non-ASCII input encodes to different bytes under other charsets, so changing
                // EUC-KR changes every HMAC and invalidates cookies already issued.
                macData = mac.doFinal(mixedStr.getBytes("EUC-KR"));
            }

            // Base64 encoding & String Casting
            macResult = Base64.encode(macData);

        } catch (Throwable e) {     
            e.printStackTrace();
            return null;
        }        
        return new String(macResult).trim();
    }

    public static byte[] getHmacKey() {  
        // Hands out a copy so callers cannot alter the shared key; throws NullPointerException if
        // no key has been loaded.
        return (byte[])key.clone();
    }

    /**
     * <pre><b>*** removeCookie ***</b><br>
     * </pre>
     * @param strCookieName
     * @param strDomain have to be equal to add cookie domain
     * @param res
     * @return boolean result
     */
    public static boolean removeCookie (String strCookieName, String strDomain, HttpServletResponse res)
    {
        // Expires the cookie with an empty value at path /, so the path must match the one it was
        // written with.
        return removeCookie(strCookieName,"",strDomain,"/",null,res);
    }

    /**
     * Remove cookie
     * @param strCookieName
     * @param strDomain
     * @param res
     * @return
     */
    public static boolean removeCookie ( String strCookieName, String strCookieValue, String strDomain, String strPath, 
            HttpServletRequest req, HttpServletResponse res )
    {
        // Success of Failure
        boolean blnRet = false;

        if ( strCookieName != null )
        {
            // strCookieValue must not be null, since URLEncoder.encode would throw; the
            // four-argument overload passes an empty string.
            Cookie cookieInfo  = new Cookie(strCookieName, URLEncoder.encode(strCookieValue));

            // Set domain of cookie
            if ( strDomain != null && strDomain.length() != 0 )
                cookieInfo.setDomain ( strDomain );

            // Set path of cookie
            cookieInfo.setPath(strPath);

            // Max-Age 0 tells the browser to delete the cookie matching this name, domain and
            // path.
            cookieInfo.setMaxAge ( 0 );
            res.addCookie(cookieInfo);

            blnRet = true;
        } 

        return blnRet;
    }

    /**
     * Returns the Base64 text of SEED/CBC/PKCS5 ciphertext over EUC-KR bytes. Padding rounds up to
     * the next 16-byte block: 5 bytes become 16 (24 Base64 characters), and exactly 16 bytes
     * become 32 (44 characters). Null input returns null.
     */
    public static String encryptWithSEED(String plainText) throws Exception {
        if(plainText == null) {
            return null;
        }

        byte bEncrypted[] = null;
        byte bEncoded[] = null;

        // Without a loaded key the fallback key is used; values encrypted this way can be
        // decrypted only while seedKey is still that fallback.
        if ( seedKey == null )
        {
            // seed key setting
            SecretKeyFactory skfseed = SecretKeyFactory.getInstance("SEED","Lordara");
            seedKey = skfseed.generateSecret(new SecretKeySpec(defaultSeedKey, "SEED/CBC/PKCS5Padding"));
        }

        synchronized(cipherSeed)
        {
            // initialize cipher (1: encrypt mode)
            cipherSeed.init(1, seedKey, new IvParameterSpec(defaultSeedKey));

            bEncrypted = cipherSeed.doFinal(plainText.getBytes("EUC-KR"));

        }
        // Base64 encoding
        bEncoded = Base64.encode(bEncrypted);

        return new String(bEncoded).trim();
    }

    public static String decryptWithSEED(String encryptedText) throws Exception {
        if(encryptedText == null) {
            return null;
        }

        // Base64 is decoded before decryption. Input that was not produced by encryptWithSEED
        // under the current seedKey normally makes doFinal throw.
        byte bDecoded[] = Base64.decode(encryptedText.getBytes());
        byte bDecrypted[] = null;

        if ( seedKey == null )
        {
            // seed key setting
            SecretKeyFactory skfseed = SecretKeyFactory.getInstance("SEED","Lordara");
            seedKey = skfseed.generateSecret(new SecretKeySpec(defaultSeedKey, "SEED/CBC/PKCS5Padding"));
        }

        synchronized (cipherSeed)
        {

            // initialize cipher (2: decrypt mode)
            cipherSeed.init(2, seedKey ,new IvParameterSpec(defaultSeedKey));

            bDecrypted = cipherSeed.doFinal(bDecoded);

        }
        // Decoded as EUC-KR to mirror the encoding used in encryptWithSEED.
        return new String(bDecrypted, "EUC-KR");
    }

    /**
     * Merges name=value pairs into one encrypted cookie. New pairs come first in the table's
     * enumeration order, then old pairs whose names are not in the table, each ending in "&".
     * Example: table {a=1} and old "a=0&b=2&" give "a=1&b=2&". The characters & and = act as
     * separators, so they must not appear in names or values.
     */
    public static void addExCookie(Hashtable hashtable, String domain, HttpServletRequest request, HttpServletResponse response) {    
        try {
            String newExCookieValue = "";
            String hashCookieName = "";
            String hashCookieValue = "";
            Enumeration e = hashtable.keys();
            while (e.hasMoreElements()) {                
                hashCookieName = (String) e.nextElement();
                hashCookieValue = (String) hashtable.get(hashCookieName);                    
                newExCookieValue += hashCookieName + "=" + hashCookieValue + "&";
            }                              

            // getCookieValue only URL-decodes this name because it is not one of the three
            // encrypted names, so decryption happens on the next lines instead.
            String exCookieValue = getCookieValue("INITECHEX", request);
            StringTokenizer st = null;

            if (exCookieValue != null) {
                exCookieValue = decryptWithSEED(exCookieValue);
                st = new StringTokenizer(exCookieValue,"&");
            }

            // keep existing entries that are not overridden by the new values
            if (st != null) {
                while (st.hasMoreTokens())
                {
                    String oneToken = st.nextToken();
                    // Tokens without "=" are dropped. A token like "c=" yields only one piece, so
                    // the second nextToken throws; the outer catch then aborts the whole update
                    // and the old cookie stays as it was.
                    if (oneToken.indexOf("=")<0) continue;
                    StringTokenizer st2 = new StringTokenizer(oneToken,"=");
                    String cookieName = st2.nextToken();
                    String cookieValue = st2.nextToken();

                    String hashCookie = null;
                    Object obj = null;
                    obj = hashtable.get(cookieName);

                    if (obj == null) {
                        newExCookieValue+= oneToken + "&";
                    }                
                }
            }
            newExCookieValue = encryptWithSEED(newExCookieValue);
            addCookie("INITECHEX", newExCookieValue, domain, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value of the first pair with the given name. It returns an empty string when the
     * cookie, the name or decryption is missing or fails, and the inner catch skips malformed
     * pairs. A pair "a=b=c" returns "b" for name a.
     */
    public static String getExCookie(String name, HttpServletRequest request) {
        String exValue = "";
        boolean isValid = false;

        try {
            String exCookieValue = getCookieValue("INITECHEX", request);
            if (exCookieValue != null) {
                exCookieValue = decryptWithSEED(exCookieValue);

                StringTokenizer st = new StringTokenizer(exCookieValue, "&");
                while (st.hasMoreTokens()) {
                    StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");

                    try {
                        String cookieName = st2.nextToken();
                        String cookieValue = st2.nextToken();
                        if (cookieName.equals(name)) {
                            exValue = cookieValue ;
                            return exValue;
                        }
                    } catch (Exception e) {
                    }
                }
                return exValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exValue;
    }

    /**
     * Verify nexess cookie and refresh LAT / HMAC cookies on success.<br>
     * @param sessionReuseTime
     * @param sessionTime
     * @param pidinfo
     * @return 
     * @throws APIException
     */
    public static String verifyNexessCookie(HttpServletRequest request, HttpServletResponse response, 
            int sessionReuseTime, int sessionTime, Vector pidinfo) throws APIException{

        // Returns codes as strings: "100" for an anonymous cookie set, "1005" for a PID not found
        // in pidinfo, otherwise the code from doAuth. Only code "0" with non-blank LAT and HMAC
        // rewrites those two cookies. Here doAuth gets KeyManager.getFixedKey, not the key loaded
        // by retreiveHmacKey.
        NexessSessionCookie nsc = new NexessSessionCookie(request);

        if(nsc.isAnonymous())
        {
            return "100";
        }

        String domain = null; 
        try {
            // The domain is resolved before the PID check, so a malformed request URL throws
            // APIException even when the PID would be rejected.
            domain = NLSHelper.getCookieDomain(request);
        } catch (MalformedURLException e) {
            throw new APIException("MalformedURLException : " + HttpUtils.getRequestURL(request).toString());  
        }

        if ( nsc.userPID != null ) {
            /********************************************************************************          Verify Registered PID which allowed                *********************************************************************************/
            boolean bpid = false;

            // pidinfo must be non-null whenever the cookie carries a PID; matching uses equals
            // against its elements.
            bpid = pidinfo.contains(nsc.userPID);

            if ( bpid == false )
            {
                return String.valueOf(1005);
            }
        } 

        // The result Vector is read at positions 0, 1 and 2 as the code, the new LAT and the new
        // HMAC, so it must hold at least three elements.
        Vector retVector = Authentication.doAuth(nsc,
                new Integer(sessionReuseTime).intValue(),
                new Integer(sessionTime).intValue(),
                KeyManager.getFixedKey());

        String retCode = (String) retVector.elementAt(0);

        String userLat = (String) retVector.elementAt(1);
        String userHmac = (String) retVector.elementAt(2);

        if(retCode.equals("0"))
        {
            if(userLat != null && userHmac != null)
            {
                if (isExist(userLat) && isExist(userHmac))
                {
                    addCookie(SECode.USER_LAT, userLat,domain, "/",request,response);
                    addCookie(SECode.USER_HMAC, userHmac,domain,"/",request,response);
                }
                return retCode;
            }
        } 
        return retCode;
    }

    /**
     * <pre>
     * Validate the agent, then verify nexess cookie.
     * </pre>
     * @param request
     * @param response
     * @param sessionReuseTime
     * @param sessionTime
     * @param pidinfo
     * @param domainName
     * @return String
     * @throws APIException
     */
    public static String verifyNexessCookieAndAgentVaild(HttpServletRequest request, HttpServletResponse response, 
            int sessionReuseTime, int sessionTime, Vector pidinfo, String domainName, NXContext con) throws APIException{

        // The agent check runs first and returns "1006" before any cookie is parsed. The rest
        // repeats verifyNexessCookie step for step, so a change to one needs the same change in
        // the other.
        if (!AgentValidate.getInstance(domainName, con).getAgentValidateFlag())
        {
            return String.valueOf(1006);
        }

        NexessSessionCookie nsc = new NexessSessionCookie(request);

        if(nsc.isAnonymous())
        {
            return "100";
        }

        String domain = null; 
        try {
            domain = NLSHelper.getCookieDomain(request);
        } catch (MalformedURLException e) {
            throw new APIException("MalformedURLException : " + HttpUtils.getRequestURL(request).toString());  
        }

        if ( nsc.userPID != null ) {
            /********************************************************************************          Verify Registered PID which allowed                *********************************************************************************/
            boolean bpid = false;

            bpid = pidinfo.contains(nsc.userPID);

            if ( bpid == false )
            {
                return String.valueOf(1005);
            }
        } 

        Vector retVector = Authentication.doAuth(nsc,
                new Integer(sessionReuseTime).intValue(),
                new Integer(sessionTime).intValue(),
                KeyManager.getFixedKey());

        String retCode = (String) retVector.elementAt(0);

        String userLat = (String) retVector.elementAt(1);
        String userHmac = (String) retVector.elementAt(2);

        if(retCode.equals("0"))
        {
            if(userLat != null && userHmac != null)
            {
                if (isExist(userLat) && isExist(userHmac))
                {
                    addCookie(SECode.USER_LAT, userLat,domain, "/",request,response);
                    addCookie(SECode.USER_HMAC, userHmac,domain,"/",request,response);
                }
                return retCode;
            }
        } 
        return retCode;
    }


    /**
     * Works like writeNexessCookie but uses fixed literal names with cookiePadding appended, so
     * padding "_2" writes each name followed by "_2". The encryption test compares the unpadded
     * names.
     */
    public static List writeNexessCookie(String cookiePadding, String id, String ip, String LAT, String TOA,
            String pid, String domain, HttpServletResponse response)
    { 
        String mixStr  = id + ip + LAT + TOA;
        String Hmac = makeHmac(mixStr);

        Cookie cookie = null;

        // Listed in the same order as valuesArray below: ID, IP, LAT, TOA, PID, HMAC.
        String[] nameArray = {"LordaraEamUID", "LordaraEamUIP", "LordaraEamULAT", 
                "LordaraEamUTOA", "LordaraEamUPID", "LordaraEamUHMAC"};  
        String[] valuesArray = {id, ip, LAT, TOA, pid, Hmac};
        List ret = new ArrayList(6);
        for(int i = 0; i < 6; i++){
            // ID, IP and PID are encrypted when cookie encryption is enabled
            if(isCookieEncrypt && 
                    ("LordaraEamUID".equals(nameArray[i]) || 
                            "LordaraEamUIP".equals(nameArray[i]) || 
                            "LordaraEamUPID".equals(nameArray[i]))){
                String encrypedCookie = null;
                try {
                    encrypedCookie = encryptWithSEED(valuesArray[i]);
                } catch (Throwable t) {
                    encrypedCookie = valuesArray[i];

                    logger.error("쿠키 암호화 실패 [" + nameArray[i] + "] = [" + encrypedCookie + "]",t);
                }
                addCookie(nameArray[i]+cookiePadding, encrypedCookie, domain, response);
                ret.add(encrypedCookie);
            }else{
                addCookie(nameArray[i]+cookiePadding, valuesArray[i], domain, response);
                ret.add(valuesArray[i]);
            }
        }

        return ret;
    }
}
