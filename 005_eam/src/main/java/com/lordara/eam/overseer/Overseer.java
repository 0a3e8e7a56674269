/*
 * Keeps the configured non-ND components and the live ND-Components in step and pushes their state
 * out through Announcer threads. The fire* callbacks, given to the Watcher built with this object,
 * only set volatile flags. A Timer runs ChangeCheckTask every CHECK_PERIOD seconds, and that task
 * does all the reloading: a configuration change rebuilds the component list, the Watcher and the
 * announcers, status changes refresh the lists, and any change leads to announceAll. Components
 * left with status 1 cause a repeat announce after RETRY_ANNOUNCE_PERIOD, and status changes can
 * also go to FilterForKeyManager when configured.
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
import com.lordara.eam.xmlrpc.Base64;
import com.lordara.eam.xmlrpc.XmlRpcComponent;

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
 * ND-Component들을 관장(총괄)하는 메인 class이다.
 * 설정 변경이나 상태 정보가 변경된 경우 이를 감지하고
 * 그 상태를 다시 Set한 뒤 Non-ND-Component들에 알린다.
 */
public class Overseer extends XmlRpcComponent implements SupervisorOfWatcher {
    
    private static Logger logger = Logger.getLogger(Overseer.class);
    
    //--- nonNDComponents info ---

    /**
     * 설정에 정의된 nonNDComponents의 정보
     */    
    private ComponentInfoList nonNDComponents;
    /**
     * 살아있는 ND-Component들의 정보를 가지는 변수
     */   
    private ComponentInfoList liveNDComponents;
        
    //--- control threads ---
    /**
     * 상태변경 체킹주기 관리를 위한 타이머
     */
    private Timer changeCheckTimer;
    
    /**
     * 상태 변경 체크 주기(초단위)
     */ 
    private int CHECK_PERIOD = 3;
    /**
     * Watch 주기(초단위)
     */
    private int WATCH_PERIOD = 6;
    
    /**
     * 정보 전송이 실패한 후 다시 전송하려고 시도하는 간격(초단위)
     * default 60초
     */
    private int RETRY_ANNOUNCE_PERIOD = 60;    
    
    /**
     * Set from the AnnounceForKeyManager value by setAnnounceForKeyManager, and stays as it is
     * when that setting is absent.
     */
    private boolean isAnnounceForKeyManager = false;
    
    //--- flags for look up new key or new data-list ---
    /**
     * 설정 정보 변경 변수 
     */    
    private volatile boolean isConfigChanged = false;
    /**
     * ND-Component정보의 상태 변화 변수
     */    
    private volatile boolean isComponentStatusChanged = false;
    /**
     * watchedObject의 상태 변화 변수
     */
    private volatile boolean isNonNDComponentStatusChanged = false;
    
    //--- etc ---
    private Watcher watcher;
    /**
     * Holds one Announcer per configured component and is replaced as a whole by createAnnouncers
     * on every configuration reload.
     */
    private Set announcers;
    /**
     * Can be swapped through setYooHooInfoFactory; the default asks AdminEngine on each call.
     */
    private YooHooInfoFactory yooHooInfoFactory = new YooHooInfoFactory();

    //--- supervisorOfWatcher ---
    /**
     * 설정되어 있는 Non-ND-Component의 정보 변화를 알리는
     * Callback함수
     */
    public boolean fireConfigChanged() {
        // Only a flag is set here; the reload happens on the timer thread at the next
        // ChangeCheckTask run, so several calls between two runs cause a single reload.
        isConfigChanged = true;
        return true;
    }

    /**
     * AdminEngine의 ND-Component 상태정보의 변화를 알리는 Callback함수
     */
    public boolean fireComponentStatusChanged() {
        isComponentStatusChanged = true;
        return true;
    }

