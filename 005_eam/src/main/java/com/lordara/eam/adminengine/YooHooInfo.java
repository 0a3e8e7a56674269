/*
 * Turns a table of per-host reports into a snapshot of servers and their components. The table is
 * keyed by host IP, and each value is a map of named metrics plus a Base64 string of component
 * bytes. make() builds one ServerInfo per host. decodeComponentInfos decodes each component,
 * groups the components by id in compoHash, and records which hosts carry the master and slave RM.
 * The RM accessors resolve a host to a URL through makeUrlByIP, using the port that host reported.
 * getMonitoringList flattens the servers into nested vectors, but only while the snapshot is
 * younger than yoohooSecond seconds.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.base.NoRepositoryManagerException;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.xmlrpc.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

public class YooHooInfo {
	private static Logger logger = Logger.getLogger(YooHooInfo.class);
	private List servers;
	
	/**
	 * Status codes compared against a component's getStatus(); only STATUS_OK is tested here.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_PREPARE = 1;
	public static final int STATUS_OK = 2;
	public static final int STATUS_ERROR = 3;
	/**
	 * One-letter status codes; NO_WORK fills the monitoring slot of any component id a server did
	 * not report.
	 */
	public static final String NO_WORK = "N";
	public static final String DO_WORK = "S";
	public static final String ING_WORK = "O";
	public static final String ERROR_WORK = "E";
	
	// component id -> list of component infos reported by all servers
	private Hashtable compoHash;

	/**
	 * Set during decoding when a master RM is reported by the local host; otherwise getMasterRM
	 * fills it lazily from the configured host name.
	 */
	private String masterRM = null;
	private String slaveRM;
	private boolean availableMasterRM = false;
	
	private String anyRM;
	private boolean availableAnyRM = false;

	// true once a non-master RM has been reported
	private boolean serializedRM = false;
	    
	    /**
	     * Zero means the XML-RPC port has not been loaded yet; getPort loads it on first use.
	     */
	    private int port=0;
	    /**
	     * Construction time of the snapshot; getMonitoringList measures freshness from it.
	     */
	    private Date date;
	    private int yoohooSecond = 20;
	    /**
	     * Reused as the loop variable in make(), so after construction it holds the last server
	     * built.
	     */
	    private ServerInfo serverInfo;

	/**
	 * The only way to build an instance, since the constructor is private.
	 */
	public static YooHooInfo translate(Hashtable hostTable) {
		YooHooInfo yoohooInfo = new YooHooInfo(hostTable);
		return yoohooInfo;
	}
	/**
	 * With a null or empty table the port is loaded eagerly and both collections start empty;
	 * otherwise make() fills servers, and compoHash is created by the first decodeComponentInfos
	 * call.
	 */
	private YooHooInfo(Hashtable hostTable){
	    	date = new Date();
		if(hostTable == null || hostTable.size() == 0){
		    	makePort();
		    	compoHash = new Hashtable();
		    	servers = new ArrayList();
			return;
		}
		make(hostTable);
	}
	public Vector getServerList(){
	    	return new Vector(servers);
	}

	/**
	 * The fallback is a host name while servers are matched by IP in makeUrlByIP, so if it matches
	 * no server the configured XML-RPC port is used.
	 */
	public String getMasterRM() throws NoRepositoryManagerException {
		if(masterRM == null){
		    masterRM = ConfigHelper.getMyHostName();
		}
		return masterRM;
	}
	
	public String getMasterRMUrl() throws NoRepositoryManagerException{
		return makeUrlByIP(getMasterRM());
	}
	
	/**
	 * slaveRM can also be set by a master RM on another host, but it is returned only once a
	 * non-master RM has set serializedRM.
	 */
	public String getSlaveRM() throws NoRepositoryManagerException {
		if(serializedRM)
			return slaveRM;
		else
		    return getMasterRM();
	}
	
	public String getSlaveRMUrl() throws NoRepositoryManagerException{
		return makeUrlByIP(getSlaveRM());
	}
	
	/**
	 * With a separate slave, master and slave are each chosen with even odds (a fresh Random per
	 * call); otherwise the master is always returned.
	 */
	public String getAnyRM() throws NoRepositoryManagerException {
		if(serializedRM){
			Random r = new Random();
			if(r.nextInt(2)==0){
				return getMasterRM();
			}else{
				return getSlaveRM();
			}
		}else{
			return getMasterRM();
		}
	}
	public String getAnyRMUrl() throws NoRepositoryManagerException{
		return makeUrlByIP(getAnyRM());
	}
	String makeUrlByIP(String IP){
		Iterator i = servers.iterator();
		while(i.hasNext()){
		    ServerInfo si = (ServerInfo)i.next();
		    if(si.hostip.equals(IP))
			return "http://"+IP+":"+si.port+"/";
		}
		logger.error(IP+"\uc5d0 \ud574\ub2f9\ud558\ub294 port\ub97c \ucc3e\uc744 \uc218 \uc5c6\uc74c. Default Port 5480\uc73c\ub85c \uc138\ud305\ud568");
		return "http://"+IP+":"+getPort()+"/";
	}
	public void makePort(){
	    	port = ConfigHelper.getPortByType("XML-RPC");
	}

	/**
	 * The result is empty if the current time is past date + yoohooSecond seconds. For example, a
	 * snapshot built at T and read at T+25 s gives an empty Vector. Otherwise each row holds nine
	 * server fields followed by a 31-slot status vector.
	 */
	public Vector getMonitoringList() {
	    	Calendar pastCal = Calendar.getInstance();
	    	Calendar nowCal = Calendar.getInstance();
	    	Date pastDate = new Date(date.getTime() + yoohooSecond*1000);
	    	pastCal.setTime(pastDate);
	    	if(nowCal.after(pastCal)){
	    	    return new Vector(1);
	    	}
		Vector resultVec = new Vector(servers.size(), 1);
		Vector componentVec = null;
		Vector mvec = null;
		Vector comvec = null;
		ServerInfo serverforM = null;
		int n = servers.size();
		for (int i = 0; i < n; i++) {
			serverforM = (ServerInfo) servers.get(i);
			mvec = null;			
			mvec = new Vector(10, 1);
			mvec.add(serverforM.hostip);
			mvec.add(serverforM.servername);
			mvec.add(serverforM.port);
			mvec.add(serverforM.memory1);
			mvec.add(serverforM.memory2);
			mvec.add(serverforM.cpu_u);
			mvec.add(serverforM.cpu1);
			mvec.add(serverforM.cpu_s);
			mvec.add(serverforM.cpu_i);
			componentVec = serverforM.componentVec;
			comvec = new Vector(31, 1);
			// Slot j-1 holds the status string of the first component with id j. If a server
			// reported ids 2 and 5, slots 1 and 4 are filled and the other 29 get NO_WORK. Ids
			// outside 1..31 never appear.
			for (int j = 1; j <= 31; j++) {
				boolean found = false;
				int l = componentVec.size();
				for (int k = 0; k < l; k++) {
                    NDComponentInfo compoforM = (NDComponentInfo) componentVec
                            .elementAt(k);
                    if (compoforM.getId() == j) {
                        comvec.add(String.valueOf(compoforM.getStatusString()));
						found = true;
						break;
					}
				}
				if (!found) {
					comvec.add(NO_WORK);
				}	
			}
			mvec.add(comvec);
			resultVec.add(mvec);	
		}
		return resultVec;
	}
	public int getPort(){
	    if(port == 0)
		makePort();
	    return port;
	}
	/**
	 * Each value map must hold every key read below with the right type (CPU and memory as Double,
	 * Bandwidth as Integer). A missing key or wrong type throws out of translate. CPU values are
	 * truncated, so 37.8 becomes "37".
	 */
	private void make(Hashtable hostTable){
		servers = new ArrayList();
		Enumeration keys = hostTable.keys();
        String hostip = null;
        Hashtable hostMap = null;
		while(keys.hasMoreElements()) {
            hostip = (String) keys.nextElement();
            hostMap = (Hashtable) hostTable.get(hostip);
			serverInfo = ServerInfo.getInstance();
			serverInfo.hostip = hostip;
			serverInfo.servername = (String) hostMap.get("Host name");
			serverInfo.port = hostMap.get("Host port").toString();
			serverInfo.cpu1 = String.valueOf(((Double) hostMap
					.get("CPU 1-load avr")).intValue());
			serverInfo.cpu_u = String.valueOf(((Double) hostMap
					.get("CPU User")).intValue());
			serverInfo.cpu_s = String.valueOf(((Double) hostMap
					.get("CPU Sys")).intValue());
			serverInfo.cpu_i = String.valueOf(((Double) hostMap
					.get("CPU Idle")).intValue());
			serverInfo.memory1 = new Double(((Double) hostMap.get("Memory used"))
					.doubleValue());
			serverInfo.memory2 = new Double(((Double) hostMap.get("Memory total"))
					.doubleValue());
			serverInfo.bandwidth = (Integer) hostMap.get("Bandwidth");
			serverInfo.componentVec = decodeComponentInfos(serverInfo,
					(String) hostMap.get("component info"));
			servers.add(serverInfo);
		}
	}
	/**
	 * Each decoded byte describes one component, and null results are skipped. The port is parsed
	 * before the try, so a non-numeric port propagates. An IOException or any other exception ends
	 * decoding, and the components gathered so far are returned.
	 */
	private Vector decodeComponentInfos(ServerInfo server,
			String encodedComponentInfo) {
		Vector componentVec = new Vector(10, 10);
		String hostip = server.hostip;
		String hostname = server.servername;
		int port = Integer.parseInt(server.port);
		try {
            byte[] componentBytes = null;
            NDComponentInfo compoInfo = null;
            List list = null;

            if (compoHash == null) {
				compoHash = new Hashtable();
			}

			componentBytes = Base64.decode(encodedComponentInfo.getBytes());
			for( int j=0 ; j < componentBytes.length ; j++) {
				
				compoInfo =  NDComponentInfo.getInstanceFromYooHooInfo(componentBytes[j],hostip,port,  hostname);
				
				if(compoInfo!=null){
					// compoHash is keyed by the id as a String. A component already in the id's
					// list, by equals, is not added again.
					list = (List)compoHash.get( String.valueOf( compoInfo.getId()));
					if(list != null && !list.contains(compoInfo)){
						list.add(compoInfo);
					}else if( list == null){
						list=new ArrayList();
						list.add(compoInfo);
						compoHash.put(String.valueOf( compoInfo.getId() ),list);
					}

					// For an RM component, a master reported by the local host becomes masterRM
					// and one reported elsewhere becomes slaveRM. availableMasterRM follows the
					// status of the last master RM decoded.
					if( compoInfo.getId() == ConfigHelper.getComponentIDByIdentifier("RM") ){
						if( compoInfo.getIsMR()==1 ){
							// the master RM on this host is the master, elsewhere it is the slave
							if( hostname.equals(AdminEngine.getHostName()) ){
								masterRM = hostip;
							}else{
								slaveRM  =hostip;
							}
							
							if(compoInfo.getStatus() == YooHooInfo.STATUS_OK){
								this.availableMasterRM = true;
							}else{
								this.availableMasterRM = false;
							}
						}else{
							// Any non-master RM marks the setup as having a separate slave; when
							// several hosts report one, the last host decoded wins.
							serializedRM = true;
							slaveRM = hostip; 
						}
					}
					compoInfo =  NDComponentInfo.getInstanceFromYooHooInfo(componentBytes[j],hostip,port,hostname);
					componentVec.add(compoInfo);
				}
			}
		} catch (IOException ioe) {
			logger.error("Base64 Util failed.", ioe);
		} catch (Exception e) {
            e.printStackTrace();
        }
		return componentVec;

	}
	/**
	 * Component lists keyed by component id.
	 */
	public Hashtable getCompoHash(){
		return compoHash;
	}
	
	/**
	 * Recomputed from every server's components instead of reading serializedRM. If the RM id
	 * cannot be looked up in configuration, the result is false.
	 */
	public boolean isSerializedRM(){
		int rmId;
		try {
			rmId = ConfigHelper.getComponentIDByIdentifier("RM");
		} catch (com.lordara.eam.config.ConfigureException ce) {
			return false;
		}
		for( int i=0 ; i < servers.size() ; i++ ){
			ServerInfo server =  (ServerInfo)servers.get( i );
			for( int j=0 ; j < server.componentVec.size() ; j++ ){
				NDComponentInfo componentInfo = (NDComponentInfo)server.componentVec.get(j);
				if(componentInfo.getId() == rmId && componentInfo.getIsMR() != 1){
					return true;
				}
			}
		}
		return false;
	}
}
