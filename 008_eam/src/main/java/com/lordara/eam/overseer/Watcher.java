/*
 * Periodically polls each supervised component's receiver over HTTP and reports status changes
 * back to the supervisor. A daemon timer calls watchAll, which starts one WatchDog thread per
 * watched entry, waits for the whole group to finish, then merges each dog's result into the
 * watcher's own copy of the list. It fires a single change event per cycle when anything changed.
 * Each dog works on its own clone, so the watcher's list is written only by the watching thread
 * after every dog has ended. watchAll and stop are synchronized, so stopping waits for a running
 * cycle to finish.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.adminengine.ComponentInfoList;
import com.lordara.eam.base.AdvancedProperties;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.xmlrpc.XmlRpcComponent;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * This class is responsible for watching supervised components.
 */
public class Watcher  { 	
	private static Logger logger = Logger.getLogger(Watcher.class);
	
	/**
	 * This is user who manage this class. 
	 */
	private SupervisorOfWatcher supervisorOfWatcher;
	
	/**
	 * watchedObjects has information about componentInfos that are supervised by Supervisor.
	 */
	private ComponentInfoList watchedObjects;
	
	/**
	 * timer is for checks periodically.
	 */
	private Timer timer;
	
	protected Watcher() {};
	
	public Watcher (SupervisorOfWatcher _supervisorOfWatcher){
		super();
		
		this.supervisorOfWatcher = _supervisorOfWatcher;
		// setWatchedObjects clones the list, so later changes to the supervisor's list are not
		// seen here until setWatchedObjects is called again.
		this.setWatchedObjects( _supervisorOfWatcher.getWatchedObjects() );
		
		//start Timer for watching
		int watchPeriod = _supervisorOfWatcher.getWatchPeriod(); //seconds
		// A daemon timer does not keep the JVM alive. The first check runs one full period after
		// construction and then once per period; a period of 30 gives 30000 ms for both delay and
		// interval. Timer rejects a period of zero or less with IllegalArgumentException, so
		// watchPeriod must be at least 1.
		timer = new Timer(true);
        timer.scheduleAtFixedRate(new WatchTimerTask(this), watchPeriod * 1000, watchPeriod * 1000);
		logger.info("Watcher started!!");		
	}
	