    /**
     * Non-ND-Component의 상태 정보의 변화를 알리는 Callback함수
     */
    public boolean fireWatchedObjectsStatusChanged() {
        isNonNDComponentStatusChanged = true;
        return true;
    }
    /**
     * Watcher로부터 현재 설정된 값을 받아오는 Callback함수
     */
    public ComponentInfoList getWatchedObjects() {
        // Returns the field itself rather than a copy; both reset methods later point the field at
        // a different list.
        return nonNDComponents;
    }
    
    //--- methods ---

    /**
     * 설정에 정의되어 있는 nonNDComponent의 정보를 가져온다. 
     */    
    void resetNonNDCompontsConfig() {
        logger.debug("resetConfig()");
        
        // The flag is cleared before reloading, so a callback that fires during the reload still
        // causes another reload on the next run. If the reload throws, the flag stays cleared and
        // nothing is reloaded until the callback fires again.
        isConfigChanged = false;
            
        // A CHECK_PERIOD read here changes the retry arithmetic in ChangeCheckTask but not the
        // interval of a timer that is already scheduled.
        setTimes();
        setAnnounceForKeyManager();
        
        nonNDComponents = new ComponentInfoList();
    
        NonNDComponentConfigHelper helper = new NonNDComponentConfigHelper();
        
        List nonNDComponentElements = helper.getAllNonNDComponents();
        
        for (Iterator it = nonNDComponentElements.iterator(); it.hasNext();) {
            Element nonNDComponentElement = (Element)it.next();
            
            String identifier = nonNDComponentElement.getName();
            String url = helper.getUrl(nonNDComponentElement);
            String receiverName = helper.getReceiverName(nonNDComponentElement);
            List listenerInfos = helper.getListenerInfos(nonNDComponentElement);
            boolean isCipher = helper.isCipher(nonNDComponentElement);
            
            // Each configured component starts with status 0.
            NonNDComponentInfo nonNDComponentInfo = 
                new NonNDComponentInfo(identifier, url, 
                                       0, 
                                       receiverName, 
                                       isCipher);
            
            nonNDComponentInfo.setListenerInfos(listenerInfos);
            
            // Only SE and NLS elements are accepted; any other element name throws and leaves the
            // list holding only the components added before it.
            if (Announcer.SE.equals(identifier)) {
                Boolean enable = new Boolean(helper.getSeEnable(nonNDComponentElement));
                Integer sessiontime = new Integer(helper.getSessionTime());
                Integer reusetime = new Integer(helper.getReuseTime());
                
                nonNDComponentInfo.setProperty("enable", enable);
                nonNDComponentInfo.setProperty("sessiontime", sessiontime);
                nonNDComponentInfo.setProperty("reusetime", reusetime);
                nonNDComponentInfo.setProperty("CookieDomain", helper.getSubElementValue(nonNDComponentElement, "CookieDomain"));
            } else if (Announcer.NLS.equals(identifier)) {
                nonNDComponentInfo.setProperty("LoginUrl", helper.getSubElementValue(nonNDComponentElement, "LoginUrl"));
                nonNDComponentInfo.setProperty("ErrorUrl", helper.getSubElementValue(nonNDComponentElement, "ErrorUrl"));
            } else {
                throw new IllegalStateException("Element <" + identifier + "/> is not allowed!!!");
            }
            
            nonNDComponents.add(nonNDComponentInfo);
        }
        
        logger.debug(nonNDComponents);
    }
    
    private void setTimes() {
        try {
            Element overseer = ConfigHelper.getNDComponent("Overseer");
            
            // Each value is assigned as soon as it parses. If CheckPeriod is missing, the new
            // WATCH_PERIOD is kept while CHECK_PERIOD and RETRY_ANNOUNCE_PERIOD keep their
            // previous values (3 and 60 on the first load).
            WATCH_PERIOD = Integer.parseInt(overseer.getChild("WatchPeriod").getAttributeValue("value"));
            CHECK_PERIOD = Integer.parseInt(overseer.getChild("CheckPeriod").getAttributeValue("value"));
            RETRY_ANNOUNCE_PERIOD = Integer.parseInt((overseer.getChild("RetryAnnouncePeriod").getAttributeValue("value")));
            
            logger.debug("Watch Period : " + WATCH_PERIOD);
            logger.debug("Check Period : " + CHECK_PERIOD);
            logger.debug("Retry Announce Period = " + RETRY_ANNOUNCE_PERIOD);
        } catch (Exception e) {
            // There Are Errors in config.
            logger.error("There is No Config For Overseer!!");
            logger.debug("Default Watch Period = " + WATCH_PERIOD);
            logger.debug("Default Check Period = " + CHECK_PERIOD);
            logger.debug("Default Retry Announce Period = " + RETRY_ANNOUNCE_PERIOD);
        }
    }    
    
