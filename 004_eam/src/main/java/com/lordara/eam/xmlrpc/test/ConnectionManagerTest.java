/*
 * Exercises the socket pool of ConnectionManager against a local server thread that accepts
 * connections and closes them at once. Before each test, setUp starts a fresh TestServer on a new
 * port and waits until that server has bound its socket. After each test, tearDown stops the
 * server. The tests drive the pool through getSocket, putSocket and lostSocket and check the
 * available, in-use and limit counts after each step. The third test adds two Consumer threads
 * that compete for a single pooled socket.
 */
package com.lordara.eam.xmlrpc.test;

import com.lordara.eam.xmlrpc.ConnectionManager;
import com.lordara.eam.xmlrpc.ConnectionManagerException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class ConnectionManagerTest extends TestCase {

  /**
   * Shared by all tests and advanced twice per TestServer, once in its constructor and once in
   * run. After setUp it therefore holds the port the current server bound, e.g. 9899 for the first
   * test. A new server never reuses the previous port.
   */
  private static int PORT = 9897;

  private TestServer ts;

  public ConnectionManagerTest(String name) {
    super(name);
  
  }
  
  protected void setUp() {
    ts = new TestServer(this);
    // The server thread starts while this test holds its own monitor. Its notifyAll can only run
    // once wait has released that monitor, so the notify cannot be missed. The 10 second timeout
    // lets setUp go on if the notify never comes.
    synchronized(this) {
        ts.start();
        
        try {
        	this.wait(10000);
        } catch(InterruptedException ie) {
        	ie.printStackTrace();
        }
    }
  }

  public static Test suite() {
		return new TestSuite(ConnectionManagerTest.class);
	}

	/**
	 *
	 * Method testConnectionManager.
	 */
	public void testConnectionManager() throws ConnectionManagerException {
	  boolean isSSL = false;
	  
	  // With arguments 1 and 1 the pool is expected to open one socket up front and have no room
	  // to grow, hence limit 0 throughout.
	  ConnectionManager cm = new ConnectionManager("localhost",PORT,1,1,isSSL);
	  Socket so = cm.getSocket();
	  assertEquals(cm.getAvailable(), 0);
	  assertEquals(cm.getInUse(), 1);
	  assertEquals(cm.getLimit(), 0);
	  cm.putSocket(so);
	  assertEquals(cm.getAvailable(), 1);
	  assertEquals(cm.getInUse(), 0);
	  assertEquals(cm.getLimit(), 0);
	  // The socket was already returned by putSocket, so reporting it lost is expected to leave
	  // all three counts unchanged.
	  cm.lostSocket(so);
	  assertEquals(cm.getAvailable(), 1);
	  assertEquals(cm.getInUse(), 0);
	  assertEquals(cm.getLimit(), 0);
	}
	
	/**
	 *
	 * Method testConnectionManager1.
	 */
	public void testConnectionManager1() throws ConnectionManagerException {
	  boolean isSSL = false;
	  // The pool starts with two open sockets and limit 3, which is the fourth argument 5 minus
	  // the 2 already opened. Each getSocket beyond the open ones lowers limit by one and raises
	  // inUse, so limit goes 3, 2, 1, 0.
	  ConnectionManager cm = new ConnectionManager("localhost",PORT,2,5, isSSL);
	  assertEquals(cm.getAvailable(), 2);
	  assertEquals(cm.getInUse(), 0);
	  assertEquals(cm.getLimit(), 3);
	  Socket so = cm.getSocket();
	  assertEquals(cm.getAvailable(), 1);
	  assertEquals(cm.getInUse(), 1);
	  assertEquals(cm.getLimit(), 3);
	  so = cm.getSocket();
	  assertEquals(cm.getAvailable(), 0);
	  assertEquals(cm.getInUse(), 2);
	  assertEquals(cm.getLimit(), 3);
	  so = cm.getSocket();
	  assertEquals(cm.getAvailable(), 0);
	  assertEquals(cm.getInUse(), 3);
	  assertEquals(cm.getLimit(), 2);
	  so = cm.getSocket();
	  assertEquals(cm.getAvailable(), 0);
	  assertEquals(cm.getInUse(), 4);
	  assertEquals(cm.getLimit(), 1);
	  so = cm.getSocket();
	  assertEquals(cm.getAvailable(), 0);
	  assertEquals(cm.getInUse(), 5);
	  assertEquals(cm.getLimit(), 0);
	  // Losing an in-use socket frees its slot: inUse goes from 5 to 4 and limit from 0 to 1,
	  // while available stays 0. The next getSocket can then open a replacement.
	  cm.lostSocket(so);
	  assertEquals(cm.getAvailable(), 0);
	  assertEquals(cm.getInUse(), 4);
	  assertEquals(cm.getLimit(), 1);
	  so = cm.getSocket();
	  assertEquals(cm.getAvailable(), 0);
	  assertEquals(cm.getInUse(), 5);
	  assertEquals(cm.getLimit(), 0);
	  // With available and limit both 0 the pool is exhausted, and getSocket is expected to return
	  // null without changing any count.
	  so = cm.getSocket();
	  assertEquals(so, null);
	  assertEquals(cm.getAvailable(), 0);
	  assertEquals(cm.getInUse(), 5);
	  assertEquals(cm.getLimit(), 0);
	}
	
	/**
	 *
	 * Method testConnectionManager2.
	 */
	public void testConnectionManager2() throws ConnectionManagerException {
		boolean isSSL = false;
	  ConnectionManager cm = new ConnectionManager("localhost",PORT,1,1, isSSL);
	  assertNotNull(cm);
	  // The main thread takes the only socket, so both consumers find nothing available and no
	  // room to grow.
	  Socket socket = cm.getSocket();
	  assertNotNull(socket);
	  Consumer con = new Consumer(this, cm);
	  con.start();
	  Consumer con2 = new Consumer(this, cm);
	  con2.start();
	  // The one-second sleep gives the consumers time to reach getSocket. con must still be alive
	  // afterwards, i.e. waiting rather than finished.
	  try {
	      Thread.sleep(1000);
	  } catch(InterruptedException e) {}
	  assertTrue(con.isAlive());
	  // Holding cm's monitor keeps any code that synchronizes on cm, such as a waiting consumer,
	  // from taking the socket before the three assertions run.
	  synchronized(cm) {
	    cm.putSocket(socket);
	    assertEquals(cm.getAvailable(), 1);
	    assertEquals(cm.getInUse(), 0);
	    assertEquals(cm.getLimit(), 0);
	  }
	  try {
	    // After the joins the socket is expected back in the pool with nothing in use, and con
	    // must have finished.
	    con.join(1000);
	    con2.join(1000);
	  } catch(InterruptedException e) {}
	  assertEquals(cm.getAvailable(), 1);
	  assertEquals(cm.getInUse(), 0);
	  assertEquals(cm.getLimit(), 0);
	  assertTrue(! con.isAlive());
	  
	}
	
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() {
	    ts.tearDown();
	}

	public static void main(String[] args) throws Exception {
	  TestRunner.run(suite());
	}
	
	/**
	 * Tries to take a socket from a pool the main thread has drained, then hands it back. Its
	 * assertions run on this thread, so a failure ends this thread rather than the test method,
	 * and the test sees it only through isAlive.
	 */
	static class Consumer extends Thread {
	
	  ConnectionManager cm;
	  
	  public Consumer(ConnectionManagerTest test, ConnectionManager cm) {
	    this.cm = cm;
	  }
	  
	  public void run() {
	    try {
		  assertEquals(cm.getAvailable(), 0);
		  assertEquals(cm.getInUse(), 1);
		  assertEquals(cm.getLimit(), 0);
		  Socket socket = cm.getSocket();
		  assertEquals(cm.getAvailable(), 0);
		  assertEquals(cm.getInUse(), 1);
		  assertEquals(cm.getLimit(), 0);
		  // A null socket gets one more getSocket call before it is handed back.
		  if(socket == null) { // 나중에 처리 요청, timeout 예외
		    socket = cm.getSocket();
		  }
		  try {
		    cm.putSocket(socket);
		    assertEquals(cm.getAvailable(), 1);
		    assertEquals(cm.getInUse(), 0);
		    assertEquals(cm.getLimit(), 0);
		  } catch(Exception e) {
		    // If handing the socket back throws, the thread parks on its own monitor instead of
		    // finishing.
		    synchronized(this) {
		      try {
		        this.wait();
		      } catch(InterruptedException ie) {}
	        }
		  }
		} catch(ConnectionManagerException cme) {
		  cme.printStackTrace();
		}
	  }
	}
	
	/**
	 * Minimal peer for the pool: accepts connections on its port and closes each at once until
	 * tearDown clears flag.
	 */
	static class TestServer extends Thread {
	
		ServerSocket ssocket;
	    int port;
	    boolean flag;
	    final ConnectionManagerTest outer;
	  
	    public TestServer(ConnectionManagerTest test) {
	        this.outer = test;
	        ssocket = null;
	        port = ++PORT;
	        flag = true;
	    }
	  
	    public void run() {
	        try {
	            // Binding increments PORT again before notifyAll, so the waiting setUp finds the
	            // bound port in PORT.
	            ssocket = new ServerSocket(++PORT);
	            // The two-second accept timeout makes accept throw regularly, so the loop rechecks
	            // flag even when no client connects.
	            ssocket.setSoTimeout(2000);
	        } catch(IOException ioe) {
	            ioe.printStackTrace();
	        }

	        synchronized(outer) {
	        	outer.notifyAll();
	        }
	    
	        while(flag) {
	            // Every exception is ignored, including accept timeouts and the failure caused by
	            // closing the socket in tearDown, and the loop just tests flag again.
	            try {
	                Socket soc = ssocket.accept();
	    	        soc.close();
	            } catch (Exception e) {
	            }
	        }
	    }
		
	    /**
	     * Closing the server socket makes a blocked accept throw, and clearing flag then ends the
	     * loop in run.
	     */
	    public void tearDown() {
	        try {
	            if(ssocket != null) {
	               ssocket.close();
	            }
	        } catch(IOException ioe) {
	            ioe.printStackTrace();
	        }
	        flag = false;
	    }
	}

}