	public synchronized void watchAll(){
		
		// A fresh group per cycle lets activeCount show when this cycle's dogs are done.
		ThreadGroup watchDogGroup = new ThreadGroup("WatchDog");
		
		List watchDogs = runWatchDogs(watchDogGroup);
		
		// This polls every half second instead of joining each thread. An interrupt is only
		// logged, so the wait goes on until no dog in the group is active.
		while ( watchDogGroup.activeCount() > 0 ) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logger.info("Interrupt on watching", e);				
			}
		}
		
		// Results are read only after the dogs have ended, so the volatile flags and cloned
		// entries are no longer being written.
		boolean isChanged = beReportedByWatchDogs( watchDogs );
		if ( isChanged ) {
			logger.debug("fireNonNDComponentStatusChanged()");
			this.supervisorOfWatcher.fireWatchedObjectsStatusChanged();
		}
	}	

	/**
	 * stop to check
	 */
	public synchronized void stop(){
		// Cancelling discards later scheduled runs. Because stop is synchronized, it does not
		// return while watchAll is in the middle of a cycle.
		timer.cancel();
		timer = null;
		logger.info("Watcher stopped!!");
	}

	private List runWatchDogs( ThreadGroup watchDogGroup ) {
		List watchDogs = new ArrayList();
		
		Iterator it = watchedObjects.iterator();
		// Indexes start at 1, so threads are named WatchDog-1, WatchDog-2 and so on.
		int i=1;
		while ( it.hasNext() ) {
			// Each entry is cloned here and again in the WatchDog constructor, so a dog never
			// writes to the watcher's list.
			NonNDComponentInfo nonNDComponent = (NonNDComponentInfo)((NonNDComponentInfo) it.next()).clone();
			WatchDog watchDog = new WatchDog(this, watchDogGroup, i, nonNDComponent);
			watchDog.start();
			watchDogs.add( watchDog );
			++i;
		}
		
		return watchDogs;
	}
	
	private boolean beReportedByWatchDogs(List watchDogs) {
		boolean isChanged = false;

		// Flags from the previous cycle are cleared first, so after this call only entries
		// replaced in this cycle carry the changed flag.
		watchedObjects.setAllChanged(false);
		
		Iterator it = watchDogs.iterator();
		while ( it.hasNext() ) {
			WatchDog watchDog = (WatchDog)it.next();
			if ( watchDog.isChanged ) {	
				logger.debug( new StringBuffer()
						.append("CHANGE!!! ")
						.append(watchDog.watchedObject).toString());
				updateWatchedObjects( watchDog.watchedObject );
				isChanged = true;
			} else {
				// status 3: invalid key
				if ( watchDog.getStatus() == 3 ) {
					isChanged = true;
				}
			}
		}			
		return isChanged;
	}
	
	private void updateWatchedObjects(NonNDComponentInfo changed) {
		int size = watchedObjects.size();
		// Entries are matched by URL and replaced at the same index, which keeps list order and
		// size because one entry is removed and one is added. Every entry with that URL is
		// replaced.
		for (int i = 0; i < size; i++) {
			NonNDComponentInfo nonNDComponent = (NonNDComponentInfo) watchedObjects.get(i);
			if ( nonNDComponent.getUrl().equals(changed.getUrl()) ) {
				watchedObjects.remove(i);				
				NonNDComponentInfo newNonNDComponent = (NonNDComponentInfo) changed.clone();
				// The clone gets back the changed flag that setAllChanged cleared at the start of
				// this cycle.
				newNonNDComponent.setChanged(true);
				watchedObjects.add(i, newNonNDComponent);			
			}
		}
	}
	
	synchronized void setWatchedObjects(ComponentInfoList watchedObjects) {
		// Cloning keeps the watcher's list apart from the caller's, so replacements made here do
		// not reach the supervisor's list directly.
		ComponentInfoList watchedObjectsClone = (ComponentInfoList)watchedObjects.clone();
		this.watchedObjects = watchedObjectsClone;
	}	
	
	/**
	 * This returns the internal list itself, so callers see later replacements made by
	 * updateWatchedObjects.
	 */
	synchronized ComponentInfoList getWatchedObjects() {
		return this.watchedObjects;
	}
	
	public String getKeyHash() {
		byte[] key = null;
		String keyHash = "";
		try {
			// The hash stays an empty string when the supervisor is not an XmlRpcComponent or its
			// key is null. That empty value is still sent as key.hash.
			key = ((XmlRpcComponent)supervisorOfWatcher).key;
		} catch (ClassCastException e) {
			//supervisorOfWatcher must be XmlRpcComponent..
			logger.error(new StringBuffer()
					.append("[").append(supervisorOfWatcher.getClass().getName()).append("]")
					.append(" is Not instance of XmlRpcComponent.").toString() );
		}
		if ( key != null ) {			
			keyHash = KeyManager.hashKey( key );			
		}
		return keyHash;
	}
	
	private HttpClient getClientWithConfigure() {
		// A new client is made on each call, so each dog has its own client and closes it through
		// closeClient.
		HttpClient client = new HttpClient();
		return client;
	}

	private void closeClient(HttpClient client) {		
		try {
			// This waits up to 30000 ms for a connection for the client's host configuration and
			// then closes it. Any failure, including a timeout, is swallowed.
			client
				.getState()
				.getHttpConnectionManager()
				.getConnection( client.getHostConfiguration(), 30000)
				.close();			
		} catch (Exception e) {
			client = null;						
		}
	}
	
	/**
	 * Checks one component once per cycle on its own thread and records the outcome in its private
	 * clone and in isChanged. The watcher reads both after the thread has ended.
	 */
	static class WatchDog extends Thread {
		private final NonNDComponentInfo watchedObject;
		/**
		 * The field is volatile so a value written on the dog thread is visible to the watching
		 * thread.
		 */
		private volatile boolean isChanged;
		private final Watcher watcher;

		WatchDog( Watcher _watcher, ThreadGroup watchDogGroup, int index, NonNDComponentInfo _watchedObject ) { 
			super( watchDogGroup, new StringBuffer().append( watchDogGroup.getName() ).append("-").append(index).toString() );
			this.watcher = _watcher;
			this.isChanged = false;
			this.watchedObject = (NonNDComponentInfo) _watchedObject.clone();
		}
		
		public NonNDComponentInfo getWatchedObject() {
			return this.watchedObject;
		}
		
		public int getStatus() {
			return this.watchedObject.getStatus();
		}
		
		public void run () {
			logger.debug( new StringBuffer()					
					.append("WatchDog started!! [")
					.append(watchedObject.getUrl())
					.append("]").toString());			
			
			try {
				// Exceptions escaping watch are logged here so the thread ends normally. isChanged
				// then keeps whatever was set before the failure.
				watch( watchedObject.getReceiverUrl() );									
			} catch ( Exception e ) {
				logger.error( "Exception on WatchDog Running", e );
			}
			
		}
		
		private void watch( String url ) {
			
			// The request is the receiver URL followed by ?cmd=watch&body= and the URL-encoded
			// Base64 body from makeEncodedBody.
			String fullUrl = new StringBuffer()
					.append(url).append("?cmd=watch")
					.append("&body=").append(makeEncodedBody())
					.toString();
	
			HttpClient client = null;
			GetMethod method = null;
			
			// The -1 remains when the request fails. updateWatchedObjectStatus treats it like any
			// non-200 code and sets STATUS_NONE.
			int statusCode = -1;
			String statusText = null;
			String responseBody = null;
			
			try {
				client = watcher.getClientWithConfigure();
				method = new GetMethod(fullUrl);				
				statusCode = client.executeMethod(method);
				responseBody = method.getResponseBodyAsString();
				statusText = method.getStatusText();
				
			} catch (HttpRecoverableException e) {
				logger.error( new StringBuffer().append( "HttpRecoverableException On Watching [" )
									.append( url ).append( "]" ).toString(), e );
			} catch (ConnectException e) {
				logger.error( new StringBuffer().append("ConnectException On Watching [")
									.append( url )
									.append("] : ").append(e).toString() );
			} catch (IOException e) {
				logger.error( new StringBuffer().append("IOException On Watching [")
									.append( url ).append("]").toString(), e );
			} finally {

				// Release and close run even after a failed request, so the connection is not left
				// open.
				if (method != null) {
					try {
						method.releaseConnection();
					} catch (Exception e) {
						method = null;
					}
				}	

				if ( client != null ) {
					watcher.closeClient(client);
				}
			}
			
			// This runs after failures too, so an unreachable receiver still moves the component
			// to STATUS_NONE.
			updateWatchedObjectStatus( url, statusCode , statusText, responseBody );			
		}
		
		private String makeEncodedBody() {
			
			// The body holds key.hash plus listener.url.0, listener.url.1 and so on, in the order
			// of the component's listener list. The reply's statuses are paired by that same
			// index.
			AdvancedProperties properties = new AdvancedProperties();
			
			properties.setProperty("key.hash", watcher.getKeyHash() );
			
			Iterator it = watchedObject.getListenerInfos().iterator();
			int i = 0;
			while (it.hasNext()) {
				ListenerInfo listenerInfo = (ListenerInfo) it.next();
				properties.setProperty("listener.url."+i, listenerInfo.url );			
				++i;
			}		
	
			StringWriter writer = new StringWriter();			
			try {
				properties.store(writer);				
			} catch (IOException e) {
				logger.error( new StringBuffer().append("IOException on converting body properties ")
						.append(properties).append(" to plain text").toString(), e );
			}
			
			String bodyPlainTxt = writer.toString();
			String bodyBase64 = "";
			String urlEncoded = "";
			try {
				// getBytes and URLEncoder.encode(String) use the platform default charset. If
				// encoding fails, an empty string is returned and body= is sent empty.
				bodyBase64 = new String( Base64Util.encode(bodyPlainTxt.getBytes()) );
				urlEncoded = URLEncoder.encode(bodyBase64);	
			} catch (IOException e) {
				logger.error( new StringBuffer().append( "IOException on encoding body text [" )
						.append(bodyPlainTxt).append("] to Base64").toString(), e );			
			}			
			return urlEncoded;
		}
		
		private void updateWatchedObjectStatus(String url, int statusCode, String statusText, String responseBody)  {
			int newStatus = NonNDComponentInfo.STATUS_NONE;					
					
			// Only a 200 reply is parsed. Among listeners, any OK wins, then invalid key, then no
			// data; listener statuses [no data, OK] yield STATUS_OK. If parsing fails, the
			// listener statuses kept from before decide the result.
			if (statusCode == 200) {					
				try {
					updateListenerStatus( responseBody );
				} catch (IOException e) {
					logger.error(new StringBuffer()
							.append("IOException On parsing response ")
							.append( url ).toString()
						, e);
				}
				if ( watchedObject.existListenerHasStatus( NonNDComponentInfo.STATUS_OK ) ) {
					newStatus = NonNDComponentInfo.STATUS_OK;
					logger.debug(new StringBuffer()
						.append("OK : ")
						.append("Receiver [").append( url ).append("]") 
						.toString());
					
				} else if ( watchedObject.existListenerHasStatus( NonNDComponentInfo.STATUS_INVALID_KEY ) ) {
					newStatus = NonNDComponentInfo.STATUS_INVALID_KEY;
					logger.error(new StringBuffer()
							.append("Invalid Key : ")
							.append("Receiver [").append( url ).append("]") 
							.toString());
					
				} else if ( watchedObject.existListenerHasStatus( NonNDComponentInfo.STATUS_NO_DATA ) ){
					newStatus = NonNDComponentInfo.STATUS_NO_DATA;
					logger.error(new StringBuffer()
							.append("No Data : ")
							.append("Receiver [").append( url ).append("]") 
							.toString());
					
				} else {
					newStatus = NonNDComponentInfo.STATUS_NONE;
					logger.error(new StringBuffer()
							.append("No Live Listener : ")
							.append("Receiver [").append( url ).append("]") 
							.toString());
				}				
			} else {
				newStatus = NonNDComponentInfo.STATUS_NONE;
				logger.error(new StringBuffer()
						.append("Abnormal Status [").append( statusCode ).append(" ").append( statusText ).append("]")
						.append(" : ")
						.append("Receiver [").append( url ).append("] ") 
						.toString());
			}
			
			// isChanged may already be true from updateListenerStatus even when the overall status
			// stays the same. Here it is set only for a component-level transition.
			if ( watchedObject.getStatus() != newStatus ) {
				int oldStatus = watchedObject.getStatus();
				watchedObject.setStatus(newStatus);
				this.isChanged = true;
				logger.debug(new StringBuffer()
						.append("Change Status [").append(oldStatus).append("]")
						.append(" -> ")
						.append("[").append(newStatus).append("]")
						.append(" : Receiver")
						.append("[").append(watchedObject.getUrl()).append("]")							
						.toString());
			}
			
		}
		
		/**
		 * <p>Update status of listeners at watchedObject			
		 * 
		 * <p>Response type:
		 *	listener.url.0=url0
		 *	listener.url.1=url1
		 *	...
		 *	listener.status.0=status0
		 *	listener.status.1=status1
		 *	...
		 *	
		 *	: The order of 1st List on response must be equal to 1st List of watchedObject
		 *	  The order of 2nd List on response must be equal to 2nd List of watchedObject
		 */
		private void updateListenerStatus(String responseBody) throws IOException {
			StringReader reader = new StringReader(responseBody);
			AdvancedProperties responseBodyProperties = new AdvancedProperties();			
			responseBodyProperties.load(reader);
			
			logger.debug(new StringBuffer()
					.append("responseBodyProperties : ")
					.append(responseBodyProperties)					
					.toString());
			
			List listenerUrls = new ArrayList();
			List listenerStatuses = new ArrayList();
			try {								
				// If either enumeration throws, both lists stay empty, and the size check below
				// rejects the reply unless the component has no listeners.
				listenerUrls = responseBodyProperties.getEnumeratedProperties("listener.url");	
				listenerStatuses = responseBodyProperties.getEnumeratedProperties("listener.status");							
			} catch (IllegalArgumentException e) {				
				logger.error(e);				
			}
			
			List listeners = this.watchedObject.getListenerInfos();
			
			//matching checking ..
			if ( listeners.size() != listenerUrls.size() || listeners.size() != listenerStatuses.size() ) {
				logger.error(new StringBuffer()
						.append("Invalid watch response : ")
						.append(responseBody)
						.toString());
				
				return;
			}
			
			int size = listeners.size();
			for (int i = 0; i < size; i++) {
				ListenerInfo listenerInfo = (ListenerInfo) listeners.get(i);
				// A non-numeric status throws NumberFormatException, which escapes to run.
				// Listeners before it keep their new status, but the component status is not
				// recomputed.
				int newStatus = Integer.parseInt( (String)listenerStatuses.get(i) );
				if ( listenerInfo.status != newStatus ) {
					logger.debug(new StringBuffer()
							.append("Listener[").append(listenerInfo.url).append("]'s ")
							.append("status is changed ")
							.append("[").append(listenerInfo.status).append("]")
							.append(" -> ")
							.append("[").append(newStatus).append("]")
							.toString());					
					
					listenerInfo.status = newStatus;
					this.isChanged = true;
				}				
			}
		}
	}
	
	/**
	 * The catch in run matters because an uncaught exception in a java.util.Timer task ends the
	 * timer thread and cancels all later runs.
	 */
	private static class WatchTimerTask extends TimerTask {
		private final Watcher watcher;
		
		private WatchTimerTask( Watcher _watcher ) {
			this.watcher = _watcher;				
		}
		
		public void run() {						
			try {
				watcher.watchAll();
			} catch (Exception e) {
				logger.error( "Exception on periodic watching", e );
			}
		}
	}
}
