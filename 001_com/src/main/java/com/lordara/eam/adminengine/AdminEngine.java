/*
 * Runs the admin engine as a single shared XML-RPC component that keeps the set of components
 * registered in the shared XmlRpcDaemon in line with the configuration for this host.
 * registerComponent builds the wanted component names, then applyDifference unloads components
 * that are no longer wanted, instantiates new ones by reflection and resets kept ones whose host
 * configuration changed. Login and authentication go to LoginTable and AuthAdminServer; config
 * saving and publishing go to AdminEngineRelatedConfig; repository-manager lookup, monitoring and
 * cluster status go to AdminEngineRelatedYooHoo. init creates those two helpers and must run
 * before any method that uses them. Outgoing calls use a mock client when the instance was created
 * in test mode.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.auditmanager.Audit;
import com.lordara.eam.auditmanager.EventType;
import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.config.ConfigureException;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.repositorymanager.RepositoryManager;
import com.lordara.eam.repositorymanager.RepositoryManagerException;
import com.lordara.eam.seadmin.SeAdmin;
import com.lordara.eam.xmlrpc.MockXmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpc;
import com.lordara.eam.xmlrpc.XmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcComponent;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;
import com.lordara.eam.xmlrpc.XmlRpcDaemonException;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Extends XmlRpcComponent, so the status and hostname fields written in init and halt belong to
 * the parent class.
 */
public class AdminEngine extends XmlRpcComponent {
    /**
     * Log4J logger
     */
    private static Logger logger = Logger.getLogger(AdminEngine.class);

    /**
     * XML-RPC server instance
     */
    private XmlRpcDaemon xrd = null;


    /**
     * Admin client system instance
     */
    private SeAdmin seadmin = null;

    /**
     * Config management
     */
    private AdminEngineRelatedConfig aerc = null;

    /**
     * YooHoo
     */
    private AdminEngineRelatedYooHoo aeryh = null;

    /**
     * config management used
     */
    private Element oldComponents;

    /**
     * Host configuration element read by the latest makeNewComponentNames; registerComponent
     * copies it into oldComponents before reading again, and applyDifference compares the two to
     * find changed components.
     */
    private Element newComponents;
    
    /**
     * Holds the login state that auth, keepAlive, loginAlive and scanLogin read and update.
     */
    private LoginTable loginTable;
    
    /**
     * Chooses the XML-RPC client type in getXmlRpcClient; it is set only when the single instance
     * is first created.
     */
    boolean testFlag = false;

    private AuthAdminServer authServer;
    
    /**
     * The single instance; whichever of getInstance or getTestInstance runs first fixes its
     * testFlag for the life of the process.
     */
    private static AdminEngine ae = null;
    
    private static Version version = null;
    
    /**
     * Set by the constructor and never cleared, so it reports whether any instance has been built.
     */
    private static boolean instantiated = false;

	/**
	 * Set true by the first registerComponent call and never reset here.
	 */
	boolean registeredComponent = false;
    
    /**
     * Creates the instance lazily on first call; if getTestInstance ran first, this returns that
     * instance with testFlag still true.
     */
    public static AdminEngine getInstance(){
        if(ae == null){
            ae = new AdminEngine();
            ae.testFlag = false;
        }
        return ae;
    }
    
    public static boolean isInstantiated(){
        return instantiated;
    }
    
    // for test
    public static AdminEngine getTestInstance(){
        if(ae == null){
            ae = new AdminEngine();
            ae.testFlag = true;
        }
        return ae;
    }
    
    /**
     * class constructor.
     */
    private AdminEngine() {
        // Set before the rest of the constructor runs, so isInstantiated is true even if a later
        // step fails.
        instantiated =  true;
        authServer = new AuthAdminServer();
        loginTable = new LoginTable();
        version = Version.getInstance();
        try {
            // All registry helper methods at the end of the class go through this daemon; if
            // getInstance throws, the exception is only logged and xrd stays null.
            this.xrd = XmlRpcDaemon.getInstance();
        } catch (XmlRpcDaemonException xrde) {
            logger.fatal("This won't happen. -maintainer-", xrde);
        }
    }

    
    
