package com.lordara.eam.adminengine;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.config.ConfigureException;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.overseer.Overseer;
import com.lordara.eam.seadmin.SeAdmin;
import com.lordara.eam.xmlrpc.XmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;
import com.lordara.eam.xmlrpc.XmlRpcDaemonException;
import com.lordara.eam.xmlrpc.XmlRpcException;
import com.lordara.util.Base64Util;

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

class AdminEngineRelatedYooHoo {
	
	private static Logger logger = Logger.getLogger(AdminEngineRelatedYooHoo.class);

    /** tmp >> 이전 yoohoo의 내용을 보관해 둔다.*/
    private YooHooInfo lastYooHooInfo;
    
    /** tmp >> 최신 yoohoo 태그 내용을 보관해 둔다. */
    private YooHooInfo newYooHooInfo = YooHooInfo.translate(null);

	/** tmp >> AdminEngine 입장에서, master AE로 기억하고 있는 AE의 주소를 의미한다.*/
	private String masterAEIP = null;

	/** tmp >> sayGASL()로 마지막으로 GASL을 받은 시간을 기록한다.*/
	private long lastYooHooInfoTime;

    /** tmp >> 현재 AE의 현 상태를 나타내는 정보원이다.*/
	private AdminEngineState aeState;

    /** tmp >> timerSecond 간격으로 checkYooHoo()를 실행하는 타이머.*/
    private Timer	timer;

	/** tmp >> YooHoo로 부터 받아낸 주요한 정보를 지녔는데, GASL 멤버들의 정보를 저장하는 table이다.*/
	private Hashtable gasl	= new Hashtable();

	private Timer	configTimer; 

		
    private static final int timerSecond = 1;
    //this value is the said as interval
    private int yoohooSecond;//the second of isolatedTimeLimit

	boolean flagForMasterAEDilemma = false;
	boolean hasConfigSaved = false;
	public int configCount = 0;

	private boolean gaslVecValid = false;
	
	private int errorCount = 20;

	/** make a instance of this. now, it's not a class but a "POJO"*/
	public AdminEngineRelatedYooHoo() {
		aeState = AdminEngineState.AE_INITIALIZING;

		/* the second of isolatedTimeLimit, 설정이 없거나 읽지 못하면 300초 */
		try {
			String hostName	= ConfigHelper.getMyHostName();
			Element Myhost	= ConfigHelper.getHost(hostName);
			String timeOut	= Myhost.getAttributeValue("isolated-time-limit");
			if(timeOut != null) {
				yoohooSecond	= Integer.parseInt(timeOut);
			}
			else {
				yoohooSecond	= 300;
			}
		}
		catch(Exception e) {
			yoohooSecond	= 300;
		}
		logger.debug("이 host의 최대 고립 시간을 " + yoohooSecond + "초로 설정합니다.");
	}

	/* no synchronized keyword needed */
	public int getPort() throws XmlRpcException {
		checkState();
		return newYooHooInfo.getPort();
	}

	public String getMasterRM() throws XmlRpcException {
		checkState();
		return newYooHooInfo.getmasterRM();
	}

	public String getMasterRMUrl() throws XmlRpcException {
		checkState();
		return newYooHooInfo.getMasterRMUrl();
	}

	public String getSlaveRM() throws XmlRpcException {
		checkState();
		return newYooHooInfo.getSlaveRM();
	}

	public String getSlaveRMUrl() throws XmlRpcException {
		checkState();
		return newYooHooInfo.getSlaveRMUrl();
	}

	public String getAnyRM() throws XmlRpcException {
		checkState();
		return newYooHooInfo.getAnyRM();
	}

	public String getAnyRMUrl() throws XmlRpcException {
		checkState();
		return newYooHooInfo.getAnyRMUrl();
	}

    // API for SE-ADMIN
	public Hashtable getNewComponentHash() {
		return newYooHooInfo.getCompoHash();
	}

	public YooHooInfo getYooHooInfo() {
		return newYooHooInfo;
	}
	
	/**
	 *  Returns the IP of the master AE this AE remembers.
	 *
	 *  If the state check fails, this AE's own IP is returned instead;
	 *  an unknown address is returned as "".*/
	public String getMasterAEIP() {
		try {
			checkState();
		}
		catch (XmlRpcException e) {
			String aeIp = this.getThisAEIP();
			if(aeIp == null) return "";
			return aeIp;
		}
		if (masterAEIP == null) {
			return "";
		}
		else {
			return masterAEIP;
		}
	}

