/*
 * Runs the XML-RPC daemon as a single process-wide instance. The static block installs a crypto
 * provider once, turns off base64 line wrapping, and sends stdout and stderr to append-mode files
 * under the home directory. getInstance builds the singleton through three steps in order. The
 * constructor reads configuration, sets up logging and the XmlRpc driver, and creates the plain,
 * SSO, urgent and optional SSL web servers. Then init registers the configured components and
 * start opens the servers. If init or start throws, the instance is dropped so a later call starts
 * over, and a shutdown hook logs the end and ends the audit task.
 */
package com.lordara.eam.xmlrpc;

import com.lordara.eam.adminengine.AdminEngine;
import com.lordara.eam.adminengine.Version;
import com.lordara.eam.auditmanager.AuditManager;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.config.Configure;
import com.lordara.eam.config.ConfigureException;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.logmanager.SystemLog;
import com.lordara.eam.util.JWhich;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.util.Base64Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.Element;

public class XmlRpcDaemon {
    /**
     * These static fields are read by the ShutdownHook inner class when it writes the "ended" log
     * lines on JVM exit.
     */
    private static String hostName;
    private static int xmlrpcPort;
    private static int ssoPort;
    private static int sslPort;
     private static int urgPort;

    private Configure configure;

    private WebServer webServer;
    private WebServer secureWebServer;
    private WebServer ssoWebServer;
     private WebServer urgentWebServer;

    private static String nexessHome;
    /**
     * The singleton, set only by getInstance and cleared by stop or by a failed init/start.
     */
    private static XmlRpcDaemon instance;

    /**
     * start, stop and unRegisterComponent check this flag before touching secureWebServer, which
     * the constructor creates only while the flag is true.
     */
    public static boolean enableSSL = false;

    /**
     * This is only a default, replaced by the configured value before it is passed to
     * XmlRpc.setEncoding.
     */
    private String encoding = "EUC-KR";

    public static final int DEFAULT_PORT = 5480;
    public static final int DEFAULT_SSO_PORT = 5477;
    public static final int DEFAULT_SSL_PORT = 5479;
    public static final int DEFAULT_URG_PORT = 5475;

    public static final Logger syslog = Logger.getLogger("systemlog");
    private static Logger logger = Logger.getLogger(XmlRpcDaemon.class);

