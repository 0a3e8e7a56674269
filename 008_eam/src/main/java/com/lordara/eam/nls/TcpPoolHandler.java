/*
 * Opens, closes and checks TCP socket connections for a pool from the poolit library. create
 * connects to the fixed address and port and wraps the socket in an AvailableSocket, destroy
 * closes that wrapper, and verify asks it whether it is still available.
 */
package com.lordara.eam.nls;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.ascentphase.poolit.CreateException;
import org.ascentphase.poolit.PoolHandler;

class TcpPoolHandler implements PoolHandler {
	
	private static Logger logger = Logger.getLogger(TcpPoolHandler.class);

    String address;
    int port;

    public TcpPoolHandler(String address, int port) {
	this.address = address;
	this.port = port;
    }

    public Object create() throws org.ascentphase.poolit.CreateException {
		try {
			// A failed host lookup or connect becomes a CreateException carrying only the message
			// text; the full cause reaches only the debug log.
			return new AvailableSocket(new Socket(address, port));
		}
		catch (UnknownHostException uhe) {
			logger.debug("",uhe);
			throw new CreateException(uhe.getMessage());
		}
		catch (IOException ioe) {
			logger.debug("",ioe);
			throw new CreateException(ioe.getMessage());
		}
    }

    public void destroy(Object handle) {
		try {
				((AvailableSocket) handle).close();
				return;
		}
		catch (IOException ioe) {
				logger.debug("",ioe);
				return;
		}
    }

    public boolean verify(Object handle) {
    	return ((AvailableSocket)handle).available();
    }
    
}
