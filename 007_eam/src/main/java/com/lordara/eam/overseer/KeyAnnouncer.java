/*
 * Announces one component's key data to its receiver URL. run builds the outgoing map with
 * extractData and decodes the Base64 cipher key from the raw data. It passes both to the inherited
 * announce method, retrying before it falls back to KeyManager's fixed key.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.xmlrpc.Base64;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class KeyAnnouncer extends Announcer {
	private static Logger logger = Logger.getLogger(KeyAnnouncer.class);
	
	public KeyAnnouncer(NonNDComponentInfo nonNDComponent) {
		super(nonNDComponent);
		setType("key");
	}

	@Override
	public Map extractData(Map rawData) {
		Map data = new HashMap();
		logger.debug("rawData : " + rawData.keySet());
		data.put("listener.url", nonNDComponent.getListenerUrls());
		data.put("key", rawData.get("key"));
		data.put("signature", rawData.get("signature"));
		data.put("certificateByte", rawData.get("certificateByte"));
		return data;
	}
	
	@Override
	public void run() {
		try {
			Map data = extractData(rawData);
			
			// A missing or non-String cipherkey entry throws here, so the catch below logs it and
			// nothing is announced.
			byte[] cipherkey = 
					Base64.decode(((String)rawData.get("cipherkey")).getBytes());
			
			boolean result = false;
			
			// up to three attempts with the supplied key, then one with the fixed key
			for (int k = 0; k < 3; k++) {
				// Checked before each call, so the loop ends at the first success.
				if(result) break;
				result = announce(nonNDComponent.getReceiverUrl(), data, cipherkey);
			}
			if (!result) {
				result = announce(nonNDComponent.getReceiverUrl(), data, KeyManager.getFixedKey());
			}
		} catch (Exception e) {
			logger.error("Exception on Announcing to " + nonNDComponent.getIdentifier() + "[" + nonNDComponent.getReceiverUrl() + "]", e);
			e.printStackTrace();
		}
	}

}
