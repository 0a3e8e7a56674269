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
 * Admin Engine component of the ELL Access Manager. 엘엘 접근관리자의 Admin Engine
 * component
 * 
 * <p>
 * Registers and unloads components, authenticates administrators and serves
 * configuration and server status requests.
 * 
 * 
 */
public class AdminEngine extends XmlRpcComponent {

	private static Logger logger = Logger.getLogger(AdminEngine.class);

	private XmlRpcDaemon xrd = null;

	private SeAdmin seadmin = null;

	private AdminEngineRelatedConfig aerc = null;

	private AdminEngineRelatedYooHoo aeryh = null;

	private Element oldComponents, newComponents;

	private LoginTable loginTable;

	boolean testFlag = false;

	private AuthAdminServer authServer;

	private static AdminEngine ae;

	private static Version version;

	/**
	 * Instance of {@link AdminEngine AdminEngine}는 하나여야하므로 singleton pattern
	 * 구현
	 * 
	 * @return the sole instance of AdminEngine
	 */
	public static AdminEngine getInstance() {
		// testFlag is set only when the first instance is created. Whichever of getInstance or
		// getTestInstance runs first decides whether real or mock XML-RPC clients are used.
		if (ae == null) {
			ae = new AdminEngine();
			ae.testFlag = false;
		}
		return ae;
	}

	private static boolean instantiated = false;

	public static boolean isInstantiated() {
		return instantiated;
	}

	/**
	 * Instance of {@link AdminEngine AdminEngine}는 하나여야하므로 singleton pattern
	 * 구현
	 * test instance
	 * 
	 * @return the sole instance of AdminEngine
	 */
	public static AdminEngine getTestInstance() {
		if (ae == null) {
			ae = new AdminEngine();
			ae.testFlag = true;
		}
		return ae;
	}

	private AdminEngine() {

		instantiated = true;
		authServer = new AuthAdminServer();
		loginTable = new LoginTable();
		version  = Version.getInstance();
		try {
			// If the daemon cannot be obtained, xrd stays null and every registry call below
			// fails.
			xrd = XmlRpcDaemon.getInstance();
		} catch (XmlRpcDaemonException xrde) {
			logger.fatal("This won't happen. -builder-", xrde);
		}
	}

	/**
	 * Admin Engine의 소스코드 버전 반환
	 * 
	 * @return
	 */
	public String getVersion() {
		return "$Id: AdminEngine.java,v 1.1 2010/09/14 05:33:33 devuser Exp $";
	}

	/**
	 * Admin Engine의 버전 반환
	 * 
	 * @return
	 */
	public String getVersionInfo() {
		return version.getVersion("version");
	}

	/**
	 * 관리자 접속 여부 반환
	 * 
	 * @param adminid
	 * @return
	 */
	public boolean isInAlive(String adminid) {
		return loginTable.isInTable(adminid);
	}

	/**
	 * 관리자 접속 여부 갱신
	 * 
	 * @param adminid
	 * @param nonce
	 * @return
	 */
	public boolean keepAlive(String adminid, byte[] nonce) {

		return loginTable.keepAlive(adminid, nonce);
	}

	public boolean loginAlive(String adminid, byte[] nonce, String isAdmin)  {

		return loginTable.loginAlive(adminid, nonce, isAdmin);
	}

	public boolean scanLogin(String userid) {

		return loginTable.scanTable(userid);
	}

	public boolean isResetDaemon(String userid, byte[] nonce) {

		return loginTable.isResetDaemon(userid, nonce);
	}
	/**
	 * @param adminid
	 * @return
	 */
	public byte[] requestNonce(String adminid)
			throws RepositoryManagerException {
		return authServer.requestNonce(adminid);
	}

	/**
	 * @param adminid
	 * @param nonce_c
	 * @param cred_c
	 * @return
	 * @throws RepositoryManagerException
	 */
	public Vector auth(String adminid, byte[] nonce_c, byte[] cred_c)
			throws RepositoryManagerException {

		// An administrator who is already in the login table gets an empty vector, without the
		// credentials being checked.
		if (isInAlive(adminid)) {
			return new Vector<String>(1);
		}

		Vector result = authServer.auth(adminid, nonce_c, cred_c);

		// The login table's extra data is appended only after a successful, non-empty
		// authentication.
		if (result != null && result.size() > 0) {
			result.add(loginTable.otherVector(adminid));
		}
		return result;
	}

