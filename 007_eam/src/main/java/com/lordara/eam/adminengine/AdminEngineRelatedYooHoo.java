/*
 * Tracks this AdminEngine's role from the yoohoo messages it receives, and answers them. updateASL
 * replies to the yoohoo with the local ASL. Depending on whether the reported master address
 * matches this host, it either fetches and saves config from the master or registers components
 * itself. sayGASL takes each full GASL and sets the MASTER_AE or SLAVE_AE state, the key manager,
 * the change notices and the timers. A one-second watchdog moves the state to YOOHOO_STOPPED when
 * no GASL arrives within the isolation limit. sayGASL only acts after updateASL has set
 * flagForMasterAEDilemma in the NEVER_SPOKE or STOPPED states.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.config.ConfigureException;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.overseer.Overseer;
import com.lordara.eam.seadmin.SeAdmin;
import com.lordara.eam.xmlrpc.Base64;
import com.lordara.eam.xmlrpc.XmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;
import com.lordara.eam.xmlrpc.XmlRpcDaemonException;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 *  AdminEngine의 yoohoo(GASL) 관련 처리를 담당하는 class이다.
 *  master AE 판별, ASL 갱신, 설정 동기화와 yoohoo 수신 감시를 수행한다.
 */
class AdminEngineRelatedYooHoo {
    private static Logger logger = Logger.getLogger
            (AdminEngineRelatedYooHoo.class);

    private YooHooInfo   lastYooHooInfo;
    /**
     * Starts from a translation of null so the getters and getThisAEIP have an object to read
     * before the first GASL; sayGASL replaces it on every call.
     */
    private YooHooInfo   newYooHooInfo = YooHooInfo.translate(null);
    /**
     * Stays null until updateASL stores the address reported by the yoohoo; initializeDone clears
     * it again.
     */
    private String       masterAEIP = null;

    // AdminEngine Status에 대한 변수 설정
    private long       lastYooHooInfoTime;
    /**
     * Moves AE_INITIALIZING, then YOOHOO_NEVER_SPOKE, then MASTER_AE or SLAVE_AE; checkYooHoo can
     * switch it to YOOHOO_STOPPED from any of these.
     */
    private AdminEngineState aeState;
    /**
     * Watchdog timer created on the first accepted GASL; checkYooHoo cancels and nulls it, so a
     * later GASL starts a fresh one.
     */
    private Timer      timer;

    // Overseer의 host,component,status list를 갖는 곳
    private Hashtable  gasl  = new Hashtable();   //Host, Component 정보 모두 갖음

    // 특정주기로 config 저장매커니즘
    private Timer configTimer;

    /**
     * Watchdog period in seconds, used as timerSecond*1000 ms between checks.
     */
    private static final int timerSecond = 1;
    /**
     * Isolation limit in seconds, compared against the time since the last accepted GASL.
     */
    private int    yoohooSecond;


    /**
     *  Constructor
     */
    public AdminEngineRelatedYooHoo() {
        // Any failure below leaves the limit at 300 seconds. That includes a missing host element
        // (a null dereference) and a non-numeric attribute (a NumberFormatException), because both
        // are caught by the generic handler.
        aeState = AdminEngineState.AE_INITIALIZING;

    try {
        String hostName= ConfigHelper.getMyHostName();
        Element Myhost= ConfigHelper.getHost(hostName);

        /* "isolated-time-limit" 애트리뷰트를 읽어서
            이 호스트가 GASL을 받지 못하고 고립될 수 있는 최대 시간(초)으로 사용한다.
            defalut는 5분(300초)이다.
         */

        String timeOut= Myhost.getAttributeValue("isolated-time-limit");

        if(timeOut!=null){
            yoohooSecond = Integer.parseInt(timeOut);
        }else{
            yoohooSecond = 300;
        }
    }catch( Exception e ) {
        yoohooSecond = 300;
    }

        logger.debug("이 host의 최대 고립 시간을 "+yoohooSecond+"초로 설정합니다.");

    }// end constructor

