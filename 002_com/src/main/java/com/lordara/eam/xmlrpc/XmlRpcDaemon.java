/*
 * Starts the XML-RPC daemon process. When the class loads, stdout and stderr are redirected to
 * append-mode files under the home directory. main points log4j2 at its config file, then
 * getInstance builds the singleton. The constructor reads the port, encoding and parser from
 * config, sets the XmlRpc globals, creates the WebServer and adds a shutdown hook. init then
 * instantiates each component listed under Host/Components and registers it as a named handler,
 * and start opens the server. The registration and lookup methods are thin wrappers over the
 * WebServer's handler table. If init or start throws, the singleton is cleared so a later
 * getInstance tries again.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.jdom2.Element;

public class XmlRpcDaemon {
  private static String hostName;
  private static int xmlrpcPort, ssoPort, sslPort, urgPort;
  private Configure dc;
  private WebServer ws;
  private static String nexessHome;
  private static XmlRpcDaemon me;
  public static boolean enableSSL = false;
  private String encoding = "EUC-KR";
  public final static int DEFAULT_PORT = 5480;
  public final static int DEFAULT_SSO_PORT = 5477;
  public final static int DEFAULT_SSL_PORT = 5479;
  public final static int DEFAULT_URG_PORT = 5475;
  public Logger syslog = null;
  private Logger logger = null;

  static {
    // The home directory comes from a system property, falling back to the working directory; both
    // log files are written there.
    nexessHome = System.getProperty("nexess.home");
    if (nexessHome == null) {
      nexessHome = System.getProperty("user.dir");
    }

    try {
      // Both files are opened in append mode, so output accumulates across restarts. If opening
      // fails, the original streams stay in place and the trace goes to the original stderr.
      System.setErr(new PrintStream(new FileOutputStream(nexessHome + "/stderr.log", true)));
      System.setOut(new PrintStream(new FileOutputStream(nexessHome + "/stdout.log", true)));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private XmlRpcDaemon() throws ConfigureException, XmlRpcDaemonException {
    syslog = LogManager.getLogger("systemLog");
    logger = LogManager.getLogger(XmlRpcDaemon.class);
    syslog.info("Create Nexess Daemon Object");
    dc = ConfigureFactory.getConfigure();

    xmlrpcPort        = ConfigHelper.getPortByType("XML-RPC");
    ConfigHelper.getPortByType("INISSOMSG");
    ConfigHelper.getPortByType("SSLServer");
    ConfigHelper.getPortByType("URGENT");
    enableSSL         = ConfigHelper.enableSSL();
    hostName          = ConfigHelper.getMyHostName();
    encoding          = ConfigHelper.getEncoding();
    String xmlParser  = ConfigHelper.getParser();

    // xerces is the default driver when the config names no parser.
    if(xmlParser == null) xmlParser="xerces";

    try {
      XmlRpc.setKeepAlive(true);
      XmlRpc.setDriver(xmlParser);
      XmlRpc.setEncoding(encoding);
    } catch(ClassNotFoundException cnff) {
      // An unknown driver class aborts construction, so no WebServer or shutdown hook is created.
      throw new XmlRpcDaemonException(cnff);
    }

    /* Create Web Server */
    ws = new WebServer(xmlrpcPort);
    XmlRpcComponent.setHostName(hostName);

    syslog.info(new SystemLog(hostName, "Nexess(" + xmlrpcPort + ")", "started."));
    logger.info("Nexess("+hostName+":"+xmlrpcPort+") started at " + new Date());

    // One hook is added per constructed instance. At JVM exit it logs the end and calls
    // AuditManager.endTask, including after the System.exit(1) in start.
    ShutdownHook shutdownHook = new ShutdownHook();
    shutdownHook.setName("ShutdownHook");
    Runtime.getRuntime().addShutdownHook(shutdownHook);
  } // End of Daemon()

  class ShutdownHook extends Thread {
    public void run() {
      syslog.info(new SystemLog(hostName, "Nexess("+xmlrpcPort+")", "ended."));
      logger.info("Nexess("+hostName+":"+xmlrpcPort+") ended at " + new Date());
      System.out.println("Nexess Daemon을 종료 합니다. " + new Date() );
      AuditManager am = AuditManager.getInstance();
      am.endTask();
    } // End of run()
  } // End of ShudownHook

  public void init() throws XmlRpcDaemonException {
    try {
      // Runs before any component is created. A security failure aborts init, keeping only the
      // message.
      com.lordara.nx.security.SecurityManager.getInstance().initialize(false);
    } catch (com.lordara.nx.security.SecurityException e) {
      throw new XmlRpcDaemonException(e.getMessage());
    }

    Element root = dc.getRootElement();
    Element host = root.getChild("Host");

    enableSSL = ConfigHelper.enableSSL();

    /* 1. Create Components */
    Iterator components = host.getChild("Components").getChildren().iterator();
    while (components.hasNext()) {
      Element componentElement = (Element)components.next();
      String componentName = componentElement.getName();

      // config의 component를 고려함
      Object o = null;
      String handlerClass = null;
      Element componentDefinition = null;

      try {
        // If the definition lookup fails, only this component is skipped and the loop goes on with
        // the next one.
        componentDefinition = ConfigHelper.getComponentDefinition(componentName);
        handlerClass = componentDefinition.getAttributeValue("handler");
      } catch ( ConfigureException ce ) {
        logger.error("MEMMING: " + "error in default config for "+componentName);
        ce.printStackTrace();
        continue;
      }
      // ---- MAPPING + FACTORY CLASS
      try {
        // ---- Special Routine
        if(componentName.equals("AdminEngine")) {
          o = AdminEngine.getInstance();
        } else if(componentName.equals("AuditManager")) {
          o = AuditManager.getInstance();
        } else {
          // Other components need an accessible no-arg constructor in the handler class. Unlike a
          // config miss, a load or instantiation failure aborts the whole init.
          o = Class.forName(handlerClass).newInstance();
        }

        logger.info("[" + componentName + "] create component");
        // The name is set before registration, so the component already holds its handler name
        // when it is added.
        if (o instanceof XmlRpcComponent) ((XmlRpcComponent)o).setComponentName(componentName);

        logger.info("[" + componentName + "] register component");
        registerComponent(componentName, o);
      } catch(ClassNotFoundException cnfe) {
        throw new XmlRpcDaemonException(cnfe.getClass().getName(), cnfe);
      } catch(InstantiationException ie) {
        throw new XmlRpcDaemonException(ie.getClass().getName(), ie);
      } catch(IllegalAccessException iae) {
        throw new XmlRpcDaemonException(iae.getClass().getName(), iae);
      }

      // reset runs only after the component is registered with the WebServer.
      if(o instanceof XmlRpcComponent) {
        logger.info("[" + componentName + "] reset component");
        ((XmlRpcComponent)o).reset();
      }
    }
  } // End of init()

  public void start() throws XmlRpcDaemonException {
    /* 2. Run Webserver */
    boolean isError = false;

    try {
      // A failure to start is logged as fatal and ends the process with status 1 instead of
      // throwing to the caller.
      ws.start();
    } catch (IOException ioe) {
      logger.fatal(ioe);
      isError = true;
    }

    if(isError) {
      logger.fatal("Failed to startup XmlRpcDaemon. Shutting down....");
      System.exit(1);
    }

  } // End of start()

  public void stop() throws IOException {
    ws.shutdown();
    // Clearing the singleton lets the next getInstance build and start a fresh daemon.
    me = null;
  } // End of stop()

  public String getNexessHome() {
    return nexessHome;
  } // End of getNexessHome()

  public void registerComponent(String cn, Object o) {
    ws.addHandler(cn, o);
  } // End of registerComponent()

  public void unRegisterComponent(String cn) {
    ws.removeHandler(cn);
  } // End of unRegisterComponent()

  public Object getComponent(String cn) {
    return ws.getHandlerObject(cn);
  } // End of getComponent()

  public boolean isComponentRegistered(String cn) {
    return ws.existHandler(cn);
  } // End of isComponentRegistered()

  public Set getAllRegisteredComponentNames() {
    // The cast relies on WebServer returning a Set of handler names.
    return (Set)ws.getAllHandlerNames();
  } // End of getAllRegisteredComponentNames()

  public WebServer getWebServer() {
    return ws;
  }

  public WebServer getSecureWebServer() {
    return null;
  }

  /**
   * synchronized, so concurrent first calls construct only one daemon.
   */
  public static synchronized XmlRpcDaemon getInstance()
    throws XmlRpcDaemonException
  {
    try {
      if (me == null) {
        me = new XmlRpcDaemon();
        boolean ready = false;
        try {
          me.init();
          me.start();
          ready = true;
        } finally {
          // The finally block drops a half-initialised instance while still letting the exception
          // reach the caller.
          if (!ready) me = null;
        }
      }
      return me;
    } catch (ConfigureException e) {
      // A ConfigureException from the constructor is rewrapped so callers see one exception type.
      throw new XmlRpcDaemonException(e);
    }
  } // End of getInstance()

  private static void printVersionInfo() {
    System.out.println("\n*********************************************");
    System.out.print("   Nexess Daemon Version\t ");
    System.out.println(Version.getInstance().getVersion("version"));
    System.out.println("   Copyright 2002-2003, Example Co., Ltd.");
    System.out.println("*********************************************\n");
  } // End of printVersionInfo()

  public static void main(String args[]) throws Exception {
    Date date = new Date();
    // The start time is shown in Asia/Seoul time with the zone name and numeric offset, for
    // example "2024-01-02 03:04:05 (KST +0900)".
    java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss (z Z)");
    TimeZone tz = TimeZone.getTimeZone("Asia/Seoul");
    df.setTimeZone(tz);
    System.out.println("\nNexess Daemon을 시작 합니다. " + df.format(date) );

    printVersionInfo();

    JWhich jwhich = new JWhich();
    jwhich.run();
    // manual log4j2 configuration
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    File log4j2XmlFile = new File(ConfigureFactory.DEFAULT_LOGGER_CONFIG_FILE);
    context.setConfigLocation(log4j2XmlFile.toURI());

    // The returned instance is not kept here; the static field me holds it.
    XmlRpcDaemon.getInstance();
  } // End of main()
} // End of XmlRpcDaemon
