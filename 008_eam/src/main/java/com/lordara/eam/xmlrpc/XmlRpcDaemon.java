/*
 * Runs the XML-RPC daemon process as a lazily created singleton. The static initializer registers
 * the crypto provider, resolves the home directory and sends stdout and stderr to append-mode log
 * files there. getInstance calls the constructor, then init, then start, in that order. The
 * constructor reads configuration, sets up log4j and the global XmlRpc settings, creates the
 * XML-RPC, SSO message, URGENT and optional HTTPS servers, and adds a shutdown hook. init creates
 * each configured component and registers it on the XML-RPC server, and start launches the
 * servers. A failure in init or start clears the singleton, so a later getInstance call builds
 * everything again.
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

/**
 * XMLRPCDaemon.
 *
 */
public class XmlRpcDaemon {
    /**
     * Static so that the shutdown hook and the log lines can read it.
     */
    private static String hostName;
    private static int xmlrpcPort;
    private static int ssoPort;
    private static int sslPort;
    private static int urgPort;
    private Configure dc;
    private WebServer ws; //for XML-RPC port
    private WebServer sws;//for HTTPS port
    private WebServer mws;//for SSO message port
    private WebServer uws;//for URGENT port
   	private static String nexessHome;
   	
   	//singleton design
   	private static XmlRpcDaemon me;
   	
   	/**
   	 * Public and static, and also set again by init; start, stop and unRegisterComponent test it
   	 * before touching sws, which is null when SSL is off.
   	 */
   	public static boolean enableSSL=false;
   	
   	private String encoding = "EUC-KR";
   	
   	public static final int DEFAULT_PORT = 5480;
   	public static final int DEFAULT_SSO_PORT = 5477;
   	public static final int DEFAULT_SSL_PORT = 5479;
   	public static final int DEFAULT_URG_PORT = 5475; 
   	public static final Logger syslog = Logger.getLogger("systemlog"); 
   	
   	private static Logger logger = Logger.getLogger(XmlRpcDaemon.class);
   	 
    static {
        // The provider is looked up by the name "Lordara" first, so it is added only if it is not
        // already installed.
        if(Security.getProvider("Lordara") == null) {
           Security.addProvider(new LordaraProvider());
	    }
	    
		// Falls back to the current working directory when the nexess.home property is unset; the
		// two log file paths below are built from this value.
		nexessHome = System.getProperty("nexess.home");
			 
			if (nexessHome == null) {
					nexessHome = ".";
			}
			 
			 // encode base64 without line breaks
       Base64Util.setLineCut(false);
       
       // Each stream is opened with append set to true, so output from earlier runs is kept; if
       // opening fails, the trace goes to whatever System.err is at that moment and class loading
       // still completes.
       try {
	       System.setErr(
	        new PrintStream(
	         new FileOutputStream(nexessHome+"/stderr.log", true)
	        )
	       );
	       
	       System.setOut(
	        new PrintStream(
	         new FileOutputStream(nexessHome+"/stdout.log", true)
	        )
	       );
       } catch (Exception e) {
       	e.printStackTrace();
       }
     }
     
// Start of Singleton Model