    /**
     * 자신에게 설정된 Port를 알려준다.
     * @return 자신에게 설정된 Port번호
     */
    public int getPort() throws XmlRpcException {
        // checkState has an empty body, so these getters always return the values of the latest
        // translated GASL.
        checkState();
        return( newYooHooInfo.getPort() );
    }

    /**
     * 자신에게 설정된 Masger RM 정보를 알려준다.
     * @return String : Master RM 에 대한 host name:port
     */
    public String getMasterRM() throws XmlRpcException {
        checkState();
        return( newYooHooInfo.getMasterRM() );
    }

    public String getMasterRMUrl() throws XmlRpcException {
        checkState();
        return( newYooHooInfo.getMasterRMUrl() );
    }

    public String getSlaveRM() throws XmlRpcException {
        checkState();
        return( newYooHooInfo.getSlaveRM() );
    }

    public String getSlaveRMUrl() throws XmlRpcException {
        checkState();
        return( newYooHooInfo.getSlaveRMUrl() );
    }

    public String getAnyRM() throws XmlRpcException {
        checkState();
        return( newYooHooInfo.getAnyRM() );
    }

    public String getAnyRMUrl() throws XmlRpcException {
        checkState();
        return( newYooHooInfo.getAnyRMUrl() );
    }

    /**
     * Returns the component table of the newest GASL without going through checkState.
     */
    public Hashtable getNewComponentHash() {
        return( newYooHooInfo.getCompoHash() );
    }

    public YooHooInfo getYooHooInfo() {
        return( newYooHooInfo );
    }

    public String getMasterAEIP (){
        try {
            checkState();
        } catch (XmlRpcException ex) {
            // Falls back to this host's own entry if checkState throws. The empty checkState never
            // throws, so the stored master address or "" is what callers get.
            String aeIp = getThisAEIP();
            if (aeIp == null)
                return "";
            return aeIp;
        }

        if( masterAEIP == null) {
           return "";
        }
        return masterAEIP;
    }

    public Vector updateASL(String masterAEIP) throws XmlRpcException{
        int aeStatus= AdminEngine.getInstance().getStatus();
        // Only answers while the AdminEngine reports status 2, which the message calls STATUS_OK.
        if( aeStatus!= 2 ) {
            throw new XmlRpcException("AdminEngine의 status가 STATUS_OK가 아닙니다 :"+aeStatus);
        }

        // First yoohoo contact: records the master and sets the flag that lets the next sayGASL
        // through. It answers with an empty ASL and the XML-RPC port from the config.
        if(aeState==AdminEngineState.YOOHOO_NEVER_SPOKE) {
            this.masterAEIP = masterAEIP;
            flagForMasterAEDilemma = true;
            Vector result = new Vector (3, 1);
            result.add("");
            result.add (AdminEngine.getInstance().getHostName());
            result.add (new Integer (ConfigHelper.getPortByType("XML-RPC")));
            return result;

        } else if(aeState==AdminEngineState.YOOHOO_STOPPED) {
            logger.info("YOOHOO의 메세지를 받았습니다,이후 YOOHOO_STOPPED상태를 벗어납니다");
            this.masterAEIP = masterAEIP;
            flagForMasterAEDilemma = true;
            Vector result = new Vector (3, 1);
            result.add("");
            result.add (AdminEngine.getInstance().getHostName());
            result.add (new Integer (0));
            return result;
        }


        // The flag is checked first, so right after NEVER_SPOKE or STOPPED this branch runs even
        // when the address is unchanged. It is cleared here so later calls only react to a real
        // change of master.
        if( flagForMasterAEDilemma || !this.masterAEIP.equals(masterAEIP) ) { // masterAE changed or first yoohoo
            flagForMasterAEDilemma = false;

            // masterAE 변경 가능성 있는 부분 '왜 !=였을까...'
            if( this.masterAEIP != masterAEIP) {
                logger.debug("thisAEIP ["+ getThisAEIP() +"] masterAEIP ["+masterAEIP+"]");
                this.masterAEIP = masterAEIP;
            }

            // masterAEIP가 자기자신인지 비교해야 하는 부분입니다.
            if( !masterAEIP.equals(getThisAEIP()) ) { // masterAE Changed.
                // masterAE를 통해서 config를 받는다.
                AdminEngine ae= AdminEngine.getInstance();
                byte []config;
                try {
                    XmlRpcClient xrc= ae.getXmlRpcClient(ae.getMasterAEUrl());
                    config= (byte [])(byte []) xrc.execute("AdminEngine.publishConfig",
                                                                    new Vector(1));
                } catch (IOException ex) {
                    logger.warn("publishConfig to " + ae.getMasterAEUrl() + " failed", ex);
                    throw new CommunicationException("Unable to publish config to " +
                            ae.getMasterAEUrl() + " due to " + ex.getMessage());
                }
                // 받은 Config를 저장한다.
                logger.debug( "나는 slave AE이다. 설정을 저장한다.");
                AdminEngine.getInstance().saveConfig(config);

            } else { // still masterAE.
                logger.debug( "나는 masterAE이다.컴포넌트를 자체적으로 등록한다.");
                // This host is the master, so no remote config exists to copy and its components
                // are registered locally instead.
                AdminEngine.getInstance().registerComponent();
            }
        }// MasterAEChange

        String asl = null;
        try {
            // If Base64 encoding fails, the error is only logged and the reply carries a null ASL
            // in its first slot.
            asl = new String (Base64.encode(AdminEngine.getInstance().getLocalASL (masterAEIP)));
        } catch (IOException e) {
            logger.fatal("Base64Util Encoding failed.", e);
        }
        Vector result = new Vector (3, 1);
        result.add(asl);
        result.add (AdminEngine.getInstance().getHostName());
        // Reply layout is [ASL string, host name, port], the same order as the two early returns
        // above.
        result.add (new Integer (newYooHooInfo.getPort()));

        return result;
    }