	protected boolean init() {

		// aerc, aeryh가 이미 있다면 새로 만들지 않는다.
		status = 1;
				
		if (aerc == null) {
			aerc = new AdminEngineRelatedConfig();
		}

		if (aeryh == null) {
			aeryh = new AdminEngineRelatedYooHoo();
		}

		aeryh.initializeStart();

		hostname = ConfigHelper.getMyHostName();

		status = 2;

		aeryh.initializeDone();

		return true;
	}

	protected boolean halt() {
		status = 0;
		return true;
	}

	/**
	 * ASL을 바이트 배열로 변환시켜 반환한다. 1 바이트를 사용하여 각 component별로 정보를
	 * 조합하여 표현. 구체적인 내역은 다음과 같다. - Component status code (0-3 / 2 bits)
	 * - Component identification code (1-31 / 5 bits) - Is
	 * Master? Flag for RepositoryManager (1 bit)
	 * 
	 * @return ASL을 바이트 배열로 변환시켜 만든 바이트 배열
	 */
	public byte[] getLocalASL(String dummy) {
		// Returns one byte per registered component that passes the checks below, in the order the
		// daemon's name set iterates.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(20);
		StringBuffer sbDebug = new StringBuffer();

		XmlRpcComponent xrc;
		Iterator it = getAllRegisteredComponentNames().iterator();

		while (it.hasNext()) {
			String componentName = (String) it.next();
			boolean isMaster = false;

			// YooHoo is left out of the local ASL entirely.
			if (componentName.equals("YooHoo"))
				continue;

			xrc = getComponent(componentName);

			if (xrc instanceof RepositoryManager) {
				RepositoryManager repositorymanager = (RepositoryManager) xrc;
				isMaster = repositorymanager.isMaster();
			}

			int master = 0;
			if (isMaster) {
				master = 1;
			}

			int id = xrc.getID();
			int status = xrc.getStatus();
			int idAndStatus = 0;

			// Components with a non-positive id produce no byte at all.
			if (id <= 0)
				continue;

			// Values outside these ranges would spill into the neighbouring bit fields, so they
			// are not packed. Such a component is still written, as a zero byte.
			if (id < 32 && status < 4) {

				// Packs one component into one byte: bit 7 is the master flag, bits 2 to 6 the id
				// (1 to 31) and bits 0 to 1 the status (0 to 3). For example, id 5, status 2 on a
				// master gives 128 | 20 | 2 = 150.
				idAndStatus = (master << 7) | (id << 2) | status;

			} else
				logger.error("Bad Component : id=" + id + ", status="
						+ status);

			baos.write(idAndStatus);
		}

		return baos.toByteArray();
	}

	/**
	 * 마스터 엘엘 서버를 반환한다.
	 * 
	 * @return master ELL
	 */
	public String getmasterRM() throws XmlRpcException {
		return aeryh.getMasterRM();
	}

	/**
	 * 마스터 엘엘 서버의 XML-RPC URL를 반환한다.
	 * 
	 * @return URL of master ELL
	 */
	public String getMasterRMUrl() throws XmlRpcException {
		return aeryh.getMasterRMUrl();
	}

	/**
	 * 읽기 전용 접속을 위한 서브 엘엘를 반환한다.
	 * 
	 * @return sub ELL
	 */
	public String getSlaveRM() throws XmlRpcException {
		return aeryh.getSlaveRM();
	}

	/**
	 * 읽기 전용 접속을 위한 서브 엘엘 서버의 XML-RPC URL를 반환한다.
	 * 
	 * @return URL of sub ELL
	 */
	public String getSlaveRMUrl() throws XmlRpcException {
		return aeryh.getSlaveRMUrl();
	}

	/**
	 * 아무 접속 가능한 엘엘를 반환한다.
	 * 
	 */
	public String getanyRM() throws XmlRpcException {
		return aeryh.getAnyRM();
	}

