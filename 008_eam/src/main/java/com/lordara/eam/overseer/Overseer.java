/*
 * Tracks three kinds of change (the configuration, the set of live ND components reported by the
 * admin engine, and the status of the configured non-ND components NLS and SE reported by a
 * Watcher) and republishes the collected state to announcers whenever one of them changes. The
 * fire methods only set volatile flags. A Timer-driven ChangeCheckTask polls those flags every
 * CHECK_PERIOD seconds, rebuilds the affected lists, and starts one thread per announcer with a
 * shared raw-data map. init must run first because it loads the config and creates the Watcher and
 * announcers the task relies on, and halt stops both the Watcher and the timer. Changed markers on
 * components are cleared at the end of every task run, so a component counts as changed for only
 * one check cycle.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.adminengine.AdminEngine;
import com.lordara.eam.adminengine.ComponentInfo;
import com.lordara.eam.adminengine.ComponentInfoList;
import com.lordara.eam.adminengine.YooHooInfo;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.keymanager.FilterForKeyManager;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.seadmin.SimpleAlgorithm;
import com.lordara.eam.xmlrpc.XmlRpcComponent;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * <p>
 *   Overseer periodically checks for changes of the configuration,
 *   of live ND components and of non-ND components, and announces
 *   the collected information when something has changed.
 * <p>
 *
 */
public class Overseer extends XmlRpcComponent implements SupervisorOfWatcher {
    
    private static Logger logger = Logger.getLogger(Overseer.class);

    // Non-ND Components(NLS, SE)
    // which are used for getting components for key manager.
	private ComponentInfoList nonNDComponents;
    // ndcomponents which are ok..
    private ComponentInfoList liveNDComponents;
	
	/**
	 * Runs ChangeCheckTask on its own thread; it is created in init, and halt cancels it and sets
	 * it to null.
	 */
	private Timer changeCheckTimer;

    /**
     * Periods in seconds. These defaults stay in force when setTimes cannot read the Overseer
     * config. CHECK_PERIOD is scaled by 1000 for the Timer, and RETRY_ANNOUNCE_PERIOD is compared
     * with the seconds accumulated across check runs.
     */
    private int CHECK_PERIOD = 3;
	private int WATCH_PERIOD = 6;
    private int RETRY_ANNOUNCE_PERIOD = 60;
    // Announce for KeyManager
    // if true, then perform broker.
    private boolean isAnnounceForKeyManager = false;
    
    
    // flags are volatile
    
    // when config changed
    private volatile boolean isConfigChanged = false;
    // when a live componet addedd or deleted.
    private volatile boolean isComponentStatusChanged = false;
    // when a non-nd component's any config is changed or status is changed
    private volatile boolean isNonNDComponentStatusChanged = false;

	/**
	 * Receives this Overseer as its supervisor and is replaced by resetWatcher after each config
	 * change.
	 */
	private Watcher watcher;	
    
    // List of announcers, if some things are changed, then each
    // announcer announce to anyone who he has to send info.
    private Set announcers;
    
    // factory method for yooHooInfo
    private YooHooInfoFactory yooHooInfoFactory = new YooHooInfoFactory();
    
    public Overseer() {
    }
    
    /**
     * Only raises the flag; the next ChangeCheckTask run does the work, so several fires between
     * two checks collapse into one reset.
     */
    public boolean fireConfigChanged() {
        isConfigChanged = true;
        return true;
    }
    public boolean fireComponentStatusChanged() {
    	isComponentStatusChanged = true;
    	return true;
    }
	public boolean fireWatchedObjectsStatusChanged(){
		isNonNDComponentStatusChanged = true;
		return true;
	}
    /**
     * Returns the field itself. resetNonNDCompontsConfig and resetNonNDComponentsStatus assign a
     * new list rather than refilling it, so a list handed out earlier keeps its old contents.
     */
    public ComponentInfoList getWatchedObjects() {
        return nonNDComponents;
    }
    