   /**
    * private constructor
    */
    private XmlRpcDaemon() throws ConfigureException, XmlRpcDaemonException {
        dc = ConfigureFactory.getConfigure();
        // The properties file is applied and watched first, then the XML file, so XML settings
        // override; a failure in the XML step is only printed and does not stop construction.
        PropertyConfigurator.configureAndWatch(
                ConfigureFactory.DEFAULT_LOGGER_CONFIG_FILE);
        
        // this will override properties config 
        try {
            DOMConfigurator.configureAndWatch(
                    ConfigureFactory.DEFAULT_LOGGER_CONFIG_XML_FILE);
        }
        catch (Exception ex) {
            System.err.println(
                    "fail to configure with 'logger.xml' ["
                    + ConfigureFactory.DEFAULT_LOGGER_CONFIG_XML_FILE 
                    + "] : " + ex.getMessage());
        }
        // Only the XML-RPC port goes into its static field; the other three ports are locals used
        // just to build their servers here.
        xmlrpcPort=ConfigHelper.getPortByType("XML-RPC");
        int ssoPort=ConfigHelper.getPortByType("INISSOMSG");
        int sslPort=ConfigHelper.getPortByType("SSLServer");
        int urgPort=ConfigHelper.getPortByType("URGENT"); 
        
        enableSSL=ConfigHelper.enableSSL();
	      hostName=ConfigHelper.getMyHostName();
	      encoding = ConfigHelper.getEncoding();
	      // The parser name defaults to "xerces" when the configuration gives none.
	      String xmlParser=ConfigHelper.getParser();
	      
        if (xmlParser==null) {
        	  xmlParser="xerces";
        }
         
		// A ClassNotFoundException from the driver or setting calls is wrapped, so construction
		// fails before any server is created.
		try {
			XmlRpc.setKeepAlive(true);
			
			XmlRpc.setDriver(xmlParser);
			XmlRpc.setEncoding(encoding);
			
		} catch (ClassNotFoundException cnff) {
			throw new XmlRpcDaemonException(cnff);
		}

        ws = new WebServer(xmlrpcPort);

        // The HTTPS server is built only when SSL is enabled; a WebServerException is logged as
        // fatal and aborts construction.
        if (enableSSL) {
            try {
                sws = 
                  new com.lordara.eam.xmlrpc.SecureWebServer(sslPort);
            }catch(WebServerException wse) {
                logger.fatal(wse);
                throw new XmlRpcDaemonException(wse);
            }
        }

        mws = new WebServer(ssoPort);
        mws.setType(WebServer.TYPE_SSO_MESSAGE);
        uws = new WebServer(urgPort,true); 

		//component initialization
			XmlRpcComponent.setHostName(hostName);

		syslog.info(new SystemLog(hostName, "Nexess("+xmlrpcPort+")", "started."));
		logger.info("Nexess("+hostName+":"+xmlrpcPort+") started at " + new Date());

		// add shutdown hook to log the shutdown and end the audit task
		ShutdownHook shutdownHook = new ShutdownHook();
		// The hook also runs when start calls System.exit, so the end is logged and the audit task
		// ended in that case as well.
		Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
    
    class ShutdownHook extends Thread
    {
    	public void run()
    	{
			syslog.info(new SystemLog(hostName, "Nexess("+xmlrpcPort+")", "ended."));
			logger.info("Nexess("+hostName+":"+xmlrpcPort+") ended at " + new Date());
			System.out.println("Nexess Daemon을 종료 합니다. "+new Date());
    		AuditManager am = AuditManager.getInstance();
			am.endTask();
    	}
    }
    
		/*
		* Initializing Component, be called by getInstance()
		*/
	public void init() throws XmlRpcDaemonException {

	// Expects the configuration root to hold Host/Components; the element name of each child is
	// used as the component name.
	Element root = dc.getRootElement();
	Element host = root.getChild("Host");
	   	
	enableSSL=ConfigHelper.enableSSL();
	
	Iterator components = host.getChild("Components").
                getChildren().iterator();
        
				String componentName;
				String handlerClass;
				
        while (components.hasNext()) {
            Element componentElement = 
                (Element)components.next();
		
        		componentName = componentElement.getName();
				handlerClass = null;
						Object newComponent = null;
						try {
							
						// default componentDefinition 을 가져온다.
							Element componentDefinition =
							  ConfigHelper.getComponentDefinition(componentName);
							
							// The handler class comes from the "handler" attribute of the
							// component's default definition; a ConfigureException here skips only
							// this component.
							handlerClass = 
							 componentDefinition.getAttributeValue("handler");
														
						}catch (ConfigureException ce) {
								logger.error("JDOE: error in default config for "+componentName);
								ce.printStackTrace();
								continue;
						}
						
						// AdminEngine and AuditManager come from their own getInstance; any other
						// name needs a handler class with an accessible no-argument constructor,
						// and a load or instantiation failure aborts all of init.
						try {
							//AdminEngine는 별도로 처리.
								if (componentName.equals("AdminEngine"))
										newComponent = AdminEngine.getInstance();
								else if (componentName.equals("AuditManager"))
										newComponent = AuditManager.getInstance();	
								else
										newComponent = Class.forName(handlerClass).newInstance();
								
								if (newComponent instanceof XmlRpcComponent) ((XmlRpcComponent)newComponent).setComponentName(componentName);
								
                // Components are added only to the XML-RPC server; reset runs after registration.
                registerComponent(componentName, newComponent);
						} catch (ClassNotFoundException cnfe) {
                throw new XmlRpcDaemonException(cnfe.getClass().getName(), cnfe);
            } catch (InstantiationException ie) {
                throw new XmlRpcDaemonException(ie.getClass().getName(), ie);
            } catch (IllegalAccessException iae) {
                throw new XmlRpcDaemonException(iae.getClass().getName(), iae);
            }

						if (newComponent instanceof XmlRpcComponent) {
							((XmlRpcComponent)newComponent).reset();
						}
        }
    }

    /**
		* start the WebServers
		*/
    public void start() throws XmlRpcDaemonException {
		// Every server gets a start attempt even after an earlier one fails, so all failures are
		// logged before the process exits with status 1.
		boolean isError = false;
		
		 try {
		 	ws.start();
		 } catch (IOException ioe) {
			 logger.fatal(ioe);
			 isError = true;
		 }
		 
		 try {
			mws.start();
		 } catch (IOException ioe) {
			 logger.fatal(ioe);
			 isError = true;
		 }
		 
		try {
			uws.start();
		} catch (IOException ioe) {
			 logger.fatal(ioe);
			 isError = true;
		}
		
		if ( enableSSL ) {
			try {
				sws.start();
			} catch (IOException ioe) {
				logger.fatal(ioe);
				isError = true;
			}
		}
		
		if ( isError ) {
			logger.fatal("Failed to startup XmlRpcDaemon. Shutting down....");
			System.exit(1);
		}
	}

    /**
		* shutdown the XML-RPC, SSO message, URGENT and (if enabled) HTTPS WebServers
		*/
    public void stop() throws IOException {
        ws.shutdown();
        mws.shutdown();
        uws.shutdown();
	
		if ( enableSSL ) sws.shutdown();
		// Clearing the singleton lets the next getInstance build and start a new daemon.
		me = null;
    }

		public String getNexessHome() {
			return (nexessHome);
		}

		/**
		 * register component to the XML-RPC web server
		 */
		public void registerComponent(String cn, Object o) {
        // Handlers are added only to ws, while unRegisterComponent also removes the name from mws
        // and, with SSL on, from sws.
        ws.addHandler(cn, o);
		}

		/**
		 * unregister component
		 */
		public void unRegisterComponent(String cn) {
        ws.removeHandler(cn);

        mws.removeHandler(cn); // mws

		if(enableSSL) 
         sws.removeHandler(cn); // sws 
		}

    public Object getComponent(String cn) {
        // Lookups, existence checks and name listing all consult only the XML-RPC server.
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
        return sws;
    }

    /**
     * Synchronized so concurrent first calls create one instance; the ready flag plus finally
     * resets me when init or start throws, and a ConfigureException from the constructor is
     * wrapped.
     */
    public static synchronized XmlRpcDaemon getInstance() throws XmlRpcDaemonException {
        try {
			if (me == null) {
				me = new XmlRpcDaemon();
				boolean ready = false;
				try {
					me.init();
					me.start();
					ready = true;
				} finally {
					if (!ready) me = null;
				}
			}
	    } catch (ConfigureException e) {
			throw new XmlRpcDaemonException(e);
		}
		
		return me;
    }
//End of Singleton Model

    private static void printVersionInfo() {
			System.out.println("\n*********************************************");
			System.out.print  ("   Nexess Daemon Version\t ");
			System.out.println(Version.getInstance().getVersion("version"));     
			System.out.println("   Copyright 2002-2003, Example Corp."); 
			System.out.println("*********************************************\n");
    }

		/**
	   * start path point
	   */
    public static void main(String[] argv) throws Exception {
        System.out.println("\nNexess Daemon을 시작 합니다. "+new Date());

				printVersionInfo();
				
				JWhich jwhich = new JWhich();
				jwhich.run();

			// The returned instance is unused; the call is made for its startup side effects.
			XmlRpcDaemon.getInstance();
    }
}
