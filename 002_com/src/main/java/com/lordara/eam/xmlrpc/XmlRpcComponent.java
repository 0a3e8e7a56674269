/*
 * Abstract base for server components: each one looks up its numeric ID from configuration when
 * constructed and tracks a lifecycle status that reset and unload drive through the subclass's
 * init and halt. All instances share one static host name and the log4j "systemLog" logger. Log
 * and audit messages are wrapped with the host name and this component's name before they are
 * logged or returned.
 */
package com.lordara.eam.xmlrpc;

import com.lordara.eam.api.HostAddress;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.logmanager.SystemLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.db.jdbc.JdbcAppender;
import org.apache.logging.log4j.spi.StandardLevel;

/**
 * XmlRpcComponent class.
 */
public abstract class XmlRpcComponent {

    /**
     * Set once by the constructor; -1 when the lookup throws or the class is one of the two
     * excluded names.
     */
    public int ID;

    /** STATUS NONE **/
    public static final int STATUS_NONE = 0;
    /** STATUS PREPARE **/
    public static final int STATUS_PREPARE = 1;
    /** STATUS OK **/
    public static final int STATUS_OK = 2;
    /** STATUS ERROR **/
    public static final int STATUS_ERROR = 3;
    /** CURRENT STATUS OF COMPONENT **/
    protected int status;

    /** GET STATUS OF COMPONENT */
    public int getStatus() {
        return status;
    }

    /** SET STATUS OF COMPONENT */
    public void setStatus(int status) {
        // Any int is accepted; it is not checked against the STATUS_ constants.
        this.status = status;
    }

    /** RESET COMPONENT */
    public synchronized boolean reset() {
        // Unload runs only if the status is not NONE. Reset itself never changes status, so the
        // result depends on what init and halt do.
        if (status != STATUS_NONE) {
            unload();
        }

        return init();
    }

    /** INITIALIZING IN COMPONENT */
    protected abstract boolean init();

    /** RELEASE COMPONENT */
    public synchronized boolean unload() {
        // Both this and reset lock the same instance, so the halt and init pair inside reset
        // cannot interleave with another unload.
        return halt();
    }

    /** GET COMPONENT ID BY COMPONENT IDENTIFIER */
    protected int getComponentID(String componentIdentifier) {
        try {
            return ConfigHelper.getComponentIDByIdentifier(componentIdentifier);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any lookup failure is printed and reported as -1, so callers must check for -1
            // before using the ID.
            return -1;
        }
    }

    /** RELEASING FOR COMPONENT */
    protected abstract boolean halt();

    /** GET VERSION OF COMPONENT */
    public abstract String getVersion();

    /** GET COMPONENT ID OF COMPONENT */
    public int getID() {
        return ID;
    }

    public XmlRpcComponent() {
        try {
            String className = getClass().getName();
            // The runtime class name is compared exactly, so subclasses of these two classes still
            // go through the lookup.
            if (className.equals("com.lordara.eam.cache.DirtSubscriber") || className.equals("com.lordara.eam.repositorymanager.DirtManager")) {
                // these classes get no component ID lookup
                ID = -1;
            } else {
                // getClass() returns the concrete subclass, so each subclass resolves its own ID.
                ID = ConfigHelper.getComponentIDByClassName(className);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ID = -1;
        }
    }

    private String name = "NOT_SET";

    /**
     * Shared by all components and read by every syslog and audit call; the static block and
     * setHostName overwrite it.
     */
    public static String hostname = "NOT_SET";

    private static Logger logger = LogManager.getLogger(XmlRpcComponent.class);

    /**
     * log4j integer levels, passed as the loglevel argument of syslog.
     */
    public static final int OFF = StandardLevel.OFF.intLevel();
    public static final int FATAL = StandardLevel.FATAL.intLevel();
    public static final int ERROR = StandardLevel.ERROR.intLevel();
    public static final int WARN = StandardLevel.WARN.intLevel();
    public static final int INFO = StandardLevel.INFO.intLevel();
    public static final int DEBUG = StandardLevel.DEBUG.intLevel();
    public static final int ALL = StandardLevel.ALL.intLevel();

    public static final Logger systemlog = LogManager.getLogger("systemLog");
    static {
        try {
            // The address is padded with one space on each side; if the lookup throws, the value
            // stays "NOT_SET" and the next line logs that.
            hostname = " " + new HostAddress().getThisHostIPV4IPV6Address() + " ";
        } catch (Exception ex) {
        }

        systemlog.info("Host Name : " + hostname);
    }

    public static void setHostName(String hostname) {
        XmlRpcComponent.hostname = hostname;
    }

    public static boolean isLogTypeJDBCAppender() {
        // The cast requires the log4j core implementation to back the logger; otherwise it throws
        // ClassCastException.
        Map<String, Appender> systemlogAppenderMap = ((org.apache.logging.log4j.core.Logger) systemlog).getAppenders();
        Iterator<String> systemlogAppenderKeys = systemlogAppenderMap.keySet().iterator();
        String systemlogAppenderKey = "";

        while (systemlogAppenderKeys.hasNext()) {
            systemlogAppenderKey = systemlogAppenderKeys.next();

            for (int i = 0; i < systemlogAppenderMap.size(); i++) {
                Appender systemlogAppender = systemlogAppenderMap.get(systemlogAppenderKey);

                // Returns true when any appender found on the systemLog logger is a JdbcAppender;
                // a logger with no appenders gives false.
                if (systemlogAppender instanceof JdbcAppender) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String getHostName() {
        return hostname;
    }

    public String getComponentName() {
        return name;
    }

    public void setComponentName(String name) {
        this.name = name;
    }

    public void syslog(int loglevel, String logmsg) {
        syslog(loglevel, new SystemLog(getHostName(), getComponentName(), logmsg));
    }

    protected void syslog(int loglevel, SystemLog logObjs) {
        // The int is mapped back to a StandardLevel, and its name is then converted to the Level
        // that log needs; for example, WARN (300) logs at WARN.
        StandardLevel getStandardLevel = StandardLevel.getStandardLevel(loglevel);
        String getLevelStr = getStandardLevel.name();
        systemlog.log(Level.toLevel(getLevelStr), logObjs);
    }

    protected Vector/* <String> */fillAuditLogMsg(String logmsg) {
        // The order is host name, component name, message.
        Vector param = new Vector(3);
        param.add(getHostName());
        param.add(getComponentName());
        param.add(logmsg);
        return param;
    }
    protected Vector/* <String> */fillAuditLogMsg(Vector/* <String> */ _vector) {
        // The caller's vector is changed in place and returned; for example, ["msg"] becomes
        // [host, name, "msg"].
        _vector.add(0, getHostName());
        _vector.add(1, getComponentName());
        return _vector;
    }

    /** ONLY FOR TEST */
    public Vector/* <Object> */onlyForTest(Vector/* <Object> */ inparams) {
        // Returns an empty vector whatever the input.
        Vector/* <Object> */ outparams = new Vector(1);
        return outparams;
    }

    /** SET ENCRYPTION KEY */
    public boolean setKey(byte[] key) {
        // The given array reference is kept as it is; this always returns true.
        this.key = key;
        return true;
    }

    public byte[] key;
}