    static
	{
		// The name lookup keeps the provider from being added twice, and changeMode runs only in
		// the same step that adds it.
		if(Security.getProvider("Lordara") == null) {
            Security.addProvider(new LordaraProvider());
            LordaraProvider.changeMode();
		}
        // The nexess.home system property roots the log files below and the value returned by
        // getNexessHome, and falls back to the working directory when unset.
        nexessHome = System.getProperty("nexess.home");
        if (nexessHome == null) {
            nexessHome = ".";
        }

        Base64Util.setLineCut(false); // all of return characters force to be removed.

        try {
            // The true flag opens in append mode, so output from earlier runs is kept. If opening
            // fails, the trace goes to whatever System.err is at that moment.
            System.setErr(new PrintStream(new FileOutputStream(nexessHome + "/stderr.log", true))); // append
            System.setOut(new PrintStream(new FileOutputStream(nexessHome + "/stdout.log", true)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private XmlRpcDaemon () throws ConfigureException, XmlRpcDaemonException {
		this.configure = ConfigureFactory.getConfigure();
        // configureAndWatch rereads the file when it changes. The XML config after it is optional,
        // and a failure there is only reported, not thrown.
        PropertyConfigurator.configureAndWatch(
            ConfigureFactory.DEFAULT_LOGGER_CONFIG_FILE);

        try {
            DOMConfigurator.configureAndWatch(ConfigureFactory.DEFAULT_LOGGER_CONFIG_XML_FILE);
        } catch (Exception ex) {
            System.err.println("fail to configure with 'logger.xml' [" + ConfigureFactory.DEFAULT_LOGGER_CONFIG_XML_FILE + "] : " + ex.getMessage());
        }
        xmlrpcPort = ConfigHelper.getPortByType("XML-RPC");
        int ssoPort = ConfigHelper.getPortByType("INISSOMSG");
        int sslPort = ConfigHelper.getPortByType("SSLServer");
        int urgPort = ConfigHelper.getPortByType("URGENT");

        enableSSL = ConfigHelper.enableSSL();
        hostName = ConfigHelper.getMyHostName();

        encoding = ConfigHelper.getEncoding();

        String xmlParser = ConfigHelper.getParser();
        // The xerces driver is used when the configuration names no parser.
        if (xmlParser == null) {
        	xmlParser = "xerces";
        }

        // A driver class that cannot be loaded is wrapped, so the constructor fails and
        // getInstance passes the error on.
        try {
            XmlRpc.setKeepAlive (true);
            XmlRpc.setDriver(xmlParser);
            XmlRpc.setEncoding(encoding);
        } catch (java.lang.ClassNotFoundException cnff) {
            throw new XmlRpcDaemonException(cnff);
        }

        // The servers are only built here and do not accept calls until start runs.
        webServer = new WebServer(xmlrpcPort);
        if (enableSSL) {
            try {
                // A failure here is logged as fatal and stops construction of the whole daemon.
                secureWebServer = new SecureWebServer(sslPort);
            } catch (WebServerException wse) {
                logger.fatal(wse);
                throw new XmlRpcDaemonException(wse);
            }
        }
        ssoWebServer = new WebServer(ssoPort);
		ssoWebServer.setType(0);
        urgentWebServer = new WebServer(urgPort, true);

        // The static host name is shared, so every component's syslog entries carry the configured
        // host instead of the address resolved in XmlRpcComponent's static block.
        XmlRpcComponent.setHostName(hostName);

        // write log
        syslog.info(new SystemLog(hostName, "Nexess("+xmlrpcPort+")", "started."));

        // write log
        logger.info("Nexess(" + hostName + ":" + xmlrpcPort + ") started at " + new Date());

        // Add a ShutdownHook
        ShutdownHook shutdownHook = new ShutdownHook();
        // The hook also runs when start calls System.exit(1).
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    class ShutdownHook extends Thread
    {
        public void run()
        {
            // write log
            syslog.info(new SystemLog(hostName, "Nexess("+xmlrpcPort+")", "ended."));
            // write log
            logger.info("Nexess(" + hostName + ":" + xmlrpcPort + ") ended at " + new Date());

            System.out.println("Nexess Daemon을 종료 합니다. " + new Date());

            AuditManager am = AuditManager.getInstance();
            am.endTask();


        }
    }

	/**
	 * Each child element under Host/Components names a component. Its handler class comes from
	 * that component's definition in ConfigHelper.
	 */
	public void init() throws XmlRpcDaemonException {
		Element root = configure.getRootElement();
        Element host = root.getChild("Host");

		enableSSL = ConfigHelper.enableSSL();

        Iterator components = host.getChild("Components").getChildren().iterator();
		while (components.hasNext()) {
			Element componentElement = (Element)components.next();
			String componentName = componentElement.getName();
			String handlerClass = null;
			Object o;
			try {
                Element componentDefinition = ConfigHelper.getComponentDefinition(componentName);
				handlerClass = componentDefinition.getAttributeValue("handler");
                o = null;
			} catch (ConfigureException ce) {
                // A bad definition skips only this component, and the loop goes on.
                logger.error("MEMMING: error in default config for " + componentName);
                ce.printStackTrace();
				continue;
			}

			try {
				// AdminEngine and AuditManager are taken from their singletons. Every other
				// handler is made by reflection through its no-argument constructor.
				if (componentName.equals("AdminEngine")) {
                    o = AdminEngine.getInstance();
                }
                else if (componentName.equals("AuditManager")) {
                    o = AuditManager.getInstance();
                }else {
					o = Class.forName(handlerClass).newInstance();
                }

                // The name must be set before registration and reset, because syslog entries use
                // it.
                if (o instanceof XmlRpcComponent) ((XmlRpcComponent)o).setComponentName(componentName);
				// Handlers are added only to the plain web server.
				registerComponent(componentName, o);
			 } catch (ClassNotFoundException cnfe) {
				// Any reflection failure aborts the rest of init, and getInstance then clears the
				// instance.
				throw new XmlRpcDaemonException(cnfe.getClass().getName(), cnfe);
			 } catch (InstantiationException ie) {
				throw new XmlRpcDaemonException(ie.getClass().getName(), ie);
			 } catch (IllegalAccessException iae) {
				throw new XmlRpcDaemonException(iae.getClass().getName(), iae);
			 }
			// Objects that are not components stay registered but are never reset. For a
			// component, reset unloads it first if its status is not STATUS_NONE, then calls its
			// init.
			if (!(o instanceof XmlRpcComponent)) continue;

			((XmlRpcComponent)o).reset();
		}
	}

    /**
     * Every server is attempted even after one fails, so all failures get logged before the
     * process exits with status 1.
     */
    public void start() throws XmlRpcDaemonException {
		boolean isError = false;
        try {
			webServer.start();
		} catch (IOException ioe) {
			logger.fatal(ioe);
			isError = true;
		}

        try {
            ssoWebServer.start();
        } catch (IOException ioe) {
            logger.fatal(ioe);
			isError = true;
        }

		 // Urgent포트에서 메세지를 수신하는 WebServer
        try {
            urgentWebServer.start();
        } catch (IOException ioe) {
            logger.fatal(ioe);
			isError = true;
        }

        if (enableSSL) {
            try {
		    	secureWebServer.start();
	    	} catch (IOException ioe) {
		    	logger.fatal(ioe);
				isError = true;
	    	}
		}
		if (isError) {
			logger.fatal("Failed to startup XmlRpcDaemon. Shutting down....");
			System.exit(1);
		}
	}

    public void stop() throws IOException {
        webServer.shutdown();
        ssoWebServer.shutdown();
        urgentWebServer.shutdown();
        if (enableSSL) {
            secureWebServer.shutdown();
		}
		// Clearing the instance lets the next getInstance build and start a fresh daemon.
		instance = null;
	}

    public String getNexessHome() {
        return nexessHome;
    }

    // component 관리
	public void registerComponent(String cn, Object o) {
		// unRegisterComponent removes from the SSO and SSL servers as well, but only the plain
		// server gets handlers here. The lookups below also consult only the plain server.
		webServer.addHandler(cn, o);
	}

	public void unRegisterComponent(String cn) {
		webServer.removeHandler(cn);
        ssoWebServer.removeHandler(cn);
        if (enableSSL) {
            secureWebServer.removeHandler(cn);
		}
	}

	public Object getComponent(String cn) {
		return webServer.getHandlerObject(cn);
	}

	public boolean isComponentRegistered(String cn) {
        return webServer.existHandler(cn);
	}

    public Set getAllRegisteredComponentNames() {
        return webServer.getAllHandlerNames();
    }

	public WebServer getWebServer() {
		return webServer;
	}

	public WebServer getSecureWebServer() {
		return secureWebServer;
	}

    /**
     * Being synchronized means concurrent first callers construct, init and start the daemon only
     * once.
     */
    public static synchronized XmlRpcDaemon getInstance() throws XmlRpcDaemonException {
        try {
            if (instance == null) {
	            instance = new XmlRpcDaemon();
                boolean ready = false;
                try {
                    instance.init();
                    instance.start();
                    ready = true;
                } finally {
                    // The finally block drops a half-started instance while the exception still
                    // propagates to the caller.
                    if (!ready) instance = null;
                }
            }
            return instance;
        } catch (ConfigureException e) {
            throw new XmlRpcDaemonException(e);
        }
    }

    private static void printVersionInfo() {
        System.out.println("\n*********************************************");
        System.out.print("   Nexess Daemon Version\t ");
        System.out.println(Version.getInstance().getVersion("version"));
        System.out.println("   Copyright 2002-2003, Example Corporation");
        System.out.println("*********************************************\n");
    }

    public static void main(String args[]) throws Exception {
        System.out.println("\nNexess Daemon을 시작 합니다. " + new Date());
        printVersionInfo();

		JWhich jwhich = new JWhich();
		jwhich.run();

        XmlRpcDaemon.getInstance();
    }

}