	public String getAnyRMUrl() throws XmlRpcException {
		return aeryh.getAnyRMUrl();
	}

	public Vector updateASL(String masterAEIP) throws XmlRpcException {
		Vector ret = aeryh.updateASL(masterAEIP);
		logger.debug("updateASL: " + masterAEIP + " ==> " + ret);
		return ret;
	}

	public String sayGASL(Vector gaslVec) {
		logger.debug("sayGASL [" + gaslVec.size() + "]");

		String ret = aeryh.sayGASL(gaslVec);

		for (int i = 0; i < gaslVec.size(); i++) {
			Hashtable ht = (Hashtable) gaslVec.get(i);
			String hostname = (String) ht.get("Host name");
			String componentInfo = (String) ht.get("component info");
			String hostIP = (String) ht.get("Host IP");
			Integer hostPort = (Integer) ht.get("Host port");

			// hostname이 비어 있는 경우 Hashtable 전체를 출력
			if (hostname.length() == 0) {
				logger.debug("sayGASL: " + ht);
			} else {
				logger.debug("sayGASL: " + hostname + "|" + hostIP + ":"
						+ hostPort + "(" + componentInfo + ")");
			}
		}

		return ret;
	}

	public int getPort() throws XmlRpcException {
		return aeryh.getPort();
	}

	/**
	 * 컴포넌트들을 등록한다. 'Essential Component' 그룹과 해당 hostname으로 config를 읽어
	 * naming space를 구성한다.
	 * 
	 */

	boolean registeredComponent = false;

	void registerComponent() {
		logger.debug("registerComponent");

		registeredComponent = true;

		// The previous host element must be saved before makeNewComponentNames replaces
		// newComponents, or applyDifference would compare the new config with itself.
		if (newComponents != null) {
			oldComponents = newComponents;
		}

		Vector newComponentNames = makeNewComponentNames();
		applyDifference(newComponentNames);

	}
	
	private Vector makeNewComponentNames() {

		String componentIdentifier;
		Vector newComponentNames = new Vector(10, 10);

		try {
			// If the essential list cannot be read, the error is logged and only Overseer and the
			// host's own components are considered.
			List essentialComponents = ConfigHelper.getEssentialComponents();
			int n = essentialComponents.size();
			for (int i = 0; i < n; i++) {
				componentIdentifier = (String) essentialComponents.get(i);
				newComponentNames.add(essentialComponents.get(i));
			}
		} catch (Exception e) {
			logger.warn(e);
		}

		// Master AE에서는 Overseer를 추가한다.
		if (isMasterAE()) {
			newComponentNames.add("Overseer");
		}

		// 이 호스트의 컴포넌트 목록을 설정에서 읽는다.
		try {
			Element host = ConfigHelper.getHost(hostname);
			ConfigHelper.prepareMyComponent();
			newComponents = host;

			List components = host.getChildren();
			Iterator iter = components.iterator();
			while (iter.hasNext()) {
				Element component = (Element) iter.next();
				String componentIdentifier2= component.getName();
				newComponentNames.add(componentIdentifier2);
			}
		} catch (ConfigureException ce) {
			// When this host is missing from the config, every component except AdminEngine is
			// unloaded first. The returned list still holds the essential names, so
			// applyDifference loads them again.
			logger.error("설정 파일에 이 호스트의 정보가 없습니다. 이 호스트의 컴포넌트들을 전부 unload합니다.", ce);
			unregisterComponent();
		}
		
		return newComponentNames;
	}

	/**
	 * Unloads and unregisters all the components except AdminEngine.
	 * 
	 */
	public void unregisterComponent() {
		// AdminEngine is kept so this component stays reachable after the unload.
		Set componentSet = getAllRegisteredComponentNames();
		Iterator iter = componentSet.iterator();
		XmlRpcComponent unloadComponent;

		while (iter.hasNext()) {
			String componentIdentifier = (String) iter.next();
			if (!componentIdentifier.equals("AdminEngine")) {
				unloadComponent = getComponent(componentIdentifier);
				logger.debug(componentIdentifier + " 컴포넌트를 unload합니다.");
				if (unloadComponent instanceof SeAdmin)
					seadmin = null;
				unloadComponent.unload();
				unRegisterComponent(componentIdentifier);
			}
		}
	}

