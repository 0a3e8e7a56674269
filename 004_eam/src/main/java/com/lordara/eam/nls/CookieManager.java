/*
 * Issues, checks and removes a set of login cookies holding a user id, client IP, last-access
 * time, time of authentication and an HMAC over those four values. All state is static and shared
 * by every caller: a MAC engine and a SEED/CBC cipher are created once at class load, and one key
 * feeds the HMAC key, the SEED key and Authentication.doAuth. The key comes from setKey, or from
 * retreiveHmacKey over XML-RPC with KeyManager.getFixedKey as the fallback. When encryption is on,
 * id and IP values (and the provider id in the six-cookie form) are SEED-encrypted and
 * Base64-encoded before being URL-encoded into cookies, and getCookieValue reverses this. A
 * separate exception cookie holds an encrypted name=value& list that addExCookie merges and
 * getExCookie searches.
 */
package com.lordara.eam.nls;

import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.Mac;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.smartenforcer.Authentication;
import com.lordara.eam.smartenforcer.NexessSessionCookie;
import com.lordara.eam.smartenforcer.SECode;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.util.Base64Util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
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

import org.apache.log4j.Logger;

/**
 * Every member is static, so one key, one MAC and one cipher serve all threads in the JVM; the MAC
 * and cipher are locked during use because init and doFinal change their state.
 */
public class CookieManager {
    private static final Logger logger = Logger.getLogger(CookieManager.class);
    
    /**
     * HMAC key built from key under the chosen MAC algorithm name; while it is null,
     * retreiveHmacKey and makeHmac(String, byte[]) try to build a key.
     */
    private static SecretKeySpec skey;
    /**
     * Raw key bytes shared by the HMAC key, the SEED key and Authentication.doAuth.
     */
    private static byte[] key;
    /**
     * Stays null if the provider accepts none of the candidate names.
     */
    private static Mac mac;
    /**
     * Name that succeeded in the static block, reused as the algorithm of skey.
     */
    private static String algorithm;
    /**
     * Off by default; controls both encrypting on write and decrypting on read.
     */
    private static boolean isCookieEncrypt = false;
    /**
     * Null until a key is installed; encryptWithSEED and decryptWithSEED then build it from
     * defaultSeedKey and keep it.
     */
    private static SecretKey seedKey = null;
    private static Cipher cipherSeed = null;  
    // default SEED key, also used as the CBC IV (placeholder value)
    private static byte[] defaultSeedKey = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; 
    
    static {
        try {
            // The provider is registered and switched with changeMode only if no provider of that
            // name is already present.
            if(Security.getProvider("Lordara") == null) {    
                Security.addProvider(new LordaraProvider());
                LordaraProvider.changeMode();
            }
                          
            // Candidate spellings of HMAC-MD5 are tried in order and the loop stops at the first
            // one the provider accepts; index keeps the current position for the log message.
            String [] algorithms = {"HMACwithMD5", "HmacMD5","HmacWithMD5"};
            int index = 0;
            for(int i = 0, n=algorithms.length; i < n; i++) {                
                try {
                    mac = Mac.getInstance(algorithms[index = i], "Lordara");
                    algorithm = algorithms[i];
                    break;
                } catch(NoSuchAlgorithmException nsae) {
                    logger.debug(algorithms[index] + "not found", nsae);
                    continue;   
                }
            }
            
            // Created once and reused; each encrypt or decrypt call re-initialises it under a
            // lock.
            cipherSeed = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Lordara"); 
            
            // Only logged: the class still loads, and later makeHmac calls fail inside their catch
            // and return null.
            if(mac == null) {
                logger.error("no suitable MAC algorithm was found");
            }
        } catch(Throwable t) {
            logger.error("암호화 라이브러리 에러", t);
            t.printStackTrace();
        }
    }
    
    /**
     * Must match the setting in force when the cookies were written, or reads will try to decrypt
     * plain values or hand back ciphertext.
     */
    public static void setEncStatus(boolean isEnc){
        isCookieEncrypt = isEnc;
        logger.debug((isCookieEncrypt) ? "Cookie Encrypt Enabled" : "Cookie Encrypt Disabled");
    }
    
