/*
 * JUnit tests for the config side of the admin engine. setUp installs two in-memory XmlConfigure
 * trees through ConfigureFactory and registers a canned publishConfig reply with MockXmlRpcClient.
 * Each test then takes the shared test AdminEngine, runs init, and feeds it a one-host GASL
 * through updateASL and sayGASL. It then passes the serialized Nexess configuration bytes to
 * onlySaveConfig or sendConfigToSub and checks the boolean result. getTestConfig builds a new
 * Common section, swaps it into configuration 1 and returns that tree as bytes.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.config.Configure;
import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.config.XmlConfigure;
import com.lordara.eam.xmlrpc.MockXmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class AdminEngineRelatedConfigTest extends TestCase {
    /**
     * Reassigned twice by setGuraConfig, so after setUp it refers to the Nexess configuration, not
     * the default one; the tests serialize it with toByteArray.
     */
    XmlConfigure xc;
    /**
     * Filled only on the first getTestConfig call, with configuration 1 as it was before Common
     * was replaced; later calls leave it unchanged.
     */
    private byte[] original;
    /**
     * constructor
     */   
    public AdminEngineRelatedConfigTest(String name) {
        super(name);
    }
    
    protected void setUp() {
        setGuraConfig();
        // Runs before every test, so each test starts with freshly installed configurations and
        // with the bytes {'e','f'} registered against AdminEngine.publishConfig with an empty
        // parameter Vector.
        MockXmlRpcClient.addExpectedValue("AdminEngine.publishConfig", new Vector(), new byte[]{'e', 'f'});
    }

    protected void tearDown() {
    }
    /**
     * Installs the default and Nexess test configurations.
     */
    void setGuraConfig() {
        // The default configuration is a NexessFramework root holding one Server element for
        // adminhost.example on port 5480.
        Element server = new Element("Server");
        server.setAttribute("name", "adminhost.example");
        server.setAttribute("port", "5480");
        
        xc = new XmlConfigure();
        Element nef = new Element("NexessFramework");
        nef.setChildren(Arrays.asList(new Element[] {server}));
        xc.setRootElement(nef);
        ConfigureFactory.setDefaultConfigure(xc);

        // The Nexess configuration is a Nexess root holding one Host element for the same host
        // name, with an empty Components child.
        xc = new XmlConfigure();
        Element host = new Element("Host");
        host.setAttribute("name", "adminhost.example");
        Element common = new Element("Common");
        Element components = new Element("Components");
        host.setChildren(Arrays.asList(new Element[] {components}));
        nef = new Element("Nexess");
        nef.setChildren(Arrays.asList(new Element[] {host}));
        xc.setRootElement(nef);
        ConfigureFactory.setNexessConfigure(xc);
    }
    /**
     * Builds a GASL holding a single host entry with the given IP.
     * @param ip
     * @return <br>
     */
    Vector makeTestGasl(String ip){
        // Only Host IP comes from the caller. The YooHoo tests show that passing the same IP here
        // and to updateASL gives MASTER_AE, and different IPs give SLAVE_AE.
        Vector gasl = new Vector();
        Hashtable hht = new Hashtable();
        hht.put("Host IP", ip);
        hht.put("Host name","adminhost.example");
        hht.put("Host port", new Integer(5480));
        hht.put("CPU 1-load avr", new Double(0.14));
        hht.put("CPU User", new Double(600988.12));
        hht.put("CPU Sys", new Double(3076542.25));
        hht.put("CPU Idle", new Double(99));
        hht.put("Memory total", new Integer(438));
        hht.put("Memory used", new Integer(422));
        hht.put("Bandwidth", new Integer(2035));
        hht.put("component info", "GgYWDpIJ");
        gasl.add(hht);
        return gasl;	
    }

    public void testSaveConfig() throws XmlRpcException, IOException {
        AdminEngine ae = AdminEngine.getTestInstance();
        AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
        AdminEngineRelatedConfig aerc = ae.getAdminEngineRelatedConfig();
        
        // init must run before the ASL and GASL calls, because the state leaves AE_INITIALIZING
        // only through init.
        ae.getTestInstance().init();
        Vector gasl = makeTestGasl("203.0.113.99");
        // The same IP goes to updateASL and into the GASL, so this engine is master when the
        // configuration is saved.
        aeryh.updateASL("203.0.113.99");
        aeryh.sayGASL(gasl);
        byte[] ret = xc.toByteArray();
        // The bytes are the Nexess configuration installed by setUp; the test expects
        // onlySaveConfig to return false for them.
        boolean result = aerc.onlySaveConfig(ret);
        
        assertEquals(result, false);

    }
    public void testSendConfigToSub() throws IOException,XmlRpcException,MalformedURLException,CommunicationException {
        AdminEngine ae = AdminEngine.getTestInstance();
        AdminEngineRelatedYooHoo aeryh = ae.getAdminEngineRelatedYooHoo();
        AdminEngineRelatedConfig aerc = ae.getAdminEngineRelatedConfig();
        
        ae.getTestInstance().init();
        Vector gasl = makeTestGasl("203.0.113.99");
        aeryh.updateASL("203.0.113.99");
        aeryh.sayGASL(gasl);
        byte[] ret = xc.toByteArray();        
        // The setup is the same as in testSaveConfig, but the bytes go to sendConfigToSub, which
        // is expected to return true.
        boolean result = aerc.sendConfigToSub(ret);
        assertEquals(result, true);
    }
    /**
     * Replaces the Common section of configuration 1 with one built from the given values
     * and returns the resulting document as bytes.
     * @param sessionTime
     * @param reuseTime
     * @param seadmincPort
     * @param nlsSSA
     * @param pdeSSA
     * @return <br>
     */
    private byte[] getTestConfig(String sessionTime, String reuseTime, String seadmincPort, String nlsSSA, String pdeSSA) {
        // Values are inserted as given, so they must not contain quotes, ampersands or angle
        // brackets. For example, sessionTime "30" and reuseTime "10" give a SeAdmin element with
        // sessiontime="30" and reusetime="10".
        StringBuffer sb = new StringBuffer();
        sb.append("<Common>\n");
        sb.append("<SeAdmin sessiontime=\"").append(sessionTime).append("\" reusetime=\"").append(reuseTime).append("\" seadminc-port=\"").append(seadmincPort).append("\"/>\n");
        sb.append("<NLS>\n");
        sb.append("<SSA algoritm=\"").append(nlsSSA).append("\"/>\n");
        sb.append("</NLS>\n");
        sb.append("<PolicyDecisionEngine>\n");
        sb.append("<SSA algoritm=\"").append(pdeSSA).append("\"/>\n");
        sb.append("</PolicyDecisionEngine>\n");
        sb.append("</Common>");
        
        // Parses the built text with the Xerces SAX parser, which is named by class; a
        // JDOMException only prints its stack trace.
        SAXBuilder builder = new SAXBuilder( "org.apache.xerces.parsers.SAXParser" );
        Document doc = null;
        
        try{
            doc = builder.build( new ByteArrayInputStream(sb.toString().getBytes()));
        }catch (JDOMException je){
            je.printStackTrace();	
        }
        Element common = doc.getRootElement();
        
        ConfigureFactory.getConfigure();
        // Works on the root element of the configuration at index 1 in ConfigureFactory.
        Configure nc = ConfigureFactory.getConfigure(1);
        Element root = nc.getRootElement();
        root.getChildren();
        new ArrayList();
        
        // The snapshot is taken before Common is removed, so it holds the tree as it stood on the
        // first call.
        if (original == null){
	        doc = new Document(root);
	        doc.setRootElement(root);
	        original = new XMLOutputter().outputString(doc).getBytes();
        }
        // removeChild drops the first child named Common, and addContent appends the parsed one,
        // so the new Common ends up after the other children.
        root.removeChild("Common");
        root.addContent(common);
        doc = new Document(root);
        doc.setRootElement(root);
        System.err.println(new XMLOutputter().outputString(doc));
        // The tree is printed to standard error above and serialized a second time here to produce
        // the returned bytes.
        return (new XMLOutputter().outputString(doc)).getBytes();
    }    
    

    public static Test suite() {
        TestSuite suite = new TestSuite();
        // The Class is looked up by name once and then cached in testClass.
        suite.addTestSuite(testClass == null ? (testClass = classForName("com.lordara.eam.adminengine.AdminEngineRelatedConfigTest")) : testClass);
        return suite;
    }
    
    public static void main(String[] args) throws Exception{
        TestRunner.run(suite());
    }
    static Class testClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            // A missing class is rethrown as NoClassDefFoundError with the original message.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }    
}