    public Hashtable getGasl() throws XmlRpcException {
        checkState();
        return( gasl );
    }

    /**
     * Latches true once a GASL lists this host with a non-zero "Host port" and is never reset;
     * until then sayGASL stops after refreshing gasl and newYooHooInfo.
     */
    private boolean gaslVecValid = false;

    public String sayGASL(Vector gaslVec) {
        // Rebuilds the table keyed by "Host name"; if two entries share a host name, the later one
        // wins. The previous translation is kept as lastYooHooInfo for the change check further
        // down.
        gasl.clear();
        Hashtable asl  = new Hashtable();
        lastYooHooInfo = newYooHooInfo;
        for (int i=0,n=gaslVec.size();i<n;i++) {
            asl = (Hashtable)gaslVec.elementAt(i);
            gasl.put ((String)asl.get("Host name"),asl);
        }
        newYooHooInfo=YooHooInfo.translate(gasl);

        if (!gaslVecValid) {
           for (int i=0,n=gaslVec.size();i<n;i++) {
               asl = (Hashtable)gaslVec.elementAt(i);
               if (AdminEngine.getInstance().getHostName().equals(asl.get("Host name"))
                       && !(asl.get("Host port").equals(new Integer(0)))) {
                   gaslVecValid = true;
                   break;
               }
           }
           if (!gaslVecValid)
               return "";
       }

        // In NEVER_SPOKE or STOPPED, GASLs are ignored until updateASL has set the flag. Once the
        // state is MASTER_AE or SLAVE_AE, the flag no longer gates anything here.
        if (aeState == AdminEngineState.YOOHOO_NEVER_SPOKE && !flagForMasterAEDilemma) {
            return ""; // masterAE is not found.
        } else if (aeState == AdminEngineState.YOOHOO_STOPPED && !flagForMasterAEDilemma) {
            return "";
        } else if (aeState == AdminEngineState.YOOHOO_NEVER_SPOKE) // Yoohoo first spoken
            logger.info("yoohoo's first saying");

        // getThisAEIP returns this host's name only when it appears in the monitoring list, so
        // master means the master address reported by the yoohoo equals this host name.
        if (masterAEIP.equals(getThisAEIP())) { // masterAE
            // The stored config is loaded once per mastership. If the file is missing,
            // hasConfigSaved stays false and the next GASL tries again, bumping configCount only
            // on success.
            if( !hasConfigSaved ) {
                aeState = AdminEngineState.MASTER_AE;

                // 저장되어 있는 설정 파일을 읽어 들인다.
                try {
                    InputStream inStream= new FileInputStream(
                            ConfigureFactory.DEFAULT_NEXESS_FILE);
                    if( inStream != null) {
                        ConfigureFactory.initFactoryFromInputStream(inStream);
                    }
                    hasConfigSaved = true;
                    configCount++;
                } catch( FileNotFoundException fnfe) {
                    logger.fatal("저장되어 있는 설정 정보가 없습니다");
                }

                if(configTimer==null) {
                    configTimer= new Timer();
                    // Republishes and saves the master's config every 10 minutes (600000 ms),
                    // starting 10 minutes after the first schedule.
                    configTimer.schedule(new RemindConfig(), 10*60*1000, 10*60*1000);
                }
            }
        } else { // slave AE
            // Becoming a slave drops the saved-config mark and stops periodic saving, so a later
            // return to master reloads the file and restarts the timer.
            aeState = AdminEngineState.SLAVE_AE;
            hasConfigSaved = false;

            if(configTimer!=null) configTimer.cancel();
            configTimer=null;
        }
        // refresh key manager
        AdminEngine ae = AdminEngine.getInstance();
        // The key manager is refreshed on every accepted GASL, with true only while in MASTER_AE.
        ae.instituteKeyManager(getAEState() == AdminEngineState.MASTER_AE);

        // compare the difference of GASL between current the yoohoo info and lastone.
        // if there's diff, notify SeAdmin and Overseer according to the component Types.
        senseDifferenceOfASL();

        // Time of the last accepted GASL; the watchdog measures isolation from this value.
        lastYooHooInfoTime = System.currentTimeMillis();

        // yoohoo 수신 감시 타이머를 시작한다.
        if (timer == null) {
            timer = new Timer();
            // First check after 1 second, then every timerSecond (1) second.
            timer.schedule(new RemindTask(), 1000, timerSecond*1000);
        }

        SeAdmin seadmin= ae.getSeAdmin();
        if(seadmin!=null){
            // SeAdmin status 2 clears the error count. Other statuses count up, and a reset
            // happens once the count reaches 20. Since errorCount starts at 20, the first non-OK
            // GASL resets at once; after that, twenty more non-OK GASLs pass before the next
            // reset.
            if(seadmin.getStatus()==2) {
                seadmin.checkNLSAndPDEServers();
                errorCount=0;
            }else{
                if(errorCount>=20) {
                    seadmin.reset();
                    errorCount=0;
                }else{
                   errorCount++;
                }
            }
        }

        return "";
    }