    /**
     * Reloads the periods and the key-manager flag, then rebuilds nonNDComponents from the config
     * elements. Each entry starts with STATUS_NONE, and its listener infos, receiver name and
     * cipher flag are read from its element.
     */
    void resetNonNDCompontsConfig() {
        logger.debug("resetConfig()");
        // reset flag
        isConfigChanged = false;
        
        // get Timer info. from xml
        setTimes();
        
        // to announce for KeyManager
        setAnnounceForKeyManager();
        
        nonNDComponents = new ComponentInfoList();    
        NonNDComponentConfigHelper helper = new NonNDComponentConfigHelper();
        /* reads all the information described in configuration file. */
        List nonNDComponentElements = helper.getAllNonNDComponents();
        for (Iterator i = nonNDComponentElements.iterator(); i.hasNext(); ) {
            Element nonNDComponentElement = (Element)i.next();
            
            /* parsing Element */
                
            String identifier = nonNDComponentElement.getName();
            String url = helper.getUrl(nonNDComponentElement);
            String receiverName = helper.getReceiverName(nonNDComponentElement);
            List listenerInfos = helper.getListenerInfos(nonNDComponentElement);
            boolean isCipher = helper.isCipher(nonNDComponentElement);
            
            NonNDComponentInfo nonNDComponentInfo = 
                new NonNDComponentInfo(identifier, url, 
                        NonNDComponentInfo.STATUS_NONE, 
                        receiverName, isCipher);
            nonNDComponentInfo.setListenerInfos(listenerInfos);
            // SE gets enable, session and reuse times and CookieDomain, while NLS gets LoginUrl
            // and ErrorUrl. Any other element name throws IllegalStateException, and because the
            // new list is already assigned, the entries read before that element stay in it.
            if (identifier.equals("SE")) {
                Boolean enable = new Boolean(
                        helper.getSeEnable(nonNDComponentElement));
                Integer sessiontime = new Integer(helper.getSessionTime());
                Integer reusetime = new Integer(helper.getReuseTime());
                nonNDComponentInfo.setProperty("enable", enable);
                nonNDComponentInfo.setProperty("sessiontime", 
                        sessiontime);
                nonNDComponentInfo.setProperty("reusetime",
                        reusetime);
                nonNDComponentInfo.setProperty("CookieDomain",
                        helper.getSubElementValue(
                                nonNDComponentElement,
                                "CookieDomain")
                );
            } else if (identifier.equals("NLS")) {
                nonNDComponentInfo.setProperty("LoginUrl",
                        helper.getSubElementValue(
                                nonNDComponentElement,
                                "LoginUrl")
                );
                nonNDComponentInfo.setProperty("ErrorUrl",
                        helper.getSubElementValue(
                                nonNDComponentElement,
                                "ErrorUrl")
                );
            } else {
                throw new IllegalStateException(
                        new StringBuffer().append("Element <")
                        .append(identifier).append("/> is not allowed!!!")
                                .toString()
                );
            }
            nonNDComponents.add(nonNDComponentInfo);
        }
        logger.debug(nonNDComponents);
    }
    
    /**
     * Get Watch Period, Check Period, Retry Announce Period
     * from config
     */
    private void setTimes() {
        // Any failure, such as a missing Overseer element, a missing child or a non-numeric value,
        // lands in the catch. The fields are assigned in order, so if CheckPeriod fails,
        // WATCH_PERIOD already holds the new value while the other two keep their previous ones.
        try {
            Element overseer = ConfigHelper.getNDComponent("Overseer");
            WATCH_PERIOD = Integer.parseInt(
                    overseer.getChild("WatchPeriod")
                    .getAttributeValue("value"));
            CHECK_PERIOD = Integer.parseInt(
                    overseer.getChild("CheckPeriod")
                    .getAttributeValue("value"));
            RETRY_ANNOUNCE_PERIOD = Integer.parseInt(
                    overseer.getChild("RetryAnnouncePeriod")
                    .getAttributeValue("value"));
            logger.debug(new StringBuffer()
                    .append("Watch Period : ")
                    .append(WATCH_PERIOD).toString());
            logger.debug(new StringBuffer()
                    .append("Check Period : ")
                    .append(CHECK_PERIOD).toString());
            logger.debug(new StringBuffer()
                    .append("Retry Announce Period = ")
                    .append(RETRY_ANNOUNCE_PERIOD).toString());
            
        } catch (Exception e) {
            logger.error("There is No Config For Overseer!!");
            logger.debug(new StringBuffer()
                    .append("Default Watch Period = ")
                    .append(WATCH_PERIOD).toString());
            logger.debug(new StringBuffer()
                    .append("Default Check Period = ")
                    .append(CHECK_PERIOD).toString());
            logger.debug(new StringBuffer()
                    .append("Default Retry Announce Period = ")
                    .append(RETRY_ANNOUNCE_PERIOD).toString());
        }
    }
    