    public String getVersion() {
        // Returns a fixed revision string; the configured version text comes from getVersionInfo
        // instead.
        return "$Id: AdminEngine.java,v 1.6 2008/10/30 06:14:13 devuser Exp $";
    }

    public String getVersionInfo(){
        return version.getVersion("version");
    }
    
    public boolean isInAlive(String userid){
        return loginTable.isInTable(userid);
    }
    
    public boolean keepAlive(String userid, byte[] credential){
        return loginTable.keepAlive(userid,credential);
    }
    
    public boolean loginAlive(String userid, byte[] credential, String isOld){
        return loginTable.loginAlive(userid, credential, isOld);
    }
    
    public boolean scanLogin(String userid){
        return loginTable.scanTable(userid);
    }
    
    public boolean isResetDaemon(String userid, byte[] Credential){
        return loginTable.isResetDaemon(userid, Credential);
    }
   
    
    public byte[] requestNonce(String adminid) throws RepositoryManagerException{
        return authServer.requestNonce(adminid);
    }
    
    /**
     * A user already in the login table gets an empty Vector and the auth server is not asked.
     * Otherwise a non-empty auth result gets loginTable.otherVector(userid) appended as its last
     * element; a null or empty result is returned unchanged.
     */
    public Vector auth(String userid, byte[] nonce, byte[] cntNonce) throws RepositoryManagerException{
        if(isInAlive(userid)) return new Vector(1); 	
        Vector resultVector = authServer.auth(userid, nonce, cntNonce);
        
        if(resultVector != null && resultVector.size() > 0){
            resultVector.add(loginTable.otherVector(userid));
        }
        return resultVector;                
    }
        
    
    /**
     * overriding abstract function of XmlRpcComponent
     * 
     * @return
     */
    protected boolean init() {

        // Status stays PREPARE while the helpers and hostname are set up and becomes OK only once
        // they are ready. Each helper is created only when still null, so calling init again keeps
        // the existing ones.
        status = STATUS_PREPARE;

        if(aerc == null){
            this.aerc = new AdminEngineRelatedConfig();
        }

        if(aeryh == null){
            this.aeryh = new AdminEngineRelatedYooHoo();
        }

        aeryh.initializeStart();

        // hostname must be set here before registerComponent runs, because makeNewComponentNames
        // looks up this host's configuration by it.
        hostname = ConfigHelper.getMyHostName();
        status = STATUS_OK;

        aeryh.initializeDone();

        return true;
    }

    /**
     * always true.
     * 
     * @return
     */
    protected boolean halt() {
        // Only the status changes; registered components stay loaded.
        status = STATUS_NONE;
        return true;
    }

    /**
     * packs master flag, id and status of each registered component
     * into one byte per component
     * 
     * @return
     */
    public byte[] getLocalASL(String urlHeader) {

        // Each component becomes one byte: bit 7 is the master flag, bits 2 to 6 the id and bits 0
        // to 1 the status. For a master RepositoryManager with id 5 and status 1 the byte is
        // (1<<7)|(5<<2)|1 = 128+20+1 = 149.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(20);

        StringBuffer sb = new StringBuffer();
        Iterator it = getAllRegisteredComponentNames().iterator();
        while (it.hasNext()) {
            String componentName = (String) it.next();
            XmlRpcComponent xrc;

            boolean isMaster = false;

            // The YooHoo component is never included in the list.
            if (componentName.equals("YooHoo")) {
                continue;
            }

            xrc = this.getComponent(componentName);
            // Only a RepositoryManager can set the master bit; every other component gets 0 there.
            if(xrc instanceof RepositoryManager) {
                RepositoryManager repositorymanager = (RepositoryManager) xrc;
                isMaster = repositorymanager.isMaster();
            }

            int master = 0;
            if(isMaster){
                master = 1;
            }
            
            int id = xrc.getID();
            int status = xrc.getStatus();
            int idAndStatus = 0;
            
            // Components with id 0 or less are left out. An id of 32 or more or a status of 4 or
            // more cannot fit in its bits, so it is logged and written as a 0 byte.
            if(id > 0){
                if(id<32 && status<4){
                    idAndStatus = (master<<7) | (id << 2) | status;
                } else {
                    logger.error("Bad Component : id="+id+", status="+status);
                }
                baos.write(idAndStatus);
            }
        }
        return baos.toByteArray();
    }