	/**
	 *  tmp >> this is called by other AEs to get ASL of MASTER AE */
	public Vector updateASL(String masterAEIP) throws XmlRpcException {
		int aeStatus = AdminEngine.getInstance().getStatus();
		// 2 == STATUS_OK
		if (aeStatus != 2) {
			throw new XmlRpcException("AdminEngine의 status가 STATUS_OK가 아닙니다 :" + aeStatus);
		}
		if (aeState == AdminEngineState.YOOHOO_NEVER_SPOKE) {
			this.masterAEIP = masterAEIP;
			flagForMasterAEDilemma = true;
			Vector result = new Vector(3, 1);
			result.add("");
			result.add(AdminEngine.getInstance().getHostName()); 
			result.add(new Integer(ConfigHelper.getPortByType("XML-RPC")));
			return result;
		}else if(aeState == AdminEngineState.YOOHOO_STOPPED){
			logger.info("YOOHOO의 메세지를 받았습니다,이후 YOOHOO_STOPPED상태를 벗어납니다");
			this.masterAEIP = masterAEIP;
			flagForMasterAEDilemma = true;
			Vector result = new Vector(3, 1);
			result.add("");
			result.add(AdminEngine.getInstance().getHostName()); 
			result.add(new Integer(0));
			return result;
		}

		if ( flagForMasterAEDilemma || !this.masterAEIP.equals(masterAEIP) ) {
			//NOTI: master가 새로 정해졌으므로 설정을 맞춘다.
			flagForMasterAEDilemma = false;
			if (this.masterAEIP != masterAEIP) {
				logger.debug("thisAEIP [" + getThisAEIP() + "] masterAEIP [" + masterAEIP + "]"); 
				this.masterAEIP = masterAEIP;
			}
			
			if (!masterAEIP.equals(getThisAEIP())) {
				AdminEngine ae = AdminEngine.getInstance();
				byte[] config;
				try {
					XmlRpcClient xrc = ae.getXmlRpcClient(ae.getMasterAEUrl());
					config = (byte[]) xrc.execute("AdminEngine.publishConfig", new Vector(1));
				} catch (IOException ex) {
					logger.warn("publishConfig to " + ae.getMasterAEUrl() + " failed", ex);
					throw new CommunicationException("Unable to publish config to "
							+ ae.getMasterAEUrl() + " due to " + ex.getMessage() );
				}
				logger.debug("나는 slave AE이다. 설정을 저장한다.");
				AdminEngine.getInstance().saveConfig(config);
			}
			else {
				logger.debug("나는 masterAE이다.컴포넌트를 자체적으로 등록한다.");
				AdminEngine.getInstance().registerComponent();
			}
		}

		String asl = null;
		try {
			asl = new String(Base64Util.encode(AdminEngine.getInstance().getLocalASL(masterAEIP))); // String --> base64
		} catch (IOException e) {
			logger.fatal("Base64Util Encoding failed.", e);
		} 
		
		Vector result = new Vector(3, 1);
		result.add(asl);
		result.add(AdminEngine.getInstance().getHostName()); 
		result.add(new Integer(newYooHooInfo.getPort()));
		return result;
	}

    /** for SE-ADMIN */
	public Hashtable getGasl() throws XmlRpcException {
		checkState();

		return gasl;
	}

