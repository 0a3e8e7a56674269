/*
 * Polls a login server over HTTP on a fixed period and keeps the inherited component status in
 * step with whether that server answers. init() puts the component in the prepare state and calls
 * readConfig(), which reads the interval and URLs and starts a Timer running RemindTask. Each run
 * calls isLoginServerLive() and moves status between OK and ERROR, logging and auditing only
 * changes between those two states. halt() cancels the Timer.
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

public class NLSWatcher extends XmlRpcComponent { 
    
    private static final Logger logger = Logger.getLogger(NLSWatcher.class);    
    /**
     * A Timer is created here, but readConfig() cancels it and starts a new one, because a
     * cancelled Timer cannot be scheduled again.
     */
    public Timer timer = new Timer();    
    String loginURL;
    String testLoginURL;
    /**
     * Milliseconds used as both the connect and read timeout of each probe; it equals the polling
     * period, capped to fit an int.
     */
    int checkTimeout;
    
    @Override
    public String getVersion()
    {
        return "$Id: NLSWatcher.java,v 1.1 2010/09/14 05:33:35 devuser Exp $";
    }
    
    @Override
    protected boolean init() 
    {
        status = STATUS_PREPARE;
        if (!readConfig()) {
            status = STATUS_ERROR;
            return false;
        }
        syslog(INFO,"Initialized");
        Audit.info(EventType.SYSTEM,fillAuditLogMsg("Initialized"));
        return true;
    }
    
    private boolean readConfig() {
        try {
            Element component = ConfigHelper.getMyComponent("NLSWatcher");

            String checkInterval = component.getAttributeValue("check-interval");
            // Without a check-interval attribute the period defaults to 10 seconds; a non-numeric
            // value throws and init() fails.
            if(checkInterval == null) {
                checkInterval = "10";
            }
            logger.debug("NLS의 체크 간격을 "+checkInterval+"초로 합니다.");
            logger.debug("NLS의 체크 간격을 "+checkInterval+"초로 합니다11111111.");
            long CHECK_INTERVAL = Long.parseLong(checkInterval)*1000;
            // With the default "10", CHECK_INTERVAL is 10000 ms, so probes start every 10 s and
            // each may wait up to 10 s to connect and up to 10 s to read.
            checkTimeout = (int) Math.min(CHECK_INTERVAL, Integer.MAX_VALUE);
            logger.debug("try... component.getChild(LoginURL)");
            // If the LoginURL element is missing, the next call throws NullPointerException, which
            // the catch below turns into a failed init.
            Element loginServer = component.getChild("LoginURL");
            logger.debug("try... loginServer.getAttributeValue(url)");
            loginURL = loginServer.getAttributeValue("url");
            logger.debug("try... component.getChild(TestURL)");
            Element testloginServer = component.getChild("TestURL");
            
            //TestURL 옵션값이 없을경우 loginURL값을 사용한다.
            logger.debug("22222222222222222");
            if(testloginServer == null) 
            {
                logger.debug("3333333333333333333");
                testLoginURL = loginURL;
            }
            else 
            {
                logger.debug("444444444444444444444");
                testLoginURL = testloginServer.getAttributeValue("url");
            }
            
            logger.debug("TestURL is " + testLoginURL);
            
            // Stops any earlier Timer so that reading the config again does not leave two pollers
            // running.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // No polling is scheduled when LoginURL has no url attribute; the delay of 0 makes the
            // first probe run at once.
            if (loginURL != null && timer == null) {
                timer = new Timer();               
                timer.schedule(new RemindTask(), 0, CHECK_INTERVAL);
            }
            return true;
        } 
        catch (Exception e) {
            logger.error("unreadable config", e);
            syslog(FATAL,"unreadable config");
            Audit.fatal(EventType.SYSTEM,fillAuditLogMsg("Unreadable config"));
            return false;
        }
    }
    
    class RemindTask extends TimerTask {
        @Override
        public void run() {
            // Probes testLoginURL, which is the login URL when no TestURL is configured, with the
            // CHECKNLSSTATUS=true query appended.
            boolean res = isLoginServerLive(testLoginURL + "?CHECKNLSSTATUS=true");
            if (res) 
            {
                // Status starts as STATUS_PREPARE, so the first result sets OK or ERROR without an
                // "alive" or "dead" audit entry; only later flips are reported.
                if (status == STATUS_ERROR) {
                    syslog(INFO,"loginserver is now alive");
                    Vector msg = new Vector();
                    msg.add("Checked");
                    msg.add("login server is now alive");               
                    Audit.info(EventType.SYSTEM,fillAuditLogMsg(msg));
                }
                status = STATUS_OK;
            } 
            else {
                if (status == STATUS_OK) {
                    syslog(INFO,"loginserver is now dead");
                    Vector msg = new Vector();
                    msg.add("Checked");
                    msg.add("LoginServer is now dead");               
                    Audit.info(EventType.SYSTEM,fillAuditLogMsg(msg));
                }
                status = STATUS_ERROR;
            }
        }
    }
    
    @Override
    protected boolean halt() {   
        // The null check allows halt() to be called after a failed init or a second time.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        return true;
    }
    
    public boolean isLoginServerLive(String url) {
        URL loginURL = null;
        HttpURLConnection loginConnection = null;
        boolean live = false;

        try {
            loginURL = new URL(url);
            loginConnection = (HttpURLConnection) loginURL.openConnection();
            loginConnection.setConnectTimeout(checkTimeout);
            loginConnection.setReadTimeout(checkTimeout);
            loginConnection.connect();
            int retCode = loginConnection.getResponseCode();
            // Only status 200 counts as live; any other code, such as a redirect or a 500, leaves
            // live false.
            if (retCode == 200) {
                live = true;
            } 
            else {
                logger.debug("HTTP Response code is not 200 but " + retCode);
            }
        } catch (MalformedURLException e) {
            logger.fatal("로그인 서버의 URL이 정상적이지 않습니다. [" + url + "]", e);
            // This exception is not caught in RemindTask.run(), so it reaches the Timer thread,
            // which ends it and stops further probes.
            throw new IllegalArgumentException("MalformedURL! " + url);
        } catch (IOException ioe) {
            logger.error("로그인 서버와 연결에 실패하였습니다.",ioe);
        } finally {
            // disconnect() runs on success and on failure, and any exception it throws is only
            // logged, so the method still returns its result.
            if (loginConnection != null) {
                try {
                    loginConnection.disconnect();
                } catch (Exception e1) {
                    logger.debug("로그인서버 디스커넥션에 실패하였습니다.");
                } finally {
                    loginConnection = null;                
                }
            }
        }
        return live;
    }	
}