    /**
     * <pre>
     * suck out masterRM name
     * @return      masterRM name
     * @throws XmlRpcException XML RPC error
     * </pre>
     * 
     * @return master Repository Manager
     * @exception XmlRpcException
     * 							  XML-RPC error occurs.;
     */
    public String getmasterRM() throws XmlRpcException {
        return aeryh.getMasterRM();
    }

    /**
     * <pre>
     * suck out masterRM URL
     * @return      masterRM URL
     * @throws XmlRpcException XML RPC error
     * </pre>
     * 
     * @return
     * @throws XmlRpcException
     */
    public String getMasterRMUrl() throws XmlRpcException {
        return aeryh.getMasterRMUrl();
    }

    /**
     * <pre>
     * suck out slaveRM name
     * @return      slaveRM name
     * @throws XmlRpcException XML RPC error
     * </pre>
     * 
     * @return
     * @throws XmlRpcException
     */
    public String getSlaveRM() throws XmlRpcException {
        return aeryh.getSlaveRM();
    }

    /**
     * <pre>
     * suck out slaveRM URL 
     * @return      slaveRM URL
     * @throws XmlRpcException XML RPC error
     * </pre>
     * 
     * @return
     * @throws XmlRpcException
     */
    public String getSlaveRMUrl() throws XmlRpcException {
        return aeryh.getSlaveRMUrl();
    }

    public String getanyRM() throws XmlRpcException {
        return aeryh.getAnyRM();
    }

    public String getAnyRMUrl() throws XmlRpcException {
        return aeryh.getAnyRMUrl();
    }

    public Vector updateASL(String masterAEIP) throws XmlRpcException {
        // Passes the result through from the helper and logs the pair for tracing.
        Vector ret = aeryh.updateASL(masterAEIP);
        logger.debug("updateASL: " + masterAEIP + " ==> " + ret);
        return ret;
    }

    public String sayGASL(Vector gaslVec) {
        logger.debug("sayGASL [" + gaslVec.size() + "]");
        // The helper handles the vector first; the loop that follows only logs. Each element is
        // read as a Hashtable with the keys shown, and an entry with an empty host name is logged
        // whole.
        String ret = aeryh.sayGASL(gaslVec);
        for (int i = 0; i < gaslVec.size(); i++) {
            Hashtable ht = (Hashtable) gaslVec.get(i);
            String hostname = (String) ht.get("Host name");
            String componentInfo = (String) ht.get("component info");
            String hostIP = (String) ht.get("Host IP");
            Integer hostPort = (Integer) ht.get("Host port");
            if (hostname.length() == 0) {
                logger.debug("sayGASL: " + ht);
            } else {
                logger.debug("sayGASL: " + hostname + "|" + hostIP +
                        ":" + hostPort + "(" + componentInfo + ")");
            }
        }
        return ret;
    }

    /**
     * <pre>
     * getting port 
     * @return      
     * @throws XmlRpcException
     * </pre>
     * 
     * @return
     * @throws XmlRpcException
     */
    public int getPort() throws XmlRpcException {
        return aeryh.getPort();
    }

    /**
     * 각 컴포넌트의 생성과 파괴에 필요한 메소드들을 수행한다.
     * 
     */
    void registerComponent() {
        // On every call after the first, the last host element becomes oldComponents before
        // makeNewComponentNames replaces newComponents. On the first call oldComponents stays
        // null, so applyDifference makes no config-change resets.
        logger.debug("registerComponent");
        registeredComponent = true;
        if(newComponents != null) {
            oldComponents = newComponents;
        }

        Vector newComponentNames = makeNewComponentNames();
        applyDifference(newComponentNames);
    }

