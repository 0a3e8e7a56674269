/*
 * An XML-RPC handler that serves a port. start registers it under the name "listener" on a new
 * WebServer. execute dispatches "listen" and "watch" calls to the subclass's abstract methods.
 * start and stop share a lock that guards the server reference, the initialized flag and a call
 * counter.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.xmlrpc.WebServer;
import com.lordara.eam.xmlrpc.WebServerException;
import com.lordara.eam.xmlrpc.XmlRpc;
import com.lordara.eam.xmlrpc.XmlRpcException;
import com.lordara.eam.xmlrpc.XmlRpcHandler;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class Listener implements XmlRpcHandler {

	protected static final Logger logger = Logger.getLogger( Listener.listenerClass == null ? (listenerClass = classForName("com.lordara.eam.overseer.Listener")) : Listener.listenerClass );

	private WebServer ws = null;
	private int port;


	private boolean  initialized = false;


	private int countOfInstance = 0;


	public Listener(
			int port)
	{
	    this.port = port;

	}


	/**
	 * "listen" returns a Boolean and "watch" returns an Integer; any other name throws an
	 * XmlRpcException carrying the method name.
	 */
	public Object execute(String method, Vector v) throws Exception
	{
	  if ( method.equals( "listen" ) ) {
	    return new Boolean( listen( v ) );
	  }
	  else if ( method.equals( "watch" ) ) {
		return new Integer( watch( v ) );
	  }
      else
        throw new XmlRpcException( method + "라는 함수는 없습니다." );
	}

	 Object lock = new Object();

	public void start() throws IOException {
		synchronized (lock) {
				// The counter grows on every start call, even one that returns early or fails.
				++countOfInstance;
				logger.debug("listener init called " + countOfInstance + ", initialized "+initialized);
				// After one successful start, later calls return without creating a second server
				// on the same port.
				if(initialized){
						return;
				}
				// A false result leaves initialized unset, so the next start builds a new server
				// and tries again.
				if( startWebServer() )
					initialized = true;
		}
	}
	
	private boolean startWebServer() throws IOException {
			ws = new WebServer();
			try
			{
				// A missing driver class is only printed, and startup continues.
				XmlRpc.setDriver("xerces");
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			try
			{
				ws.setPort( port );
				ws.addHandler( "listener", this );
				ws.start();
				return true;
			}
			catch (WebServerException e)
			{
				e.printStackTrace();
				// The server is shut down when setup fails, and false is returned so start can
				// retry later.
				ws.shutdown();
				return false;
			} catch (IOException e1) {
				logger.fatal(new StringBuffer("Faild to startup Listener [port : ").append(port).append("]").toString());

				// A port bind failure is logged as fatal and rethrown out of start, with
				// initialized still false.
				throw e1;
			}
			
		
	}


	public boolean stop() 
	{
		logger.debug("stop called : "+countOfInstance);
		synchronized(lock)
		{
			if (ws != null)
			{
				ws.shutdown();
				ws = null;
			}
			// Clearing the flag lets a later start create a fresh server.
			initialized = false;
			--countOfInstance;
		}
		return true;
	}


	protected abstract boolean listen(Vector v);
	protected abstract int watch(Vector v);


static Class listenerClass;


/** 
 * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError.
 */
static Class classForName(String className) {

	try {
		return Class.forName(className);
	} catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}

}

}
