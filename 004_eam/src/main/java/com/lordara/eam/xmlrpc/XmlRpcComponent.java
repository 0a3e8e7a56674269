package com.lordara.eam.xmlrpc;

import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.logmanager.SystemLog;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.jdbc.JDBCAppender;

/**
 * This is base class of Nexess Component.
 * All the Nexess components must inherit this class.
 *
 */
public abstract class XmlRpcComponent {

    //////////////////////////////////////////
    //// Component status

    public int ID;
    public static final int STATUS_NONE = 0; // 상태가 설정되기 전 초기값
    public static final int STATUS_PREPARE = 1; // 사용전 초기화 중
    public static final int STATUS_OK = 2;  // 사용 가능
    public static final int STATUS_ERROR = 3;   // 사용 불능
    protected int status;

    /** returns component's current status */
    public int getStatus() {
        return status;
    }

    /** Set component's current status */
    public void setStatus(int status) {
        this.status = status;
    }

    /** reset component to bring it up to date.
     * component's status quo ante is not preserved - should be shutdown. */
    public synchronized boolean reset() {
        if (status != STATUS_NONE) {
            unload();
        }
        return init();
    }

    /** initialize component (ex. read configuration, open files, connect to
       database, etc. */
    protected abstract boolean init();


    /** halts the component */
    public synchronized boolean unload() {
        boolean rv = halt();

        return rv;
    }

    /**
     * This function retrieve the unique ID that is assigned to identifier.
     */
    protected int getComponentID(String identifier) {

        try
        {
            int id = ConfigHelper.getComponentIDByIdentifier(identifier);
            return id;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * halt() is called by unload() implicitly.
     */
    protected abstract boolean halt();


    //////////////////////////////////////////
    //// Some miscellaneous methods

    /** returns component's version description */
    public abstract String getVersion();

    public int getID() {
        return ID;
    }

    public XmlRpcComponent() {
        try {
            String objClsName = getClass().getName();
            if (objClsName.equals("com.lordara.eam.cache.DirtSubscriber")||
                objClsName.equals("com.lordara.eam.repositorymanager.DirtManager"))
                ID = -1;
            else
                ID = ConfigHelper.getComponentIDByClassName(objClsName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ID = -1;
        }
    }
    
    /**
     * Component name written with each system log entry,
     * so that components can be told apart.
     */
	private String name = "NOT_SET";
    public static String hostname = "NOT_SET";

    public static final Logger systemlog = Logger.getLogger("systemlog");
    private static Logger logger = Logger.getLogger(XmlRpcComponent.class);

    static {
        try {
            hostname = " "+InetAddress.getLocalHost().getHostAddress()+" ";
        } catch (Exception e) {} //ignore
    }

    public static void setHostName(String hname) {
        hostname = hname;
    }

    public static boolean isLogTypeJDBCAppender() {
        Enumeration eAppenders = systemlog.getAllAppenders();
        while (eAppenders.hasMoreElements()) {
            Appender appender = (Appender) eAppenders.nextElement();
            if (appender instanceof JDBCAppender) {
                return true;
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

    public void syslog(int level, String message) {
        syslog(level, new SystemLog(getHostName(), getComponentName(), message));
    }

    protected void syslog(int level, SystemLog logObj) {
        systemlog.log(Level.toLevel(level), logObj);
    }

    /**
     * This method fills audit log message into a Vector.
     *
     * @param msg The audit log message.
     * @return Vector value.
     */
    protected Vector fillAuditLogMsg(String msg) {
        Vector vec = new Vector(3);
        vec.add(getHostName());
        vec.add(getComponentName());
        vec.add(msg);
        return vec;
    }

    /**
     * This method fills audit log message into a Vector.
     *
     * @param msg The audit log message.
     * @return Vector value.
     */
    protected Vector fillAuditLogMsg(Vector msg) {
        msg.add(0, getHostName());
        msg.add(1, getComponentName());
        return msg;
    }

    public Vector onlyForTest(Vector param) {

        // do Nothing;
        return new Vector(1);
    }

    //////////////////////////////////////////
    //// Utility Methods

	public byte[] key;
    public boolean setKey(byte[] key) {
		this.key = key;
        return true;
    }

    //////////////////////////////////////////
    //// logging

    /* log level definitions */
    public static final int OFF   = Integer.MAX_VALUE;
    public static final int FATAL = 50000;
    public static final int ERROR = 40000;
    public static final int WARN  = 30000;
    public static final int INFO  = 20000;
    public static final int DEBUG = 10000;
    public static final int ALL   = Integer.MIN_VALUE;

}