    /**
     * @return new match list
     */
    private Vector makeNewComponentNames() {

        // Names go in this order: essential components from configuration, Overseer when this
        // engine is master, then the child element names under this host's configuration element.
        Vector newComponentNames = new Vector(10,10);
        Element host;

        try {
            // If the essential list cannot be read, the failure is only logged and the steps below
            // still run.
            List essentialComponents = ConfigHelper.getEssentialComponents();
            int n = essentialComponents.size();
            for (int i = 0; i < n; i++) {
                String componentIdentifier = (String) essentialComponents.get(i);
                newComponentNames.add(essentialComponents.get(i));
            }
        } catch (Exception e) {
        	logger.warn(e);
        }

        // isMasterAE reads the YooHoo helper, so init must have run before this point.
        if (isMasterAE() == true)
            newComponentNames.add("Overseer");

        // 이 호스트에 설정된 컴포넌트들의 이름을 가져온다.
        try {
            // When this host is missing from the configuration, every component except AdminEngine
            // is unloaded and the list is returned without host components; newComponents then
            // keeps its previous element.
            host = ConfigHelper.getHost(hostname);
            ConfigHelper.prepareMyComponent();
            newComponents = host;
            Iterator components = host.getChildren().iterator();
            while(components.hasNext()){
                Element componentElement = (Element)components.next();
                String componentIdentifier = componentElement.getName();
                newComponentNames.add(componentIdentifier);
            }
        } catch(ConfigureException ce){
            logger.error("설정 파일에 이 호스트의 정보가 없습니다." +
                    " 이 호스트의 컴포넌트들을 전부 unload합니다.", ce);
            this.unregisterComponent();
        }

        return newComponentNames;
    }

    /**
     * Method unregisterComponent.
     */
    public void unregisterComponent() {
        // Unloads and unregisters every registered component except AdminEngine itself. The
        // seadmin reference is cleared when its component is unloaded, so getSeAdmin then returns
        // null.
        Set componentSet = this.getAllRegisteredComponentNames();
        Iterator iter = componentSet.iterator();
        while(iter.hasNext()){
            String componentIdentifier = (String)iter.next();
            if(componentIdentifier.equals("AdminEngine")){
                // AdminEngine 자신은 언로드하지 않는다.
            } else {
                XmlRpcComponent unloadComponent = this.getComponent(componentIdentifier);
                logger.debug(componentIdentifier +" 컴포넌트를 " + "unload합니다.");
                if(unloadComponent instanceof SeAdmin){
                    seadmin = null;
                }
                unloadComponent.unload();
                this.unRegisterComponent(componentIdentifier);
            }
        } //while
    }