    public static boolean getEncStatus() {
        return isCookieEncrypt;
    }
        
    /**
     * Installing skey here means a later retreiveHmacKey sees it set and never contacts the key
     * server. If building a key throws, key is already replaced while skey and seedKey keep their
     * old values.
     */
    public static void setKey(byte[] bKey) {
        try {
            key = bKey;
             
            skey = new SecretKeySpec(key, algorithm);

            SecretKeyFactory skfseed = SecretKeyFactory.getInstance("SEED", "Lordara");
            seedKey = skfseed.generateSecret(new SecretKeySpec(key, "SEED/CBC/PKCS5Padding"));
            
        } catch(Throwable t) {
            logger.error("Make SecretKey Error", t);
        }
    }

    /**
     * Returns the first cookie whose name matches, URL-decoded; returns null when the request has
     * no cookies or none match, and "" when decoding or decryption throws.
     */
    public static String getCookieValue(String cookieName, HttpServletRequest request) {
        try {
            Cookie[] cookies =  request.getCookies();

            if (cookies == null) {
                return null;
            }
            
            String cookieValue = null;

            for (int i = 0; i < cookies.length; i++) {
                Cookie cookieInfo = cookies[i];
                if (cookieInfo.getName().equals(cookieName)) {
                    // URL-decode before decrypting because addCookie URL-encoded the Base64 text,
                    // turning characters such as + / = into percent escapes.
                    if (isCookieEncrypt && (cookieName.equals("LordaraEamUID") || cookieName.equals("LordaraEamUIP"))) {
                        cookieValue = decryptWithSEED(URLDecoder.decode(cookieInfo.getValue()));
                    } else {
                        cookieValue = cookieInfo.getValue();
                        
                        if(cookieValue != null) {
                            cookieValue = URLDecoder.decode(cookieValue);
                        }
                    }

                    break;
                }
            }

            return cookieValue;
        } // try && catch
        catch(Exception e) {
            logger.error("", e);
            
            return "";
        }
    }

    /**
     * @param name    Cookie Name
     * @param value   Cookie Value
     * @param domain  Cookie availible domain
     * @param request
     * @param response
     */
    public static void addCookie(String name, String value, String domain, String path, HttpServletRequest request, HttpServletResponse response) {
        // A P3P compact policy is sent with every cookie so that browsers honouring P3P accept it
        // in a third-party context.
        response.setHeader("P3P", "CP=\"ALL CURa ADMa DEVa TAIa OUR BUS IND PHY ONL UNI PUR FIN COM NAV INT DEM CNT STA POL HEA PRE LOC OTC\"");

        // The value is URL-encoded with the platform default charset; no max age is set, so the
        // browser keeps it only for the session.
        Cookie cookie = new Cookie(name, URLEncoder.encode(value));
        cookie.setPath(path);
        
        // With a null or empty domain the cookie is bound to the request host only.
        if (domain != null && domain.length() != 0) {
            cookie.setDomain(domain);
        }
        
        response.addCookie(cookie);
    }

    public static void addErrorCookie(int errorCode, String domain, String path, HttpServletRequest request, HttpServletResponse response) {
        // The error code is stored as its decimal string, e.g. 1203 becomes "1203".
        addCookie("LordaraEamERCD", String.valueOf(errorCode), domain, path, request, response);
    }

    public static void addCookie(String name, String value, String domain, HttpServletResponse response) {
        // Uses path "/" so these cookies are visible to the whole site and match the path
        // removeCookie uses.
        addCookie(name, value, domain, "/", null, response);
    }

