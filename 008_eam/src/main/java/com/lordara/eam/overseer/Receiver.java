/*
 * Receives commands over HTTP, turns the request's "body" parameter into properties, and hands
 * them to a Talker or uses them to replace a shared decryption key. doPost sends "set", "watch"
 * and "key" to their handlers, and doGet behaves the same way. "set" and "key" bodies go through
 * decrypt, which uses the static key only while checkKey finds it inside its issue period and
 * otherwise uses the KeyManager fixed key. Subclasses choose targets and payloads and run a web
 * server. init and destroy share a static lock and counter so that server is started once across
 * all instances.
 */
package com.lordara.eam.overseer;

import com.lordara.cryptox.BadPaddingException;
import com.lordara.eam.base.AdvancedProperties;
import com.lordara.eam.base.CipherOfficer;
import com.lordara.eam.base.VerifyOfficer;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.security.Security;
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

/**
 * Receiver Class is running as a Servlet. <br>
 * Receiver receives User Data from SE. <br>
 * And Receiver sends User Data <br> 
 * through Talker object to the specified Notificator Objects. <p>
 *
 * Notificators are objects of PDE and OV
 */
public abstract class Receiver extends HttpServlet {
	protected static Logger logger = Logger.getLogger(Receiver.class);

	/**
	 * Shared by every Receiver instance; replaced by processRequestForKey after a verified key
	 * message, or by the fixed key when decrypt falls back after a padding failure.
	 */
	protected static byte[] key;

	/**
	 * Static and rewritten on every init; when true, "set" bodies are decrypted instead of only
	 * Base64-decoded.
	 */
	protected static boolean isCipher = false;
	
	/**
	 * initialized, countOfInstance and lock are static, so they coordinate all instances of every
	 * Receiver subclass in the class loader.
	 */
	private static boolean initialized = false;
	private static int countOfInstance = 0;
	private static Object lock = new  Object();
	
	protected Date issueDate;
	/**
	 * Used as seconds by checkKey (5000 means 1 h 23 min 20 s); replaced by the "issuePeriod" init
	 * parameter only when isCipher is true.
	 */
	protected int issuePeriod = 5000;
	
	// Sending(Talking) Messages to notificators
	protected Talker talker;

	/**
	 * Created only in cipher mode, so without it verify always rejects key messages.
	 */
	protected VerifyOfficer verifyOfficer;
	
	/**
	 * doGet method
	 * @param HttpServletRequest request , HttpServletResponse response
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		
		doPost(request, response);
	}

	/**
	 * doPost method
	 * @param HttpServletRequest request , HttpServletResponse response
	 */
 	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		String cmd = request.getParameter("cmd");
		logger.debug("doPost cmd = " + cmd);
		// A request without "cmd" gets an empty response; unknown commands below also write
		// nothing.
		if ( cmd == null ) {
			logger.debug("not exist cmd");
			return;
		}

		boolean result = false;