    /**
     * Method applyDifference.
     * 
     * @param newComponentVec
     */
    private void applyDifference(Vector newComponentVec) {

        //
        // 새 목록에 없는 컴포넌트는 unload 한다.
        //
        Set newComponentSet = new HashSet(newComponentVec);
	    // All four sets are copies of the registry taken before anything changes, so later steps
	    // still see the old set while the registry is being changed.
	    Set oldComponentSet1 = new HashSet(getAllRegisteredComponentNames());
        Set oldComponentSet2 = new HashSet(getAllRegisteredComponentNames());
        Set oldComponentSet3 = new HashSet(getAllRegisteredComponentNames());
        Set intersection = new HashSet(getAllRegisteredComponentNames());

        // Removing the wanted names leaves only those to unload. Overseer, DirtManager and
        // DirtSubscriber are kept registered even when they are missing from the new list.
        oldComponentSet1.removeAll(newComponentVec);
        Iterator iter = oldComponentSet1.iterator();
        while(iter.hasNext()){
            String componentIdentifier = (String)iter.next();
            
            if( componentIdentifier.equals("Overseer")           ||
                    componentIdentifier.equals("DirtManager")  ||
                    componentIdentifier.equals("DirtSubscriber")){
                logger.debug(componentIdentifier + "must not unregistered");
                continue;
            }
            
            // The seadmin field is cleared by component name here, so getSeAdmin returns null
            // until a new SeAdmin is registered.
            if(componentIdentifier.equals("SeAdmin")){
                logger.debug("SeAdmin is unregistered");
                seadmin = null;
            }
            XmlRpcComponent unloadComponent =
                    this.getComponent(componentIdentifier);
            unloadComponent.unload();
            this.unRegisterComponent(componentIdentifier);
        }

        //
        // 이미 기존에 생성된 컴포넌트는 제외한다.
        //
        newComponentVec.removeAll(oldComponentSet2);

        String className = null;

        // The caller's vector has just lost every name that was already registered, so only new
        // names remain. Each one is built from the handler class that ConfigHelper gives for it; a
        // name with no handler class is skipped without a log entry.
        int n = newComponentVec.size();
        for (int i = 0; i < n; i++) {
            String componentIdentifier = (String) newComponentVec.elementAt(i);
            className = ConfigHelper.getHandlerClass(componentIdentifier);
            if(className != null){
                try {
                    // The handler class needs a public no-argument constructor; reflection
                    // failures land in the catch blocks below.
                    XmlRpcComponent newComponent = (XmlRpcComponent)Class.forName(
                            className).newInstance();
                    if(newComponent instanceof XmlRpcComponent){
                        logger.info("Nexess Component : " +
                                componentIdentifier + " added.");
                    } else {
                        logger.fatal("Unknown component class: " +
                                className);
                        continue;
                    }
                    if(newComponent instanceof SeAdmin){
                        logger.debug("SeAdmin is (re-)registered");
                        seadmin = (SeAdmin)newComponent;
                    }
                    // Name and reset happen before registration, so the daemon only ever holds a
                    // component that has been reset. A failure is logged and the loop goes on to
                    // the next name, so one bad class does not block the rest.
                    newComponent.setComponentName(componentIdentifier);
                    newComponent.reset();
                    this.registerComponent(componentIdentifier,
                            newComponent);
                } catch(ClassNotFoundException cnfe) {
                    logger.fatal("Class not found " +
                            className, cnfe);
                } catch(InstantiationException ie) {
                    logger.fatal("Instantiation Exception " +
                            className, ie);
                } catch(IllegalAccessException iae) {
                    logger.fatal("No access right " +
                            className, iae);
                } catch(ExceptionInInitializerError eiie){
                    logger.fatal("Unable to initialize " +
                            className, eiie);
                } catch (Exception e) {
                    logger.fatal("Failed to register " + className, e);
                }
            }
        } // for

        //
        // 기존과 새 목록에 모두 있는 컴포넌트 중 설정이 바뀐 것은 reset 한다.
        //
        if(!oldComponentSet3.equals(newComponentSet)){
            // Taking old minus new away from old leaves the names in both sets. For old {A,B,C}
            // and new {B,C,D}, oldComponentSet3 becomes {A} and intersection {B,C}; when the sets
            // are equal, intersection stays the whole old set.
            oldComponentSet3.removeAll(newComponentSet);
            intersection.removeAll(oldComponentSet3);
        }

        Iterator intersectionIter = intersection.iterator();
        while(intersectionIter.hasNext()){
            String componentIdentifier = (String)intersectionIter.next();
            // Resets need both host elements, so they start only from the second registerComponent
            // call. A kept name with no element under the new host element, such as an essential
            // component, is never reset here.
            if(this.oldComponents != null &&
                    this.newComponents != null){
                Element oldElement = getElement(this.oldComponents,
                        componentIdentifier);
                Element newElement = getElement(this.newComponents,
                        componentIdentifier);
                // A component is reset when its new element and old element differ by sameElement.
                if(newElement != null &&
                        ! sameElement(newElement, oldElement)){
                    logger.debug("Config change notification: " +
                            componentIdentifier + ".reset");
                    XmlRpcComponent resetComponent =
                        this.getComponent(componentIdentifier);
                    resetComponent.reset();
                }
            }
        }
    }