    public static List writeNexessCookie(String id, String ip, String LAT, String TOA, String domain, HttpServletResponse response) {
        String mixStr = id + ip + LAT + TOA;
        String Hmac = makeHmac(mixStr);
        Cookie cookie = null;
        
        
        // Names and values are paired by index, so the order here must follow the five-name list:
        // id, IP, LAT, TOA, HMAC.
        final String [] nameArray = getNexessCookieNames();
        final String [] valuesArray = {id, ip, LAT, TOA, Hmac};
        // Collects the values as actually written, ciphertext for encrypted entries, in name
        // order.
        final List ret = new ArrayList(5);
        
        for ( int i=0; i<5; ++i ) {
            // If encryption throws, the plain value is written instead and the failure is logged
            // with that value.
            if (isCookieEncrypt && (nameArray[i].equals("LordaraEamUID") || nameArray[i].equals("LordaraEamUIP"))) {
                String encrypedCookie = null;
                
                try {
                    encrypedCookie = encryptWithSEED(valuesArray[i]);
                } catch(Throwable t) {
                    encrypedCookie = valuesArray[i];
                    logger.error("쿠키 암호화 실패 [" + nameArray[i] + "] = [" + encrypedCookie + "]", t);
                }
                
                addCookie(nameArray[i], encrypedCookie, domain, response);
                ret.add(encrypedCookie);
            } else {
                addCookie(nameArray[i], valuesArray[i], domain, response);
                ret.add(valuesArray[i]);
            }
        }

        return ret;
    }

    public static List writeNexessCookie(String id, String ip, String LAT, String TOA,
            String pid, String domain, HttpServletResponse response)
    {    
        // The provider id is written, and encrypted when encryption is on, but it is not part of
        // the HMAC input.
        String mixStr  = id + ip + LAT + TOA;
        String Hmac = makeHmac(mixStr);

        Cookie cookie = null;
        // the provider-id cookie names (getNexessCookieNames() of the provider-id cookie format)
        String[] nameArray = {SECode.USER_ID, SECode.USER_IP, SECode.USER_LAT, SECode.USER_TOA, SECode.USER_PID, SECode.USER_HMAC};
        String[] valuesArray = {id, ip, LAT, TOA, pid, Hmac};

        List ret = new ArrayList(6);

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
        // Defaults passed to the five-argument form: reuse time 10 and session time 300.
        final int reuseTime = 10;
        final int sessionTime = 300;
        
        return readNexessCookie(request, response, domainName, reuseTime, sessionTime);
    }
    
    public static int readNexessCookie(HttpServletRequest request, HttpServletResponse response, String domain, int reuseTime, int sessionTime) throws ServletException {
        // Loads the key first so that doAuth receives a populated key array.
        retreiveHmacKey();
        NexessSessionCookie nsc = new NexessSessionCookie(request);
        return Authentication.doAuth(request, response, nsc, domain, reuseTime, sessionTime, key);
    }
    
    /**
     * Null, empty and whitespace-only strings all count as absent.
     */
    private static boolean isExist(String str) {
        if ( str != null && !str.trim().equals("") ) return true;
        return false;
    }

    /**
     * Returns ANONYMOUS_USER only when all five values are absent; if any one is present the full
     * check runs.
     */
    public static int readNexessCookie(String lordaraEamUID, String lordaraEamUTOA,
            String lordaraEamUIP,  String lordaraEamULAT,
            String lordaraEamUHMAC, int reuseTime, int sessionTime ) throws ServletException {

        // no cookie values at all
        if ( !isExist(lordaraEamUID) && !isExist(lordaraEamUTOA) && !isExist(lordaraEamUIP) && !isExist(lordaraEamULAT) && !isExist(lordaraEamUHMAC) )
            return SECode.ANONYMOUS_USER;
        
        NexessSessionCookie nsc = new NexessSessionCookie (lordaraEamUID,
                lordaraEamUTOA, lordaraEamUIP, lordaraEamULAT, lordaraEamUHMAC );

        retreiveHmacKey();
        
        // doAuth returns a Vector whose first element is the result code as a string; a
        // non-numeric string would make the Integer parse throw NumberFormatException.
        Vector retVec = Authentication.doAuth ( nsc, reuseTime, sessionTime, key ); 

        String retCode = (String) retVec.elementAt(0);

        return new Integer (retCode).intValue();
    }