    private void setAnnounceForKeyManager() {
        try {
            Element overseer = ConfigHelper.getNDComponent("Overseer");
            
            isAnnounceForKeyManager = Boolean.valueOf(overseer.getChild("AnnounceForKeyManager").getAttributeValue("value")).booleanValue();
            
            logger.debug("Announce For KeyManager = " + isAnnounceForKeyManager);
        } catch (Exception e) {
            // There is No Config About Announce ForKeyManager.
            logger.error("There is No Config To Announce For KeyManager!!");
            logger.debug("Announce For KeyManager = " + isAnnounceForKeyManager);
        }
    }
    
    /**
     * ND-Component들의 상태 정보를 Set, Change의 상태 모두를 Set한다.
     */
    void resetComponentStatus() {
        logger.debug("resetComponentStatus()");
        isComponentStatusChanged = false;
        
        // On the first call there is no previous list, so every live component gets marked as
        // changed.
        if (liveNDComponents == null) {
            liveNDComponents = new ComponentInfoList();
        }
        
        YooHooInfo yoohooInfo = yooHooInfoFactory.getInstance();
        ComponentInfoList newLiveNDComponents = new ComponentInfoList();
        for (Enumeration compos = yoohooInfo.getCompoHash().elements(); compos
            .hasMoreElements();) {

            List components = (List)compos.nextElement();

            for (Iterator it = components.iterator(); it.hasNext();) {
                ComponentInfo component = (ComponentInfo)it.next();
                
                // Only components with status 2 are kept. One that contains does not find in the
                // previous live list is marked changed, and these marks are cleared at the end of
                // each ChangeCheckTask run.
                if (component.getStatus() == 2) {
                    newLiveNDComponents.add(component);
                    
                    if (!liveNDComponents.contains(component)) {
                        //liveNDComponents에 없는 것이면 새로 등록된 것이다.
                        component.setChanged(true);
                    }
                    
                }
            }
        }
        // The whole list is replaced, so a component that no longer reports status 2 simply drops
        // out.
        liveNDComponents = newLiveNDComponents;
        
        logger.debug("liveNDComponents : " + liveNDComponents.toString());
    }
    
    void resetNonNDComponentsStatus() {
        logger.debug("resetNonNDComponentsStatus()");
        isNonNDComponentStatusChanged = false;
        
        //nonNDComponents가 변경된다.
        nonNDComponents = (ComponentInfoList)watcher.getWatchedObjects().clone();
        
        logger.debug("###nonNDComponents : " + nonNDComponents);
    }
    
    void resetWatcher() {
        if (watcher != null) {
            // The previous Watcher is stopped before its replacement is created around this
            // Overseer.
            watcher.stop();
        }
        
        watcher = new Watcher(this);
    }
    
    //--------------------------------------------
    //  XmlRpcComponent override methods
    //--------------------------------------------
    
