package com.lordara.eam.adminengine;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.config.Configure;
import com.lordara.eam.config.ConfigureException;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.config.XmlConfigure;
import com.lordara.eam.overseer.Overseer;
import com.lordara.eam.pluginmanager.PlugInManager;
import com.lordara.eam.seadmin.SeAdmin;
import com.lordara.eam.xmlrpc.XmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;
import com.lordara.eam.xmlrpc.XmlRpcDaemonException;
import com.lordara.eam.xmlrpc.XmlRpcException;
import com.lordara.eam.yoohoo.YooHoo;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * AdminEngine Class 에서 한가지 분문인 config와 관련된 method들 입니다.
 * @see AdminEngine, AdminEngineRelatedYooHoo 
 */
class AdminEngineRelatedConfig {
	private static Logger	logger = Logger.getLogger(AdminEngineRelatedConfig.class);
	
	/**
	 * 설정의 MonitoringViewComponent 목록
	 */
	private static Vector	monitoringViewComponents;
	 
	/**
	 * 모니터링 대상 컴포넌트 목록을 반환한다. 아직 없으면 새로 만든다.
	 * @return Vector monitoringViewComponents 설정되어 있는 Vector를 반환(Vector안에 Vector)
	 */	
	public Vector monitorList() throws XmlRpcException{
		// makeMonitoringViewComponents replaces this field with a new Vector, so a reference
		// returned earlier does not see later rebuilds.
		if(monitoringViewComponents == null) makeMonitoringViewComponents();
		return monitoringViewComponents;
	}
	
	/**
	 * AE.saveConfig 메소드 랩퍼
	 * 입력된 값과 이전 값을 비교해서 첫번째 boolean값에 따라서, 두번째 boolean값에 따라서 부가 서비스로 분기한다.
	 * @param config 새롭게 바뀔 nexess.xml의 전체 정보
	 * @return true 바뀌었음
	 * @return false 바뀌지 않았음
	 */
	public boolean saveConfig(byte[] config) {
			logger.debug("saveConfig");
			
			// In test mode nothing is written or forwarded, yet true reports a change.
			if ( AdminEngine.getInstance().testFlag ) {
				logger.debug("Test mode saveConfig does nothing....");
				return true;
			}
			
			// False means unchanged, unparseable or unwritable, and in every such case nothing is
			// sent to other servers.
			boolean s2s = onlySaveConfig(config);
			
			// 바뀌었고 Master 이면 다른 서버에도 전달
			if (s2s == false) {
				return false;
			} else {
				// Only the master forwards. Sub servers are reached through onlySaveConfig
				// directly, so they never forward again.
				if (AdminEngine.getInstance().isMasterAE()) {
					try {
						// Send errors are only printed. The local save has already happened, so
						// true is still returned.
						sendConfigToSub(config);
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} catch (XmlRpcException xe) {
						xe.printStackTrace();
					}
				}
				return true;
			}
	}
	
	/**
	 * saveToFile 현재 config정보이 바뀌었다면 바뀐 정보를  nexess.xml에 저장한다
	 * @param config 새롭게 바뀔 nexess.xml의 전체 정보 
	 */
	private void saveToFile(byte[] config) throws IOException{
		FileOutputStream fo = new FileOutputStream(ConfigureFactory.DEFAULT_NEXESS_FILE);
		fo.write(config);
		fo.close();
	}
	
