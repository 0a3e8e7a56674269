/*
 * Periodically polls every watched receiver over HTTP and reports status changes back to the
 * supervisor. A daemon timer calls watchAll at a fixed rate. watchAll starts one WatchDog thread
 * per component, waits until the thread group is empty, then merges changed components back into
 * the watched list by URL. Each WatchDog sends a GET whose body carries the key hash and listener
 * URLs as Base64 properties. It reads per-listener statuses from the response and derives one
 * overall status. watchAll, stop and the list accessors are synchronized on the Watcher, so a
 * merge cannot interleave with setWatchedObjects.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.adminengine.ComponentInfoList;
import com.lordara.eam.base.AdvancedProperties;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.xmlrpc.Base64;
import com.lordara.eam.xmlrpc.XmlRpcComponent;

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

public class Watcher {

	private static Logger logger = Logger.getLogger(Watcher.class);

	private SupervisorOfWatcher supervisorOfWatcher; // instance of
														// supervisorOfWatcher
	private ComponentInfoList watchedObjects; // contents of receiver
	/**
	 * Set to null by stop, after which a second stop call would fail on the null reference.
	 */
	private Timer timer;

	protected Watcher() {
		super();
	}

	public Watcher(SupervisorOfWatcher supervisorOfWatcher) {
		this();
		this.supervisorOfWatcher = supervisorOfWatcher;
		setWatchedObjects(supervisorOfWatcher.getWatchedObjects());

		// The period is in seconds, and the first run waits one full period: a period of 30 gives
		// a 30000 ms delay and interval.
		int watchPeriod = supervisorOfWatcher.getWatchPeriod();
		// A daemon timer, so it does not keep the JVM alive on its own.
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new WatchTimerTask(), watchPeriod * 1000,
				watchPeriod * 1000);
		logger.info("Watcher started!!");
	}

	/**
	 * method synchronize
	 */
	public synchronized void watchAll() {
		// A fresh group per round makes activeCount count only this round's dogs.
		ThreadGroup watchDogGroup = new ThreadGroup("WatchDog");

		List watchDogs = runWatchDogs(watchDogGroup);

		// wait until every watch dog thread has finished
		while (watchDogGroup.activeCount() > 0) {
			try {
				// Polls every 500 ms; an interrupt is only logged and the wait goes on.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logger.info("Interrupt on watching", e);
			}
		}

		// Runs only after every dog has ended, so their flags and statuses are final.
		boolean isChanged = beReportedByWatchDogs(watchDogs);
		if (isChanged) {
			logger.debug("fireNonNDComponentStatusChanged()");
			supervisorOfWatcher.fireWatchedObjectsStatusChanged();
		}
	}

	/**
	 * method synchronize
	 */
	public synchronized void stop() {
		timer.cancel();
		timer = null;
		logger.info("Watcher stopped!!");
	}

	private List runWatchDogs(ThreadGroup watchDogGroup) {
		List watchDogs = new ArrayList();
		Iterator it = watchedObjects.iterator();
		int i = 1;
		while (it.hasNext()) {
			NonNDComponentInfo nonNDComponent = (NonNDComponentInfo) it.next();
			// Each dog works on a clone, so the shared list is touched only during the merge under
			// this object's lock.
			nonNDComponent = (NonNDComponentInfo) nonNDComponent.clone();
			WatchDog watchDog = new WatchDog(watchDogGroup, i, nonNDComponent);
			// This replaces the "WatchDog-i" name given by the constructor.
			watchDog.setName("WatchDog");
			watchDog.start();
			watchDogs.add(watchDog);
			i++;
		}
		return watchDogs;
	}

	private boolean beReportedByWatchDogs(List watchDogs) {
		boolean isChanged = false;
		// Clears flags from the previous round before this round marks its updates.
		watchedObjects.setAllChanged(false);

		Iterator it = watchDogs.iterator();
		while (it.hasNext()) {
			WatchDog watchDog = (WatchDog) it.next();
			if (watchDog.isChanged) {
				logger.debug("CHANGE!!! " + watchDog.watchedObject);
				updateWatchedObjects(watchDog.watchedObject);
				isChanged = true;
			} else {
				// Status 3, logged by the dog as an invalid key, counts as a change even when it
				// did not change, so the supervisor is notified every round while it lasts.
				if (watchDog.getStatus() == 3) {
					isChanged = true;
				}
			}
		}
		return isChanged;
	}

	private void updateWatchedObjects(NonNDComponentInfo changed) {
		int size = watchedObjects.size();
		for (int i = 0; i < size; i++) {
			NonNDComponentInfo nonNDComponent = (NonNDComponentInfo) watchedObjects
					.get(i);
			// Matching is by URL; every matching entry is replaced in place, keeping list order,
			// and flagged as changed.
			if (nonNDComponent.getUrl().equals(changed.getUrl())) {
				watchedObjects.remove(i);
				NonNDComponentInfo newNonNDComponent = (NonNDComponentInfo) changed
						.clone();
				newNonNDComponent.setChanged(true);
				watchedObjects.add(i, newNonNDComponent);
			}
		}
	}

	/**
	 * copy
	 * 
	 * @param watchedObjects
	 */
	synchronized void setWatchedObjects(ComponentInfoList watchedObjects) {
		// Keeps the clone rather than the caller's list.
		ComponentInfoList watchedObjectsClone = (ComponentInfoList) watchedObjects
				.clone();
		this.watchedObjects = watchedObjectsClone;
	}

	synchronized ComponentInfoList getWatchedObjects() {
		return this.watchedObjects;
	}

	public String getKeyHash() {
		byte[] key = null;
		String keyHash = "";

		try {
			// The key is taken from the supervisor only when it is an XmlRpcComponent; otherwise
			// the error is logged and the hash stays empty.
			key = ((XmlRpcComponent) supervisorOfWatcher).key;
		} catch (ClassCastException e) {
			logger.error("[" + supervisorOfWatcher.getClass().getName() + "]"
					+ " is Not instance of XmlRpcComponent.");
		}
		if (key != null) {
			keyHash = KeyManager.hashKey(key);
		}
		return keyHash;
	}

	private class WatchTimerTask extends TimerTask {

		public void run() {
			try {
				// Catching here keeps the Timer alive, since an exception escaping a TimerTask
				// cancels the timer thread.
				watchAll();
			} catch (Exception e) {
				logger.error("Exception on periodic watching", e);
			}
		}

	}

	/**
	 * 감시대상에게 감시를 요청한다.
	 */
	class WatchDog extends Thread {

		private final NonNDComponentInfo watchedObject;
		/**
		 * Written by the dog thread and read by watchAll's thread after the dog ends, hence
		 * volatile.
		 */
		private volatile boolean isChanged = false;

		WatchDog(ThreadGroup watchDogGroup, int index,
				NonNDComponentInfo watchedObject) {
			super(watchDogGroup, watchDogGroup.getName() + "-" + index);
			this.watchedObject = (NonNDComponentInfo) watchedObject.clone();
		}

		public NonNDComponentInfo getWatchedObject() {
			return watchedObject;
		}

		public int getStatus() {
			return watchedObject.getStatus();
		}

		public void run() {
			logger.debug("WatchDog started!! [" + watchedObject.getUrl() + "]");
			try {
				// Queries the receiver URL, while the merge matches on getUrl.
				watch(watchedObject.getReceiverUrl());
			} catch (Exception e) {
				logger.error("Exception on WatchDog Running", e);
			}
		}

		private void watch(String url) {
			String fullUrl = url + "?cmd=watch&body=" + makeEncodedBody();

			HttpClient client = null;
			GetMethod method = null;
			// Stays -1 when the request throws, which the status update treats as status 0.
			int statusCode = -1;
			String statusText = null;
			String responseBody = null;
			try {
				client = getClientWithConfigure();
				method = new GetMethod(fullUrl);
				statusCode = client.executeMethod(method);
				responseBody = method.getResponseBodyAsString();
				statusText = method.getStatusText();
			} catch (HttpRecoverableException e) {
				logger.error("HttpRecoverableException On Watching [" + url
						+ "]", e);
			} catch (ConnectException e) {
				logger.error("ConnectException On Watching [" + url + "] : "
						+ e);
			} catch (IOException e) {
				logger.error("IOException On Watching [" + url + "]", e);
			} finally {
				// Released in finally so a failed request still frees its connection.
				if (method != null) {
					try {
						method.releaseConnection();
					} catch (Exception e) {
						method = null;
					}
				}
				if (client != null) {
					closeClient(client);
				}
			}

			// Runs even after a failed request, so an unreachable receiver drops to status 0.
			updateWatchedObjectStatus(url, statusCode, statusText,
					responseBody);
		}

		private String makeEncodedBody() {
			AdvancedProperties properties = new AdvancedProperties();
			// Listener URLs go out as listener.url.0 to n-1 in list order, and the response is
			// matched back to listeners by the same index.
			properties.setProperty("key.hash", getKeyHash());

			Iterator it = watchedObject.getListenerInfos().iterator();
			int i = 0;
			while (it.hasNext()) {
				ListenerInfo listenerInfo = (ListenerInfo) it.next();
				properties.setProperty("listener.url." + i, listenerInfo.url);
				i++;
			}

			StringWriter writer = new StringWriter();
			try {
				properties.store(writer);
			} catch (IOException e) {
				logger.error("IOException on converting body properties "
						+ properties + " to plain text", e);
			}
			String bodyPlainTxt = writer.toString();

			String bodyBase64 = "";
			String urlEncoded = "";
			try {
				bodyBase64 = new String(Base64.encode(bodyPlainTxt.getBytes()));
				// URL-encodes because Base64 output may contain '+', '/' and '='.
				urlEncoded = URLEncoder.encode(bodyBase64);
			} catch (IOException e) {
				logger.error("IOException on encoding body text ["
						+ bodyPlainTxt + "] to Base64", e);
			}
			return urlEncoded;
		}

		private void updateWatchedObjectStatus(String url, int statusCode,
				String statusText, String responseBody) {
			int newStatus = 0;
			if (statusCode == 200) {
				try {
					updateListenerStatus(responseBody);
				} catch (IOException e) {
					logger.error("IOException On parsing response " + url, e);
				}
				// Status 2 outranks 3, which outranks 1; for example, listeners at 1 and 3 give 3,
				// and with none of these the result is 0.
				if (watchedObject.existListenerHasStatus(2)) {
					newStatus = 2;
					logger.debug("OK : Receiver [" + url + "]");
				} else if (watchedObject.existListenerHasStatus(3)) {
					newStatus = 3;
					logger.error("Invalid Key : Receiver [" + url + "]");
				} else if (watchedObject.existListenerHasStatus(1)) {
					newStatus = 1;
					logger.error("No Data : Receiver [" + url + "]");
				} else {
					newStatus = 0;
					logger.error("No Live Listener : Receiver [" + url + "]");
				}
			} else {
				newStatus = 0;
				logger.error("Abnormal Status [" + statusCode + " " + statusText
						+ "]" + " : Receiver [" + url + "] ");
			}
			// The change flag is raised only when the overall status differs from the old one.
			if (watchedObject.getStatus() != newStatus) {
				int oldStatus = watchedObject.getStatus();
				watchedObject.setStatus(newStatus);
				isChanged = true;
				logger.debug("Change Status [" + oldStatus
						+ "]" + " -> [" + newStatus + "]" + " : Receiver["
						+ watchedObject.getUrl() + "]");
			}
		}

		private void updateListenerStatus(String responseBody)
				throws IOException {
			StringReader reader = new StringReader(responseBody);
			AdvancedProperties responseBodyProperties = new AdvancedProperties();
			responseBodyProperties.load(reader);

			logger.debug("responseBodyProperties : "
					+ responseBodyProperties);

			List listenerUrls = new ArrayList();
			List listenerStatuses = new ArrayList();

			try {
				// If parsing throws, both lists stay empty, so the size check rejects the response
				// unless there are no listeners.
				listenerUrls = responseBodyProperties
						.getEnumeratedProperties("listener.url");
				listenerStatuses = responseBodyProperties
						.getEnumeratedProperties("listener.status");
			} catch (IllegalArgumentException e) {
				logger.error(e);
			}

			List listeners = watchedObject.getListenerInfos();
			// A count mismatch leaves every listener status as it was.
			if ((listeners.size() != listenerUrls.size())
					|| (listeners.size() != listenerStatuses.size())) {
				logger.error("Invalid watch response : " + responseBody);
				return;
			}
			int size = listeners.size();
			for (int i = 0; i < size; i++) {
				ListenerInfo listenerInfo = (ListenerInfo) listeners.get(i);
				// A non-numeric status throws out of this method and is caught by run, so that
				// dog's status update is skipped.
				int newStatus = Integer.parseInt((String) listenerStatuses
						.get(i));
				if (listenerInfo.status != newStatus) {
					logger.debug("Listener[" + listenerInfo.url + "]'s "
							+ "status is changed [" + listenerInfo.status + "]"
							+ " -> [" + newStatus + "]");
					listenerInfo.status = newStatus;
					isChanged = true;
				}
			}
		}

	}

	private HttpClient getClientWithConfigure() {
		HttpClient client = new HttpClient();
		return client;
	}

	private void closeClient(HttpClient client) {
		// closes the connection held for the client's host configuration
		try {
			// Fetches the connection for the client's host configuration, waiting up to 30 s, and
			// closes it; any failure is ignored.
			client.getState()
					.getHttpConnectionManager()
					.getConnection(client.getHostConfiguration(), 30000L)
					.close();
		} catch (Exception e) {
			client = null;
		}
	}

}