    private int errorCount= 20;

    private void senseDifferenceOfASL() {
        senseAndNoticeSeAdminTheDeltaOfASL();
        senseAndNoticeOverseerTheDeltaOfASL();
    }

    private void senseAndNoticeSeAdminTheDeltaOfASL() { // 알림으로 보낼 수 있는 Component들
        Set checkSetForSeAdmin = new HashSet();
        checkSetForSeAdmin.add("PDE");
        checkSetForSeAdmin.add("NLSWatcher");
        checkSetForSeAdmin.add("NLS");
        // Only changes in PDE, NLSWatcher or NLS component types notify SeAdmin, and only when
        // SeAdmin is present with status 2.
        if (isThereAnyDifferenceOfASL(checkSetForSeAdmin)) {
            SeAdmin seadmin = AdminEngine.getInstance().getSeAdmin();
            if (seadmin != null && seadmin.getStatus() == 2) {
                logger.debug("NOTIFIED SE-ADMIN");
                seadmin.notifyASLChange();
            }
        }
    }

    private void senseAndNoticeOverseerTheDeltaOfASL() { // 알림을 보내고 깨워야 하는 소속 Component들
        Set checkSetForOverseer = new HashSet();
        checkSetForOverseer.add("PDE");
        checkSetForOverseer.add("AdminEngine");
        checkSetForOverseer.add("AuthEngine");
        checkSetForOverseer.add("RM");
        checkSetForOverseer.add("KeyManager");
        checkSetForOverseer.add("Overseer");
        // Changes in any of these six component types wake the Overseer, but only on the master
        // AE.
        if (isThereAnyDifferenceOfASL(checkSetForOverseer) && AdminEngine.getInstance().isMasterAE()) {
            XmlRpcDaemon xrd = null;
            try {
                xrd = XmlRpcDaemon.getInstance();
            } catch (XmlRpcDaemonException xrde) {
                logger.fatal("This won't happen.", xrde);
            }
            Overseer os = (Overseer) xrd.getComponent("Overseer");
            os.fireComponentStatusChanged();
            logger.debug("NOTIFIED Overseer");
        }
    }

