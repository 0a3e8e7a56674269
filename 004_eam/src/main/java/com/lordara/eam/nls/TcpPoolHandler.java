/*
 * Supplies the poolit PoolHandler callbacks for pooled socket connections to one fixed address and
 * port: create opens a new socket wrapped in AvailableSocket, destroy closes it, and verify
 * returns AvailableSocket's available() result.
 */
package com.lordara.eam.nls;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.ascentphase.poolit.CreateException;
import org.ascentphase.poolit.PoolHandler;

class TcpPoolHandler implements PoolHandler {

  private static Logger logger2 = Logger.getLogger(TcpPoolHandler.class);

  String address;
  int port;

  public TcpPoolHandler( String address, int port ) {
    this.address = address;
    this.port = port;
  }

  /**
   * Connection failures, unknown host included, are logged at debug and rethrown as
   * CreateException carrying only the message.
   */
  public Object create() throws CreateException {
    try {
      return new AvailableSocket( new Socket( address, port ) );
    } catch( UnknownHostException uhe ) {
      logger2.debug("", uhe);
      throw new CreateException( uhe.getMessage() );
    } catch( IOException ioe ) {
      logger2.debug("", ioe);
      throw new CreateException( ioe.getMessage() );
    }
  }

  /**
   * IOException from close is logged and not rethrown.
   */
  public void destroy( Object o ) {
    try {
      ( (AvailableSocket)o ).close();
    } catch( IOException ioe ) {
      logger2.debug("", ioe);
    }
  }

  public boolean verify( Object o ) {
    return ( (AvailableSocket)o ).available();
  }
}
