/*
 * Servlet that serves a diagnostic page, configures logging, and starts or stops an NLSListener
 * web server on the first usable configured port. init sets up log4j first, then runs the
 * superclass init and passes the config to Environment and CookieManager. The web-server hooks and
 * getTarget/getInfo take values from an AdvancedProperties config. getInfo packs the auth-engine
 * list, and in cipher mode a cookie key, into a Vector. The listener field is shared between
 * startWebServer and stopWebServer.
 */
package com.lordara.eam.nls;

import com.lordara.eam.base.AdvancedProperties;
import com.lordara.eam.base.SharedMemoryEmulatorException;
import com.lordara.eam.keymanager.KeyManager;
import com.lordara.eam.overseer.Listener;
import com.lordara.eam.overseer.Receiver;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.varia.NullAppender;

public class NLSReceiver extends Receiver{

    protected static final Logger logger = Logger.getLogger(NLSReceiver.class);
    /**
     * Set only by a successful startWebServer and cleared by stopWebServer.
     */
    Listener listener;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        // The superclass handles the request first; the diagnostic page below is only written when
        // cmd is "get".
        super.doGet(request, response);
        
        String cmd = request.getParameter("cmd");
        
        if ("get".equals(cmd)) {
            PrintWriter out = response.getWriter();
            out.println("AuthEnginInfo : "+Environment.getAuthEngines());
            String selectedAuthEngineUrl=null;
            try{
                // If selection fails, selectedAuthEngineUrl stays null.
                selectedAuthEngineUrl = Environment.selectAuthEngine();
            }catch(SharedMemoryEmulatorException e){
                //무시한다. 선택 실패시 null로 출력됨.
            }
            out.println("selected AuthEngine Url = "+selectedAuthEngineUrl);
            out.println("isCipher = "+Environment.isCipher());
            out.println("isDebug = "+Environment.isDebug());
            // Only a hash of the key is printed, so the page does not show the key itself.
            out.println("keyHash = "+KeyManager.hashKey(Environment.getKey()));
    
            out.flush();
            out.close();
        }
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Logging is configured before the superclass init and the Environment and CookieManager
        // setup, so their log output goes to the configured appenders.
        setLogger(config);
        
        super.init(config);
        Environment.setConfig(config);

        CookieManager.retreiveHmacKey();
    }

    private void setLogger(ServletConfig config)
    {
        //logger 설정.
        String logPropertyPath = config.getInitParameter("Log.Config.Path");
        if(logPropertyPath!=null && !logPropertyPath.trim().equals("")){
            String logRealPropertyPath = config.getServletContext().getRealPath(logPropertyPath);;// properties 상대위치 -> 절대위치로 변경
            // configureAndWatch also re-reads the properties file when it changes on disk.
            PropertyConfigurator.configureAndWatch(logRealPropertyPath); //logger 시작.
            logger.info("Logger is inited by ["+logRealPropertyPath+"]");
        }else{
            System.out.println("'Log.Config.Path' is not configured in web.xml!!");
            System.out.println("Logger will log to stdin!!");
            // In the fallback, the root logger is silenced with a NullAppender and only loggers
            // under "com.lordara" write to the console.
            Logger.getRootLogger().removeAllAppenders();
            Logger.getRootLogger().addAppender(new NullAppender());
            Logger.getLogger("com.lordara").addAppender(new ConsoleAppender(new PatternLayout("%d [%t] %-5p %c{1} - %m%n")));
            logger.info("Logger is inited");
        }
    }

    // 설정된 포트들 중 처음으로 열리는 포트에서 listener를 시작한다.
    protected boolean startWebServer(String portStr) {
        // Tokens are split on space, semicolon or comma; for "8080,8081", if 8080 throws
        // IOException the loop tries 8081 and stops at the first listener that starts. It returns
        // false if the string has no tokens or every token fails.
        boolean isStart = false;
        StringTokenizer st = new StringTokenizer(portStr, " ;,");
        String tempPort = null;
        int port = 0;
        int size = st.countTokens();
        for(int i = 0; i<size; i++) {
            try {
                tempPort = st.nextToken();
                port = Integer.parseInt(tempPort);
                listener = new NLSListener(port);
                listener.start();
                logger.info("start NLSListener WebServer port = " + tempPort );
                isStart = true;
                break;
            }catch (NumberFormatException ne) {
                logger.error("broken config port : "+tempPort,ne);
            }catch (IOException ioe) {
                logger.error("already in use port : "+port);
            }
        }
        return isStart;
    }

    /**
     * Precondition: a previous startWebServer must have succeeded, otherwise listener is null
     * here.
     */
    protected boolean stopWebServer() {
        listener.stop();
        listener = null;
        return true;
    }

    //Config property file에서 해당 listener에 대한 config 정보를  Component에게 전달한다.
    protected List getTarget(AdvancedProperties prop) {
        List targets = prop.getEnumeratedProperties("listener.url");
        return targets;
    }

    /**
     * 리턴 객체 순서
     * 0. authengine Server List
     * 1. cipher 모드일 경우 encrypt, decrypt를 위해 cookie key 값
     * @param prop config property
     * @return 위 순서의 정보를 담은 Vector
     */
    protected Vector getInfo(AdvancedProperties prop) {
        // isCipher and key come from the superclass. When cipher mode is off, the Vector holds
        // only the server list at index 0.
        Vector result = new Vector();
        List authengineServers = prop.getEnumeratedProperties("authengine.url");
        List authengineProbabilities = prop.getEnumeratedProperties("authengine.probabilities");
        Vector authengineServersInfo = makeServerInfo(authengineServers,authengineProbabilities);
        result.add(authengineServersInfo);
        
        if(isCipher) {
            // With no configured key, KeyManager's fixed key is sent instead.
            if (key == null) {
                result.add(KeyManager.getFixedKey());
            }
            else {
                result.add(key);
            }
            
        }
        
        return result;
    }

    /**
     * httpRequest에 실어보내기 위한 Vector로 serverList정보를 만들어준다.
     */
    private Vector makeServerInfo(List servers, List probabilies) {
        // Entries are paired by index, so probabilities must have at least as many entries as
        // servers. For urls [A, B] and probabilities ["70", "30"], the result is [{url=A,
        // probability=70}, {url=B, probability=30}].
        Vector result = new Vector();
        int n = servers.size();
        for(int i=0;i<n;++i) {
            String url = (String)servers.get(i);
            // A probability that is not an integer string throws NumberFormatException.
            Integer probability = new Integer((String)probabilies.get(i));
            //URL 당 probability, url property로 이루어진 property를 List로.. - Hashtable
            Hashtable unit = new Hashtable();
            unit.put("url", url);
            unit.put("probability",probability);
            result.add(unit);
        }
        return result;
    }

}