    /**
     * if true, Announce For KeyManager when status is changed
     * else, Do not announce
     * <br>
     * default false;
     */
    private void setAnnounceForKeyManager() {
        // Boolean.valueOf yields true only for the text "true" in any letter case; any other value
        // gives false, and a missing element leaves the previous setting in place.
        try {
            Element overseer = ConfigHelper.getNDComponent("Overseer");
            isAnnounceForKeyManager = Boolean.valueOf(
                    overseer.getChild("AnnounceForKeyManager")
                    .getAttributeValue("value")).booleanValue();
            logger.debug(new StringBuffer()
                    .append("Announce For KeyManager = ")
                    .append(isAnnounceForKeyManager).toString());
            
        } catch (Exception e) {
            logger.error("There is No Config To Announce For KeyManager!!");
            logger.debug(new StringBuffer()
                    .append("Announce For KeyManager = ")
                    .append(isAnnounceForKeyManager).toString());
        }
    }
	
    /** for Live NDComponents */
	void resetComponentStatus() {
		// Rebuilds the live list from the admin engine's component table, keeping only components
		// whose status equals 2. A kept component that is not in the previous live list is marked
		// changed. Components that are no longer live simply drop out of the new list without any
		// marker.
		logger.debug("resetComponentStatus()");
        // reset flag
    	isComponentStatusChanged = false;
		// On the first call there is no previous list, so every component kept on that call is
		// marked changed.
		if(liveNDComponents == null) {
			liveNDComponents = new ComponentInfoList();
		}

        // yoohooinfo is obtained through the replaceable factory
        YooHooInfo yoohooInfo = yooHooInfoFactory.getInstance();
		// Each value in the table is a List of ComponentInfo. The factory is consulted on every
		// call, so a replaced factory applies from the next reset.
		Enumeration compos = yoohooInfo.getCompoHash().elements();
		ComponentInfoList newLiveNDComponents = new ComponentInfoList();

		while(compos.hasMoreElements()) {
			List components = (List)compos.nextElement();
			for(Iterator i = components.iterator(); i.hasNext(); ) {
				ComponentInfo component = (ComponentInfo)i.next();
				// only add ok component.
				if(component.getStatus() == 2) {
                    // put ok components into new LiveNDComponents
					newLiveNDComponents.add(component);
                    // if old liveNDComponents doesn't contain
                    // new component
					if(!liveNDComponents.contains(component)) {
                        // set it as changed.
						component.setChanged(true);
					}
				}
			}
		}
        // assign LiveNDComponents with newer one.
        liveNDComponents = newLiveNDComponents;
		logger.debug(
                new StringBuffer()
                .append("liveNDComponents : ")
                .append(liveNDComponents)
                .toString()
        );
	}

	/**
	 * Replaces the list with a clone of the Watcher's watched objects, so later Watcher updates
	 * reach this list only at the next reset. After a config change this replaces the list that
	 * resetNonNDCompontsConfig has just built.
	 */
	void resetNonNDComponentsStatus() {
        logger.debug("resetNonNDComponentsStatus()");
        // reset flag
        isNonNDComponentStatusChanged = false;
        // clones watcher's watchedObjects
        nonNDComponents 
            = (ComponentInfoList)watcher.getWatchedObjects()
	                    .clone();
	            logger.debug(
                        new StringBuffer()
	                    .append("###nonNDComponents : ")
	                    .append(nonNDComponents)
                        .toString()
                    );
	}

	/**
	 * The previous Watcher is stopped before a new one is built with this Overseer as its
	 * supervisor.
	 */
	void resetWatcher() {
		if(watcher != null) {
			watcher.stop();
		} 
		watcher = new Watcher(this);	
	}