		if ( cmd.equals("watch") ) {
			result = processRequestForWatch(request,response);
		}
		else if ( cmd.equals("set") ) {
			result = processRequestForSet(request,response);
		}
		else if ( cmd.equals("key") ) {
			result = processRequestForKey(request,response);
		}
 	}


	/**
 	 * init: Receiver Servlet exists in Web Container on SE servers
 	 * This configure the objects and methods for Sending User Data to PDE 
 	 * Called when Servlet is to load.
 	 *
 	 * @param ServletConfig config
	 */
	
	public void init(ServletConfig config) throws ServletException {
		// initialize Talker 
		talker = new Talker();
		synchronized(lock) {			
			countOfInstance++;
			logger.debug("receiver init called " + countOfInstance + ", initialized " + initialized);			
			// initialized becomes true only if startWebServer reports success, so a failed start
			// is retried by the next instance's init.
			if ( !initialized) {

			String portStr = config.getInitParameter("port");			
			logger.info("port = " + portStr );						
			if ( startWebServer(portStr) ) {
				initialized = true;
			}
			}
			// Failures here are printed and swallowed, so the servlet still loads with whatever
			// cipher state was reached before the exception.
			try {
				// A missing parameter parses as false, turning cipher mode off.
				isCipher = Boolean.valueOf(config.getInitParameter("isCipher")).booleanValue();
				if ( isCipher ) {
					issuePeriod = Integer.parseInt(config.getInitParameter("issuePeriod"));
					// The provider is registered only once per JVM, even when several instances
					// initialise.
					if(Security.getProvider("Lordara") == null) {
						Security.addProvider(new LordaraProvider());
					}
					verifyOfficer = new VerifyOfficer();
					String keyStoreName = config.getInitParameter("keyStoreName");
					String keyStorePWD = config.getInitParameter("keyStorePWD");
					// Missing keystore settings are only logged; loadRootCACertificate still runs
					// with the null values, and any exception it throws is caught below.
					if ( keyStoreName == null || keyStorePWD  == null ) {
						logger.error("broken keystore config");
					}					
					verifyOfficer.loadRootCACertificate(keyStoreName, keyStorePWD);
				}
			}
			catch(Exception e) {
				e.printStackTrace();				
			}			
		}		
	}

	private boolean processRequestForSet(HttpServletRequest request,HttpServletResponse response)
	throws IOException, ServletException {

		String params = request.getParameter("body");
		AdvancedProperties prop = null;
		logger.debug("set");
		if ( isCipher ) {
			// In cipher mode the raw body bytes go straight to decrypt, with no Base64 step here.
			prop = decrypt(params.getBytes());			
		}
		else {
			logger.debug("for set = " + params);
			// Plain mode expects Base64 text that decodes to properties-format lines.
			params = new String(Base64Util.decode(params.getBytes()));
			prop = new AdvancedProperties();
			prop.load(new StringReader(params));
		}		
		logger.debug("prop = " + prop);
		// The subclass hooks decide the recipients and the payload from the same properties.
		talker.talk(getTarget(prop), getInfo(prop));		
		return true;
	}

	private boolean processRequestForWatch(HttpServletRequest request,HttpServletResponse response)
	throws IOException, ServletException {
		String params = request.getParameter("body");		
		AdvancedProperties prop = new AdvancedProperties();
		
		// Watch bodies are always plain Base64, whatever isCipher says.
		params = new String(Base64Util.decode(params.getBytes()));		
		logger.debug("watch = " + params);
		prop = new AdvancedProperties();
		prop.load(new StringReader(params));					
		logger.debug("prop = " + prop);		
		List targets = getTarget(prop);		
		Vector paramForWatch = new Vector();
		// Only "key.hash" is forwarded, as an empty string when it is absent.
		paramForWatch.add(prop.getProperty("key.hash", ""));

		AdvancedProperties result = talker.watch(targets, paramForWatch);		
		Writer writer = new OutputStreamWriter(response.getOutputStream());
		result.store(writer);		
		return true;
	}

	/**
	 * private method processRequestForKey
	 * @param HttpServletRequest request 
	 *	HttpServletResponse response
	 */
	private boolean processRequestForKey(HttpServletRequest request,HttpServletResponse response)
			throws IOException, ServletException {
		
		logger.debug("key");
		String params = request.getParameter("body");
		byte [] info = params.getBytes();
		try {
			Properties prop = decrypt(info);
			// The new key is kept only if the signature check passes.
			if (verify(prop) ) {
				logger.debug("success to verify");
				logger.debug("=====================================");
				logger.debug("newkey received");
				logger.debug("=====================================");				
				// Swapping the key and stamping issueDate opens a fresh issuePeriod window for
				// checkKey on this instance.
				key = Base64Util.decode(prop.getProperty("key").getBytes());				
				logger.debug("success to key");
				issueDate = new Date();
				return true;
			}
			else {
				logger.debug("fail to verify");
				return false;	
			}			
		} catch (IOException ioe  ) {
			logger.debug("fail to verify" + ioe.getMessage());			
		}
		return false;
	}

	private AdvancedProperties decrypt(byte[] info)
	throws IOException {
		byte[] decipherKey;
		// A key that was never issued or has expired makes decryption use the fixed key.
		if ( !checkKey() ) {
			decipherKey = KeyManager.getFixedKey();
		}
		else {
			decipherKey = key;
		}
		try { 
			info = CipherOfficer.decrypt(info, decipherKey );
		} catch (IOException ioe) {
			logger.debug(ioe);
			throw ioe;
		} catch (BadPaddingException bad) {
			logger.debug("************badPadding*****************");
			logger.debug("RESTART DAEMON or ISSUE KEY");
			try {
				info = CipherOfficer.decrypt(info, KeyManager.getFixedKey());
				key = KeyManager.getFixedKey();
			}
			catch(Exception ex) {
				logger.debug("seriousness!!");					
				// Any failure of the retry is reported to callers as a plain IOException.
				throw new IOException("decryption failed");
			}
		}
		AdvancedProperties prop = new AdvancedProperties();
		prop.load(new ByteArrayInputStream(info));
		return (prop);		
	}
	
	protected boolean verify(Properties params)
	throws IOException {
		logger.debug("verify");
		// Without a loaded root certificate no key message can be accepted.
		if ( verifyOfficer == null || !verifyOfficer.isInit() ) {
			logger.error("not initialized VerifyOfficer");
			return false;
		}
		// All three values are read as Base64 properties; a missing one makes getProperty return
		// null, so the getBytes call fails.
		byte[] signature = Base64Util.decode(params.getProperty("signature").getBytes());
		byte[] certificate = Base64Util.decode(params.getProperty("certificateByte").getBytes());
		byte[] newkey = Base64Util.decode(params.getProperty("key").getBytes());
		return (verifyOfficer.verify(signature, certificate, newkey));			
	}

	/**
	 * protected abstract method stopWebServer
	 * @return boolean
	 */
	protected abstract boolean stopWebServer();

	/**
 	 * destroy: Does some cleaning job.
 	 * Called when Servlet is to unload.
	 */
	public void destroy() {
		logger.info("Destory called " + countOfInstance);		
		// Each destroy stops the server and clears initialized, so a later init starts it again.
		synchronized(lock) {
			countOfInstance--;
			stopWebServer();
			initialized = false;
		}
	}

	/**
	 * protected abstract method getTarget
	 * @param AdvancedProperties prop
	 * @return List
	 */
	protected abstract List getTarget(AdvancedProperties prop);

	/**
	 * protected abstract method getInfo
	 * @param AdvancedProperties prop
	 * @return Vector
	 */
	protected abstract Vector getInfo(AdvancedProperties prop);

	/**
	 * protected abstract method startWebServer
	 * @param String portStr 
	 */
	protected abstract boolean startWebServer(String portStr);

	/**
	 * True only when both a key and an issue time exist and issueDate plus issuePeriod seconds is
	 * still in the future; with issueDate 10:00:00 and 5000, the key is valid until 11:23:20.
	 */
	private boolean checkKey() {
		if ( key == null || issueDate == null) {
			return (false);
		}
		
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(issueDate);
		calendar.add(Calendar.SECOND, issuePeriod);
		Date compareDate = calendar.getTime();
		logger.debug("대상 = " + compareDate + ", now = " + new Date());
		return (compareDate.after(new Date()));
	}
}