    // componentNamesToCheck limits the check to the given component names;
    // null or empty means any component difference counts.
    private boolean isThereAnyDifferenceOfASL(Set componentNamesToCheck) {
        // lastYooHooInfo is assigned in sayGASL before this runs, so it is not null here; a
        // missing table on it is treated as empty.
        Hashtable lastCompoHash = lastYooHooInfo.getCompoHash();
        Hashtable newCompoHash  = newYooHooInfo.getCompoHash();
        if (lastCompoHash == null) lastCompoHash = new Hashtable();
        // Only component types in the new GASL are walked, so a type present only in the previous
        // GASL is not reported as a change here.
        Enumeration newEnum   = newCompoHash.keys();
        String      componentId;
        while (newEnum.hasMoreElements()) { // 모든 컴포넌트 Type에 대한 검사를 
            componentId = (String)newEnum.nextElement();
            List newCompoList = (List)newCompoHash.get(componentId);
            List lastCompoList= (List)lastCompoHash.get(componentId);
            if (lastCompoList == null) lastCompoList = new ArrayList();
            if (newCompoList  == null) newCompoList  = new ArrayList();

            // COMPONENT 명을 알아낸다.
            String componentName= null;
            try {
                // The table key is a numeric component type id mapped to its name. If the lookup
                // throws, the name stays null and a change of that type counts only when no filter
                // set is given.
                componentName = ConfigHelper.getComponentIdentifier(Integer.parseInt(componentId));
            } catch (ConfigureException ce) {
                ce.printStackTrace();
            }

            // Lists are compared with List.equals, so order and element equality both matter. For
            // example, the same two components listed in swapped order count as a change.
            if (! newCompoList.equals(lastCompoList)) { //Component type에 대한 변화를 감지한다.

                if (componentNamesToCheck == null || componentNamesToCheck.size() == 0) {
                    return true; // 변화할 컴포넌트 검출이 필요없다.
                }
                else if (componentNamesToCheck.contains(componentName)) {
                    return true; // 특정 컴포넌트 검출이었는데 발견되었다.
                }
            }
        }
        return false; // 변화할 수 있는 컴포넌트가 없었기 때문에.
    }

    /**
     * Returns a new list holding only the entries whose status string is "O"; the input list is
     * left unchanged.
     */
    private List chooseLiveComponentList(List newComponentList) {
        logger.debug("chooseLive == " + newComponentList);

        List ableComponentList = new ArrayList(20);
        Iterator iter = newComponentList.iterator();
        while(iter.hasNext()){
            NDComponentInfo cInfo = (NDComponentInfo)iter.next();
            if(cInfo.getStatusString().equals("O")) {
                ableComponentList.add(cInfo);
            }
        }
        logger.debug("after ==" + ableComponentList);
        return ableComponentList;
    }

