/*
 * Holds the two parsed configuration documents as lazily created singletons and opens the streams
 * they are parsed from. The static initializer derives every config path from the nexess.home
 * system property, falling back to the current directory. It opens xrs.xml from that directory or
 * else from the classpath, but opens nexess.xml only from the directory. getInstance parses a
 * stream the first time its type is requested and caches the result. reset drops both caches and
 * reopens the files, while initFactoryFromInputStream and the two setters replace a stream or a
 * document directly.
 */
package com.lordara.eam.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.JDOMException;

/**
 *  providing configuration data.
 *  called by 
 *       ConfigHelper.java                      //xrs.xml & nexess.xml
 * @see {@link com.lordara.eam.config.ConfigHelper}
 */
public class ConfigureFactory
{
	private static Logger logger = LogManager.getLogger(ConfigureFactory.class);

    private static XmlConfigure defConf;
    private static XmlConfigure nexConf;

    public static final int DEFAULT_CONFIGURE = 0;
    public static final int NEXESS_CONFIGURE = 1;

    public static final String DEFAULT_XRS_FILE;

    public static final String DEFAULT_NEXESS_FILE;

	public static final String DEFAULT_LOGGER_CONFIG_FILE;
	public static final String DEFAULT_LOGGER_CONFIG_XML_FILE; 

	public static final String DEFAULT_DB_QUERY_PROPERTY_FILE;
	public static final String DEFAULT_LDAP_QUERY_PROPERTY_FILE;
	public static final String DEFAULT_DB_PROCEDURE_PROPERTY_FILE;
	public static final String DEFAULT_LDAP_PROCEDURE_PROPERTY_FILE;

    /**
     * Read once at class load; changing the property afterwards does not affect the paths derived
     * below.
     */
    private static String nexessHomeDir = System.getProperty("nexess.home");

    /**
     * Each stream is consumed by the first parse of its type; parsing again needs a fresh stream
     * from reset or initFactoryFromInputStream.
     */
    protected static InputStream defis;
    protected static InputStream nexis;

    static {
    	if(nexessHomeDir==null) {
    		logger.debug("WARNNING: nexess.home 환경변수가 셋팅되어야 합니다.");
    		nexessHomeDir = ".";
    	}
    	DEFAULT_XRS_FILE = nexessHomeDir + "/config/xrs.xml";
        DEFAULT_NEXESS_FILE = nexessHomeDir + "/config/nexess.xml";
        DEFAULT_LOGGER_CONFIG_FILE = nexessHomeDir + "/config/logger.properties";
        DEFAULT_DB_QUERY_PROPERTY_FILE = nexessHomeDir + "/config/db/StatementCache.properties";
		DEFAULT_DB_PROCEDURE_PROPERTY_FILE = nexessHomeDir + "/config/db/DBProcedure.properties";
        DEFAULT_LDAP_QUERY_PROPERTY_FILE = nexessHomeDir + "/config/ldap/LDAPQuery.properties";
        DEFAULT_LDAP_PROCEDURE_PROPERTY_FILE = nexessHomeDir + "/config/ldap/LDAPProcedure.properties";
        DEFAULT_LOGGER_CONFIG_XML_FILE = nexessHomeDir + "/config/logger.xml";
		
		try {
			defis = new FileInputStream(DEFAULT_XRS_FILE);
		}catch (FileNotFoundException fnfe) {
			logger.debug("File is not found: " + DEFAULT_XRS_FILE);
		}
		// The classpath fallback exists only for the default file; with no nexess.xml on disk,
		// nexis stays null until a stream is supplied.
		if(defis == null)
			defis = new ConfigureFactory().getClass().getResourceAsStream("/xrs.xml");
		try {
			nexis = new FileInputStream(DEFAULT_NEXESS_FILE);
		}catch (FileNotFoundException fnfe) {
			logger.debug("File is not found: " + DEFAULT_NEXESS_FILE);
		}
    }


    /**
     * Get the variable of "nexess.home"
     * @return nexess home directory
     */
    public static String getHomeDir() {
    	return nexessHomeDir;
    }
    