	/**
	 * 현재 config정보와 입력된 값을 비교해서 자신의 컨피그 값을 바꾼다.
	 * 또한 필요한 부가 서비스인 MonitoringViewComponent를 만들어주는 역핟을 한다.
	 * @param config 새롭게 바뀔 nexess.xml의 전체 정보
	 * @return true 바뀌었음
	 * @return false 바뀌지 않았음
	 * @see com.lordara.eam.config.ConfigureFactory#getConfigure(int i)
	 * @see com.lordara.eam.config.ConfigureFactory#initFactoryFromInputStream
	 * @see com.lordara.eam.config.ConfigureFactory#setNexessConfigure(Configure nc)
	 */
	public boolean onlySaveConfig(byte[] config) {
		logger.debug("onlySaveConfig");

		ByteArrayInputStream baos = new ByteArrayInputStream(config);
		try {
			// 한번만 Factory를 읽는다.
			if ( !ConfigureFactory.isInitFactoryInputStreamCalled() ) {
				InputStream is = null;
				try {
					is = new FileInputStream(ConfigureFactory.DEFAULT_NEXESS_FILE);
				} catch (FileNotFoundException nofile) {
					// no config file yet; use the given configuration
				}

				if (is != null) {
					ConfigureFactory.initFactoryFromInputStream(is);
				} else {
					// ConfigureFactory의 정보 reloading
					ConfigureFactory.initFactoryFromInputStream(baos);
				}
			}

			// 현재 Configure 정보를 byte[]로 가져옴
			byte[] prevConfig = null;
			FileOutputStream fo = null;

			// Index 1 is the same configure publishConfig returns, so the comparison is against
			// what this server publishes.
			Configure nc = ConfigureFactory.getConfigure(1);

			try {
				ConfigHelper.prepareMyComponent();
			} catch (ConfigureException ce) {
				logger.error("prepare error", ce);
			}

			prevConfig = nc.toByteArray();

			logger.debug("old config length : " + prevConfig.length);
			logger.debug("new config length : " + config.length);
			
			boolean isChanged = true;
			// The comparison is byte for byte, so any difference in whitespace or attribute order
			// counts as a change.
			if (Arrays.equals(config, prevConfig)) {
				isChanged = false;
				// config 내용이 같지만 registered comontent 가 되지 않았다면 register
				if (AdminEngine.getInstance().registeredComponent == false) {
					logger.debug("registeredComponent 변수에 의해 register");
					AdminEngine.getInstance().registerComponent();
					// Returns before the reload steps below, yet true still makes saveConfig
					// forward the config.
					return true;
				} else {
					logger.debug("nexess.xml이 동일하므로 그대로 둔다");
					return false;
				}
			}
			
			if (isChanged) {
				// nexess XML 파일 백업
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH'H'mm'M'");
				java.util.Date current = new java.util.Date();
				String dateName = ConfigureFactory.getHomeDir() + "/config/" + "nexess_" + formatter.format(current) + ".xml.bak"; 
				fo = new FileOutputStream(dateName);
				fo.write(prevConfig);
				fo.close();
				logger.info("nexess.xml 백업 생성 : " + dateName);

				// nexess.xml save to Configure
				saveToFile(config);

				InputStream is = new ByteArrayInputStream(config);

				if (is != null) {
					try {
						ConfigureFactory.setNexessConfigure(new XmlConfigure(is));
					} catch (JDOMException joe) {
						joe.printStackTrace();
						// Only the file is restored; the in-memory configure is untouched because
						// setNexessConfigure never ran.
						saveToFile(prevConfig);
						return false;
					}
	
				}
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			return false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}

		// update YooHoo
		XmlRpcDaemon xrd = null;
		try {
			xrd = XmlRpcDaemon.getInstance();
		} catch (XmlRpcDaemonException xrde) {
			// 여기에는 올 수 없다
			logger.fatal("This won't happen.", xrde);
		}
		// Order after a change: YooHoo reload, then Overseer notice (master only), then monitoring
		// list, SeAdmin and plug-ins. Registering and setStatus(2) come last.
		YooHoo yh = (YooHoo) xrd.getComponent("YooHoo");
		yh.reloadConfig();

		if (AdminEngine.getInstance().isMasterAE()) {
			Set s = xrd.getAllRegisteredComponentNames();

			logger.debug("Current Component Names: " + s);		
			
			// Only Overseer and SeAdmin lookups are checked for null here.
			Overseer os = (Overseer) xrd.getComponent("Overseer");
			if (os != null) {
				os.fireConfigChanged();
			}
		}

		makeMonitoringViewComponents();

		SeAdmin seAdmin = AdminEngine.getInstance().getSeAdmin();
		if (seAdmin != null)
			seAdmin.notifyConfigChange();

		PlugInManager pim = (PlugInManager) xrd.getComponent("PlugInManager");
		pim.reloadPlugIns();

		logger.debug("AE.saveConfig length: " + config.length);
		
		AdminEngine.getInstance().registerComponent();
		AdminEngine.getInstance().setStatus(2);
		return true;
	}
	
	/**
	 * monitoringViewComponent를 만들어 주는 메소드
	 */	
	public void makeMonitoringViewComponents() {
		Element admintool = ConfigHelper.getAdminTool();
		Element moniterview = admintool.getChild("MonitoringViewComponent");
		
		List componentList = moniterview.getChildren();
		// Each entry is a two-element Vector: identifier plus an Integer ID, or identifier plus
		// "UNKNOWN" when the lookup throws.
		monitoringViewComponents = new Vector(componentList.size(), 2);
		int n = componentList.size();
		for (int i = 0; i < n; i++) {
			Element component = (Element)componentList.get(i);
			Vector aCompo = new Vector(2, 1);
			String identifier = component.getAttributeValue("identifier");
			aCompo.add(identifier);
			try {
				// 이 파라미터(identifier) 이름을 가진 Element를 찾아서 해당 ID를 가져온다
				aCompo.add(new Integer(ConfigHelper.getComponentIDByIdentifier(identifier)));
			} catch(Exception e) {
				// 해당 모니터링 항목 정보가 없어서 ID값 모를때
				aCompo.add("UNKNOWN");
			}
			monitoringViewComponents.add(aCompo);
		}
	}

	/**
	 * 현재 설정되어 있는 config을 return한다.
	 * @return byte[]로 return
	 */
	public byte[] publishConfig() throws IOException {
		Configure nc = ConfigureFactory.getConfigure(1);
		byte[] ret = nc.toByteArray();

		logger.debug("AE.publishConfig length: " + ret.length);
		return ret;
	}

	/**
	 * 다른 서버에 자신의 Configure정보를 보낸다.
	 * XmlRpcClient을 이용하여 AdminEngine.onlySaveConfig를 호출한다.
	 * @param ret Master로 부터 자신의 server로 xmlrpc로 cofig.xml들을 보내줌
	 * @return YooHooInfo가 없으면 false, 그 외에는 true
	 */
	public boolean sendConfigToSub(byte[] ret) throws IOException, XmlRpcException,
	CommunicationException {
		AdminEngine ae = AdminEngine.getInstance();

		YooHooInfo yhInfo = ae.getYooHooInfo();
		// Without YooHoo info there is no server list, so nothing is sent.
		if (yhInfo == null) {
			return false;
		}

		Vector servers = yhInfo.getServerList();
		Vector para = new Vector(1, 1);
		para.add(ret);

		for (int i = 0; i < servers.size(); i++) {
			ServerInfo si = (ServerInfo)servers.get(i);
			String url = "http://" + si.servername + ":" + si.port + "/rpc2";

			// Skips the entry whose name equals this host's name, so the master does not send to
			// itself.
			if (AdminEngine.getHostName().equals(si.servername)) {
				continue;
			}
			logger.debug("sendConfigToSub url " + url);

			XmlRpcClient xrc;
			try {
				xrc = AdminEngine.getInstance().getXmlRpcClient(url);
			} catch (MalformedURLException murle) {
				logger.error("Invalid URL[" + url + "]", murle);
				// A bad URL or failed send to one server does not stop the loop over the rest.
				continue;
			}

			try {
				xrc.execute("AdminEngine.onlySaveConfig", para);

				logger.debug("sendConfigToSub success: "+url);
			} catch (IOException ioe) {
				logger.warn(url + "에 설정을 전달하는데 실패하였습니다.", ioe);
			}
		}
		// True even when every send failed; only missing YooHoo info gives false.
		return true;

	}
}