    /**
     * Method getElement.
     * 
     * @param superElement
     * @param identifier
     * @return Element
     */
    private Element getElement(Element superElement, String identifier){
        // Searches only the direct children and returns the first one whose name matches, or null
        // when there is none.
        List list = superElement.getChildren();

        int n = list.size();
        for (int i = 0; i < n; i++) {
            Element element = (Element) list.get(i);
            if (element.getName().equals(identifier)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Method sameElement.
     * @param element1
     * @param element2
     * @return boolean
     */
    public boolean sameElement(Element element1, Element element2) {
        // Attributes are matched by position and value only, and children by position with
        // recursion; names are not compared. So a="1" b="2" and b="1" a="2" count as the same,
        // while the same attributes in another order do not.
        List att1 = element1.getAttributes();
        List att2 = element2.getAttributes();

        int m = att1.size();
        if (m != att2.size()) {
            return false;
        }
        int i = 0, j = 0;
        for (j = 0; j < m; j++) {
            String attValue1 = ((Attribute) att1.get(j)).getValue();
            String attValue2 = ((Attribute) att2.get(j)).getValue();

            if (!attValue1.equals(attValue2)) {
                return false;
            }
        }

        List list1 = element1.getChildren();
        List list2 = element2.getChildren();

        if (list1.size() != list2.size()) {
            return false;
        }

        int n = list1.size();
        for (i = 0; i < n; i++) {
            Element subEle1 = (Element) list1.get(i);
            Element subEle2 = (Element) list2.get(i);

            if (!sameElement(subEle1, subEle2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * @return  getting the status
     */
    public int getStatus(int dummy) {
        // Returns the status field that init and halt set.
        return status;
    }

    /**
     * returns true if this AdminEngine is master.
     * 
     * @return boolean
     */
    public boolean isMasterAE() {
        // True only when the master IP string equals this engine's IP string.
        if (aeryh.getMasterAEIP().equals(aeryh.getThisAEIP())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * returns master's Url for xmlrpc.
     * 
     * @return String
     * @throws XmlRpcException
     */
    public String getMasterAEUrl() throws XmlRpcException {
        String aeIP = null;

        // With no master IP known yet, this engine's own IP is used.
        if (aeryh.getMasterAEIP() == null) {
            // During AEResource.xml is setting
            aeIP = aeryh.getThisAEIP();
        } else {
            aeIP = aeryh.getMasterAEIP();
        }

        // Each monitor entry is a list with the IP at index 0 and the port at index 2; the first
        // entry with a matching IP gives the URL.
        List monitorList = this.monitor();
        List compoList = null;
        String aeUrl = null;

        int n = monitorList.size();
        for (int i = 0; i < n; i++) {
            compoList = (List) monitorList.get(i);
            if (((String) compoList.get(0)).equals(aeIP)) {
                aeUrl = "http://" + aeIP + ":" + compoList.get(2);
                break;
            }
        }

        // When no monitor entry matches, the port comes from getPort instead.
        if(aeUrl == null){
            // in case that AdminEngine.xml is not yet registered.
            aeUrl = "http://" + aeIP + ":" + 
                    this.getPort();
        }

        return aeUrl;
    }

    /**
     * save configuration and publish it
     * @return true if succeeds
     * @param cfg configuration 
     */
    public boolean saveConfig(byte[] cfg) {
        // Saving and publishing are both done by the config helper; its result is returned as is.
        return aerc.saveConfig(cfg);
    }

    /**
     * save configuration
     * @return true if succeeds
     * @param cfg configuration
     */
    public boolean onlySaveConfig(byte[] cfg) {
        try {
            XmlRpcDaemon xrd = null;
            try {
                xrd = XmlRpcDaemon.getInstance();
            } catch (XmlRpcDaemonException xrde) {
                logger.fatal("This won't happen.", xrde);
            } 
            // An audit entry is written before saving. Any exception in this block is only logged,
            // and the save below still runs.
            Audit.info(EventType.SYSTEM,fillAuditLogMsg("Reload PlugIns"));
        } catch(Exception e){
            logger.error("[A] reloadPlugIn 실패");
        }
        return aerc.onlySaveConfig(cfg);
    }

    /**
     * published the saved Config if current master
     * You have to use saveConfig if you want to save and publish at the same
     * time
     * 
     * @return bytcode of configuration file
     * @throws IOException                       file I/O error
     */
    public byte[] publishConfig()
    throws IOException{
        return aerc.publishConfig();
    }

    /**
     * subscriber 각각에 xml 파일을 전송한다.
     * 
     * @param ret
     * @return boolean
     * @throws IOException
     * @throws XmlRpcException
     * @throws CommunicationException
     * @throws MalformedURLException
     */
    public boolean
    sendConfigToSub(byte[] ret)
            throws IOException,
            XmlRpcException,
            MalformedURLException, 
            CommunicationException{
        return aerc.sendConfigToSub(ret);
    }

    /**
     * returns servers' Information.
     * 
     * @return Vector
     * @throws XmlRpcException
     */
    public Vector monitorList() throws XmlRpcException {
        Vector nameList = this.aerc.monitorList();
        return nameList;
    }

    /**
     * Method restartComponent.
     * 
     * @param server server name
     * @param port port number
     * @param component component name
     * @return RUN SUCCESS/FAILURE
     */
    public Boolean restartComponent(String server, String port,
            String component)
    throws XmlRpcException,MalformedURLException {

        // A fresh client per call, mock or real by testFlag. The remote method is
        // "<component>.reset" with no parameters, and its reply is cast to Boolean.
        XmlRpcClient xrc = getXmlRpcClient("http://"+server+":"+port);

        try {
            Boolean result = (Boolean)
                    xrc.execute(component + ".reset",
                            ParameterVector.nullVector());
            return result;

        } catch (IOException ex) {
            // A communication failure is logged and rethrown as CommunicationException, so callers
            // see one exception type for an unreachable server.
            logger.warn("Attempt to restart "+server+":"+port+ " failed. " +
                    "due to XML-RPC communication failure. " +
                    "The server is probably down", ex);
            throw new CommunicationException("Attempt to restart "+server+":"+
                                             port+ " failed. " +
                                     "due to XML-RPC communication failure. " +
    	                             "The server is probably down");
        }
    }

    /**
     * This method actually gathers the info for the current status
     * 
     * @return a vector hash
     */
    public Vector monitor() throws XmlRpcException {
        Vector result;
        result = aeryh.monitor();
        return result;
    }

    /**
     * 
     * @param server
     * @return
     * @throws XmlRpcException
     */
    public Vector serverDetail(String server) throws XmlRpcException {

        // Gasl 구조체를 복사해둔다.
        Hashtable gaslClone = (Hashtable) aeryh.getGasl().clone();

        // gasl 에서 serveName 가 일치하는 서버정보가 있는지 본다
        Hashtable asl = (Hashtable) gaslClone.get(server);

        // 없으면 N/A 로 채운 vector를 넘겨준다.
        if(asl== null) {
            // A server missing from the copied GASL still gets the same four name and value pairs,
            // each value "N/A" apart from the server name.
            return new Vector(Arrays.asList( new Vector[]{
                new Vector(Arrays.asList(new String[]{ "server", server })),
                new Vector(Arrays.asList(new String[]{ "CPU",          "N/A" })),
                new Vector(Arrays.asList(new String[]{ "Number of CPUs","N/A" })),
                new Vector(Arrays.asList(new String[]{ "Memory",       "N/A" }))
                })
                      );
        }

        // Bytes become whole megabytes by integer division: 536870912 / 1048576 = 512, giving
        // "512MB"; anything below 1 MB gives 0 and shows as "N/A".
        int size      = ( (Number) asl.get("Memory total")).intValue();
        size /= 1048576;  // byte -> MB
        String sizeStr = null;

        if(size==0){
            sizeStr = "N/A";
        } else {
            sizeStr = Integer.toString(size) + "MB";
        }

        // The CPU count must be stored as an Integer; 0 shows as "N/A". The CPU row itself is
        // always "N/A", even for a known server.
        int countOfCpus = ( (Integer) asl.get("CPU num")).intValue();

        String countOfCpusStr;

        if( countOfCpus == 0 ){
            countOfCpusStr= "N/A";
        }else{
            countOfCpusStr= Integer.toString(countOfCpus);
        }

        return new Vector(Arrays.asList( new Vector[]{
                new Vector(Arrays.asList(new String[]{ "server", server })),
                new Vector(Arrays.asList(new String[]{ "CPU",          "N/A" })),
                new Vector(Arrays.asList(new String[]{ "Number of CPUs",countOfCpusStr })),
                new Vector(Arrays.asList(new String[]{ "Memory",       sizeStr }))
         })       );
    }

    SeAdmin getSeAdmin(){
        return seadmin;
    }
    
    /**
     * Returns the live table from the helper; serverDetail clones it before reading.
     */
    Hashtable getGasl() throws XmlRpcException{
        return aeryh.getGasl();
    }
    
    public YooHooInfo getYooHooInfo(){
        return aeryh.getYooHooInfo();
    }
  
    AdminEngineRelatedYooHoo getAdminEngineRelatedYooHoo(){
        return aeryh;
    }
    
    AdminEngineRelatedConfig getAdminEngineRelatedConfig(){
        return aerc;
    }
    
    
    /**
     * Builds a new client on each call; when testFlag is set no real network client is made.
     */
    XmlRpcClient getXmlRpcClient(String url) throws MalformedURLException{
        if(testFlag){
            return new MockXmlRpcClient(url);
        } else {
            return new XmlRpcClientLite(url);
        }
    }
    
    /**
     * 모든 서버와 그에 속한 컴포넌트의 리스트를 반환한다.
     * 
     * @return 모든 server들의 리스트. 각 서버는 (http://SERVER:PORT/rpc2
     *         ,[component1, component2, ....])
     */
    public Vector getAllNDNetworkData() {
        final Vector res = new Vector(2, 1);
        final YooHooInfo     yhInfo = this.getYooHooInfo();
        if( yhInfo==null ) {
            final Vector tvec = new Vector(1);
            return tvec;
        }
        final Vector servers = yhInfo.getServerList();
        for (int i = 0; i < servers.size(); i++) {
            final Vector aServerInfo    = new Vector(1);
            final Vector aComponentInfo = new Vector(12, 10);
    
            final ServerInfo si         = (ServerInfo) servers.get(i);
            aServerInfo.add("http://" +
                     si.servername +":" +   
                     si.port +"/rpc2");
    
            final Vector components = si.componentVec;
            for (int j = 0; j < components.size(); j++) {
                final NDComponentInfo ci = (NDComponentInfo) components.get(j);
                try {
                    final String identifier= ConfigHelper.getComponentIdentifier(ci.getId() );
                    aComponentInfo.add(identifier);
                } catch(ConfigureException ce){
                    logger.error(ce);
                }
            }
            aServerInfo.add(aComponentInfo);
            res.add(aServerInfo);
        }

        return res;
    }
    
    /**
     * KeyManager 에 이 AE가 MasterAE 인지 SlaveAE인지를 알려준다.
     * 
     * @param isMaster
     */
    public void instituteKeyManager(boolean isMaster) {
        // The registered KeyManager component is cast and told whether this engine is master.
        XmlRpcComponent compo = getComponent("KeyManager");
        KeyManager keymanager = (KeyManager) compo;
        keymanager.setIsMaster(isMaster);
    }
    
    /**
     * Garbage Collector 를 실행한다.
     */
    public Vector gc(){
        // Only asks the JVM to collect garbage and returns an empty Vector as the reply.
        System.gc();
        logger.info("### Garbage Collector execute.");
        return new Vector(1);
    }
    
    /**
     * Debug Message Toggle
     * 
     * @param type 0 is off, other are on
     * @return String
     */
    public String debugMode( int type ){
        // Zero turns debugging off; any other value, negative ones too, turns it on.
        boolean isDebug = (type == 0) ? false : true; 
        logger.info("### Debug Mode is [" + isDebug + "]");
        XmlRpc.setDebug(isDebug);
        return "SUCCESS: " + isDebug;
    }
    
    
    /**
     * These registry helpers pass straight through to the daemon from the constructor and share
     * its single registry.
     */
    private Set getAllRegisteredComponentNames(){
        return xrd.getAllRegisteredComponentNames();
    }

    private XmlRpcComponent getComponent(String cn){
        return (XmlRpcComponent)xrd.getComponent(cn);
    }

    private boolean isComponentRegistered(String cn){
        return xrd.isComponentRegistered(cn);
    }

    private void registerComponent(String cn, Object o){
        xrd.registerComponent(cn, o);
    }

    private void unRegisterComponent(String cn){
        xrd.unRegisterComponent(cn);
    }
    
    /**
     * Returns an empty string without reading or changing any state.
     */
    public String liveTest(){
        return "";
    }

}