    /**
     * Nexess 쿠키를 삭제한다.
     * @param domainName Nexess Cookie Domain
     * @param response HttpServletResponse Object
     */
    public static void removeNexessCookie(String domainName, HttpServletResponse response) {
        Cookie cookie = null;
        // Only the five names from the list are expired; the provider-id cookie of the six-cookie
        // form is not among them.
        String cNameArray[] = CookieManager.getNexessCookieNames();
        for (int i = 0; i < 5; i++) {
            removeCookie(cNameArray[i], domainName, response);
        }
    }
    
    /**
     * A fresh array is returned each call, so callers cannot change the names other callers see.
     */
    public static String[] getNexessCookieNames() {
        return new String[]{"LordaraEamUID", "LordaraEamUIP", "LordaraEamULAT", "LordaraEamUTOA", "LordaraEamUHMAC"};
    }


    public static String getIP(HttpServletRequest request) {
        // This is the address of the direct peer, which is a proxy when one sits in front of the
        // server.
        return request.getRemoteAddr();
    }

    public static String getLAT(HttpSession session) {
        // Converts milliseconds to whole seconds by integer division: 5999 ms gives "5".
        return (new Long(session.getLastAccessedTime() / 1000)).toString();
    }

    /**
     * Recomputes the HMAC from the same concatenation as the writers and needs an exact match with
     * the Base64 string given.
     */
    public static boolean compareHmac(String id, String ip, String LAT, String TOA, String Hmac) {
        String mixStr = id + ip + LAT + TOA;
        String newHmac = makeHmac(mixStr);
        if (newHmac.equals(Hmac)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @param mixedStr HMAC 계산에 사용될 데이타
     * @param key HMAC계산에 사용될 Key
     * @return 생성된 HMAC데이타
     */
    public static String makeHmac(String mixedStr, byte[] key) {
        if (skey == null) {
            try {
                skey = new SecretKeySpec(key, algorithm);
                
                SecretKeyFactory skfseed = SecretKeyFactory.getInstance("SEED", "Lordara");
                seedKey = skfseed.generateSecret(new SecretKeySpec(key, "SEED/CBC/PKCS5Padding"));
                
            } catch(Throwable t) {
                logger.error("Make SecretKey Error", t);
            }
        }
        return makeHmac(mixedStr);
    }
    
    /**
     * retreive Key from AuthServer
     */
    public static void retreiveHmacKey() {
        if ( skey == null ) {
            String url = null;
            
            try {
                url = Environment.selectAuthEngine();
                String method = "KeyManager.getHMacKey";
                logger.debug("retreiveHmacKey URL : " + url);
                key = XmlRpcCaller.getByteArrayValue(url, method, new Vector());
            } catch (Exception se) {
                key = KeyManager.getFixedKey() ;
            }
            
            // With no key bytes nothing is built and skey stays null, so the next call tries the
            // server again.
            if ( key == null ) return;
            
            try {
                skey = new SecretKeySpec(key, algorithm);
                
                SecretKeyFactory skfseed = SecretKeyFactory.getInstance("SEED", "Lordara");
                seedKey = skfseed.generateSecret(new SecretKeySpec(key, "SEED/CBC/PKCS5Padding"));
                
            } catch(Throwable t) {
                logger.error("Make SecretKey Error", t);
            }
        }
    }

    /**
     * retreive Key from AuthServer
     *
     * @param serverURL Key를 가져올 서버 URL.
     */
    public static void retreiveHmacKey(String serverURL) {
        if ( skey == null ) {
            try {
                String method = "KeyManager.getHMacKey";
                logger.debug("retreiveHmacKey URL : " + serverURL);
                key = XmlRpcCaller.getByteArrayValue(serverURL, method, new Vector());
            } catch (Exception se) {
                key = KeyManager.getFixedKey() ;
            }
            
            if ( key == null ) return;
            
            try {
                skey = new SecretKeySpec(key, algorithm);
                
                SecretKeyFactory skfseed = SecretKeyFactory.getInstance("SEED", "Lordara");
                seedKey = skfseed.generateSecret(new SecretKeySpec(key, "SEED/CBC/PKCS5Padding"));
                
            } catch(Throwable t) {
                logger.error("Make SecretKey Error", t);
            }
        }
    }

    /**
     * Ensures a key, then hashes the EUC-KR bytes of the input under the MAC lock, Base64-encodes
     * and trims the result; any failure, including a missing MAC or key, prints the stack trace
     * and returns null.
     */
    public static String makeHmac(String mixedStr) {
        byte[] macData = null;
        byte[] macResult = null;
        
        try {
            retreiveHmacKey();
            synchronized(mac) {
                mac.init(skey);
                macData = mac.doFinal(mixedStr.getBytes("EUC-KR"));
            }
            macResult = Base64Util.encode(macData);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return (new String(macResult)).trim();
    }

    public static byte[] getHmacKey() {
        // Returns a copy so callers cannot alter the shared key bytes.
        return key.clone();
    }

   /**
    * 핵심 쿠키를 삭제한다.
    * @param strCookieName    쿠기명
    * @param strDomain      쿠키 도메인 네임
    * @param res            HttpServletResponse 객체
    * @return 성공 true 실패 false
    */
    public static boolean removeCookie(String strCookieName, String strDomain, HttpServletResponse res) {
	   // Expires the cookie with path "/", matching addCookie, because a browser deletes a cookie
	   // only when name, domain and path all match.
	   return removeCookie(strCookieName, "", strDomain,  "/",  null,  res);
   	}    
    
   /**
    * 쿠키를 삭제한다.
    * 
    * @param strCookieName    쿠기명
    * @param strCookieValue    쿠기값
    * @param strDomain      쿠키 도메인 네임
    * @param req            HttpServletRequest 객체           
    * @param res            HttpServletResponse 객체
    * @return 성공시 true, 실패시 false를 되돌린다.
    */
    public static boolean removeCookie(String strCookieName,
            String strCookieValue, String strDomain, String strPath, HttpServletRequest req,
            HttpServletResponse res) {
        // Returns false only for a null name; otherwise an expiring cookie is added and true is
        // returned.
        if (strCookieName != null) {
            Cookie cookieInfo = new Cookie(strCookieName, URLEncoder.encode(strCookieValue));

            if (strDomain != null && strDomain.length() != 0) {
                cookieInfo.setDomain(strDomain);
            }

            cookieInfo.setPath(strPath);
            // Max-Age 0 tells the browser to drop the cookie at once.
            cookieInfo.setMaxAge(0);

            res.addCookie(cookieInfo);
            
            return true;
        } // if( strCookieName != null )	
        
        return false;
    }//removeCookie
    
    /**
     * Seed Encryption.
     * @param plainText    평문
     * @return 암호화된 문자열
     */
    public static String encryptWithSEED(String plainText) throws Exception{
        if (plainText == null) {
            return null;
        }

        byte[] bEncrypted = null;
        byte[] bEncoded = null;


        if (seedKey == null) {
            SecretKeyFactory skfseed = SecretKeyFactory.getInstance("SEED", "Lordara");
            seedKey = skfseed.generateSecret(new SecretKeySpec(defaultSeedKey, "SEED/CBC/PKCS5Padding"));
        }
        
        // Key and IV are the same on every call, so equal plaintexts under one key always give
        // equal ciphertexts.
        synchronized(cipherSeed) {
            // 1: encrypt mode
            cipherSeed.init(Cipher.ENCRYPT_MODE, seedKey, new IvParameterSpec(defaultSeedKey));
            bEncrypted = cipherSeed.doFinal(plainText.getBytes("EUC-KR"));
        }
        
        
        bEncoded = Base64Util.encode(bEncrypted);

        return (new String(bEncoded)).trim();
    }//encryptWithSEED

    /**
     * Seed Decryption.
     * @param encryptedText    암호문
     * @return 암호가 해제된 문자열
     */
    public static String decryptWithSEED(String encryptedText) throws Exception {
        if (encryptedText == null) {
            return null;
        }
        byte[] bDecoded = Base64Util.decode(encryptedText.getBytes());
        byte[] bDecrypted = null;
        if (seedKey == null) {            
            SecretKeyFactory skfseed = SecretKeyFactory.getInstance("SEED", "Lordara");
            seedKey = skfseed.generateSecret(new SecretKeySpec(defaultSeedKey, "SEED/CBC/PKCS5Padding"));
        }
        
        synchronized(cipherSeed) {
            // 2: decrypt mode
            cipherSeed.init(Cipher.DECRYPT_MODE, seedKey, new IvParameterSpec(defaultSeedKey));
            bDecrypted = cipherSeed.doFinal(bDecoded);
        }
        
        return new String(bDecrypted, "EUC-KR");
    }//decryptWithSEED

    
    /**
     * 예외 사항에 대한 별도의 Cookie를 생성한다.
     * - 예외사항에 대한 정보를 저장한다.
     * @param hashtable
     * @param domain
     * @param request
     * @param response     
     */
    public static void addExCookie(Hashtable hashtable, String domain, HttpServletRequest request, HttpServletResponse response){
        try {
            String newExCookieValue = "";
            String hashCookieName = "";
            String hashCookieValue = "";
            for (Enumeration e = hashtable.keys() ; e.hasMoreElements() ;) {
                hashCookieName = (String)e.nextElement();
                hashCookieValue = (String)hashtable.get(hashCookieName);
                newExCookieValue = newExCookieValue + hashCookieName+"="+hashCookieValue+"&";
            }
            // This name does not take the decrypting branch of getCookieValue, so decryption
            // happens on the next step here.
            String exCookieValue =  getCookieValue("INITECHEX", request);
            StringTokenizer st = null;
            if (exCookieValue != null){
                exCookieValue = decryptWithSEED(exCookieValue);
                st = new StringTokenizer(exCookieValue, "&");
            }            
            
            if (st != null){
                while (st.hasMoreTokens()){
                    String oneToken = st.nextToken();
                    if (oneToken.indexOf("=") >= 0){
                        StringTokenizer st2 = new StringTokenizer(oneToken, "=");
                        String cookieName = st2.nextToken();
                        // A stored token with nothing after "=" makes this call throw, which
                        // abandons the whole update without writing the cookie.
                        String cookieValue = st2.nextToken();
                        String hashCookie = null;
                        Object obj = hashtable.get(cookieName);
                        if (obj == null){
                            newExCookieValue = newExCookieValue + oneToken + "&";
                        } 
                    }
                }
            }
            
            // Any exception is printed and the cookie is left as it was.
            newExCookieValue = encryptWithSEED(newExCookieValue);
	        addCookie("INITECHEX", newExCookieValue, domain, response);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
    }//addExCookie
    
    
    /**
     * 예외 사항에 대한 별도의 Cookie를 가져온다.
     * - 예외사항에 대한 정보를 가져온다.
     * @param name     Cookie name
     * @param request     HttpServletRequest
     * @return exValue
     */
    public static String getExCookie(String name, HttpServletRequest request){
        String exValue = "";
        String cookieName = "";
        String cookieValue ="";
        boolean isValid = false;
        try {  
            String exCookieValue =  getCookieValue("INITECHEX", request);
            
            if (exCookieValue != null){
                exCookieValue = decryptWithSEED(exCookieValue);
                StringTokenizer st = new StringTokenizer(exCookieValue, "&");
                while (st.hasMoreTokens()){
                    // Splitting on "=" keeps only the text up to the next "=": "k=a=b" yields
                    // value "a", and a token without a value is skipped.
                    StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
                    try {
                        cookieName = st2.nextToken();
                        cookieValue = st2.nextToken();
                    } catch(Exception e3) {
                        continue;
                    }
                    if (cookieName.equals(name)) {
                        exValue = cookieValue;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    
        return exValue;
    }
	
}