	/**
	 * The order matters: the config is loaded first because the Watcher, createAnnouncers and the
	 * timer period depend on nonNDComponents and CHECK_PERIOD. The first check runs after 5000 ms
	 * and then every CHECK_PERIOD * 1000 ms, which is 3000 ms with the default of 3.
	 */
	protected boolean init() {
		logger.info("Overseer start!!");
		status = STATUS_PREPARE;
		hostname = ConfigHelper.getMyHostName();
        // init config, watcher, announcer
        resetNonNDCompontsConfig();
        resetWatcher();
        createAnnouncers();
		changeCheckTimer = new Timer();

        changeCheckTimer.schedule(
                new ChangeCheckTask(this), 
                5000, 
                CHECK_PERIOD * 1000
        );
        status = STATUS_OK;
        logger.info("Overseer started successfully!!");
		return true;
	}

	/**
	 * Assumes init has run, because watcher and changeCheckTimer are dereferenced without null
	 * checks. Once the timer is cancelled, raised flags are no longer acted on.
	 */
	protected boolean halt() {
		watcher.stop();
		watcher = null;
		changeCheckTimer.cancel();
		changeCheckTimer = null;
		status = STATUS_NONE;
		logger.info("Overseer stopped!!");
		return true;
	}

	public String getVersion() {
		return "$Id: Overseer.java,v 1.2 2006/12/06 01:09:11 devuser Exp $";
	}
	
    /**
     * Create Announcer.
     * NLSAnnouncer, SEAnnouncer
     */
	private void createAnnouncers() {
		// Builds a fresh set on every call, choosing the announcer type by identifier; the SE
		// announcer is given a SimpleAlgorithm.
		announcers = new HashSet();
		for(Iterator i = nonNDComponents.iterator(); i.hasNext();) {
			NonNDComponentInfo nonNDComponent = (NonNDComponentInfo)i.next();
			String identifier = nonNDComponent.getIdentifier();
           	Announcer announcer = null;
			if(identifier.equals("NLS")) {
				announcer = new NLSAnnouncer(nonNDComponent);
			} else if(identifier.equals("SE")) {
				announcer = new SEAnnouncer(nonNDComponent, new SimpleAlgorithm());
            }
			announcers.add(announcer);
   		}
   	}
	
	/**
	 * put all info. into key, value pair.
	 */
	private void announceAll() {
		// One map is shared by all announcers and holds references to the current lists. The
		// cipherkey entry is the Base64 form of key, or of the KeyManager fixed key when key is
		// null; if encoding throws IOException, the entry is left out.
		Map rawData = new HashMap();
		rawData.put("nonNDComponents", nonNDComponents);
		rawData.put("liveNDComponents", liveNDComponents);
        
        try {
            if (key == null) {
                rawData.put("cipherkey", new String(Base64Util.encode(KeyManager.getFixedKey())));
            } else {
                rawData.put("cipherkey", new String(Base64Util.encode(key)));
            }
        } catch (IOException ioe) {
            logger.debug("fail to base64");
        }
        
        
		ThreadGroup announcerGroup = new ThreadGroup("Announcers");
		int i = 0;
		// Starts a new thread for every announcer, named Announcer-0, Announcer-1 and so on, and
		// returns without waiting for any of them to finish.
		for(Iterator j = announcers.iterator(); j.hasNext();) {
			Announcer announcer = (Announcer)j.next();
			announcer.setRawData(rawData);
			Thread announcerThread = 
				new Thread(announcer, new StringBuffer().append("Announcer-").append(i).toString());
			announcerThread.start();
			i++;
		}
		
	}
    /**
     * Announce for KeyManager if it needs.
     * <br>
     * To announce some info. to KeyManager, use FilterForKeyManager
     */
    private boolean announceForKeyManager() {
        // Hands both current lists to FilterForKeyManager. The task calls this only when the
        // config enables it and a status change happened in that run.
        logger.debug("announceForKeyManager()");
        FilterForKeyManager broker = new FilterForKeyManager();
        broker.filter(liveNDComponents, nonNDComponents);
        return true;
	}
    
    public void setYooHooInfoFactory (YooHooInfoFactory yooHooInfoFactory) {
        this.yooHooInfoFactory = yooHooInfoFactory;
    }
	
    public int getWatchPeriod() {
        return WATCH_PERIOD;
    }
    