    /**
     * nexess.xml 설정을 InputStream 으로 초기화한다.
     * @param is
     */
    public static void initFactoryFromInputStream(InputStream is) {
    	// Takes effect only while nexConf is still null, since getInstance returns a cached
    	// document without looking at the stream.
    	nexis = is;
    }


    //////////////////////////////////////////////////////////////////////////////
    ////////// Common XRS Functions ////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////
    public static Configure getConfigure()
    {
    	// The no-argument form always means the xrs.xml document.
    	return getConfigure(DEFAULT_CONFIGURE);
    }
    
    
    /**
     * Get the Configure object of the given type.
     * @return Configure object
     */
    public static Configure getConfigure(int type)
    {
		return getInstance(type);
	}
   

    public static boolean isReady()
    {
        // Returns true unconditionally, without checking either stream or document.
        return true;
    }

    /**
     * Clears the cached configurations.
     */
    public static void reset() {
    	// Clearing the documents first makes the next getInstance parse the reopened streams; the
    	// values cached inside ConfigHelper are not affected.
    	nexConf=null; 
    	defConf=null;
    	try {
    		defis = new FileInputStream(DEFAULT_XRS_FILE);
    	} catch (FileNotFoundException fnfe) {
    		defis = ConfigureFactory.class.getResourceAsStream("/xrs.xml");
    	}
    	try {
    		nexis = new FileInputStream(DEFAULT_NEXESS_FILE);
    	} catch (FileNotFoundException fnfe) {
    		logger.debug("File is not found: " + DEFAULT_NEXESS_FILE);
    	}
    }


    //////////////////////////////////////////////////////////////////////////////
    ////////// Specific XRS Functions //////////////////////
    //////////////////////////////////////////////////////////////////////////////
    
    protected static synchronized Configure getInstance(int type)
    {
    	// Synchronized on the class, so concurrent first calls parse each stream only once.
    	try {
    		
    		if(type == DEFAULT_CONFIGURE) {
    			if(defConf == null) {
            		// Checked before parsing because XmlConfigure's constructor returns silently
            		// on a null stream and would leave a document with a null root.
            		if (defis == null) throw new IllegalStateException("default inputstream is not initialized." + nexessHomeDir);
                    defConf = new XmlConfigure(defis);
            	}
    			return defConf;
    		} else if(type == NEXESS_CONFIGURE) {
    			if (nexConf == null) {
            		if (nexis == null) throw new IllegalStateException("nexess inputstream is not initialized.");
                    nexConf = new XmlConfigure(nexis);
            	}
        		return nexConf;
    		} else {
    			// This exception and the IllegalStateException are not caught below, so they reach
    			// the caller unchanged.
    			throw new IllegalArgumentException("Unknown Configure type:"+type);
    		}
    	} catch (FileNotFoundException fnfe) {
    		logger.fatal("Configuration XML file not found: "+convertTypeToString(type), fnfe);
    	} catch (IOException ioe){
    		logger.fatal("Error in reading config file: "+convertTypeToString(type), ioe);
        } catch (JDOMException jde){
    		logger.fatal("Error parsing config file: "+convertTypeToString(type), jde);
        }
    	
    	// Reached only after one of the three parse failures has been logged; the cached field
    	// stays null, so the next call tries again with the same stream object.
    	throw new RuntimeException("Failed to initialize "+convertTypeToString(type));
    }

    private static String convertTypeToString(int type) {
    	switch(type) {
    	case DEFAULT_CONFIGURE:
    		return "file["+DEFAULT_XRS_FILE+"]";
    	case NEXESS_CONFIGURE:
    		return "file["+DEFAULT_NEXESS_FILE+"]";
    	default:
    		return "file[unknown type:"+type+"]";
    	}
    }


	public static boolean isInitFactoryInputStreamCalled() {
		// Also true when the static initializer opened nexess.xml itself, not only after
		// initFactoryFromInputStream.
		return nexis != null;
	}

	public static void setNexessConfigure(XmlConfigure _nexConf) {
		// Installs a document without any stream; getInstance returns it until reset clears it.
		nexConf = _nexConf;
	}
	
	public static void setDefaultConfigure(XmlConfigure _defConf) {
		defConf = _defConf;
	}
}
