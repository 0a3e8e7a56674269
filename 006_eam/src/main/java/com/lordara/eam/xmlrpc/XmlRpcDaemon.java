/*
 * Boots an XML-RPC server process and holds it as a lazily created singleton. Loading the class
 * redirects stdout and stderr into log files under a home directory. main then prints a banner,
 * configures log4j and calls getInstance, which builds the daemon from configuration, runs init to
 * create and register one handler per configured component, and runs start to open the WebServer.
 * If init or start throws, the singleton is cleared so that a later call starts over. The
 * register, lookup and removal methods pass straight through to the WebServer's handler table,
 * which is keyed by component name.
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

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.Element;

public class XmlRpcDaemon {

    private static String hostName;
    private static int xmlrpcPort;
    private static int ssoPort;
    private static int sslPort;
    private static int urgPort;

    private Configure dc;
    private WebServer ws;

    /**
     * Set once in the static initializer, from the nexess.home system property or else user.dir.
     */
    private static String nexessHome = null;
    /**
     * Cleared by stop and by a failed getInstance, so the next getInstance builds a fresh daemon.
     */
    private static XmlRpcDaemon me = null;
    
    /**
     * Public and static, and assigned from configuration in both the constructor and init.
     */
    public static boolean enableSSL = false;

    /**
     * Replaced in the constructor by the configured encoding before it is handed to XmlRpc.
     */
    private String encoding = "EUC-KR";

    public static final int DEFAULT_PORT = 5480;
    public static final int DEFAULT_SSO_PORT = 5477;
    public static final int DEFAULT_SSL_PORT = 5479;
    public static final int DEFAULT_URG_PORT = 5475;

    public Logger syslog = null;
    private Logger logger = null;

    /**
     * Constructor of XmlRpc Daemon
     * @throws ConfigureException
     * @throws XmlRpcDaemonException
     */
    private XmlRpcDaemon() throws ConfigureException, XmlRpcDaemonException {
        syslog = Logger.getLogger("systemLog");
        logger = Logger.getLogger(XmlRpcDaemon.class);

        syslog.info("Create Nexess Daemon Object");
        this.dc = ConfigureFactory.getConfigure();
        xmlrpcPort = ConfigHelper.getPortByType("XML-RPC");
        ConfigHelper.getPortByType("INISSOMSG");
        ConfigHelper.getPortByType("SSLServer");
        ConfigHelper.getPortByType("URGENT");
        enableSSL = ConfigHelper.enableSSL();
        hostName = ConfigHelper.getMyHostName();
        this.encoding = ConfigHelper.getEncoding();
        String xmlParser = ConfigHelper.getParser();
        // When the configuration names no parser, the xerces driver is used.
        if(xmlParser == null){
            xmlParser = "xerces";
        }

        // These XmlRpc settings are static and apply to the whole process. An unknown driver name
        // surfaces as ClassNotFoundException, which is wrapped in the daemon's own exception.
        try {
            XmlRpc.setKeepAlive(true);
            XmlRpc.setDriver(xmlParser);
            XmlRpc.setEncoding(this.encoding);

        }
        catch (ClassNotFoundException cnff ) {
            throw new XmlRpcDaemonException(cnff);
        }
        // The server is bound to the configured XML-RPC port here but not started until start
        // runs.
        ws = new WebServer(xmlrpcPort);
        XmlRpcComponent.setHostName(hostName);

        syslog.info(new SystemLog(hostName, "Nexess("+xmlrpcPort+")",
                "started."));

        logger.info("Nexess("+hostName+":"+xmlrpcPort+") started at "
                +(new Date()));

        // The hook is added before init runs, so it still fires at JVM exit when init or start
        // later fails, including the System.exit in start.
        ShutdownHook shutdownHook = new ShutdownHook();
        shutdownHook.setName("ShutdownHook");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Inner, non-static class, so it reads the outer instance's loggers and the static host and
     * port.
     */
    class ShutdownHook extends Thread {
        public void run() {
            syslog.info(new SystemLog(hostName, "Nexess("+xmlrpcPort+")",
                    "ended."));
            logger.info("Nexess("+hostName+":"+xmlrpcPort+") ended at "
                        +(new Date()));
            System.out.println("Nexess Daemon\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc30c\ub2c8\ub310\uc619. "
                   +(new Date()));
           // Ending the audit task is the last step of shutdown and runs after both log lines are
           // written.
           AuditManager am = AuditManager.getInstance();
           am.endTask();
        }
    }

    /**
     * initailize the startup routine.
     * - create all components
     * - register all components
     * @throws XmlRpcDaemonException
     */
    public void init() throws XmlRpcDaemonException {
        
        try {
            // The security manager is initialized before any component is created. Only the
            // message of its exception is carried into the daemon exception.
            com.lordara.nx.security.SecurityManager.getInstance().initialize(false);
        }
        catch (com.lordara.nx.security.SecurityException e) {
            throw new XmlRpcDaemonException(e.getMessage());
        }

        Element root = dc.getRootElement();
        Element host = root.getChild("Host");

        enableSSL = ConfigHelper.enableSSL();

        
        // Each child element name under Host/Components becomes a component name, and JDOM returns
        // the children in document order. For example, an element <Foo/> whose definition has
        // handler="x.Y" is registered as "Foo" backed by a new x.Y().
        Iterator iter = host.getChild("Components").getChildren().iterator();
        while (iter.hasNext()) {
            Element ele = (Element)iter.next();
            String cn = ele.getName();
            
            String handlerClass = null;
            Object o;
            try {                            
                // A component whose definition cannot be read is logged and skipped; the remaining
                // components still load.
                Element componentDef = ConfigHelper.getComponentDefinition(cn);
                handlerClass = componentDef.getAttributeValue("handler");
                o = null;
            }
            catch(ConfigureException ce) {
                logger.error("DEV: error in default config for " + cn);
                ce.printStackTrace();
                continue;
            }

            try {
                // AdminEngine and AuditManager are shared singletons. Every other component is
                // built through its handler class's no-argument constructor.
                if ( cn.equals("AdminEngine") ) {
                    o = AdminEngine.getInstance();
                }
                else if (cn.equals("AuditManager")) {
                    o = AuditManager.getInstance();
                }
                else {
                    o = Class.forName(handlerClass).newInstance();
                }
                logger.info("["+cn+"] create component");
                // The name is set before registration so the component knows its handler key once
                // it can be called.
                if (o instanceof XmlRpcComponent) ((XmlRpcComponent)o).setComponentName(cn);
                logger.info("["+cn+"] register component");
                registerComponent(cn, o);
            }
            catch (ClassNotFoundException cnfe) {
                throw new XmlRpcDaemonException(cnfe.getClass().getName(),
                                                cnfe);
            }
            catch (InstantiationException ie) {
                throw new XmlRpcDaemonException(ie.getClass().getName(),
                                                ie);
            }
            catch (IllegalAccessException iae) {
                throw new XmlRpcDaemonException(iae.getClass().getName(),
                                                iae);
            }

            // reset runs only after the component has been registered, and only for
            // XmlRpcComponent instances.
            if ( o instanceof XmlRpcComponent ) {
                logger.info("["+cn+"] reset component");
                ((XmlRpcComponent)o).reset();
            }
        }
    }

    /**
     * start the web server; exits the process if it fails to start
     * @throws XmlRpcDaemonException
     */
    public void start() throws XmlRpcDaemonException {
        // An IOException from ws.start is logged and ends the process with status 1 instead of
        // reaching the caller, and that exit runs the shutdown hook.
        boolean isError = false;
        try {
            ws.start();
        }
        catch (IOException ioe) {
            logger.fatal(ioe);
            isError = true;
        }

        if (isError) {
            logger.fatal("Failed to startup XmlRpcDaemon. Shutting down....");

            System.exit(1);
        }
    }

    /**
     * After shutdown the singleton is dropped, so getInstance would construct, init and start a
     * new daemon.
     */
    public void stop() throws IOException {
        ws.shutdown();
        me = null;
    }

    public String getNexessHome() {
        return nexessHome;
    }

    /**
     * register XmlRpcComponent
     * @param cn
     * @param o
     */
    public void registerComponent(String cn, Object o) {
        ws.addHandler(cn, o);
    }

    /**
     * unregister the XmlRpcComponent
     * @param cn
     */
    public void unRegisterComponent(String cn) {
        ws.removeHandler(cn);
    }

    /**
     * Get the specified component instance
     * @param cn
     * @return
     */
    public Object getComponent(String cn) {
        // Looks up the object registered under cn in the WebServer's handler table.
        return ws.getHandlerObject(cn);
    }

    public boolean isComponentRegistered(String cn) {
        return ws.existHandler(cn);
    }

    public Set getAllRegisteredComponentNames() {
        return ws.getAllHandlerNames();
    }

    public WebServer getWebServer() {
        return ws;
    }

    public WebServer getSecureWebServer() {
        return null;
    }

    /**
     * Synchronized so that concurrent first callers create only one daemon.
     */
    public static synchronized XmlRpcDaemon getInstance()
           throws XmlRpcDaemonException {

        try {
            if (me == null) {
                me = new XmlRpcDaemon();
                boolean ready = false;
                // If init or start throws, the finally block resets me to null and the exception
                // still propagates.
                try {
                    me.init();
                    me.start();
                    ready = true;
                } finally {
                    if (!ready) me = null;
                }
            }

            return me;
        }
        catch (ConfigureException e) {
            throw new XmlRpcDaemonException(e);
        }
    }

    private static void printVersionInfo() {
        System.out.println("\n*********************************************");
        System.out.print  ("   Nexess Daemon Version\t ");
        System.out.println(Version.getInstance().getVersion("version"));
        System.out.println("   Copyright 2002-2003, Example Co., Ltd.");
        System.out.println("*********************************************\n");

    }

    static {
        // Runs once when the class loads, before main's body, so all later console output goes to
        // the files.
        nexessHome = System.getProperty("nexess.home");

        if (nexessHome == null) {
            nexessHome = System.getProperty("user.dir");
        }

        try {
            // Both streams append to existing files. If either file cannot be opened, the stack
            // trace goes to the current stderr and the other stream's redirection may not happen.
            System.setErr(new PrintStream(new FileOutputStream
                                             (nexessHome+"/stderr.log", true)));
            System.setOut(new PrintStream(new FileOutputStream
                                             (nexessHome+"/stdout.log", true)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * main entry point
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

        Date date = new Date();
        // The timestamp is formatted in the Asia/Seoul zone whatever the host default is, giving
        // for example "2003-01-02 09:00:00 (KST +0900)".
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss (z Z)");
        TimeZone tz = TimeZone.getTimeZone("Asia/Seoul");
        df.setTimeZone(tz);
        System.out.println("\nNexess Daemon\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc30c\ub2c8\ub310\uc619. "
        	+ df.format(date));
        printVersionInfo();

    	JWhich jwhich = new JWhich();
    	jwhich.run();
        
        // log4j must be configured before getInstance so the constructor's log calls use this
        // configuration. The file is also rechecked periodically and reloaded when it changes.
        PropertyConfigurator.configureAndWatch(ConfigureFactory.DEFAULT_LOGGER_CONFIG_FILE);

        // The returned daemon is not kept here; the static field holds it.
        getInstance();
    }
}
