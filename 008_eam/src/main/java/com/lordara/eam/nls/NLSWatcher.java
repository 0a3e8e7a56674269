/*
 * Periodically probes the login server over HTTP and logs when it becomes reachable or
 * unreachable. init resets status to 1 and calls readConfig, which reads the check interval and
 * URLs and replaces the timer with one that runs RemindTask immediately and then on each interval.
 * Each RemindTask run calls isLoginServerLive on the test URL and moves the shared status between
 * 2 (reachable) and 3 (unreachable), writing syslog and audit entries only on those transitions.
 * halt cancels the timer.
 */
package com.lordara.eam.nls;

import com.lordara.eam.auditmanager.Audit;
import com.lordara.eam.auditmanager.EventType;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.xmlrpc.XmlRpcComponent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * 로그인 서버가 응답 가능한 상태인지 주기적으로 체크하고 Log를 남기는 Class
 * 
 */
public class NLSWatcher extends XmlRpcComponent {

    private static final Logger logger = Logger.getLogger(NLSWatcher.class);

    /**
     * Created with the object; readConfig cancels it and replaces it, so only the timer built
     * there schedules checks.
     */
    public Timer timer = new Timer();

    String loginURL, testLoginURL;

    /**
     * Derived from check-interval, so one value serves as both the probe period and the HTTP
     * connect and read timeouts.
     */
    private int timeoutMillis;

    public String getVersion() {
        return "$Id: NLSWatcher.java,v 1.2 2006/12/06 01:09:13 jdoe Exp $";
    }

    /**
     * 개체의 초기화 및 환경설정 내용을 읽어오는 method
     * 
     * status값을 1로 두고 readConfig를 수행하며, 실패 시 status를 3으로 변경한다.
     * 
     * @see com.lordara.eam.overseer.Component#init()
     */
    protected boolean init() {
        // Status 1 matches neither transition branch in RemindTask, so the first probe sets 2 or 3
        // without logging a change.
        status = 1;
        if (readConfig()) {
            syslog(20000, "Initialized");
            Audit.info(EventType.SYSTEM, fillAuditLogMsg("Initialized"));
            return true;
        } else {
            status = 3;
            return false;
        }
    }

    /**
     * 환경설정 내용을 읽어오는 method
     * 
     * @return 정상적인 설정 반영 값의 여부
     */
    private boolean readConfig() {
        try {
            Element component = ConfigHelper.getMyComponent("NLSWatcher");

            String checkInterval = component.getAttributeValue("check-interval");
    		if ( checkInterval == null )
    			checkInterval = "10";
    		logger.debug("NLS의 체크 간격을 " + checkInterval + "초로 합니다.");
    		// The attribute is in seconds, so the default "10" gives 10000 ms. A non-numeric value
    		// throws NumberFormatException, which the catch below turns into a false return.
    		long CHECK_INTERVAL = Long.parseLong(checkInterval)*1000;
    		this.timeoutMillis = (int) CHECK_INTERVAL;
    		
            // A missing LoginURL element makes getChild return null, and the NullPointerException
            // is caught below as unreadable config.
            Element loginServer = component.getChild("LoginURL");
            this.loginURL = loginServer.getAttributeValue("url");

            Element testloginServer = component.getChild("TestURL");
            // With no TestURL element, probes go to the login URL itself.
            if (null == testloginServer) {
                this.testLoginURL = loginURL;
            } else {
                this.testLoginURL = testloginServer.getAttributeValue("url");
            }
    		logger.debug("TestURL is " + testLoginURL);

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // A timer is scheduled only when a login URL is present. Delay 0 runs the first check
            // at once, then every CHECK_INTERVAL ms.
            if ((loginURL != null) && (timer == null)) {
                timer = new Timer();
                timer.schedule(new RemindTask(this), 0, CHECK_INTERVAL);
            }
            return true;
        } catch (Exception e) {
            logger.error("unreadable config", e);
            syslog(50000, "unreadable config");
            Audit.fatal(EventType.SYSTEM, fillAuditLogMsg("Unreadable config"));
            return false;
        }

    }

    /**
     * 체크 타이머를 중지하는 method
     * 
     * @return 정상적인 halt 수행 여부
     */
    protected boolean halt() {
        timer.cancel();
        timer = null;
        return true;
    }

    /**
     * The timer task that probes the test URL and records state transitions on the shared watcher.
     */
    static class RemindTask extends TimerTask {

        private final NLSWatcher watcher;

        /**
         * 생성자
         * 
         * @param watcher
         *            NLSWatcher loginserver에 대한 서비스 요청 수행하는 클라이언트
         */
        RemindTask(NLSWatcher watcher) {
            this.watcher = watcher;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {
            // The status query parameter is appended to whichever URL readConfig chose.
            boolean res = watcher.isLoginServerLive(watcher.testLoginURL
                    + "?CHECKNLSSTATUS=true");
            if (res) {
                // Only a change from 3 to 2 is logged, so repeated successes stay quiet.
                if (watcher.status == 3) {
                    watcher.syslog(20000, "loginserver is now alive");
                    Vector msg = new Vector();
                    msg.add("Checked");
                    msg.add("login server is now alive");
                    Audit.info(EventType.SYSTEM, watcher.fillAuditLogMsg(msg));
                }
                watcher.status = 2;
            } else {
                // Likewise, only a change from 2 to 3 is logged as the server going down.
                if (watcher.status == 2) {
                    watcher.syslog(20000, "loginserver is now dead");
                    Vector msg = new Vector();
                    msg.add("Checked");
                    msg.add("LoginServer is now dead");
                    Audit.info(EventType.SYSTEM, watcher.fillAuditLogMsg(msg));
                }
                watcher.status = 3;
            }
        }
    }

    /**
     * LoginServer가 살아 있는지 check하기 위한 성격의 method
     * 
     * @param loginURL
     *            로그인페이지의 URL
     * @return LoginServer가 살아있는지 여부
     */
    public boolean isLoginServerLive(String loginURL) {
        HttpURLConnection loginConnection = null;
        URL url = null;
        boolean result = false;
        try {
            url = new URL(loginURL);
            loginConnection = (HttpURLConnection) url.openConnection();
            loginConnection.setConnectTimeout(timeoutMillis);
            loginConnection.setReadTimeout(timeoutMillis);
            loginConnection.connect();
            int retCode = loginConnection.getResponseCode();
            // Only 200 counts as live. Redirects and errors both give false, with the code logged
            // at debug.
            if (retCode == HttpURLConnection.HTTP_OK)
                result = true;
            else {
                logger.debug("HTTP Response code is not " + HttpURLConnection.HTTP_OK + " but " + retCode);
            }
        } catch (MalformedURLException e) {
            logger.fatal("로그인 서버의 URL이 정상적이지 않습니다. [" + loginURL + "]", e);
            // A malformed URL is thrown rather than reported as false, unlike connection failures.
            throw new IllegalArgumentException("MalformedURL! " + loginURL);
        } catch (IOException ioe) {
            // Timeouts and refused connections land here and leave result false.
            logger.error("로그인 서버와 연결에 실패하였습니다.", ioe);
            // 연결 실패 시 false를 반환한다
        } finally {
            // The connection is disconnected on every path, and failures while disconnecting are
            // only logged.
            if (loginConnection != null) {
                try {
                    loginConnection.disconnect();
                    loginConnection = null;
                } catch (Exception e) {
                    logger.debug("로그인서버 디스커넥션에 실패하였습니다.");
                    loginConnection = null;
                }
            }
        }
        return result;
    }
}