    public String getThisAEIP () {
        Vector monitorList = newYooHooInfo.getMonitoringList();
        Vector compoList   = new Vector(monitorList.size(),1);
        String thisAEIP = null;
        for (int i=0,n=monitorList.size();i<n;i++) {
            compoList = (Vector)monitorList.elementAt(i);
            // Element 1 of each monitoring entry is compared to this host name and, on a match,
            // that same value is returned. The result is therefore the host name itself, or null
            // when this host is not listed.
            String s = (String)compoList.elementAt(1);
            if (s.equals(AdminEngine.getInstance().getHostName()))
                thisAEIP = (String)compoList.elementAt(1);
        }
        return thisAEIP;
    }

    /**
     *  마지막 yoohoo 수신 시각을 주기적으로 검사하여
     *  최대 고립 시간이 지났으면 YOOHOO_STOPPED 상태로 전환한다.
     */
    class RemindTask extends TimerTask {
        public void run() {
            checkYooHoo();
        }
    }

    class RemindConfig extends TimerTask {
        public void run() {
            checkConfig();
        }
    }


    private void checkYooHoo() {

        // With the default 300-second limit, the switch happens once more than 300000 ms have
        // passed since the last accepted GASL.
        if( System.currentTimeMillis() > (lastYooHooInfoTime + yoohooSecond*1000) ){
            AdminEngineState aeState = this.aeState;
            this.aeState = AdminEngineState.YOOHOO_STOPPED;
            logger.info(yoohooSecond + "초동안 GASL을 받지 못하여 "+
                        "YOOHOO_STOPPED 상태에 들어갑니다.");
            // The watchdog cancels itself and clears the mastership flags and the AdminEngine's
            // registered-component mark. A later yoohoo must then go through updateASL and sayGASL
            // again as in the STOPPED recovery.
            timer.cancel();
            timer = null;
            flagForMasterAEDilemma = false;
            hasConfigSaved = false;

            AdminEngine.getInstance().registeredComponent = false;
        }
    }

    private void checkConfig() {
        AdminEngineState aeState = this.aeState;
        // Only a master keeps saving its published config; in any other state the task cancels its
        // own timer and clears the field, so the next mastership creates a new one.
        if(aeState == AdminEngineState.MASTER_AE){
            try{
                AdminEngine.getInstance().saveConfig(AdminEngine.getInstance().publishConfig());
                logger.debug("masterAE의 주기적인 config 배포");
            }catch(IOException ie){
                logger.error("주기적으로 설정을 배포하던 도중 오류가 발생하였습니다",ie);
            }
        }else{
            configTimer.cancel();
            configTimer=null;
        }
    }

    /**
     * 현재는 상태 검사를 하지 않는다.
     */
    private void checkState() throws XmlRpcException {
    }

    /**
     * Package-level access for the AdminEngine; sayGASL uses it to decide the key manager mode.
     */
    AdminEngineState getAEState () {
       return aeState;
    }

    public void initializeStart() {
      // Resets only the state; the flags and master address are left as they were until
      // initializeDone.
      aeState = AdminEngineState.AE_INITIALIZING;
    }

    public void initializeDone() {
      // Leaves the AE waiting for its first yoohoo with no master known and no config loaded, so
      // updateASL takes the NEVER_SPOKE path next.
      aeState = AdminEngineState.YOOHOO_NEVER_SPOKE;
      flagForMasterAEDilemma = false;
      hasConfigSaved = false;
      masterAEIP = null;
    }

    /**
     * Set by updateASL on first or recovered contact and required by sayGASL in NEVER_SPOKE or
     * STOPPED; cleared once the master check in updateASL has run, and by the watchdog and
     * initializeDone.
     */
    boolean flagForMasterAEDilemma = false;  // problem when yoohoo spoke first time
    /**
     * True while the master has loaded its stored config file; cleared on becoming a slave, on
     * isolation and on initializeDone.
     */
    boolean hasConfigSaved         = false;
    /**
     * Counts successful loads of the stored config file while master; it is never decremented.
     */
    public  int configCount        = 0;
}