    /**
     * TimerTask to check configuration, status
     * <br>
     * <p>
     *   1. config is changed.
     *      - reset nondcomponets config.
     *      - reset watcher.
     *      - create announcers.
     *      - reset components(live, nonnd) status.
     *      - announceAll
     *   2. live component status is changed.
     *      - reset live component status.
     *      - announceAll
     *      - announceForKeyManager
     *   3. Watcher changed.
     *      - reset nonnd component status.
     *      - announceAll
     *      - announceForKeyManager
     * </p>
     */
	private static class ChangeCheckTask extends TimerTask {
        // time to retry
        private int waitedTimeToRetry;
		/**
		 * Reads and writes the Overseer's private flags and lists directly, because this is a
		 * nested class of it.
		 */
		private final Overseer overseer;
        
        private ChangeCheckTask (Overseer overseer) {
 			this.overseer = overseer;
            waitedTimeToRetry = 0;
		}
        
		/**
		 * The three flag checks are independent. A config change already runs both status resets,
		 * and if a status flag is also set, that reset runs a second time. Within the config
		 * branch, resetWatcher must come before resetNonNDComponentsStatus so the clone comes from
		 * the new Watcher.
		 */
		public void run() {
			try {
                if (waitedTimeToRetry > 0) {
                    logger.debug(
                            new StringBuffer().append("waitedTimeToRetry = ")
                            .append(waitedTimeToRetry).toString()
                    );
                }
                boolean needToAnnounce = false;
                boolean needToAnnounceForKeyManager = false;
				if (overseer.isConfigChanged) {
					overseer.resetNonNDCompontsConfig();
					overseer.resetWatcher();
					overseer.createAnnouncers();
					overseer.resetComponentStatus();
					overseer.resetNonNDComponentsStatus();
                    needToAnnounce = true;
                }
                if (overseer.isComponentStatusChanged) {
                    overseer.resetComponentStatus();
                    needToAnnounce = true;
                    needToAnnounceForKeyManager = true;
                }
                if (overseer.isNonNDComponentStatusChanged) {
                    overseer.resetNonNDComponentsStatus();
                    needToAnnounce = true;
                    needToAnnounceForKeyManager = true;
                }
                // Each run that finds a non-ND component in STATUS_NO_DATA adds CHECK_PERIOD to
                // the counter. With a check period of 3 and a retry period of 60, the counter goes
                // 3, 6, ..., 60, 63, so the retry fires on the 21st run because the comparison is
                // strictly greater. Any announcement resets the counter.
                if (overseer.nonNDComponents.filterByStatus(
                        NonNDComponentInfo.STATUS_NO_DATA).size() > 0) {
                    // if there exists nonNDComponents which doesn't
                    // have data
                    // add to waitedTime
                    waitedTimeToRetry += overseer.CHECK_PERIOD;
                    if (waitedTimeToRetry > overseer.RETRY_ANNOUNCE_PERIOD) {
                        logger.debug("Retry Announce");
                        needToAnnounce = true;
                    }
                } else {
                    waitedTimeToRetry = 0;
                }
                
                // A config-only change or a retry never reaches KeyManager; only the two status
                // branches set this need.
                if (overseer.isAnnounceForKeyManager
                    && needToAnnounceForKeyManager) {
                    overseer.announceForKeyManager();
                }
                if (needToAnnounce) {
                    waitedTimeToRetry = 0;
                    overseer.announceAll();
                }
                // Clearing the changed markers after announcing means components marked in this
                // run are unmarked before the next one.
                if (overseer.liveNDComponents != null) {
    				overseer.liveNDComponents.setAllChanged(false);
                }
                if (overseer.nonNDComponents != null) {
                    overseer.nonNDComponents.setAllChanged(false);
                }
			} catch(Exception e) {
                // Catching everything keeps the Timer alive, since an exception escaping a
                // TimerTask terminates the java.util.Timer thread and stops all later checks.
                logger.error("Exception on checking change.", e);
            }
		}
	}
    
    /**
     * An inner class, so it needs an enclosing Overseer. It asks the AdminEngine singleton for
     * fresh info on every call.
     */
    class YooHooInfoFactory {
        public YooHooInfo getInstance() {
            AdminEngine adminEngine = AdminEngine.getInstance();
            return adminEngine.getYooHooInfo();
        }
    }
}
