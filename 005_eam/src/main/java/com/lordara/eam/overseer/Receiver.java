/*
 * An abstract servlet that reads a "cmd" request parameter and dispatches it. For "watch" and
 * "set", a Base64 or encrypted properties body goes to a Talker. For "key", a signed new key is
 * verified and then installed. The cipher key, the cipher flag and the web-server start state are
 * static, so every instance shares them. init and destroy update that state under one lock.
 * Subclasses supply target and info extraction and the web-server start and stop.
 */
package com.lordara.eam.overseer;

import com.lordara.cryptox.BadPaddingException;
import com.lordara.eam.base.AdvancedProperties;
import com.lordara.eam.base.CipherOfficer;
import com.lordara.eam.base.VerifyOfficer;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.xmlrpc.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class Receiver 
extends HttpServlet
{
	protected static Logger logger = Logger.getLogger(Receiver.class);
	/**
	 * Null until a "key" command is accepted, and replaced by the fixed key when decryption hits
	 * bad padding.
	 */
	protected static byte[] key;
	/**
	 * Reassigned from each instance's init parameter, so the most recent init decides for all
	 * instances.
	 */
	protected static boolean isCipher = false;
	/**
	 * Makes sure the web server is started by only one init; destroy clears it.
	 */
	private static boolean initialized = false;
	private static int countOfInstance = 0;
	private static Object lock = new Object();
	
	/**
	 * This is per instance while key is static, so an instance that never accepted a key keeps
	 * using the fixed key.
	 */
	protected Date issueDate;
	/**
	 * Counted in seconds by checkKey; the default of 5000 gives a window of 1 hour 23 minutes 20
	 * seconds.
	 */
	protected int issuePeriod = 5000;
	
	protected Talker talker;
	protected VerifyOfficer verifyOfficer;
	
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
		// GET requests take the same path as POST.
		doPost(req,res);
	}
	
    public void doPost(HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException
    {
    	String cmd = req.getParameter("cmd");
    	logger.debug("doPost cmd = "+cmd);
    	// A missing or unknown cmd writes nothing to the response; the handlers' results are not
    	// used.
    	if(cmd == null) {
    		logger.debug("not exist cmd");
    		return;
    	}
		boolean result = false;
    	if (cmd.equals("watch")) {
    		result = processRequestForWatch(req, res);
    	} else if (cmd.equals("set")) {
    		result = processRequestForSet(req, res);
    	} else if (cmd.equals("key")) {
    		result = processRequestForKey(req, res);
    	}
    }

	public void init(ServletConfig config)
	throws ServletException
	{
		talker = new Talker();
		
		try {
			
			config.getServletContext().getAttribute("");
			boolean useChangeMode = getBooleanParameter(config, "ChangeMode", false);
			// A security failure is only printed, and init goes on.
			com.lordara.nx.security.SecurityManager.getInstance().initialize(useChangeMode);
		
		} catch (com.lordara.nx.security.SecurityException e) {
			
			e.printStackTrace();
		}
		
		synchronized(lock)
		{
			countOfInstance++;

			logger.debug("receiver init called "+countOfInstance+", initialized "+
					initialized);

			if (!initialized) {
				//xmlrpc port setting.
				String portStr = config.getInitParameter("port");
				logger.info("port = "+portStr);
				// If the start fails, initialized stays false, so the next instance's init tries
				// again.
				if (startWebServer(portStr)) {
					initialized = true;
				}
			}
							    
			try {
				isCipher = Boolean.valueOf(config.getInitParameter("isCipher")).booleanValue();
				if (isCipher) {
					// A missing or non-numeric value throws here, which skips creating
					// verifyOfficer, so every later verify returns false.
					issuePeriod = Integer.parseInt(config.getInitParameter("issuePeriod"));

					verifyOfficer = new VerifyOfficer();
					
					String keyStoreName = config.getInitParameter("keyStoreName");
					String keyStorePWD = config.getInitParameter("keyStorePWD");
					if(keyStoreName == null || keyStorePWD == null) {
						logger.error("broken keystore config");
					}
					verifyOfficer.loadRootCACertificate(keyStoreName, keyStorePWD);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean getBooleanParameter(ServletConfig config, String key, boolean default_value) {
		
		boolean ret_value = default_value;
		
		try {
			
			// An absent parameter yields false rather than the default, because
			// Boolean.valueOf(null) is false; the default is kept only if the lookup throws.
			ret_value = Boolean.valueOf(config.getInitParameter(key)).booleanValue();
		
		} catch (Exception e) {
			
			logger.debug("["+key+"] value is not defind");
		}
		
		return ret_value;
	}
	
	private boolean processRequestForSet(HttpServletRequest req, HttpServletResponse res)
	throws IOException, ServletException {
    	String params = req.getParameter("body");
    	AdvancedProperties prop = null;
    	logger.debug("set");
    	if (isCipher) {
        	// Encrypted path: decrypt chooses the issued key or the fixed key.
        	prop = decrypt(params.getBytes());
    	} else {
    		logger.debug("for set = " + params);
    		// Plain path: the body is Base64 of properties text.
    		params = new String(Base64.decode(params.getBytes()));
    		prop = new AdvancedProperties();
    		prop.load(new StringReader(params));
    	}
		logger.debug("prop = "+prop);
		talker.talk(getTarget(prop), getInfo(prop));
		return true;
	}

	private boolean processRequestForWatch(HttpServletRequest req, HttpServletResponse res)
	throws IOException, ServletException {
    	String params = req.getParameter("body");
    	AdvancedProperties prop = new AdvancedProperties();
    	// base64 decode
    	params = new String(Base64.decode(params.getBytes()));
    	logger.debug("watch = " + params);
    	prop = new AdvancedProperties();
    	prop.load(new StringReader(params));
    	
		logger.debug("prop = "+prop);
		List targets = getTarget(prop);
		Vector paramForWatch = new Vector();
		// Only key.hash is forwarded, as an empty string when it is absent.
		paramForWatch.add(prop.getProperty("key.hash", ""));
		AdvancedProperties result = talker.watch(targets, paramForWatch);
		Writer writer = new OutputStreamWriter(res.getOutputStream());
		result.store(writer);
		return true;
	}
	
	private boolean processRequestForKey(HttpServletRequest req, HttpServletResponse res)
	throws IOException, ServletException {
    	logger.debug("key");
    	String params = req.getParameter("body");
		byte[] info = params.getBytes();
		
		try {
			// Key bodies are always decrypted, whatever isCipher says.
			Properties prop = decrypt(info);
			
			if (verify(prop)) {
				logger.debug("success to verify");
				logger.debug("=====================================");
				logger.debug("newkey received");
				logger.debug("=====================================");
				// The accepted key becomes the shared key, and issueDate starts its validity
				// window.
				key = Base64.decode(prop.getProperty("key").getBytes());
				logger.debug("success to key");
				
				issueDate = new Date();
				return true;
			} else {
				logger.debug("fail to verify");
			}
		} catch (IOException ioe) {
			logger.debug("fail to verify" + ioe.getMessage());
		}
		return false;
	}
	
	private AdvancedProperties decrypt(byte[] info) throws IOException {
		byte[] decipherKey;
		
		// Falls back to the fixed key when no key was issued here or its period has passed.
		if(!checkKey()) { // for a key not issued yet.
			decipherKey = KeyManager.getFixedKey();
		} else {
			decipherKey = key;
		}
		try
		{
			info = CipherOfficer.decrypt(info, decipherKey);
		}
		catch(java.io.IOException ioe)
		{
			// After an IOException, info still holds the ciphertext and is parsed as properties
			// anyway.
			logger.debug(ioe); 
		}
        catch(com.lordara.cryptox.BadPaddingException bad)
		{
			logger.debug("************badPadding*****************");
			logger.debug("RESTART DAEMON or ISSUE KEY");
            try {
            	info = CipherOfficer.decrypt(info, KeyManager.getFixedKey());
            	key = KeyManager.getFixedKey();
            }
            catch(Exception ex)
            {
            	logger.debug("seriousness!!");
            }
		}
    	AdvancedProperties prop = new AdvancedProperties();
    	prop.load(new ByteArrayInputStream(info));
    	return prop;
	}
	
	protected boolean verify(Properties params)
	throws IOException {
		logger.debug("verify");
		if (verifyOfficer == null || !verifyOfficer.isInit()) {
			logger.error("not initialized VerifyOfficer");
			return false;
		}
		// A missing property makes getBytes throw a NullPointerException, which the caller does
		// not catch.
		byte[] signature = Base64.decode(params.getProperty("signature").getBytes());
		byte[] certificate = Base64.decode(params.getProperty("certificateByte").getBytes());
		byte[] newkey = Base64.decode(params.getProperty("key").getBytes());
		return verifyOfficer.verify(signature, certificate, newkey);
	}
	
	protected abstract boolean stopWebServer();
	
	/**
	 * Any one instance's destroy stops the shared server and clears initialized, even while other
	 * instances are still counted.
	 */
	public void destroy() {
		logger.info("Destory called "+countOfInstance);

		synchronized(lock)
		{
			countOfInstance--;
			stopWebServer();
			initialized = false;
		}
	}
	
	protected abstract List getTarget(AdvancedProperties prop);
	
	protected abstract Vector getInfo(AdvancedProperties prop);
	
	protected abstract boolean startWebServer(String portStr);
	
	private boolean checkKey() {
		if (key == null || issueDate == null)
			return false;
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(issueDate);
		// For example, an issueDate of 12:00:00 with 5000 seconds gives 13:23:20.
		calendar.add(Calendar.SECOND, issuePeriod);
		Date compareDate = calendar.getTime();
		logger.debug("대상 = "+compareDate+", now = "+new Date());
		// The key is valid only strictly before that moment.
		return compareDate.after(new Date());
	}
}
