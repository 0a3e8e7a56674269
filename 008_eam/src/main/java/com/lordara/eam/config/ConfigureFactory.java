package com.lordara.eam.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;

public class ConfigureFactory {
	private static Logger logger = Logger.getLogger(ConfigureFactory.class);

	private static XmlConfigure defConf;
	private static XmlConfigure nexConf;
	
	//configure type
	public static final int DEFAULT_CONFIGURE = 0;
	public static final int NEXESS_CONFIGURE = 1;
	
	//filepath 상수
	public static final String DEFAULT_XRS_FILE;
	public static final String DEFAULT_NEXESS_FILE;
	public static final String DEFAULT_LOGGER_CONFIG_FILE;
	public static final String DEFAULT_LOGGER_CONFIG_XML_FILE; 
	
	private static String nexessHomeDir;
	protected static InputStream defis;
	protected static InputStream nexis;
	
	static {
		// Every path constant below is fixed from nexess.home when the class loads, so setting the
		// property later has no effect. Without the property, paths resolve against the working
		// directory.
		nexessHomeDir = System.getProperty("nexess.home");
		if (nexessHomeDir == null) {
			logger.debug("WARNNING: nexess.home 환경변수가 셋팅되어야 합니다.");
			nexessHomeDir = "."; //otherwise, user.home 으로 해야할까?
		}
		DEFAULT_XRS_FILE = nexessHomeDir + "/config/xrs.xml";
		DEFAULT_NEXESS_FILE = nexessHomeDir + "/config/nexess.xml";
		DEFAULT_LOGGER_CONFIG_FILE = nexessHomeDir + "/config/logger.properties";
		DEFAULT_LOGGER_CONFIG_XML_FILE = nexessHomeDir + "/config/logger.xml";
		
		try {
			defis = new FileInputStream(DEFAULT_XRS_FILE);
		} catch (FileNotFoundException fnfe) { 
			logger.debug("File is not found: " + DEFAULT_XRS_FILE); 
		}
		// Only the default stream falls back to the classpath copy of xrs.xml. The nexess stream
		// stays null unless nexess.xml exists or initFactoryFromInputStream is called.
		if (defis == null) {
			defis = new ConfigureFactory().getClass().getResourceAsStream("/xrs.xml");
		}
		
		try {
			nexis = new FileInputStream(DEFAULT_NEXESS_FILE);
		} catch (FileNotFoundException fnfe) { 
			logger.debug("File is not found: " + DEFAULT_NEXESS_FILE); 
		}
	}
	
	public static String getHomeDir() {
		return nexessHomeDir;
	}
	
	/**
	 * nexess.xml을 읽을 스트림을 factory 에 지정한다. <p>
	 * 
	 * 이 메소드를 호출하고 나서 getConfigure(NEXESS_CONFIGURE)를
	 * 호출하거나, NEXESS_CONFIGURE을 이용한 getInstance()를 호출하면
	 * 이 InputStream으로 부터 XML 정보를 읽어들여 Configure 객체로 반환한다.<p>
	 * 
	 * 만약 이 메소드의 호출 없이, nexess.xml 파일도 읽지 못한 상태에서
	 * ConfigureFactory.getInstance(NEXESS_CONFIGURE)를 호출하면
	 * IllegalStateException이 발생된다. <p>
	 * 
	 * 사용 예: 
	 * <pre> 
	 * InputStream nexin = new ConfigureFactory().getClass().getResourceAsStream("/nexess.xml");
	 * ConfigureFactory.initFactoryFromInputStream(nexin);
	 * Configure conf = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);
	 * </pre>
	 *
	 * @param is configuration XML을 읽을 xml 파일스트림.
	 */
	public static void initFactoryFromInputStream(InputStream is) {
		// This takes effect only while no nexess Configure is cached, since getInstance reads the
		// stream once and then returns the cached object.
		nexis = is;
	}

/**
 * 기본 구성정보를 가지는 {@link Configure} 인스턴스를 반환한다.
 */
	public static Configure getConfigure() {
		return getConfigure(DEFAULT_CONFIGURE);
	}
	
	public static Configure getConfigure(int type) {
		return getInstance(type);
	}
	
	public static boolean isReady() {
		return true;
	}

	/**
	 * Drops both cached configurations and reopens the files. When nexess.xml exists, it replaces
	 * any stream given to initFactoryFromInputStream.
	 */
	public static void reset() {
		nexConf = null;
		defConf = null;
		try {
			defis = new FileInputStream(DEFAULT_XRS_FILE);
		} catch (FileNotFoundException fnfe) { 
			logger.debug("File is not found: " + DEFAULT_XRS_FILE); 
			defis = new ConfigureFactory().getClass().getResourceAsStream("/xrs.xml");
		}
		try {
			nexis = new FileInputStream(DEFAULT_NEXESS_FILE);
		} catch (FileNotFoundException fnfe) { 
			logger.debug("File is not found: " + DEFAULT_NEXESS_FILE); 
		}
	}

	/**
	 * Synchronized so that each stream is parsed into at most one cached XmlConfigure. Read and
	 * parse errors are logged and rethrown as RuntimeException, and the cache stays null.
	 */
	protected static synchronized Configure getInstance(int type) {
		try {
			switch (type) {
				case DEFAULT_CONFIGURE:
					if (defConf == null) {
						if (defis == null) {
							throw new IllegalStateException("default inputstream is not initialized." + nexessHomeDir);
						}
						defConf = new XmlConfigure(defis);
					}
					return defConf;
					
				case NEXESS_CONFIGURE:
					if (nexConf == null) {
						if (nexis == null) {
							throw new IllegalStateException("nexess inputstream is not initialized.");
						}
						nexConf = new XmlConfigure(nexis);
					}
					return nexConf;
					
				default:
					// This is not one of the caught exception types, so it reaches the caller
					// unwrapped.
					throw new IllegalArgumentException("Unknown Configure type:" + type);
			}
		} catch(FileNotFoundException fe) {
			logger.fatal("Configuration XML file not found: " + convertTypeToString(type), fe);
		} catch(IOException ioe) {
			logger.fatal("Error in reading config file: " + convertTypeToString(type), ioe);
		} catch(JDOMException jde) {
			logger.fatal("Error parsing config file: " + convertTypeToString(type), jde);
		}
		throw new RuntimeException("Failed to initialize " + convertTypeToString(type));
	}
	
	private static String convertTypeToString(int type) {
		switch(type) {
			case DEFAULT_CONFIGURE: return "file[" + DEFAULT_XRS_FILE + "]";
			case NEXESS_CONFIGURE: return "file[" + DEFAULT_NEXESS_FILE + "]";
			default: return "file[unknown type:" + type + "]";
				
		}
	}
	
	/**
	 * nexess 설정을 읽을 InputStream이 지정되어 있는지 확인한다.
	 *
	 * @return nexess 설정을 읽을 inputstream이 있으면 true, 아니면 false.
	 */
	public static boolean isInitFactoryInputStreamCalled() {
		// Also true when nexess.xml was opened from disk, not only after
		// initFactoryFromInputStream.
		return (nexis != null);
	}
	
/**
 * xml configure set 메소드.
 *
 */	 
	public static void setNexessConfigure(XmlConfigure _nexConf) {
		// An injected configuration is returned by getInstance without reading any stream.
		nexConf = _nexConf;
	}
	
	public static void setDefaultConfigure(XmlConfigure _defConf) {
		defConf = _defConf;
	}
}
