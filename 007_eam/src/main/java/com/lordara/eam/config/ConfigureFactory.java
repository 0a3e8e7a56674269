package com.lordara.eam.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;

/**
 * Configure 들을 매핑시키는 팩토리 클래스
 * 
 * template : factory 
 * 
 *
 */
public class ConfigureFactory {
    
	/**
	 * logging facility
	 */
	private static Logger logger = Logger.getLogger(ConfigureFactory.class);

    /** The unique instance of default persistent backup */
	private static XmlConfigure defConf = null;
	
    /** The unique instance of persistent backup for Nexess */
	private static XmlConfigure nexConf = null;

    /** 기본 컨피규어 (xrs.xml) */
    public static final int DEFAULT_CONFIGURE    = 0;
    
    /** Agent 의 컨피규어 , nexess 하위프로젝트의 어떤 컴포넌트에서도 사용된다*/
    public static final int NEXESS_CONFIGURE = 1;

    /**
     * xrs.xml 파일 경로
     * $(NEXESS_HOME)/config/xrs.xml<br>
     * XmlRpcDaemon 이 사용하며, 데몬을 구동하기 위해 필요한 정보를 저장하고 있다.
     */
    public static final String DEFAULT_XRS_FILE;
    
    /**
     * nexess.xml 파일 경로
     * $(NEXESS_HOME)/config/nexess.xml<br>
     * Nexess 파일에 접근하기 위해 필요한 정보를 담고있다.
     */
    public static final String DEFAULT_NEXESS_FILE;


    /**
     * logger.properties 파일 경로
     * $(NEXESS_HOME)/config/logger.properties<br>
     * log4j 관련 properties 파일<br>
     * log4j를 사용하는 공통모듈에서 이를 사용한다.
     */
    public static final String DEFAULT_LOGGER_CONFIG_FILE;

    /**
     * logger.xml 파일 경로
     * $(NEXESS_HOME)/config/logger.xml<br>
     * log4j 관련 XML 파일<br>
     * log4j를 사용하는 공통모듈에서 이를 사용한다.
     */
    public static final String DEFAULT_LOGGER_CONFIG_XML_FILE;

    /**
     * DB properties 파일 경로
     * $(NEXESS_HOME)/config/db/StatementCache.properties<br>
     * DB Access를 위하여 StatementCache 설정을 위한 정보를 갖고 있는 파일이다. 
     */
    public static final String DEFAULT_DB_QUERY_PROPERTY_FILE;

    /**
     * DB StoredProcedure properties 파일 경로
     * $(NEXESS_HOME)/config/db/DBProcedure.properties<br>
     * DB Access를 위하여 Procedure 설정을 위한 정보를 갖고 있는 파일이다. 
     */
    public static final String DEFAULT_DB_PROCEDURE_PROPERTY_FILE;

    /**
     * LDAP properties 파일 경로
     * $(NEXESS_HOME)/config/ldap/LDAPQuery.properties<br>
     * LDAP Access를 위하여 LDAPQuery 설정을 위한 정보를 갖고 있는 파일이다. 
     */
    public static final String DEFAULT_LDAP_QUERY_PROPERTY_FILE;

    /**
     * LDAP StoredProcedure properties 파일 경로
     * $(NEXESS_HOME)/config/ldap/LDAPProcedure.properties<br>
     * LDAP Access를 위하여 Procedure 설정을 위한 정보를 갖고 있는 파일이다. 
     */
    public static final String DEFAULT_LDAP_PROCEDURE_PROPERTY_FILE;


	/**
	 * Nexess Home 디렉토리
	 * $(NEXESS_HOME)
	 * 예) c:/program files/lordara/nexess
	 */
	private static String nexessHomeDir;
	
	/** 
	 * default configure's input stream
	 */
	protected static InputStream defis = null;

	/** 
	 * Nexess configure's input stream
	 */
	protected static InputStream nexis = null;

	static {
		// The home directory must be resolved first, because every path constant below is built
		// from it.
		nexessHomeDir = System.getProperty("nexess.home");

		if (nexessHomeDir == null) {
			logger.debug("WARNNING: nexess.home 환경변수가 셋팅되어야 합니다.");
			// With the fallback, all paths become relative to the process working directory.
			nexessHomeDir = ".";
		}

        DEFAULT_XRS_FILE          = nexessHomeDir + "/config/xrs.xml";
        DEFAULT_NEXESS_FILE       = nexessHomeDir + "/config/nexess.xml";
        DEFAULT_LOGGER_CONFIG_FILE= nexessHomeDir + "/config/logger.properties";
        
        DEFAULT_DB_QUERY_PROPERTY_FILE           = nexessHomeDir + "/config/db/StatementCache.properties";
        DEFAULT_DB_PROCEDURE_PROPERTY_FILE       = nexessHomeDir + "/config/db/DBProcedure.properties";
        DEFAULT_LDAP_QUERY_PROPERTY_FILE     = nexessHomeDir + "/config/ldap/LDAPQuery.properties";
        DEFAULT_LDAP_PROCEDURE_PROPERTY_FILE = nexessHomeDir + "/config/ldap/LDAPProcedure.properties";

		DEFAULT_LOGGER_CONFIG_XML_FILE = nexessHomeDir + "/config/logger.xml";

		// input stream을 초기화한다.
		try {
			// Streams are opened once at class load and read by the first getInstance() call for
			// their type; reset() reopens them for a fresh load.
			defis = new FileInputStream(DEFAULT_XRS_FILE);
		} catch (FileNotFoundException fnfe) {
			logger.debug("File is not found: " + DEFAULT_XRS_FILE);
		}

		// 대안구성...
		if (defis == null ) {
			// When xrs.xml is missing under the home directory, the copy at the classpath root is
			// used; getResourceAsStream returns null if that is absent too, which getInstance()
			// then reports.
			defis = new ConfigureFactory().getClass().getResourceAsStream("/xrs.xml");
		}

		try {
			// nexess.xml has no classpath fallback; if missing, nexis stays null until
			// initFactoryFromInputStream() supplies a stream.
			nexis = new FileInputStream(DEFAULT_NEXESS_FILE);
		} catch (FileNotFoundException fnfe) {
			logger.debug("File is not found: " + DEFAULT_NEXESS_FILE);
		}
	}
    

