/*
 * Takes a new configuration as bytes, writes it to disk and sends it on to the other servers.
 * saveConfig is the entry point: outside test mode it calls onlySaveConfig and, on the master,
 * forwards the bytes through sendConfigToSub. That method calls each remote server's
 * onlySaveConfig, so a receiving server saves the configuration but does not forward it again.
 * onlySaveConfig compares the new bytes with the loaded configuration, backs up the old one,
 * writes and reloads the new one, then notifies the dependent components in a fixed order. The
 * monitoring list is a static cache that is built on first use and rebuilt after every saved
 * change.
 */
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
import com.lordara.util.ArrayComparator;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;

class AdminEngineRelatedConfig {
	private static Logger logger = Logger
			.getLogger(AdminEngineRelatedConfig.class);
	/**
	 * Static, so all instances share it; it stays null until monitorList or
	 * makeMonitoringViewComponents builds it.
	 */
	private static Vector monitoringViewComponents = null;
	
	/**
	 * Returns the components shown in the monitoring view.
	 * @return Vector of [identifier, component id] pairs
	 */
	public Vector monitorList() throws XmlRpcException {
		// Built on first request only; after that the cached Vector is returned until a saved
		// change rebuilds it.
		if (monitoringViewComponents == null)
			makeMonitoringViewComponents();
		return monitoringViewComponents;
	}
	
