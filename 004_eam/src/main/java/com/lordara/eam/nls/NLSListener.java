package com.lordara.eam.nls;

import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.overseer.Listener;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Class for NLS to receive data.<br>
 * NLSListener extends from Listener Class.
 *
 * @see		com.lordara.eam.overseer.Listener
 */
public class NLSListener extends Listener	{

	protected static final Logger logger = Logger.getLogger(NLSListener.class);

    /**
     * Constructor, calls super class' constructor.
     *
     * @param port Socket listens on this port.
     */
	public NLSListener(int port)	{
		super(port);
	}

    /**
     * Passes the received parameters into Environment.
     *
     * @see		com.lordara.eam.nls.Environment#setEnvironment
     */
	protected boolean listen(Vector params)	{
		logger.info("listen = " + params);
		return Environment.setEnvironment(params);
	}

    /**
     * Method to check NLS status.<br>
     * Detail status :<br>
     * 3 when cipher mode is on and the key hashes differ.<br>
     * 2 when the Environment is initialized.<br>
     * 1 otherwise.<br>
     *
     * @param  params   First element is the sender's key hash.
     * @return Returns the current NLS status.
     */
	protected int watch(Vector params)	{
		String currKeyHash = (String)params.get(0);
		String keyHash = String.valueOf(KeyManager.hashKey(Environment.getKey()));
		
		if (Environment.isCipher() && (currKeyHash == null || keyHash == null || !currKeyHash.equals(keyHash))) {
			logger.debug("ND  KeyHash = "+currKeyHash);
			logger.debug("NLS KeyHash = "+keyHash);
			return 3;
		}
		if(Environment.isInitialized()){
			return 2;
		}else{
			return 1;
		}
	}
}
