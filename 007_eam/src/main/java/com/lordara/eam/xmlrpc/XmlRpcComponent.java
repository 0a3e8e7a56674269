/*
 * Abstract base for server-side components that gives each one a numeric ID, a lifecycle status
 * and shared logging. The constructor looks up the ID from configuration by the concrete class
 * name. reset halts the component through the subclass's halt when its status is not STATUS_NONE,
 * then runs the subclass's init. Both reset and unload lock the instance. syslog and the audit
 * helpers tag every message with the static host name and the instance's component name.
 */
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
 * Title: XmlRpcComponent.java
 * Description: XMLRPC를 이용하는 서버쪽 모듈들의 부모 클래스
 */


public abstract class XmlRpcComponent
{
  /**
   * this component's id (-1 : no id)
   */
  public int ID;
  public final static int STATUS_NONE = 0;
  public final static int STATUS_PREPARE = 1;
  public final static int STATUS_OK = 2;
  public final static int STATUS_ERROR = 3;

  protected int status;

  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  /**
   * Reads status to decide whether to halt first but never sets it; a component whose status stays
   * STATUS_NONE is re-initialised without halt.
   */
  public synchronized boolean reset()
  {
    if(status != XmlRpcComponent.STATUS_NONE)
    {
      unload();
    }

    return init();
  }

  protected abstract boolean init();

  public synchronized boolean unload()
  {
    return halt();
  }

  /**
   * A failed lookup returns -1, the same value used for "no id".
   */
  protected int getComponentID(String identifier)
  {
    int result = -1;
    try
    {
      result = ConfigHelper.getComponentIDByIdentifier(identifier);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return -1;
    }
    return result;
  }

  protected abstract boolean halt();

  public abstract String getVersion();

  // allow getting ID
  public int getID()
  {
    return ID;
  }

  /**
   * the component name, set through 'setComponentName'.<br>
   * (e.g. see 'getComponentName')
   */
  private String name = "NOT_SET";

  /**
   * this is the host name which all components running on and static to share.
   * it can be changed through 'setHostName'.
   */
  public static String hostname = "NOT_SET";

  /**
   * DEBUG, INFO, WARN, ERROR, FATAL.
   */
  public static final Logger systemlog = Logger.getLogger("systemLog");
  static
  {
    try
    {
      // Pads the local IP address with a space on each side; if the lookup throws, hostname keeps
      // "NOT_SET".
      hostname = " " + InetAddress.getLocalHost().getHostAddress() + " ";
    }
    catch(Exception e) {}
    systemlog.info("Host Name : " + hostname);

  }

  public static void setHostName(String name)
  {
    hostname = name;
  }

  /**
   * getAllAppenders lists only appenders attached directly to the "systemLog" logger, not ones
   * inherited from ancestors.
   */
  public static boolean isLogTypeJDBCAppender()
  {
    Appender appender;
    Enumeration eAppenders = systemlog.getAllAppenders();
    while(eAppenders.hasMoreElements())
    {
      appender = (Appender)eAppenders.nextElement();
      if(appender instanceof JDBCAppender)
      {
        return true;
      }
    }
    return false;
  }

  public static String getHostName()
  {
    return hostname;
  }

  public String getComponentName()
  {
    return this.name;
  }

  public void setComponentName(String name)
  {
    this.name = name;
  }

  /**
   * These match log4j's Level integer values, so Level.toLevel(40000) gives ERROR; an unmatched
   * value falls back to DEBUG.
   */
  public final static int OFF = Integer.MAX_VALUE;
  public final static int FATAL = 50000;
  public final static int ERROR = 40000;
  public final static int WARN = 30000;
  public final static int INFO = 20000;
  public final static int DEBUG = 10000;
  public final static int ALL = Integer.MIN_VALUE;


  public void syslog(int log_level, String localMessage)
  {
    syslog(log_level, new SystemLog(getHostName(), getComponentName(), localMessage));
  }

  protected void syslog(int log_level, SystemLog logObj)
  {
    systemlog.log(Level.toLevel(log_level), logObj);
  }

  protected Vector fillAuditLogMsg(String msg)
  {
    Vector vec = new Vector(3);
    vec.add(this.getHostName());
    vec.add(this.getComponentName());
    vec.add(msg);
    return vec;
  }
  /**
   * Mutates and returns the caller's vector; existing elements shift by two, so the first message
   * item moves from index 0 to 2.
   */
  protected Vector fillAuditLogMsg(Vector msg)
  {
    msg.add(0, this.getHostName());
    msg.add(1, this.getComponentName());
    return msg;
  }
  public XmlRpcComponent()
  {
    try
    {
      String className = this.getClass().getName();
      // These two classes get ID -1 without a configuration lookup; an exception from the lookup
      // also yields -1.
      if(className.equals("com.lordara.eam.cache.DirtSubscriber") ||
         className.equals("com.lordara.eam.repositorymanager.DirtManager"))
      {
        ID = -1;
      }
      else
      {
        ID = ConfigHelper.getComponentIDByClassName(className);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      ID = -1;
    }
  }
  /**
   * 모듈들이 자유롭게 테스트 하기 위한 메소드.
   */
  public Vector onlyForTest(Vector param)
  {
    // Ignores param and returns an empty vector.
    return new Vector(1);
  }
  public byte key[];

  /**
   * key 설정
   */
  public boolean setKey(byte [] key)
  {
    // Stores the caller's array reference itself and always reports success.
    this.key = key;

    return true;
  }
}