    /**
     * Component초기화
     * @see com.lordara.eam.xmlrpc.XmlRpcComponent#init()
     */
    protected boolean init() {
        
        logger.info("Overseer start!!");
        
        // Status is 1 while starting and 2 once the timer is scheduled; halt sets it to 0.
        status = 1;
        
        hostname = ConfigHelper.getMyHostName();

        // Order matters here: the component list must exist before createAnnouncers iterates it,
        // and the timer starts last so ChangeCheckTask never sees a null nonNDComponents.
        resetNonNDCompontsConfig();

        resetWatcher();
        
        createAnnouncers();
        
        changeCheckTimer = new Timer();
        // The first check comes after 5 seconds, then every CHECK_PERIOD seconds (3000 ms with the
        // default 3). liveNDComponents stays null until a status change runs resetComponentStatus.
        changeCheckTimer.schedule(new ChangeCheckTask(), 5000L, CHECK_PERIOD * 1000);

        status = 2;
        
        logger.info("Overseer started successfully!!");
        
        return true;
    }

    /**
     * Component정지
     * @see com.lordara.eam.xmlrpc.XmlRpcComponent#halt()
     */
    protected boolean halt() {
        // Requires a prior init, since watcher and changeCheckTimer are used without checks.
        // Cancelling stops later ChangeCheckTask runs but lets a running one finish.
        watcher.stop();
        watcher = null;
        
        changeCheckTimer.cancel();
        changeCheckTimer = null;

        status = 0;
        
        logger.info("Overseer stopped!!");

        return true;
    }
    
    /**
     * Overseer의 버전 정보 반환 
     * @return Version 정보
     */
    public String getVersion() {
        return "$Id: Overseer.java,v 1.1 2010/09/14 05:33:46 devuser Exp $";
    }

    private void createAnnouncers() {
        announcers = new HashSet();
        
        // Identifiers come from resetNonNDCompontsConfig, which admits only NLS and SE, and that
        // method runs before this one both in init and in the configuration-change path.
        for (Iterator it = nonNDComponents.iterator(); it.hasNext();) {
            NonNDComponentInfo nonNDComponent = (NonNDComponentInfo)it.next();
            
            String identifier = nonNDComponent.getIdentifier();
            
            logger.info("Create Announcer : " + identifier);

            Announcer announcer = null;
            if (identifier.equals(Announcer.NLS)) {
                announcer = new NLSAnnouncer(nonNDComponent);
            } else if (identifier.equals(Announcer.SE)) {
                announcer = new SEAnnouncer(nonNDComponent, new SimpleAlgorithm());
            }

            announcers.add(announcer);
        }
    }
    
    /**
     * 생성된 announcer들을 통해 정보를 announce 한다.
     */
    private void announceAll() {
        // All announcers share this one map: NLSAnnouncer reads liveNDComponents from it, and
        // Announcer.run decodes cipherkey from it for components marked as cipher.
        Map rawData = new HashMap();
        rawData.put("nonNDComponents", nonNDComponents);
        rawData.put("liveNDComponents", liveNDComponents);
        try {
            // key is inherited; when it is null, the KeyManager fixed key is Base64-encoded
            // instead. If encoding fails, cipherkey is left out of the map.
            if( key == null ){
                rawData.put("cipherkey", new String(Base64.encode(KeyManager.getFixedKey())));
            } else {
                rawData.put("cipherkey", new String(Base64.encode(key)));
            }
        } catch (IOException e) {
            logger.debug("fail to base64");
        }
        
        new ThreadGroup("Announcers");
        
        int i = 0;
        
        for (Iterator it = announcers.iterator(); it.hasNext();) {
            Announcer announcer = (Announcer)it.next();
            
            announcer.setRawData(rawData);
            
            // Each announcer runs on its own new thread and announceAll does not wait for them, so
            // the timer task goes on while sends are still in progress. Send failures are logged
            // inside Announcer.run.
            new Thread(announcer, "Announcer-" + i).start();
            
            i++;
        }
    }
    
    private boolean announceForKeyManager() {
        logger.debug("announceForKeyManager()");
        
        FilterForKeyManager broker = new FilterForKeyManager();
        // Hands both current lists to FilterForKeyManager, and the result is reported as true
        // whatever happens there.
        broker.filter(liveNDComponents, nonNDComponents);

        return true;
    }
    