    /**
     * NEXESS_HOME 를 반환한다.
     * 
     * @return               Nexess Home 디렉토리 경로
     */
    public static String getHomeDir() {
    	return nexessHomeDir;
    }
    
    /**
	 * Configure 인스턴스를 생성하기 위해 사용될 input stream 을 설정한다.
	 * 이 메쏘드는 Configurable 인터페이스를 구현한 클래스의 컨피규어를 초기화하기
	 * 위해 사용된다.
	 * 
	 * @param is  inputstream
	 */
	public static void initFactoryFromInputStream(InputStream is) {
		// Only takes effect if the Nexess configure has not been built yet, or after reset().
		nexis = is;
	}

    /**
     * 기본설정(default configure)인 EAM XRS 용 configure 를 얻는다.
     * 
     * @return XmlConfigure   기본설정
     */
    public static Configure getConfigure(){

		return getInstance(DEFAULT_CONFIGURE);
    }

    /**
     * 지정된 타입의 설정을 얻는다.
     * 
     * @param type
     * @return 지정된 설정
     */
    public static Configure getConfigure(int type) {
    	return getInstance(type);
    }

	/**
	 * 
	 * @return 항상 true 를 반환한다.
	 */
	public static boolean isReady() {
		return true;
	}

	public static void reset() {
		// Dropping the cached instances makes getInstance() rebuild them from the reopened
		// streams.
		nexConf = null;
		defConf = null;
		try {
			defis = new FileInputStream(DEFAULT_XRS_FILE);
		} catch (FileNotFoundException fnfe) {
			logger.debug("File is not found: " + DEFAULT_XRS_FILE);
			defis = ConfigureFactory.class.getResourceAsStream("/xrs.xml");
		}
		try {
			nexis = new FileInputStream(DEFAULT_NEXESS_FILE);
		} catch (FileNotFoundException fnfe) {
			logger.debug("File is not found: " + DEFAULT_NEXESS_FILE);
		}
	}
	
    /**
     * 
     * @param type
     * @return configure 인스턴스 객체
     */
    protected static synchronized Configure getInstance(int type) {

		// Synchronized so that concurrent first calls build at most one instance per type.
		try {
		    if(type == DEFAULT_CONFIGURE) {
		    	if (defConf == null) {
		    		if (defis==null) {
		    			// IllegalStateException and IllegalArgumentException are unchecked, so
		    			// they pass the catch clauses below and reach the caller directly.
		    			throw new IllegalStateException("default inputstream is not initialized." + nexessHomeDir);
		    		}
		    		defConf = new XmlConfigure(defis);
		    	}
				return defConf;
		    } else if(type == NEXESS_CONFIGURE) {
		    	if (nexConf == null) {
		    		if (nexis==null) {
		    			throw new IllegalStateException("nexess inputstream is not initialized.");
		    		}		    		
		    		nexConf = new XmlConfigure(nexis);
		    	}
		        return nexConf;
		    } else{
		        throw new IllegalArgumentException("Unknown Configure type:"+type);
		    }
		} catch (FileNotFoundException fnfe) {
		    // Read and parse failures are logged as fatal and then rethrown below as one
		    // RuntimeException naming the file.
		    logger.fatal("Configuration XML file not found: "
				+ convertTypeToString(type), fnfe);
		} catch (IOException ioe) {
		    logger.fatal("Error in reading config file: "
	    		+ convertTypeToString(type), ioe);
		} catch (JDOMException jde) {
		    logger.fatal("Error parsing config file: "
				+ convertTypeToString(type), jde);
		}

		throw new RuntimeException("Failed to initialize "
			+ convertTypeToString(type));
    }

    private static String convertTypeToString(int type) {
		switch(type){
			case DEFAULT_CONFIGURE  : return "file["+DEFAULT_XRS_FILE+"]";
			case NEXESS_CONFIGURE: return "file["+DEFAULT_NEXESS_FILE+"]";
			default: return "file[unknown type:" + type + "]";
		}
    }

	public static boolean isInitFactoryInputStreamCalled() {
		// Also true when nexess.xml was opened at class load, not only after
		// initFactoryFromInputStream().
		return null!=nexis;
	}

	/**
	 * @param _nexConf _nexConf to set.
	 */
	public static void setNexessConfigure(XmlConfigure _nexConf) {
		// An injected instance bypasses the streams and is returned by getInstance() until
		// reset().
		nexConf = _nexConf;
	}

    public static void setDefaultConfigure(XmlConfigure _defConf){
        defConf = _defConf;
    }
}
