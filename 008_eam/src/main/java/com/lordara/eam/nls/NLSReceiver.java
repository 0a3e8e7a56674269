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

/**
 * <p>
 * Receiver를 상속하는 NLS의 ND Interface. 설정된 포트로
 * NLSListener를 구동시키고 NLS 환경 설정을 Environment Class에 저장한다.
 * </p>
 * 
 */
public class NLSReceiver extends Receiver {
	protected static final Logger logger = Logger.getLogger(NLSReceiver.class);
	Listener listener;

    /**
     * cmd 파라미터가 get인 경우, 현재의 환경변수 값을 출력한다.
     * 
     * @param request  클라이언트로부터 요청한 HttpServletRequest Object.
     * @param response 메시지 전송을 위한 HttpServletResponse Object.
     * @throws ServletException
     * @throws IOException
     */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {
		super.doGet(request, response);

		String cmd = request.getParameter("cmd");

		if (cmd.equals("get")) {
			// get config
			PrintWriter out = response.getWriter();
			out.println("AuthEnginInfo : " + Environment.getAuthEngines());
			String selectedAuthEngineUrl = null;
            try {
                selectedAuthEngineUrl = Environment.selectAuthEngine();
            } catch (SharedMemoryEmulatorException e) {
                // 선택에 실패하면 null을 출력한다
            }
            out.println("selected AuthEngine Url = " + selectedAuthEngineUrl);
			out.println("isCipher = " + Environment.isCipher());
			out.println("isDebug = " + Environment.isDebug());
			out.println("keyHash = " + KeyManager.hashKey(Environment.getKey()));
			out.flush();
			out.close();
		}

		return;
	}

    /**
     * Logger와 환경 설정을 초기화하고, NLSReceiver의 초기화를 수행한다.
     *
     * @param config 설정 파일로 부터 읽어들인 Servlet 관련 설정 정보를 가지고 있는 ServletConfig Object
     * @throws ServletException
     */
	public void init(ServletConfig config) throws ServletException {
		// log
		setLogger(config);

		// super init
		super.init(config);

		Environment.setConfig(config);

		// retreive hmac keys
		CookieManager.retreiveHmacKey();
	}

    /**
     * Logger 초기화
     * 
     * @param config
     */
	private void setLogger(ServletConfig config) {
		String logPropertyPath = config.getInitParameter("Log.Config.Path");
		if (null != logPropertyPath && !logPropertyPath.trim().equals("")) {
			String logRealPropertyPath = config.getServletContext()
			        .getRealPath(logPropertyPath);
			PropertyConfigurator.configureAndWatch(logRealPropertyPath);
			logger.info("Logger is inited by [" + logRealPropertyPath + "]");
		} else {
			System.out.println("'" + "Log.Config.Path"
			        + "' is not configured in web.xml!!");
			System.out.println("Logger will log to stdin!!");
			Logger.getRootLogger().removeAllAppenders();
			Logger.getRootLogger().addAppender(new NullAppender());
			Logger.getLogger("com.lordara").addAppender(
			    new ConsoleAppender(new PatternLayout("%d [%t] %-5p %c{1} - %m%n")));
			logger.info("Logger is inited");
		}

		return;
	}

    /**
     * NLS Listener를 시작한다.
     *
     * @param portStr Listener port 정보 String<br>
     * 소켓 포트가 사용 불능 상태이거나 Configuration이 정상적이지 않은 경우에는 false를 반환한다.
     * @return NLSListener가 정상적으로 시작된 경우 true
     */
	protected boolean startWebServer(final String portStr) {
		boolean isStart = false;
		StringTokenizer st = new StringTokenizer(portStr, " ;,");

		String tempPort = null;
		int port = 0;
		int size = st.countTokens();
		for (int i = 0; i < size; i++) {

			try {
				tempPort = st.nextToken();
				port = Integer.parseInt(tempPort);

				listener = new NLSListener(port);
				listener.start();

				logger.info("start NLSListener WebServer port = " + tempPort);
				isStart = true;
				break;
			} catch (NumberFormatException ne) {
				logger.error("broken config port : " + tempPort, ne);
				continue;
			} catch (IOException ioe) {
				logger.error("already in use port : " + port);
				continue;
			}
		}

		return isStart;
	}

    /**
     * NLS Listener를 Stop 한다.
     *
     * @return NLSListener 가 정상적으로 stop 될 경우 true
     */
	protected boolean stopWebServer() {
		listener.stop();
		listener = null;
		return true;
	}

    /**
     * listener.url 설정값 목록을 구한다.
     *
     * @param prop NLSReceiverConfig 설정 정보 Object
     * @return listener.url 설정값 List
     */
	protected List getTarget(AdvancedProperties prop) {
		List targets = prop.getEnumeratedProperties("listener.url");
		return targets;
	}

    /**
     * AuthEngine 서버 정보와, cipher mode인 경우 Key를 담은 Vector 를 구한다.
     *
     * @param prop NLSReceiverConfig 설정 정보 Object
     * @return AuthEngine의 정보 Vetor
     */
	@SuppressWarnings("unchecked")
    protected Vector getInfo(AdvancedProperties prop) {
		Vector result = new Vector();

		// for authEngine
		List authengineServers = prop.getEnumeratedProperties("authengine.url");
		List authengineProbabilities = prop
		        .getEnumeratedProperties("authengine.probabilities");

		Vector authengineServersInfo =
				makeServerInfo(authengineServers, authengineProbabilities);
		result.add(authengineServersInfo);

		if (isCipher) {
			if (null == key) {
				result.add(KeyManager.getFixedKey());
			} else {
				result.add(key);
			}
		}

		return result;
	}
    
    /**
     * 서버 URL과 확률 값을 url, probability 키로 묶은 Hashtable들의 Vector를 구성한다.
     * 
     * @return 서버 정보 Vector
     */
    @SuppressWarnings("unchecked")
    private Vector makeServerInfo(List servers, List probabilies) {
        Vector result = new Vector();

        int n = servers.size();
        for (int i = 0; i < n; i++) {
            String url = (String) servers.get(i);
            Integer probability = new Integer((String) probabilies.get(i));
            Hashtable unit = new Hashtable();
            unit.put("url", url);
            unit.put("probability", probability);
            result.add(unit);
        }

        return result;
    }
}