	/**
	 * Saves the given configuration and, on the master, forwards it to the sub servers.
	 * @param config the new configuration
	 * @return false if the configuration was not saved
	 */
	public boolean saveConfig(byte[] config) {
		logger.debug("saveConfig");

		if(AdminEngine.getInstance().testFlag)
		{
			logger.debug("Test mode saveConfig does nothing....");
			return true;
		}
		
		// A false result means the configuration is unchanged or failed to save, so nothing is
		// forwarded.
		if(!onlySaveConfig(config)) return false;

		if (AdminEngine.getInstance().isMasterAE()) {
			// Forwarding failures are only printed; the method still returns true because the
			// local save succeeded.
			try {
				sendConfigToSub(config);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (XmlRpcException xe) {
				xe.printStackTrace();
			}
		}
		
		return true;
		
	}
	
	private void saveToFile(byte[] target) throws IOException {
		// Replaces the whole default configuration file with the given bytes.
		FileOutputStream fo = new FileOutputStream(ConfigureFactory.DEFAULT_NEXESS_FILE);
		fo.write(target);
		fo.close();		
	}
	
	public boolean onlySaveConfig(byte[] config) {
		logger.debug("onlySaveConfig");
		
		ByteArrayInputStream baus = new ByteArrayInputStream(config);
		
		try {
			// initialize the ConfigureFactory if that has not happened yet
			if(!ConfigureFactory.isInitFactoryInputStreamCalled())
			{
				// An uninitialised factory is loaded from the file on disk, or from the new bytes
				// when no file exists yet, so getConfigure below has something to compare against.
				InputStream inStream = null;
				try {
					inStream = new FileInputStream(ConfigureFactory.DEFAULT_NEXESS_FILE);
				} catch (FileNotFoundException nofile) {
					// no config file yet; use the given configuration
				}
				if(inStream != null)
					ConfigureFactory.initFactoryFromInputStream(inStream);
				else
					ConfigureFactory.initFactoryFromInputStream(baus);
			}
			FileOutputStream fo = null;
			
			Configure nc = ConfigureFactory.getConfigure(1);

			try {
				ConfigHelper.prepareMyComponent();
			} catch (ConfigureException ce) {
				logger.error("prepare error", ce);
			}
            
            
			byte []oldConfig = nc.toByteArray();
			logger.debug("old config length : "+oldConfig.length);
			logger.debug("new config length : "+config.length);
			// The comparison is byte for byte. An identical configuration returns true only when
			// it triggers the first registration; otherwise it returns false, which stops
			// saveConfig from forwarding.
			if(ArrayComparator.equals(config, oldConfig)) {    // configuration unchanged
				if(!(AdminEngine.getInstance().registeredComponent)) {
					logger.debug("registeredComponent \ubcc0\uc218\uc5d0 \uc758\ud574 register");
					AdminEngine.getInstance().registerComponent();
					return true;
				} else {
					logger.debug("nexess.xml\uc774 \ub3d9\uc77c\ud558\ubbc0\ub85c \uadf8\ub300\ub85c \ub454\ub2e4");
					return false;
				}
			}

            // back up the current nexess.xml with a timestamped name
	    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd'T'HH'H'mm'M'");
	    Date current = new Date();
			// The timestamp has minute resolution, for example 14:05 gives "T14H05M", so two saves
			// in the same minute write to the same backup file.
			String dateName = ConfigureFactory.getHomeDir()+"/config/nexess_"+formatter.format(current)+".xml.bak";
	    fo = new FileOutputStream(dateName);
		  fo.write(oldConfig);
		  fo.close();
    	logger.info("nexess.xml \ubc31\uc5c5 \uc0dd\uc131 : "+dateName);
    	
    	// overwrite nexess.xml with the new configuration
    	saveToFile(config);
    	
			// reloading
			InputStream inStream = new ByteArrayInputStream(config);
			if(inStream != null)
				try {
					// If the new bytes do not parse, the old bytes are written back, so the file
					// on disk still matches the configuration that is loaded.
					ConfigureFactory.setNexessConfigure(new XmlConfigure(inStream));
				} catch (JDOMException joe) {
					joe.printStackTrace();
					saveToFile(oldConfig);
					return false;
				}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			return false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}

		XmlRpcDaemon xrd = null;
		try {
			xrd = XmlRpcDaemon.getInstance();
		} catch (XmlRpcDaemonException xrde) {
			logger.fatal("This won't happen.", xrde);
		}		
		
		// 1. YooHoo
		YooHoo yh = (YooHoo) xrd.getComponent("YooHoo");
		// Reload order: YooHoo first, then Overseer on the master, the monitoring list, SeAdmin,
		// plug-ins, and finally self-registration.
		yh.reloadConfig();
		
		// 2. Overseer
		if (AdminEngine.getInstance().isMasterAE()) {
			// Only the master notifies Overseer, and only when that component is registered.
			Set s = xrd.getAllRegisteredComponentNames();
			logger.debug("Current Component Names: " +s);
			Overseer os = (Overseer) xrd.getComponent("Overseer");
			if (os != null) {
				os.fireConfigChanged();
			}
		}

		// 3. Monitoring view components
        makeMonitoringViewComponents();
		
        // notify SeAdmin
		SeAdmin seAdmin = AdminEngine.getInstance().getSeAdmin();
		if(seAdmin != null) {
			seAdmin.notifyConfigChange();
		}
        
        // reload plug-ins
        PlugInManager pim = (PlugInManager)xrd.getComponent("PlugInManager");
        pim.reloadPlugIns();
        
		logger.debug("AE.saveConfig length: " +config.length);

		// 4. Register self.
		AdminEngine.getInstance().registerComponent();
		// Runs after registration, so the status is set only once the whole reload chain has
		// finished.
		AdminEngine.getInstance().setStatus(2);
		return true;
	}
    
	public void makeMonitoringViewComponents()
	{
        Element admintool = ConfigHelper.getAdminTool();
        Element moniterview = admintool.getChild("MonitoringViewComponent");
        List componentList = moniterview.getChildren();
		// Each entry is a two-element Vector holding the identifier and the component id.
		monitoringViewComponents = new Vector(componentList.size(), 2);
        int n = componentList.size();
        for(int i = 0; i < n; i++) {
            Element component = (Element)componentList.get(i);
            Vector aCompo = new Vector(2, 1);
            String identifier = component.getAttributeValue("identifier");
			aCompo.add(identifier);
            try {
				aCompo.add(new Integer(ConfigHelper.getComponentIDByIdentifier(identifier)));
            } catch(Exception e) {
				// When the id lookup throws, the second element is the String "UNKNOWN" instead of
				// an Integer, so readers must handle both types.
				aCompo.add("UNKNOWN");
            }
			monitoringViewComponents.add(aCompo);
        }
		
	}
	
	public byte[] publishConfig() throws IOException {
		// Serialises the configuration that is loaded now, the same source onlySaveConfig compares
		// against.
		Configure nc = ConfigureFactory.getConfigure(1);
		byte[] ret = nc.toByteArray();
		logger.debug("AE.publishConfig length: " +ret.length);
		return ret;
	}
	
	public boolean sendConfigToSub(byte []data) throws IOException,XmlRpcException, CommunicationException {
		AdminEngine ae = AdminEngine.getInstance();
		YooHooInfo yhInfo = ae.getYooHooInfo();
		if(yhInfo == null)
			return false;
		Vector servers = yhInfo.getServerList();
		Vector para = new Vector(1, 1);
		para.add(data);
		for (int i = 0; i < servers.size(); i++) {
			ServerInfo si = (ServerInfo) servers.get(i);
			String url = "http://" + si.servername + ":" + si.port + "/rpc2";
			if (AdminEngine.getHostName().equals(si.servername))
				continue;
			logger.debug("sendConfigToSub url " + url);
			XmlRpcClient xrc = null;
			
		
			try {
				xrc = AdminEngine.getInstance().getXmlRpcClient(url);
			} catch(MalformedURLException murle) {
				logger.error("Invalid URL["+url+"]", murle);
				continue;
			}
		
			try {
				// An I/O failure on one server is logged and the loop moves on to the next. The
				// method returns false only when there is no YooHoo information at all.
				xrc.execute("AdminEngine.onlySaveConfig", para);
				logger.debug("sendConfigToSub success: "+ url);
			} catch (IOException ioe) {
				logger.warn(url+"\uc5d0 \uc124\uc815\uc744 \uc804\ub2ec\ud558\ub294\ub370 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.", ioe);
			}
		}
		return true;
	}

}
