/*
 * Keeps settings and weighted lists of login (NLS) and PDE server URLs in static fields shared by
 * the whole web application, which other code reads through the static getters, selectPDE,
 * selectLoginServer and isExcludeURL. The first init that gets through under the lock reads the
 * web.xml parameters and starts an XML-RPC web server on the first port that binds, with this
 * servlet as the "seAdmin" handler. It then asks the daemon to run SeAdmin.reset and probes the
 * configured servers. A Timer repeats that probe, and each probe rebuilds both lists through
 * transform, which feeds listener, the same method that remote calls reach through execute.
 * destroy shuts the RPC server down once the last counted servlet instance goes away.
 */
package com.lordara.eam.seadmin;

import com.lordara.eam.base.SharedMemoryEmulatorException;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.xmlrpc.WebServer;
import com.lordara.eam.xmlrpc.WebServerException;
import com.lordara.eam.xmlrpc.XmlRpc;
import com.lordara.eam.xmlrpc.XmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcException;
import com.lordara.eam.xmlrpc.XmlRpcHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.varia.NullAppender;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class SharedMemoryEmulator extends HttpServlet implements XmlRpcHandler {

    private static Logger logger =
    	Logger.getLogger(SharedMemoryEmulator.class);

    /**
     * Value that PDE.getStatus must return for a PDE server to count as available in
     * checkNLSAndPDE.
     */
    private static int STATUS_OK = 2;

    /**
     * These fields are written only by listener and read through the static getters, so they hold
     * null, 0 or false until the first listener call.
     */
    private static String errorURL;
    private static int sessionTime;
    private static String cookieDomain;
    private static int reuseTime;
    private static boolean isEnable;
    private static byte[] hMacKey;
    /**
     * Raw init-parameter strings kept so that every transform call can resend them; sessionTimeS
     * and reuseTimeS are parsed with new Integer on each call.
     */
    private static String errorURLS;
    private static String sessionTimeS;
    private static String domainNameS;
    private static String reuseTimeS;
    private static boolean isDebug;
    private static boolean isUseQuery;
    /**
     * Already reduced by one in init, e.g. a packet-size of 2048 is stored and returned as 2047.
     */
    private static int packetSize;

    /**
     * Each element is a Hashtable with a "url" String and a "probability" Integer; listener
     * replaces the whole reference rather than editing the Vector.
     */
    private static Vector loginServerVec;
    private static Vector pdeServerVec;

    /**
     * One RPC server for all servlet instances; destroy shuts it down only when countOfInstance
     * drops to zero.
     */
    private static WebServer ws = null;
    private static boolean initialized = false;

    /**
     * Guards countOfInstance, initialized and ws in init and destroy, so that only one instance
     * starts the RPC server.
     */
    private static Object lock = new Object();
    private static int countOfInstance = 0; 

    /**
     * Regular expressions taken from the ExcludeURL parameter by makeExcludeURL with their prefix
     * removed, and tested by isExcludeURL.
     */
    private static List includePattern = new ArrayList(); 
    private static List excludePattern = new ArrayList(); 

    /**
     * Per-instance sets filled from NLS.URL.n and PDE.URL.n; being HashSets they drop duplicates
     * and do not keep the numbering order, so probing and weight assignment follow set iteration
     * order.
     */
    private Set metaNLSURLs = new HashSet();
    private Set metaPDEURLs = new HashSet();

    // true면 param-encoding 방식, false 면 basicAM 방식
    private static boolean isParamEncoding = true; 

    // Query-string에 IP를 add할지 여부를 결정하는 값.
    private static boolean checkIP = false;

    // User-Agent Cookie처리를 할 것인지 결정하는 값.
    private static boolean checkUserAgent = false;
    private static String userAgentCookieName = "INIEXAgent";


    /**
     * Sent as the key element (index 7) of every vector that transform builds, so it becomes
     * hMacKey after each probe.
     */
    private static byte[] key = KeyManager.getFixedKey(); 

    /**
     * Only "listener" is accepted; its int result is boxed for the RPC reply, and any other name
     * raises XmlRpcException.
     */
    public Object execute(String method, Vector params) throws Exception {
        if (method.equals("listener")) {
            return new Integer(this.listener(params));
        } else {
            throw new XmlRpcException(method + " 라는 함수는 없습니다");
        }
    }

    /**
     * True from a completed first init until the destroy that shuts the RPC server down.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        synchronized (lock) {
            // Incremented before any early return, so every init is balanced by the decrement in
            // destroy.
            countOfInstance++;
            if (initialized) {
                logger.info("SharedMemoryEmulator aleady initialized. " + countOfInstance);
                return;
            }
            String portListStr = config.getInitParameter("port");
            String daemonURL = config.getInitParameter("NexessDaemonUrl");
            if (daemonURL == null) {
                // NexessDaemonUrl이 없으면 LocalNexessDaemonUrl을 읽는다
                daemonURL = config.getInitParameter("LocalNexessDaemonUrl");
            }

            String loggerPropertiesFile = config.getInitParameter("LoggerPropertiesFile");
            // 이곳에서 한번만 초기화한다.
            if (!initialized) {
                // LoggerProp파일이 없을 때는 com.lordara 로거만 콘솔로 출력하고 초기화를 끝낸다
                if (loggerPropertiesFile == null || "".equals(loggerPropertiesFile.trim())) {

                    Logger.getRootLogger().removeAllAppenders();
                    Logger.getRootLogger().addAppender(new NullAppender());

                    Logger.getLogger("com.lordara").addAppender(
                            new ConsoleAppender(new PatternLayout(
                                    "%d [%t] %-5p %c{1} - %m%n")));

                    logger.info("Logger is inited");
                    return;
                } else {
                    // configureAndWatch reloads the file when it changes; setLoggerProperties
                    // below loads the same file once more.
                    PropertyConfigurator.configureAndWatch(loggerPropertiesFile);
                }
            }

            // WebAdapter Exclude URL 설정
            String excludeURL = config.getInitParameter("ExcludeURL");
            try {
                // A null ExcludeURL makes the StringTokenizer throw, which is caught here and
                // logged as having no patterns.
                makeExcludeURL(excludeURL);
            } catch (Exception e) {
                logger.debug("exclude url is none");
            }

            setLoggerProperties(loggerPropertiesFile);

            logger.debug("web.xml(port): " + portListStr);
            // Ports may be separated by spaces, semicolons or commas, e.g. "8100; 8101,8102" gives
            // 8100, 8101, 8102, tried in that order; a token that is not a number throws
            // NumberFormatException out of init.
            StringTokenizer stok = new StringTokenizer(portListStr, " ;,");

            List portList = new ArrayList(10);
            while (stok.hasMoreTokens()) {
                String portStr = stok.nextToken();
                Integer port = new Integer(portStr.trim());
                logger.debug("port: " + port);
                portList.add(port);
            }
        
            // Returning here leaves initialized false, so the init of a later instance tries the
            // whole setup again.
            if (portList.isEmpty()) {
                logger.fatal("Port is not configuraed for SharedMemoryEmulator!");
                return;
            }

            errorURLS = config.getInitParameter("ErrorPage");
            if (errorURLS == null) {
                errorURLS = "NOT_SET";
            }

            sessionTimeS = config.getInitParameter("SessionTime");
            if (sessionTimeS == null) {
                // The defaults are strings because transform parses them, along with configured
                // values, on every probe.
                sessionTimeS = "6000";
            }

            domainNameS = config.getInitParameter("DomainName");
            if (domainNameS == null) {
                domainNameS = "DEPRECATED";
            }

            reuseTimeS = config.getInitParameter("ReuseTime");
            if (reuseTimeS == null) {
                reuseTimeS = "10";
            }

            String isDebugS = config.getInitParameter("isDebug");
            if (isDebugS == null) {
                // 기본은 false이다.
                isDebug = false;
            } else {
                isDebug = Boolean.valueOf(isDebugS).booleanValue();
            }

	    int i = 1;
	    // Reads NLS.URL.1, NLS.URL.2 and so on, stopping at the first missing number, so with 1, 2
	    // and 4 defined the fourth is ignored.
	    while (true) {
		String url = config.getInitParameter("NLS.URL." + i);
		if (url != null) {
		    metaNLSURLs.add(url);
		    i++;
		}
		else {
		    if (i == 1) new IllegalArgumentException("There are not NLS.URL.# @web.xml");
		    break;
		}
	    }

	    i = 1;
	    // Same numbering rule for PDE servers; having none leaves pdeServerVec empty after the
	    // first probe.
	    while (true) {
		String url = config.getInitParameter("PDE.URL." + i);
		if (url != null) {
		    metaPDEURLs.add(url);
		    i++;
		}
		else {
		    break;
		}
	    }


            // query-String을 사용할 것인지 아닌지 여부임
            String useQuery = config.getInitParameter("UseQuery");
            try {
                if (useQuery != null) {
                    // Boolean.valueOf yields true only for "true" in any case and false for any
                    // other text, without throwing.
                    isUseQuery = Boolean.valueOf(useQuery).booleanValue();
                } else {
                    isUseQuery = false;
                }
            } catch (Exception e) {
                isUseQuery = false;
            }
                 
            String paramEncoding = config.getInitParameter("UseParamEncoding");
            try {
                if (paramEncoding != null) {
                    isParamEncoding = Boolean.valueOf(paramEncoding).booleanValue();
                } else {
                    isParamEncoding = true;
                }
            } catch (Exception e) {
                isParamEncoding = true;
            }
 
            // The follow code for adding client IP. 
            String strCheckIP = config.getInitParameter("CheckIP");
            try {
                if (strCheckIP != null) {
                    // Without the parameter checkIP keeps its current static value, initially
                    // false.
                    checkIP = Boolean.valueOf(strCheckIP).booleanValue();
                }
            } catch (Exception e) {
                // Nothing to do...
            }

            // The follow code for checking User-Agent.
            String strCheckUserAgent = config.getInitParameter("CheckUserAgent");
            try {
                if (strCheckUserAgent != null) {
                    checkUserAgent =
			Boolean.valueOf(strCheckUserAgent).booleanValue();
                }
            } catch (Exception e) {
                // Nothing to do...
            }

            String strUserAgentCookieName = config.getInitParameter("UserAgentCookieName");
            if (strUserAgentCookieName != null) {
                userAgentCookieName = strUserAgentCookieName;
            } 

            String pktSize = config.getInitParameter("packet-size");
            try {
                if (pktSize != null) {
                    // Worked cases: "2048" stores 2047; "0" uses 3071 when UseQuery is true or
                    // 1024 otherwise, then subtracts one; a negative value or non-numeric text
                    // reaches the catch and gives 1023; an absent parameter also gives 1023.
                    packetSize = Integer.parseInt(pktSize);
                    if (packetSize == 0) {
                        packetSize = isUseQuery ? 3071 : 1024;
                    } else if (packetSize < 0) {
                        throw new Exception();
                    }
                    packetSize--;
                } else {
                    packetSize = 1023;
                }
            } catch (Exception e) {
                packetSize = 1023;
            }

	    logger.debug("metaNLSURLs : " + metaNLSURLs);
	    logger.debug("metaPDEURLs : " + metaPDEURLs);

	    // # in seconds
	    String period = config.getInitParameter("FailOverCheckTerm");
	    // Seconds between probes, default 300; a non-numeric value keeps 300, and the timer
	    // receives periodL * 1000 milliseconds, e.g. "60" gives 60000.
	    long periodL = 5 * 60;
	    if (period != null) {
		try {
		    periodL = Long.parseLong(period);
		}
		catch (NumberFormatException nfe) {
		    periodL = 5 * 60; 
		}
	    }

            // start Web Server 		
            if (!startWebServer(portList)) {
                // WebServer가 시작되지 않았다.
                return;
            }

            // Reset 요청이 실패해도 로그만 남기고 계속 진행한다.
            try {

                // WebServer(RPC Server)가 뜨도록 2000 msec 기다린다.
                try {
                    Thread.sleep(2*1000); 
                } catch (InterruptedException ie) {
                }

                // Daemon의 SeAdmin.reset을 호출한다.
                logger.info("Requesting SeAdmin....for NLS and PDE info.");
                // daemonURL comes from NexessDaemonUrl or, when that is absent,
                // LocalNexessDaemonUrl; failures of this call are only logged, and the probe below
                // fills the lists anyway.
                XmlRpcClient xrc = new XmlRpcClient(daemonURL);
                xrc.execute("SeAdmin.reset", new Vector());
            } catch (IOException ioe) {
                logger.error("SeAdmin.reset failed", ioe);
            } catch (XmlRpcException xe) {
                // when the method is not found on webserver (SeAdmin.reset)
                logger.error("SeAdmin.reset failed", xe);
            } catch (Error e) {
                logger.fatal("SeAdmin.reset failed", e);
            }

            // WebServer가 Bind오류가 났을 때는 여기 도달하지 않는다. 

            initialized = true;

	    // The first probe runs on this thread while holding the lock, so init waits until each
	    // configured URL has been tried; the timer, scheduled with zero delay, then starts another
	    // probe straight away on its own thread.
	    checkNLSAndPDE();

	    failOverTimer = new Timer();
	    failOverTimer.schedule(new FailOver(), 0, periodL * 1000);
            // WebServer is running
        }
    }
 
    /**
     * Set only by the instance that completes init; other instances leave it null.
     */
    private Timer failOverTimer;
    /**
     * Runs on the Timer's thread once per period and calls back into the instance whose URL sets
     * hold the configured servers.
     */
    class FailOver extends TimerTask
    {
	public void run()
	{
	    SharedMemoryEmulator.this.checkNLSAndPDE();
	}
    }

    private void checkNLSAndPDE()
    {
	// Probes every configured server, keeps those that answer as healthy and hands them to
	// transform, which replaces both selection lists; if none are healthy the lists become empty
	// and the select methods throw. Any Throwable, including a non-numeric SessionTime, is logged
	// here because an uncaught exception would end the Timer's thread.
	try {
           // NLS 상태 확인
           logger.debug("checkNLSAndPDE called");

           List nlsURLs = new ArrayList();
           for (Iterator i = metaNLSURLs.iterator(); i.hasNext();) 	{
        	   String url = (String)i.next();
               // 체크하는 로그인서버가 cookieLogin.jsp인 경우 뒤에 요청 파라미터를 붙여야한다.
               String testUrl = null;
               if (url.endsWith("cookieLogin.jsp")) {
            	   // The query is added only for the probe; the URL stored for selection stays
            	   // without it.
            	   testUrl = url + "?CHECKNLSSTATUS=0";
               } else {
            	   testUrl = url;
               }

               URL loginURL = null;
               HttpURLConnection loginConnection = null;
               try {
                   loginURL = new URL(testUrl);
                   loginConnection = (HttpURLConnection) loginURL.openConnection();
                   loginConnection.connect();
                   int retCode = loginConnection.getResponseCode();
                   // Only status 200 counts; any other code, or an exception while connecting,
                   // leaves the server out of this round.
                   if (retCode == HttpURLConnection.HTTP_OK) {
                       // 200이면 리스트에 추가함
                	   logger.debug("[" + url + "] is OK");
                       nlsURLs.add(url);
                   } else {
                       logger.debug("[" + url + "] is not OK : " + retCode);
                   }
               } catch(Exception e) {
            	   logger.debug("[" + url + "] is not OK", e);
               } finally {
            	   // Runs whether the probe succeeded or failed, so every opened connection is
            	   // disconnected.
            	   if( loginConnection != null )  {
            	       try {
            		       loginConnection.disconnect();
            		       loginConnection = null;
            	       } catch( Exception e ) { 
            		       logger.debug("로그인서버 디스커넥션에 실패하였습니다."); 
            		       loginConnection = null;
            	       }
            	   }
               }

	       }
	       logger.debug("nlsURLs : " + nlsURLs);

	       // PDE 상태 확인
           List pdeURLs = new ArrayList();
           for (Iterator i = metaPDEURLs.iterator(); i.hasNext();)  {
               String url = (String)i.next();
               try {
            	   XmlRpcClient xrc = new XmlRpcClientLite(url);
                   // A PDE server counts as up only when the reply is an Integer equal to
                   // STATUS_OK; a reply of another type throws ClassCastException, which the catch
                   // below logs as not OK.
                   Integer statusI = (Integer)xrc.execute("PDE.getStatus", new Vector());
                   int status = statusI.intValue();
                   if (status == STATUS_OK) {
                	   logger.debug("[" + url + "] is OK");
                       pdeURLs.add(url);
                   } else {
                	   logger.debug("[" + url + "] is not OK : " + status);
                   }
               } catch(Exception e) {
            	   logger.debug("[" + url + "] is not OK", e);
               }
	       }
	       logger.debug("pdeURLs : " + pdeURLs);

	       transform(nlsURLs, pdeURLs);
	    } catch (Throwable t) {
			logger.error("", t);
		}
    }

    /**
     * 리스트로 지정된 , 지정되지않은 상황에서 리스너를 통해 초기화 하는 메소드
     */
    private int transform(List nlsURLs, List pdeURLs)
    {
	logger.debug("transform called");
	// Builds the ten-element layout that listener reads: 0 and 1 placeholders, 2 error page, 3
	// session time, 4 domain, 5 reuse time, 6 enable flag, 7 key, 8 login servers, 9 PDE servers.
	Vector paraVec = new Vector();
	paraVec.add("DEPRECATED");
	paraVec.add("DEPRECATED");
	paraVec.add(errorURLS);
	// A non-numeric SessionTime or ReuseTime makes new Integer throw here; checkNLSAndPDE catches
	// it, so listener is never called and the previous lists stay in place.
	paraVec.add(new Integer(sessionTimeS));
	paraVec.add(domainNameS);	
	paraVec.add(new Integer(reuseTimeS));
	paraVec.add(new Boolean(true));
        paraVec.add(key);  
        
        // LoginServerVec
        Vector loginServers = new Vector();
        int n = nlsURLs.size();
        for (int i = 0; i < n; i++) {
            Hashtable unit = new Hashtable();
            unit.put("url", nlsURLs.get(i));
            // Splits 100 evenly and gives the remainder to the last entry, e.g. n = 3 gives 33,
            // 33, 34 and n = 1 gives 100; with n = 0 the loop body never runs, so there is no
            // division by zero.
            unit.put("probability", new Integer(i == n - 1 ? 100 - (100/n)*(n-1) : 100/n));
            loginServers.add(unit);
        }

        // pdeServerVec
        Vector pdeServers = new Vector();
        String pdeURL = "";
        int n1 = pdeURLs.size();
        for (int i = 0; i < n1; i++) {
            Hashtable pdeUnit = new Hashtable();
            pdeURL = (String)pdeURLs.get(i);
            // A PDE URL without a trailing slash gets one, so every stored PDE URL ends with "/".
            if(pdeURL != null && !pdeURL.endsWith("/")) {
                pdeURL = pdeURL + "/";
            }
            pdeUnit.put("url", pdeURL);
            pdeUnit.put("probability", new Integer(i == n1 - 1 ? 100 - (100/n1)*(n1-1) : 100/n1));
            pdeServers.add(pdeUnit);
        }

        paraVec.add(loginServers);
        paraVec.add(pdeServers);    
        return listener(paraVec);
    }

    /**
     * RPC Server에 의해서 listener가 호출된다
     */
    public int listener(Vector paraVec) {
        // Positions 0 and 1 are not read. The casts unbox elements 3, 5 and 6, so a null or
        // wrongly typed element throws ClassCastException or NullPointerException, which is not
        // caught here. A vector shorter than ten elements makes Vector.get throw
        // ArrayIndexOutOfBoundsException and the method returns 0, but fields assigned before the
        // missing index keep their new values; a full vector returns 1.
        logger.debug("SeAdmin told me: " + paraVec);
        try {
            errorURL = (String) paraVec.get(2);
            sessionTime = (Integer) paraVec.get(3);
            cookieDomain = (String) paraVec.get(4);
            reuseTime = (Integer) paraVec.get(5);
            isEnable = (Boolean) paraVec.get(6);
            hMacKey = (byte[]) (byte[]) paraVec.get(7);
            loginServerVec = (Vector) paraVec.get(8);
            pdeServerVec = (Vector) paraVec.get(9);
        } catch (ArrayIndexOutOfBoundsException aiobe) {
            aiobe.printStackTrace();
            logger.debug("", aiobe);
            return 0;
        }            

        return 1;
    }

    // WebAdapter path filtering (include/exclude)
    private void makeExcludeURL(String excludeURLSet) {
        // Tokens are split on newlines, tabs and spaces, so a pattern cannot contain a space; each
        // token must start with "include:" or "exclude:", whose eight characters are stripped,
        // e.g. "exclude:.*\.gif" adds ".*\.gif". Other tokens are only logged.
        StringTokenizer st = new StringTokenizer(excludeURLSet, "\n\t ");
        while (st.hasMoreTokens()) {
            String tk = st.nextToken().trim();
            if (tk.startsWith("include:")) {
                includePattern.add(tk.substring(8));
            } else if (tk.startsWith("exclude:")) {
                excludePattern.add(tk.substring(8));
            } else {
                logger.error("ExcludeURL MUST be start with include: or"
                        + "exclude: [" + tk + "]");            
            }
        }
    }
    

    private boolean startWebServer(List portList) {

        // The parser driver is set before any port is tried, and a failure there ends startup
        // without binding a port.
        ws = new WebServer();
        try {
            // This new method flexibly selects diff parsers. 
            XmlRpc.setDriver("xerces");
        } catch (ClassNotFoundException cnfe) {
            logger.fatal("Probably Xerces init failed", cnfe);
            cnfe.printStackTrace();
            return false;
        }
            
            
        // 포트에 문제가 있으면 다음 포트로 시도하는 로직  
        for (Iterator pi = portList.iterator(); pi.hasNext();) {
            int port = ((Integer) pi.next()).intValue();
            try {
                ws.setPort(port);
                ws.addHandler("seAdmin", this);
                ws.start();
                logger.info("SharedMemoryEmulator is listening to " 
                    + port);
                return true;
            } catch (WebServerException wse) {
                // 이런 케이스는 생기지 않아야함  
                logger.error("[A] This cannot be the case! retring...", wse);
                ws.shutdown();
                ws = new WebServer();
            } catch (IOException ioe) {
                // BIND가 오류가 났을 때.. 
                logger.debug("WebServer init failed for port [" + port + "]", ioe);
            }           
        }

        // 사용 가능한 port가 없을 때  
        logger.fatal("No ports available for SharedMemoryEmulator");
        return false;
    }

    /**
     * LoggerProperties loading 
     */
    private void setLoggerProperties(String loggerPropertiesFile) {
        // A null name does nothing; a name for a missing file, or a read error, falls back to
        // BasicConfigurator's console setup instead of the properties.
        File configFile = null;
        Properties props = new Properties();

        if (loggerPropertiesFile != null) {
            try {
                configFile = new File(loggerPropertiesFile);
                if (configFile.exists() == false) {
                    BasicConfigurator.configure();
                    return;                    
                }

                props.load(new FileInputStream(configFile));
                PropertyConfigurator.configure(props);
            } catch (IOException ioe) {
                BasicConfigurator.configure();
                ioe.printStackTrace();
            }
        } 
    }


    /**
     * These getters return the values last stored by listener or set in init; before either runs
     * they give null, 0 or false.
     */
    public static String getErrorURL() {
        return errorURL;
    }

    public static int getSessionTime() {
        return sessionTime;
    }

    public static String getCookieDomain() {
        return cookieDomain;
    }

    public static int getSessionReuseTime() {
        return reuseTime;
    }

    public static boolean getIsEnable() {
        return isEnable;
    }

    public static byte[] getHMacKey() {
        return hMacKey;
    }

    public static boolean getIsDebug() {
        return isDebug;
    }

    public static boolean getIsUseQuery() {
        return isUseQuery;
    }

    public static boolean getIsParamEncoding() {
        return isParamEncoding;
    }

    public static int getPacketSize() {
        return packetSize;
    }

    public static boolean getCheckIP() {
        return checkIP;
    }
    
    public static boolean getCheckUserAgent() {
        return checkUserAgent;
    }

    public static String getUserAgentCookieName() {
        return userAgentCookieName;
    }
    
    /**
     * One generator shared by every selection call.
     */
    private static java.util.Random random = new java.util.Random();
    public static String selectPDE()
        throws SharedMemoryEmulatorException
    {
        return smartSelection(pdeServerVec);
    }

    public static String selectLoginServer()
        throws SharedMemoryEmulatorException
    {
        return smartSelection(loginServerVec);
    }

    private static String smartSelection(Vector urlAndProbability)
        throws SharedMemoryEmulatorException
    {
        // Draw in the range 0 to 99.
        int probability = random.nextInt(100);

        int lowerBound = 0;
        int upperBound = 0;

        if (urlAndProbability == null || urlAndProbability.size() == 0) {
            // Both lists are logged whichever one was requested.
            logger.error("SmartEnforcer lacks NLS or PDE information. Check status of Nexess Daemon SeAdmin "
                + loginServerVec + pdeServerVec);
            throw new SharedMemoryEmulatorException(
                "SmartEnforcer lacks NLS or PDE information. Check status of Nexess Daemon SeAdmin."); 
        }

        // Walks cumulative ranges whose bounds are both inclusive, e.g. weights 33, 33, 34 give
        // 0–33, 33–66 and 66–100; a draw of 33 picks the first entry and 50 the second. The throw
        // below is reached only when the weights add up to less than the draw, which can happen
        // with lists sent through a remote listener call.
        for (int i = 0; i < urlAndProbability.size(); i++) {
            Hashtable ht = (Hashtable) urlAndProbability.get(i);
            lowerBound = upperBound;
            upperBound = lowerBound
                + ((Integer) ht.get("probability")).intValue();

            if (lowerBound <= probability && probability <= upperBound) {
                return (String) ht.get("url");
            }
        }

        logger.error("Smart Selection Algorithm Failed! " + urlAndProbability);
        throw new SharedMemoryEmulatorException(
            "[A] SmartEnforcer failed to find proper NLS or PDE. Check status of Nexess Daemon SeAdmin.");
    }

    /**
     * Returns true only when some include pattern matches and no exclude pattern matches, e.g.
     * include ".*" with exclude ".*\.jpg" gives true for "/a.html" and false for "/a.jpg"; with no
     * include patterns the result is false. Patterns are compiled on every call, and a syntax
     * error is logged and the result reached so far is returned.
     */
    public static boolean isExcludeURL(String url) {
        boolean isExcludeURL = false;
        try {
            for (int i = 0; i < includePattern.size(); i++) {
                if (new RE((String) includePattern.get(i)).match(url)) {
                    isExcludeURL = true;
                    break;
                }
            }

            for (int i = 0; i < excludePattern.size(); i++) {
                if (new RE((String) excludePattern.get(i)).match(url)) {
                    isExcludeURL = false;
                    break;
                }
            }
        } catch (RESyntaxException rese) {
            logger.error(rese);
        }
        return isExcludeURL;

    }

    /**
     * Writes the current login and PDE lists and the error page into a small HTML page.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        PrintWriter pw = response.getWriter();

        pw.println("<b>SharedMemoryEmulator</b><br><pre>");

        pw.println("loginServerVec=" + loginServerVec);
        pw.println("pdeServerVec=" + pdeServerVec);
        pw.println("errorURL=" + errorURL);
        pw.println("</pre>");

        pw.flush();

    }

    public void destroy() {
        logger.debug("Destroy called. " + countOfInstance);

        // The last counted instance shuts the RPC server down and clears initialized so that a
        // later init can start it again; the timer is cancelled only if this instance created one.
        synchronized (lock) {
            countOfInstance--;
            if (ws != null && countOfInstance <= 0) {
                ws.shutdown();
                logger.info("SharedMemoryEmulator destroy RPC Web Server.");
                initialized = false;
		if (failOverTimer != null) {
		    failOverTimer.cancel();
		}
            }
        }

        super.destroy();
    }

    /**
     * Returns the constant false.
     */
    public static boolean isCipher()
    {
        return false;
    }

    public static boolean isPDEServerAvailable()
    {
        // True when the last probe or listener call left at least one PDE entry; selectPDE throws
        // when this is false.
        if( pdeServerVec != null && pdeServerVec.size() > 0 )
        {
            return true;
        }
        return false;
    }

    public static boolean isLoginServerAvailable()
    {
        // True when the last probe or listener call left at least one login entry;
        // selectLoginServer throws when this is false.
        if( loginServerVec != null && loginServerVec.size() > 0 )
        {
            return true;
        }
        return false;
    }
}