	/**
	 * Loads and resets components and abandons unused ones.
	 * 
	 * @param newComponentVec
	 *            new component names Vector originated from *.conf file
	 */
	private void applyDifference(Vector newComponentVec) {
		// Three copies of the registered names are taken because each one is changed by removeAll.
		// All of them hold the names registered before any unload or load in this call.
		Set newComponentSet = new HashSet(newComponentVec);
		Set oldComponentSet1 = new HashSet(getAllRegisteredComponentNames());
		Set oldComponentSet2 = new HashSet(getAllRegisteredComponentNames());
		Set oldComponentSet3 = new HashSet(getAllRegisteredComponentNames());
		Set intersection = new HashSet(getAllRegisteredComponentNames());
		// oldComponentSet1 becomes the components that are registered but no longer configured.
		// These are the ones to unload.
		oldComponentSet1.removeAll(newComponentVec);

		// - Unload unused component.
		XmlRpcComponent unloadComponent;
		Iterator iter = oldComponentSet1.iterator();
		while (iter.hasNext()) {
			String componentIdentifier = (String) iter.next();

			// Overseer, DirtManager and DirtSubscriber are never unloaded here, even when the new
			// config leaves them out.
			if (componentIdentifier.equals("Overseer")) {
				logger.debug(componentIdentifier + "must not unregistered");
			} else if (componentIdentifier.equals("DirtManager")) {
				logger.debug(componentIdentifier + "must not unregistered");
			} else if (componentIdentifier.equals("DirtSubscriber")) {
				logger.debug(componentIdentifier + "must not unregistered");
			} else if (componentIdentifier.equals("SeAdmin")) {
				// unload하기 전에 SeAdmin 인스턴스를 초기화한다.
				logger.debug("SeAdmin is unregistered");
				// The SeAdmin reference is cleared before unloading, so getSeAdmin never hands out
				// an unloaded instance.
				seadmin = null;
				unloadComponent = getComponent(componentIdentifier);
				unloadComponent.unload();
				unRegisterComponent(componentIdentifier);
			} else {
				unloadComponent = getComponent(componentIdentifier);
				unloadComponent.unload();
				unRegisterComponent(componentIdentifier);
			}
		}

		// - Load newly added component.
		newComponentVec.removeAll(oldComponentSet2);
		XmlRpcComponent newComponent;
		String className = null;
		int n = newComponentVec.size();
		for (int i = 0; i < n; i++) {
			String componentIdentifier = (String) newComponentVec
					.elementAt(i);

			className = ConfigHelper.getHandlerClass(componentIdentifier);
			// A name with no handler class is skipped without a log entry.
			if (className != null) {
				try {
					newComponent = (XmlRpcComponent) Class
							.forName(className).newInstance();
					if (newComponent instanceof XmlRpcComponent) {
						logger.info("Nexess Component : "
								+ componentIdentifier + " added.");
						// SeAdmin 인스턴스를 보관한다.
						if (newComponent instanceof SeAdmin) {
							logger.debug("SeAdmin is (re-)registered");
							seadmin = (SeAdmin) newComponent;
						}

						newComponent.setComponentName(componentIdentifier);
						// Each new component is named and reset before it is registered with the
						// daemon, so it is configured before it becomes reachable.
						newComponent.reset();
						registerComponent(componentIdentifier, newComponent);
					} else {
						logger.fatal("Unknown component class: " + className);
					}
				} catch (ClassNotFoundException cnfe) {
					logger.fatal("Class not found " + className, cnfe);
				} catch (InstantiationException ie) {
					logger.fatal("Instantiation Exception " + className, ie);
				} catch (IllegalAccessException iae) {
					logger.fatal("No access right " + className, iae);
				} catch (ExceptionInInitializerError eiie) {
					logger.fatal("Unable to initialize " + className, eiie);
				} catch(Exception e) {
					logger.fatal("Failed to register " + className, e);
				}
			}
		}

		// - Reset components with new config.
		if (!oldComponentSet3.equals(newComponentSet)) {
			oldComponentSet3.removeAll(newComponentSet);
			intersection.removeAll(oldComponentSet3);
		}
		Iterator iter2 = intersection.iterator();
		Element oldElement, newElement;
		while (iter2.hasNext()) {
			String componentIdentifier = (String) iter2.next();
			// On the first registration there is no previous host element, so nothing is compared
			// or reset.
			if (oldComponents == null || newComponents == null)
				continue;
			oldElement = getElement(oldComponents, componentIdentifier);
			newElement = getElement(newComponents, componentIdentifier);
			// Components without their own element under the host, such as essential ones, are not
			// reset on config change.
			if (newElement == null)
				continue;
			if (!sameElement(newElement, oldElement)) {
				logger.debug("Config change notification: "
						+ componentIdentifier + ".reset");
				XmlRpcComponent resetComponent = getComponent(componentIdentifier);
				resetComponent.reset();
			}
		}

	}