    /**
	 *  tmp >> OtherAEs(Slave AE , Master AE) that is done YooHoo with this OtherAE(this AE)
	 *
	 *  always says new shape gasl to OtherAEs (Slave AE,Master AE).
	 *
	 *  gaslVec - the ASL tables of the GASL members. */
	public String sayGASL(Vector gaslVec) {
		gasl.clear();		
		Hashtable asl = new Hashtable();
		lastYooHooInfo = newYooHooInfo;

		int n = gaslVec.size();
		for (int i=0; i < n; i++) {
			asl = (Hashtable) gaslVec.elementAt(i);
			gasl.put((String) asl.get("Host IP"), asl);
		}

		//AdminEngineRelatedYooHoo가 가지는 newYooHooInfo를 업데이트 한다.
		newYooHooInfo = YooHooInfo.translate(gasl);
		
		//이 host가 유효한 port로 들어있는 Vector를 받을 때까지는 처리하지 않는다.
		if(!gaslVecValid) {
			int size  = gaslVec.size();
			for(int i = 0; i < size; i++) {
				asl = (Hashtable) gaslVec.elementAt(i);
				if(AdminEngine.getInstance().getHostName().equals(asl.get("Host name")) && !asl.get("Host port").equals(new Integer(0))) {
					gaslVecValid	= true;
					break;
				}
			}
			
			if(!gaslVecValid) return "";
		}
		
		if ((aeState == AdminEngineState.YOOHOO_NEVER_SPOKE) && (flagForMasterAEDilemma == false))	return "";
		//YOOHOO STOPPED 이후에는 updateASL을 다시 받을 때까지 처리하지 않는다.
		if ((aeState == AdminEngineState.YOOHOO_STOPPED) && (flagForMasterAEDilemma == false))	return "";
		
		if(aeState == AdminEngineState.YOOHOO_NEVER_SPOKE)	//logging
			logger.info("yoohoo's first saying");

		if (this.masterAEIP.equals(getThisAEIP()))	{
			//MASTER AE이고 아직 설정을 읽어들이지 않았다면, 저장된 설정 파일로부터 초기화한다.
			if (hasConfigSaved == false) {
				aeState = AdminEngineState.MASTER_AE;
				try {
					InputStream inStream = new FileInputStream(
							ConfigureFactory.DEFAULT_NEXESS_FILE);
					if (inStream != null) {
						ConfigureFactory.initFactoryFromInputStream(inStream);
					}
					hasConfigSaved = true;
					configCount++;
				} catch (FileNotFoundException fnfe) {
					logger.fatal("저장되어 있는 설정 정보가 없습니다");
				}//catch
				if(configTimer == null){
					configTimer = new Timer();
					configTimer.schedule(new RemindConfig(this),600000,600000);
				}
			}//BIG_IF
		} else {
			aeState = AdminEngineState.SLAVE_AE;
			hasConfigSaved = false;
			if(configTimer!=null)configTimer.cancel();
			configTimer = null;
		}//else
		
		AdminEngine ae	= AdminEngine.getInstance();
		ae.instituteKeyManager(aeState == AdminEngineState.MASTER_AE ? true : false);
			
		//newYooHooInfo 와 lastYooHooInfo를 비교해서 변경이 있으면 seadmin, overseer에 알린다.
		senseDifferenceOfASL();
		
		lastYooHooInfoTime = System.currentTimeMillis();//this is for YOOHOO checking
        if (timer == null) {  //create timer if it doesn't exist
            timer   = new Timer();

            //tmp >> checkYooHoo를 계속 해서 실행하게 된다.  
            timer.schedule(new RemindTask(this), 1000, timerSecond * 1000);
        }
		
		SeAdmin seadmin	= ae.getSeAdmin();
		if(seadmin != null) {
			// 2 == STATUS_OK
			if(seadmin.getStatus() == 2) {
				seadmin.checkNLSAndPDEServers();
				errorCount	= 0;
			}
			else {
				if(errorCount >= 20) {
					seadmin.reset();
					errorCount	= 0;
				}
				else
					errorCount++;
			}
		}
		return "";
	}

	static class RemindTask extends TimerTask{
		private final AdminEngineRelatedYooHoo outer;

		RemindTask(AdminEngineRelatedYooHoo outer) {
			this.outer = outer;
		} 

		public void run(){
			outer.checkYooHoo();
		}
	}

	static class RemindConfig extends TimerTask{

		private final AdminEngineRelatedYooHoo outer;

		RemindConfig(AdminEngineRelatedYooHoo outer) {
			this.outer = outer;
		}

		public void run(){
			outer.checkConfig();
		}

	}

	private void senseDifferenceOfASL() {
		senseAndNoticeSeAdminTheDeltaOfASL();
		senseAndNoticeOverseerTheDeltaOfASL();
	}

	private void senseAndNoticeSeAdminTheDeltaOfASL() {
		Set checkSetForSeAdmin	= new HashSet();
		checkSetForSeAdmin.add("PDE");
		checkSetForSeAdmin.add("NLSWatcher");
		checkSetForSeAdmin.add("NLS");
		if(isThereAnyDifferenceOfASL(checkSetForSeAdmin)){
			SeAdmin seadmin = AdminEngine.getInstance().getSeAdmin();
			// 2 == STATUS_OK
			if(seadmin != null && seadmin.getStatus() == 2) {
				logger.debug("NOTIFIED SE-ADMIN");
				seadmin.notifyASLChange();		
			}
		}
	}

	private void senseAndNoticeOverseerTheDeltaOfASL() {
		Set checkSetForOverseer	= new HashSet();
		checkSetForOverseer.add("PDE");		
		checkSetForOverseer.add("AdminEngine");
		checkSetForOverseer.add("AuthEngine");
		checkSetForOverseer.add("RM");
		checkSetForOverseer.add("KeyManager");
		checkSetForOverseer.add("Overseer");
		
		if(isThereAnyDifferenceOfASL(checkSetForOverseer)){
			if(AdminEngine.getInstance().isMasterAE()){
				XmlRpcDaemon xrd = null;
				try{
					xrd = XmlRpcDaemon.getInstance();
				}catch(XmlRpcDaemonException e){
					logger.fatal("This won't happen.",e);
				}
				Overseer os = (Overseer)xrd.getComponent("Overseer");
				os.fireComponentStatusChanged();
				logger.debug("NOTIFIED Overseer");
			}//IF
		}//IF
	}