    /*==================================
      ======== private class ===========
     ==================================*/
    /**
     * 설정이나 상태가 변경 됐는지 체크하고 필요하면 announce 한다.
     */
    private class ChangeCheckTask extends TimerTask {
        /**
         * Counts the seconds spent while any component still has status 1, and is reset to 0 when
         * none do or when an announce happens.
         */
        private int waitedTimeToRetry = 0;  //Retry check timer

        public void run() {
            try {
                if (waitedTimeToRetry > 0) {
                    logger.debug("waitedTimeToRetry = " + waitedTimeToRetry);
                }
                
                boolean needToAnnounce = false;
                boolean needToAnnounceForKeyManager = false;
                
                // A configuration change rebuilds in this order: component list, Watcher,
                // announcers, then both status lists. On its own it does not trigger the key
                // manager announce.
                if (isConfigChanged) {
                    resetNonNDCompontsConfig();
                    
                    resetWatcher();
                    
                    createAnnouncers();
                    
                    // reset all components
                    resetComponentStatus();
                    resetNonNDComponentsStatus();
                    
                    needToAnnounce = true;
                }
                
                // Component and Watcher status changes both request an announce and a key manager
                // update.
                if (isComponentStatusChanged) {
                    resetComponentStatus();
                    
                    needToAnnounce = true;
                    needToAnnounceForKeyManager = true;
                }
                
                if (isNonNDComponentStatusChanged) {
                    resetNonNDComponentsStatus();
                    
                    needToAnnounce = true;
                    needToAnnounceForKeyManager = true;
                }
                
                // With CHECK_PERIOD 3 and RETRY_ANNOUNCE_PERIOD 60, the counter reaches 60 after
                // 20 runs, which is not greater than 60, so the retry announce comes on the 21st
                // run at 63.
                if (nonNDComponents.filterByStatus(1).size() > 0) {
                    // 상태값 1인 컴포넌트가 남아 있으면 일정 시간 후 다시 announce 한다.
                    waitedTimeToRetry += CHECK_PERIOD;
                    
                    if (waitedTimeToRetry > RETRY_ANNOUNCE_PERIOD) {
                        logger.debug("Retry Announce");
                        needToAnnounce = true;
                    }
                } else {
                    waitedTimeToRetry = 0;
                }
                
                if ((isAnnounceForKeyManager) && (needToAnnounceForKeyManager)) {
                    announceForKeyManager();
                }
                
                // Announcing resets the retry counter, so a component still at status 1 waits a
                // full retry period again.
                if (needToAnnounce) {
                    waitedTimeToRetry = 0;
                    announceAll();
                }
                
                // Clearing the change marks means the next run reflects only new changes. The null
                // checks cover liveNDComponents before its first reset.
                if (liveNDComponents != null) {
                    liveNDComponents.setAllChanged(false);
                }
                
                if (nonNDComponents != null) {
                    nonNDComponents.setAllChanged(false);
                }
            } catch (Exception e) {
                // Catching everything keeps the Timer alive, since an exception escaping a
                // TimerTask cancels its java.util.Timer and stops all later checks.
                logger.error("Exception on checking change.", e);
            }
        }
    }
    
    /*==================================
    ======== inner class =================
   ==================================*/
    class YooHooInfoFactory {
        public YooHooInfo getInstance() {
            // Asks the AdminEngine singleton on every call, so each status reset sees its current
            // YooHooInfo.
            AdminEngine adminEngine = AdminEngine.getInstance();

            return adminEngine.getYooHooInfo();
        }
    }

    /**
     * In seconds: the value setTimes read, or 6 when that setting is absent.
     */
    public int getWatchPeriod() {
        return this.WATCH_PERIOD;
    }

    /**
     * setter for yooHooInfoFactory
     * @param yooHooInfoFactory the yooHooInfoFactory to set
     */
    public void setYooHooInfoFactory(YooHooInfoFactory yooHooInfoFactory) {
        this.yooHooInfoFactory = yooHooInfoFactory;
    }
}