	/**
	 * @param superElement
	 * @param identifier
	 * @return
	 */
	private Element getElement(Element superElement, String identifier) {
		List list = superElement.getChildren();
		int n = list.size();
		for (int i = 0; i < n; i++) {
			Element e = (Element) list.get(i);
			if (e.getName().equals(identifier)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Determines whether two given JDOM elements are the same.
	 * 
	 * @param element1
	 *            A JDOM Element
	 * @param element2
	 *            A JDOM Element
	 * @return true, if element1 is same as element2
	 */
	public boolean sameElement(Element element1, Element element2) {

		// 1. values of attributes should be same.
		List att1 = element1.getAttributes();
		List att2 = element2.getAttributes();
		String attValue1, attValue2;

		// Only attribute values and child elements are compared, both by position. Element names,
		// attribute names and text are not compared, so reordered attributes or children count as
		// a change.
		if (att1.size() != att2.size()) {
			return false;
		}

		int m = att1.size();
		for (int j = 0; j < m; j++) {
			attValue1 = ((Attribute) att1.get(j)).getValue();
			attValue2 = ((Attribute) att2.get(j)).getValue();
			if (!attValue1.equals(attValue2)) {
				return false;
			}
		}

		List list1 = element1.getChildren();
		List list2 = element2.getChildren();
		Element subEle1, subEle2;

		if (list1.size() != list2.size()) {
			return false;
		}

		int n = list1.size();
		for (int i = 0; i < n; i++) {
			subEle1 = (Element) list1.get(i);
			subEle2 = (Element) list2.get(i);
			// recursively compare children of elements.
			if (!sameElement(subEle1, subEle2)) {
				return false;
			}
		}

		return true;
	}

	public int getStatus(int dummy) {
		return status;
	}

	/**
	 * 이 에이전트가 마스터 에이전트인지 반환한다.
	 * 
	 * @return boolean
	 */
	public boolean isMasterAE() {

		// This agent is master only when the master IP reported by YooHoo equals its own IP.
		if (aeryh.getMasterAEIP().equals(aeryh.getThisAEIP()))
			return true;
		else
			return false;
	}

	/**
	 * 마스터 에이전트의 URL을 반환한다. 마스터 에이전트의 IP를 알 수 없으면 이 에이전트의 IP를
	 * 사용한다.
	 * 
	 * @return Url of the master agent
	 */
	public String getMasterAEUrl() throws XmlRpcException {

		String aeIP = null;
		if (aeryh.getMasterAEIP() == null) {
			aeIP = aeryh.getThisAEIP();
		} else {
			aeIP = aeryh.getMasterAEIP();
		}

		List monitorList = monitor();
		List compoList = null;
		String aeUrl = null;
		int n = monitorList.size();

		for (int i = 0; i < n; i++) {

			compoList = (List) monitorList.get(i);
			// Each monitor row holds the IP at index 0 and the port at index 2.
			if (((String) compoList.get(0)).equals(aeIP)) {
				aeUrl = "http://" + aeIP + ":" + compoList.get(2);
				break;
			}
		}

		// 포트 넘버를 알 수 없는 경우
		if (aeUrl == null) {
			// When the master does not appear in the monitor list, this agent's own port is
			// assumed.
			aeUrl = "http://" + aeIP + ":" + getPort();
		}

		return aeUrl;
	}

	/**
	 * 클라이언트로부터 받은 설정을 저장한다.
	 * 
	 * @param config
	 *            newly received application configuration
	 * @return true if all data is saved
	 */
	public boolean saveConfig(byte[] config) {
		return aerc.saveConfig(config);
	}

	public boolean onlySaveConfig(byte[] config){

		try{
			XmlRpcDaemon xrd = null;
			try {
			xrd = XmlRpcDaemon.getInstance();
			} catch (XmlRpcDaemonException xrde) {
				logger.fatal("This won't happen.", xrde);
			}
	
			// The audit entry is written before saving. A failure in auditing is logged and does
			// not stop the save.
			Audit.info(EventType.SYSTEM, fillAuditLogMsg("Reload PlugIns"));
			
		}catch(Exception e){
			logger.error("[A] reloadPlugIn 실패");
		}
		
		return aerc.onlySaveConfig(config);
			
	}
	
	/**
	 * 현재의 설정을 발행한다.
	 * 
	 * @return 현재 설정 데이터
	 */
	public byte[] publishConfig() throws IOException {

		return aerc.publishConfig();
	}

	/**
	 * 하위 접근 관리자 서버에게 설정 파일을 전달
	 * 
	 * @param ret
	 * 
	 */
	public boolean sendConfigToSub(byte[] ret) throws IOException,
			XmlRpcException, MalformedURLException, CommunicationException {

		return aerc.sendConfigToSub(ret);
	}

	/**
	 * @return 접근 관리자 서버를 구동시키고 있는 호스트들의 목록
	 * @throws XmlRpcException
	 */
	public Vector monitorList() throws XmlRpcException {
		Vector nameList = aerc.monitorList();
		return nameList;
	}

	/**
	 * 접근관리자 컴포넌트를 reset한다.
	 * 
	 * @param server
	 *            server ip
	 * @param port
	 *            server port
	 * @param component
	 *            reset할 컴포넌트 명
	 * @return reset 호출 결과
	 */
	public Boolean restartComponent(String server, String port,
			String component) throws XmlRpcException, MalformedURLException {
		XmlRpcClient xrc = getXmlRpcClient("http://" + server + ":" + port);
		try {
			// Calls "<component>.reset" on the remote server with no parameters. A communication
			// failure is rethrown as CommunicationException.
			Boolean result = (Boolean) xrc.execute(component + ".reset",
					ParameterVector.nullVector());
			return result;
		} catch (IOException ex) {
			logger.warn("Attempt to restart " + server + ":" + port
					+ " failed. due to XML-RPC communication failure. "
					+ "The server is probably down", ex);
			throw new CommunicationException("Attempt to restart " + server
					+ ":" + port + " failed. "
					+ "due to XML-RPC communication failure. The server is "
					+ "probably down");
		}
	}

	/**
	 * YooHoo의 모니터링 목록을 반환한다.
	 * 
	 * @return
	 */
	public Vector monitor() throws XmlRpcException {
		Vector result = aeryh.monitor();
		return result;
	}

	/**
	 * GASL에서 해당 서버의 세부 정보를 뽑아서 반환한다.
	 * 
	 * @return
	 */
	public Vector serverDetail(String server) throws XmlRpcException {

		// The lookup works on a copy of the GASL table, so changes made during the call do not
		// affect it. Hashtable.clone copies only the top level.
		Hashtable gaslClone = (Hashtable) aeryh.getGasl().clone();
		Hashtable asl = (Hashtable) gaslClone.get(server);

		// An unknown server still gets the same four rows, filled with N/A.
		if (asl == null)
			return new Vector(Arrays.asList((new Vector[] {
					new Vector(Arrays.asList(new String[] { "server", server })),
					new Vector(Arrays.asList(new String[] { "CPU", "N/A" })),
					new Vector(Arrays.asList(new String[] { "Number of CPUs",
							"N/A" })),
					new Vector(Arrays.asList(new String[] { "Memory", "N/A" })) })));

		int size = ((Integer) asl.get("Memory total")).intValue();
		// "Memory total" is in bytes. For example, 536870912 gives 512MB; anything under 1 MB
		// rounds to 0 and is shown as N/A.
		size = size / (1024 * 1024); // 1메가로 나누고
		String sizeStr = null;
		if (size == 0)
			sizeStr = "N/A";
		else
			sizeStr = Integer.toString(size) + "MB";

		int countOfCpus = ((Integer) asl.get("CPU num")).intValue();
		String countOfCpusStr;
		if (countOfCpus == 0)
			countOfCpusStr = "N/A";
		else
			countOfCpusStr = Integer.toString(countOfCpus);

		// The CPU row is always N/A. A CPU count of 0 is also shown as N/A.
		return new Vector(Arrays.asList((new Vector[] {
				new Vector(Arrays.asList(new String[] { "server", server })),
				new Vector(Arrays.asList(new String[] { "CPU", "N/A" })),
				new Vector(Arrays.asList(new String[] { "Number of CPUs",
						countOfCpusStr })),
				new Vector(Arrays.asList(new String[] { "Memory", sizeStr })) })));

	}

	SeAdmin getSeAdmin() {
		return seadmin;
	}

	Hashtable getGasl() throws XmlRpcException {
		return aeryh.getGasl();
	}

	public YooHooInfo getYooHooInfo() {
		return aeryh.getYooHooInfo();
	}

	AdminEngineRelatedYooHoo getAdminEngineRelatedYooHoo() {
		return aeryh;
	}

	AdminEngineRelatedConfig getAdminEngineRelatedConfig() {
		return aerc;
	}

	XmlRpcClient getXmlRpcClient(String url) throws MalformedURLException {

		// Test instances never open real network connections.
		if (testFlag) {
			return new MockXmlRpcClient(url);
		} else {
			return new XmlRpcClientLite(url);
		}

	}

	public Vector getAllNDNetworkData() {

		Vector res = new Vector(2, 1);
		YooHooInfo yhInfo = getYooHooInfo();

		// When YooHoo information is not available, an empty vector is returned.
		if (yhInfo == null)
			return new Vector(1);

		Vector servers = yhInfo.getServerList();

		for (int i = 0; i < servers.size(); i++) {
			Vector aServerInfo = new Vector(1);
			Vector aComponentInfo = new Vector(12, 10);

			ServerInfo si = (ServerInfo) servers.get(i);
			aServerInfo.add("http://" + si.servername + ":" + si.port + "/rpc2");

			Vector components = si.componentVec;

			for (int j = 0; j < components.size(); j++) {
				NDComponentInfo ci = (NDComponentInfo) components.get(j);
				try {
					String identifier = ConfigHelper.getComponentIdentifier(ci
							.getId());
					aComponentInfo.add(identifier);
				} catch (ConfigureException ce) {
					logger.error(ce);
				}
			}

			aServerInfo.add(aComponentInfo);
			res.add(aServerInfo);
		}
		return res;
	}

	public void instituteKeyManager(boolean isMaster) {
		XmlRpcComponent compo = getComponent("KeyManager");
		KeyManager keymanager = (KeyManager) compo;
		keymanager.setIsMaster(isMaster);
	}

	public Vector gc() {
		System.gc();
		logger.info("### Garbage Collector execute.");
		return new Vector(1);
	}

	public String debugMode(int type) {
		// Any non-zero type turns debug on.
		boolean isDebug = (0 == type) ? false : true;
		logger.info("### Debug Mode is [" + isDebug + "]");

		XmlRpc.setDebug(isDebug);

		return "SUCCESS: " + isDebug;
	}

	private Set getAllRegisteredComponentNames() {
		return xrd.getAllRegisteredComponentNames();
	}

	private XmlRpcComponent getComponent(String cn) {
		return (XmlRpcComponent) xrd.getComponent(cn);
	}

	private boolean isComponentRegistered(String cn) {
		return xrd.isComponentRegistered(cn);
	}

	private void registerComponent(String cn, Object o) {
		xrd.registerComponent(cn, o);
	}

	private void unRegisterComponent(String cn) {
		xrd.unRegisterComponent(cn);
	}
	
	public String liveTest(){
		return "";
	}
	

	
}