	private boolean isThereAnyDifferenceOfASL(Set componentNamesToCheck) {

		Hashtable lastCompoHash = lastYooHooInfo.getCompoHash();	
		Hashtable newCompoHash	= newYooHooInfo.getCompoHash();
		if(lastCompoHash == null){
			lastCompoHash = new Hashtable();
		}
		
		Enumeration newEnum	= newCompoHash.keys();
		while(newEnum.hasMoreElements()) {
			String componentId	= (String)newEnum.nextElement();
			
			List newCompoList	= (List)newCompoHash.get(componentId);
			List lastCompoList	= (List)lastCompoHash.get(componentId);
			if(lastCompoList == null){
				lastCompoList = new ArrayList();
			}
            if(newCompoList == null){
                //This Case exist when first started.
                newCompoList = new ArrayList();
            }
			
			String componentName	= null;
			try {
				componentName = ConfigHelper.getComponentIdentifier(Integer.parseInt(componentId));
			} catch (ConfigureException ce) {
				ce.printStackTrace();
			}
			if(!newCompoList.equals(lastCompoList))	{
				if(componentNamesToCheck == null)	return true;
				if(componentNamesToCheck.size() == 0)	return true;
				if(componentNamesToCheck.contains(componentName))	return true;
			}
		}
		return false;
	}
	
	/**
	 * 이함수는 componentList를 조사합니다. 이 리스트 중에서 status가 O인 컴포넌트들만을 뽑아,
	 * 오는 순서대로 넣습니다. 해당하는 컴포넌트가 없다면 empty가 된다.
	 * List로 리턴합니다.
	 * @param newComponentList
	 * @return	status가 O인 컴포넌트들의 리스트
	 */
	private List chooseLiveComponentList(List newComponentList) {
		logger.debug("chooseLive == " + newComponentList);
		List  ableComponentList = new ArrayList(20);
		Iterator iter = newComponentList.iterator();
		while(iter.hasNext()) {
			NDComponentInfo cInfo = (NDComponentInfo)iter.next();
			if(cInfo.getStatusString().equals("O")){
				ableComponentList.add(cInfo);	
			}
		}
		logger.debug("after ==" + ableComponentList);
		return ableComponentList;
	}

    /*tmp >> YooHooInfo에 있는 monitorList를 넘겨 받아, 자신의 IP주소를 구해 내는 용도로 local로 만들었다.
    */
    public String getThisAEIP() {

        Vector monitorList = newYooHooInfo.getMonitoringList();
        Vector compoList = new Vector(monitorList.size(), 1);
        String thisAEIP = null;
        int n = monitorList.size();
        for (int i=0; i<n; i++){
            compoList = (Vector) monitorList.elementAt(i);
            String s = (String) compoList.elementAt(1);
            if(s.equals(AdminEngine.getInstance().getHostName())){
                thisAEIP = (String) compoList.elementAt(1);
            }
        }

		return thisAEIP;
	}

	//by YooHoo Timer
	//yoohooSecond 동안 GASL을 받지 못하면 YOOHOO_STOPPED 상태가 된다.
	private void checkYooHoo() {

		if ( System.currentTimeMillis() > lastYooHooInfoTime + yoohooSecond * 1000 ) {
			AdminEngineState aeState = this.aeState;
			this.aeState = AdminEngineState.YOOHOO_STOPPED;
            logger.info(yoohooSecond + "초동안 GASL을 받지 못하여 " +
                        "YOOHOO_STOPPED 상태에 들어갑니다.");
            timer.cancel();
            timer = null;

			flagForMasterAEDilemma = false;
			hasConfigSaved = false;
			AdminEngine ae = AdminEngine.getInstance();
			ae.registeredComponent = false;
		}
		
	}

	private void checkConfig(){
		AdminEngineState aeState = this.aeState;
		AdminEngineState currentState	= this.aeState;
			if (aeState == AdminEngineState.MASTER_AE) {
				//publishConfg
				try {
					AdminEngine.getInstance().saveConfig(
							AdminEngine.getInstance().publishConfig());
					logger.debug("masterAE의 주기적인 config 배포");
				}catch(IOException ie){
					logger.error("주기적으로 설정을 배포하던 도중 오류가 발생하였습니다",ie);				
				}//catch
			}else{
                configTimer.cancel();
                configTimer = null;
			}//else
		}//checkConfig

    /** for overseer monitoring*/
    public Vector monitor() throws XmlRpcException {
        checkState();

        return newYooHooInfo.getMonitoringList();
    }

    /** 현재는 아무 상태도 검사하지 않는다.*/
	private void checkState() throws XmlRpcException {
	}

	AdminEngineState getAEState() {
		return aeState;
	}

	public void initializeStart() {
		aeState = AdminEngineState.AE_INITIALIZING;
	}

	public void initializeDone() {
		aeState = AdminEngineState.YOOHOO_NEVER_SPOKE;
		flagForMasterAEDilemma = false;
		hasConfigSaved = false;
		masterAEIP = null;
	}

}
