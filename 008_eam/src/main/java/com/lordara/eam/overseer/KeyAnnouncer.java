/*
 * Announcer of type "key". It builds its outgoing map from the component's listener URLs plus the
 * key, signature and certificateByte entries of the raw map. Its run always takes the encrypted
 * path, whatever the cipher flag says, retrying with the decoded key and then falling back to
 * KeyManager's fixed key.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.keymanager.KeyManager;
import com.lordara.util.Base64Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class KeyAnnouncer extends Announcer{

	private static Logger logger = Logger.getLogger(KeyAnnouncer.keyAnnouncerClass == null ? (keyAnnouncerClass = classForName("com.lordara.eam.overseer.KeyAnnouncer")) : KeyAnnouncer.keyAnnouncerClass );
	
	public KeyAnnouncer(NonNDComponentInfo nonNDComponent) {
		super(nonNDComponent);
		setType("key");
		
	}

	public Map extractData(Map rawData) {

		Map data = new HashMap();

		logger.debug(new StringBuffer("rawData : ").append(rawData).toString());
		
		data.put( "listener.url", nonNDComponent.getListenerUrls() );
		// Absent raw entries are put as null values rather than skipped.
		data.put( "key", rawData.get("key"));
		data.put( "signature",rawData.get("signature"));
		data.put( "certificateByte",rawData.get("certificateByte"));
		return data;
	}
	public void run() {
		try {
			Map data = extractData(rawData);
			// As in Announcer, a missing or non-String "cipherkey" throws here and is logged by
			// the catch.
			byte[] cipherkey = Base64Util.decode(( (String)rawData.get("cipherkey")).getBytes());
			int n =0; 
			boolean result = false;
			
			// up to three tries with the given key, then once more with the fixed key
			while(!result){
				n++;
				result = announce( nonNDComponent.getReceiverUrl(), data,cipherkey);
				// If the first try succeeds, n is 1 and the loop exits. After three failures the
				// fixed-key attempt's result is final, and break ends the loop either way, so at
				// most four sends occur.
				if(n == 3){
					result = announce( nonNDComponent.getReceiverUrl(), data,KeyManager.getFixedKey());
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Exception on Announcing to " + nonNDComponent.getIdentifier() + "[" + nonNDComponent.getReceiverUrl() + "]", e);
			e.printStackTrace();
		}
	}

	static Class keyAnnouncerClass;
	
	/**
	 * This hides Announcer's static method of the same name and serves only this class's logger
	 * initializer.
	 */
	static Class classForName(String className) {

		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

	}
}
