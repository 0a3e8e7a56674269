package com.lordara.eam.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;

/**
 * 설정정보를 담고있는 인스턴스 Configure의 생성을 맡는 factory 클래스.
 *
 * 1. static initFactoryFromInputStream(InputStream) method를 이용하여 parsing해야 하는
 *  nexess 설정의 InputStream을 지정하고
 * 2. getConfigure()를 호출함으로서 생성작업을 수행한다.
 * 3. 생성은 첫번째 호출시에만 수행되며, 이후에는 reset() 전까지 같은 Configure를 돌려준다.
 */
public class ConfigureFactory {
    private static Logger logger = Logger.getLogger(ConfigureFactory.class);

    // 공용변수 default, nexess는 각각 nexess.home/config/xrs.xml, nexess.home/config/nexess.xml안에 정의한다.
    private static XmlConfigure defConf;
    private static XmlConfigure nexConf;

    /**
     * configure type
     */
    public static final int DEFAULT_CONFIGURE = 0;
    public static final int NEXESS_CONFIGURE = 1;

    //system setting
    public static final String DEFAULT_XRS_FILE;

    public static final String DEFAULT_NEXESS_FILE;

    public static final String DEFAULT_LOGGER_CONFIG_FILE;
    public static final String DEFAULT_LOGGER_CONFIG_XML_FILE;

    /**
     * Falls back to "." (the working directory) when the property is unset.
     */
    private static String nexessHomeDir = System.getProperty("nexess.home");

    static {
        // This block must stay after the nexessHomeDir initializer, because the file paths are
        // built from it.
        if (nexessHomeDir == null) {
            logger.debug("WARNNING: nexess.home 환경변수가 셋팅되어야 합니다.");
            nexessHomeDir = ".";
        }
        DEFAULT_XRS_FILE = nexessHomeDir + "/config/xrs.xml";
        DEFAULT_NEXESS_FILE = nexessHomeDir + "/config/nexess.xml";
        DEFAULT_LOGGER_CONFIG_FILE = nexessHomeDir + "/config/logger.properties";
        DEFAULT_LOGGER_CONFIG_XML_FILE = nexessHomeDir + "/config/logger.xml";
    }

    public static String getHomeDir() {
        return nexessHomeDir;
    }

    // default는 xrs.xml
    // nexess는 nexess.xml 또는 initFactoryFromInputStream()으로 지정한 InputStream
    protected static InputStream defis;
    protected static InputStream nexis;

    static {
        try {
            // The streams are opened at class load. reset() reopens them so a rebuild reads the
            // file again.
            defis = new FileInputStream(DEFAULT_XRS_FILE);
        }
        catch(FileNotFoundException fnfe){
            logger.debug("File is not found: "+DEFAULT_XRS_FILE);
        }

        // xrs file 못찾으면 jar로부터 가져올 수 있으면 해본다.
        if(defis == null) {
            // The classpath copy is used only when the file is missing. defis can still be null,
            // and then getInstance throws IllegalStateException.
            defis = new ConfigureFactory().getClass().getResourceAsStream(
                    "/" +"xrs.xml");
        }

        try {
            // There is no classpath fallback for nexess.xml. Without the file, nexis stays null
            // until initFactoryFromInputStream supplies one.
            nexis = new FileInputStream(DEFAULT_NEXESS_FILE);
        }
        catch(FileNotFoundException fnfe){
            logger.debug("File is not found: "+DEFAULT_NEXESS_FILE);
        }
    }


    /**
     * inputstream을 지정한다.
     * 이 단계에서는 conf object를 생성하지 않는다.
     *
     */
    public static void initFactoryFromInputStream(InputStream is) {
        // Takes effect only while nexConf is unbuilt. reset() replaces nexis with the file stream
        // when the file exists, so call this after reset().
        nexis = is;
    }

    // default Configure instance 얻기.
    public static Configure getConfigure() {
        return getConfigure(DEFAULT_CONFIGURE);
    }

    // type 을 받아 configure instance를 얻기.
    public static Configure getConfigure(int type) {
        return getInstance(type);
    }

    /**
     * Always true, whatever state the streams are in.
     */
    public static boolean isReady() {
        return true;
    }

    /**
     * Caches held in ConfigHelper (hostname, essential components, ports) survive this call.
     */
    public static void reset() {
        nexConf = null;
        defConf = null;
        // 다음 생성 시 다시 읽을 수 있도록 설정 파일의 stream을 새로 연다.
        try {
            defis = new FileInputStream(DEFAULT_XRS_FILE);
        } catch (FileNotFoundException fnfe) {
            logger.debug("File is not found: " + DEFAULT_XRS_FILE);
            defis = ConfigureFactory.class.getResourceAsStream("/" + "xrs.xml");
        }
        try {
            // If nexess.xml is missing, nexis keeps its previous value rather than becoming null.
            nexis = new FileInputStream(DEFAULT_NEXESS_FILE);
        } catch (FileNotFoundException fnfe) {
            logger.debug("File is not found: " + DEFAULT_NEXESS_FILE);
        }
    }

    /**
     * type에 해당하는 Configure를 첫번째 호출시 생성하고, 이후에는 생성된 것을 돌려준다.
     */
    //실제 instance 생성 작업을 수행한다.
    protected static synchronized Configure getInstance(int type) {

        try {
            switch (type) {
                // default config instance 얻기.
                case DEFAULT_CONFIGURE:
                    if (defConf == null) {
                        if (defis != null) {
                            defConf = new XmlConfigure(defis);
                        } else
                            throw new IllegalStateException("default inputstream is not initialized." + nexessHomeDir);
                    }
                    return defConf;
                    // nexess config instance 얻기.
                case NEXESS_CONFIGURE:
                    if (nexConf == null) {
                        if (nexis != null)
                            nexConf = new XmlConfigure(nexis);
                        else
                            throw new IllegalStateException("nexess inputstream is not initialized.");
                    }
                    return nexConf;
                default:
                    throw new IllegalArgumentException("Unknown Configure type:" + type);
            }
        }
        // file notfound exception handler
        catch (FileNotFoundException fnfe) {
            logger.fatal("Configuration XML file not found: " + convertTypeToString(type), fnfe);
        }
            // IO Exception handler
        catch (IOException ioe) {
            logger.fatal("Error in reading config file: " + convertTypeToString(type), ioe);
        }
            // Jdom Exception hanlder
        catch (JDOMException jde) {
            logger.fatal("Error parsing config file: " + convertTypeToString(type), jde);
        }
        // The original cause appears only in the log. The state and argument exceptions above
        // propagate directly instead.
        throw new RuntimeException("Failed to initialize " + convertTypeToString(type));
    }

    private static String convertTypeToString(int type) {
        switch (type) {
            case DEFAULT_CONFIGURE:
                return "file[" + DEFAULT_XRS_FILE + "]";
            case NEXESS_CONFIGURE:
                return "file[" + DEFAULT_NEXESS_FILE + "]";
            default:
                return "file[unknown type:" + type + "]";
        }
    }

    /**
     * Also true when nexess.xml was opened at class load or by reset(), not only after
     * initFactoryFromInputStream.
     */
    public static boolean isInitFactoryInputStreamCalled() {
        return nexis != null;
    }

    /**
     * Replaces the instance directly, bypassing the stream. A later reset() discards it.
     */
    public static void setNexessConfigure(XmlConfigure _nexConf) {
        nexConf = _nexConf;
    }

    public static void setDefaultConfigure(XmlConfigure _defConf) {
        defConf = _defConf;
    }
}
