/*
 * Static lookups over two parsed XML configurations obtained from ConfigureFactory. The default
 * document (DEFAULT_CONFIGURE) supplies the local Host's name, its ports, the encoding, the parser
 * and the component definitions. The NEXESS document supplies the Global settings, the Host list
 * and each host's components. Every call fetches its Configure through
 * ConfigureFactory.getConfigure, so the factory must be able to build that document first;
 * otherwise the factory's RuntimeException or IllegalStateException surfaces here. The
 * essential-component list, the host name and the four server ports are cached in static fields
 * after their first read, while the other getters walk the JDOM tree on every call.
 */
package com.lordara.eam.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

/**
 * Static accessors for the settings in xrs.xml and nexess.xml.
 */
public class ConfigHelper
{
	/**
	 * Used only by getHandlerClass, to warn when a component has no handler definition.
	 */
	private static final Logger logger = LogManager.getLogger(ConfigHelper.class);

    //////////////////////////////////////////////////////////////////////////////
    ////////// Global Config Functions (xrs.xml::Host::ComponentDefinitions) ///////////////////
    //////////////////////////////////////////////////////////////////////////////

    public static Element getComponentDefinitions()
    {
		// Walks root, then Host, then ComponentDefinitions in the default document; a missing Host
		// throws NullPointerException, while a missing ComponentDefinitions yields null.
		Configure dc = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE);
    	Element root = dc.getRootElement();

        Element host = root.getChild("Host");
        return host.getChild("ComponentDefinitions");
	}

    /**
     * Guard for the lazy cache below; once it is true, later calls return the same list even after
     * ConfigureFactory.reset reloads the documents.
     */
    private static boolean initEssential = false;
    private static List essentialComponents;

    public static List getEssentialComponents()
    {
        if (initEssential) {
            return essentialComponents;
        }
        essentialComponents = new ArrayList();

    	Configure dc = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE);
    	Element root = dc.getRootElement();

        Element host = root.getChild("Host");
        Element componentsE = host.getChild("Components");
        // Every child counts whatever its tag and only its name is kept, so
        // <Components><A/><B/></Components> gives [A, B] and a repeated tag appears twice.
        List components = componentsE.getChildren();
        int n = components.size();
        for (int i = 0; i < n; i++) {
            Element component = (Element) components.get(i);
            essentialComponents.add(component.getName());
        }

        // Set only after a full scan, so an exception part-way leaves the flag false and the next
        // call rebuilds from a new list.
        initEssential = true;
        return essentialComponents;
	}



    //////////////////////////////////////////////////////////////////////////////
    ////////// Default Config Functions (xrs.xml) ////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////

    private static boolean initHostname = false;
    private static String hostname;
    /**
     * The four ports below are filled together by getPortByType on its first call and are then
     * served by getPort.
     */
    private static int port;		// XML-RPC
    private static int ssoPort;		// INISSOMSG
    private static int sslPort;		// SSLServer
    private static int urgPort;		// URGENT
    
    public static String getMyHostName()
    {
        // Cached after the first read; a Host without a name attribute caches null, and every
        // later call returns that null.
        if (initHostname) {
            return hostname;
        }

    	Configure dc = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE);
        hostname = dc.getRootElement().
                       getChild("Host").
                       getAttributeValue("name");

        initHostname = true;
        return hostname;
    }

    
    /**
     * Get the encoding type
     * @return encoding
     */
    public static String getEncoding()
    {
		Configure dc = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE);
        // Reads the attribute on the document root itself, not on Host; the result is null when
        // the attribute is absent.
        return dc.getRootElement().getAttributeValue("encoding");
	}

	/**
	 * Get the parser type
	 * @return parser
	 */
	public static String getParser()
	{
		Configure dc = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE);
        return dc.getRootElement().getAttributeValue("parser");
	}

    //////////////////////////////////////////////////////////////////////////////
    ////////// nexess Config Functions (nexess.xml::Global) ///////////////////
    //////////////////////////////////////////////////////////////////////////////

    public static Element getGlobal()
    {
		// Each of these three getters returns the first direct child of the nexess root with that
		// tag, or null when there is none.
		return getFromRoot("Global");
    }

    public static Element getComponents()
    {
        return getFromRoot("Components");
    }

    public static Element getAdminTool()
    {
        return getFromRoot("AdminTool");
    }

	public static Element getSelectRatio()
	{
		// A missing Global element throws NullPointerException here, before getRatioData's null
		// check can apply.
		return getFromRoot("Global").
		               getChild("SelectRatio");
	}

	public static Map getRatioData()
	{
	    Map res = new HashMap();
		Element SelectRatio = getSelectRatio();
		if(SelectRatio==null) return new HashMap();

        // Each Server child maps its ip attribute to its ratio string, which is not parsed; for
        // example ip="a" ratio="3" gives a→"3", and a repeated ip keeps the last ratio.
        List Servers = SelectRatio.getChildren("Server");
        int n = Servers.size();
        for (int i = 0; i < n; i++) {
            Element Server = (Element) Servers.get(i);
            String ip = Server.getAttributeValue("ip");
            String ratio = Server.getAttributeValue("ratio");
            res.put(ip, ratio);
        }

        return res;
	}
    
    /**
     * Whether enable ssl server or not.
     * Default : false
     * @return true if ssl server is enabled.
     */
    public static boolean enableSSL()
    {
        Element global = getFromRoot("Global");
        // Boolean.valueOf is true only for a case-insensitive "true", so a missing attribute or a
        // value like "yes" gives false, which matches the documented default.
        return Boolean.valueOf(global.getAttributeValue("enableSSL")).booleanValue();
    }

    /**
     * Get the port number of ssl server.
     * @return port number
     */
    public static int getSSLPort()
    {
    	Configure dc = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE);
        Element sslServer = dc.getRootElement().
        					getChild("Host").
        					getChild("SSLServer");

        // Unlike getPortByType there is no default here: a missing SSLServer element, a missing
        // port attribute or a non-numeric value all throw.
        return Integer.parseInt(sslServer.getAttributeValue("port"));
    }

    public static boolean getPDEisCipher()
    {
        Element global = getFromRoot("Global");
        Element pde = global.getChild("PDE");
        // Uses the same parsing as enableSSL, where only "true" gives true; the PDE child must
        // exist.
        return Boolean.valueOf(pde.getAttributeValue("isCipher")).booleanValue();
    }

    public static boolean getAuthEngineisCipher()
    {
        Element global = getFromRoot("Global");
        // Reads isCipher from Global/AuthEngine with the same parsing as getPDEisCipher.
        Element pde = global.getChild("AuthEngine");
        return Boolean.valueOf(pde.getAttributeValue("isCipher")).booleanValue();
    }

    //////////////////////////////////////////////////////////////////////////////
    ////////// nexess Config Functions (nexess.xml::Host) ////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////


    public static List getHosts()
    {
        Configure nc = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);
        Element root = nc.getRootElement();

        // JDOM returns a live child list, so changing it alters the parsed nexess document.
        return root.getChildren("Host");
    }

    public static Element getHost(String hostname) throws ConfigureException
    {

        Configure nc = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);
        Element root = nc.getRootElement();

        // Linear scan in document order: the first Host whose name equals the argument wins, and
        // when none matches a ConfigureException is thrown instead of returning null.
        Iterator iterator = root.getChildren("Host").iterator();
        while(iterator.hasNext()) {
            Element host = (Element)iterator.next();
            if (host.getAttributeValue("name").
                    equals(hostname)) return host;
        }

        throw new ConfigureException(hostname + " not found");
    }

    public static Element getFromRoot(String levelOne)
    {
        Configure nc = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);
        Element root = nc.getRootElement();
        // Always reads the nexess document, never the default one.
        return root.getChild(levelOne);
    }

    public static Element getMyComponent(String componentName) throws ConfigureException
    {
    	Configure nc = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);

        // On a miss, XmlConfigure.getElement runs prepareMyComponent and, if the key is still
        // absent, returns the root; so this null check fires only when that root is itself null.
        Element component = nc.getElement(componentName);
        if (component == null) {
            throw new ConfigureException(componentName + " not found");
        }

        return component;
    }

    
    public static List getMyComponents()
    	throws ConfigureException
    {
        Configure nc = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);
        
        // The host is chosen by the name from the default document, so both files must agree on
        // it; the result is every child of that nexess Host.
        Element host = getHost(getMyHostName());
        return host.getChildren();
    }

    public static boolean getBooleanAttribute(Element e, String attribute, boolean defaultValue)
    {
        // Boolean.valueOf turns "True" or "TRUE" into true and any other present value into false;
        // only an absent attribute uses the default.
        String valueStr = e.getAttributeValue(attribute);
        if (valueStr == null) {
            return defaultValue;
        } else {
            return Boolean.valueOf(valueStr).booleanValue();
        }
    }

    public static boolean getBooleanAttribute(Element e, String attribute)
    	throws ConfigureException
    {
        // Same parsing as above, but an absent attribute is an error instead of a default.
        String valueStr = e.getAttributeValue(attribute);
        if (valueStr == null) {
            throw new ConfigureException(attribute + " not found in " + e);
        } else {
            return Boolean.valueOf(valueStr).booleanValue();
        }
    }

    public static int getIntAttribute(Element e, String attribute, int defaultValue)
    {
        String valueStr = e.getAttributeValue(attribute);
        if (valueStr != null) {
            try {
                // For example "12" gives 12, while "12x" prints a stack trace and falls back to
                // defaultValue.
                return Integer.parseInt(valueStr);
            }
            catch (NumberFormatException nfe) {
            	nfe.printStackTrace();
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static int getIntAttribute(Element e, String attribute)
            throws ConfigureException
    {
        String valueStr = e.getAttributeValue(attribute);
        if (valueStr == null) {
            throw new ConfigureException(attribute + " not found in " + e);
        } else {
            try {
                return Integer.parseInt(valueStr);
            }
            catch (NumberFormatException nfe) {
                // Wraps the parse failure so callers handle one exception type for both missing
                // and malformed values.
                throw new ConfigureException(nfe);
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////
    ////////// Specific Config Functions /////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////

    // ComponentDefinition

    /**
     * @param componentIdentifier String
     * @throws ConfigureException
     * @return Element
     */
    public static Element getComponentDefinition(String componentIdentifier)
        throws ConfigureException
    {
        // Searches the default document's ComponentDefinitions; the first ComponentDefinition
        // whose identifier attribute equals the argument is returned, and an empty list falls
        // through to the exception.
        Element defs = getComponentDefinitions();
        List defList = defs.getChildren("ComponentDefinition");
        if (defList == null) {
            throw new ConfigureException("no component definition in config");
        }

        for (Iterator i = defList.iterator(); i.hasNext(); ) {
            Element componentDefinition = (Element) i.next();
            String id = componentDefinition.getAttributeValue(
            "identifier");

            // Using the argument as receiver tolerates definitions without an identifier
            // attribute, but a null argument throws NullPointerException.
            if (componentIdentifier.equals(id)) {
                return componentDefinition;
            }
        }

        throw new ConfigureException("no definition for componentIdentifier " +
            componentIdentifier +
            " found");
    }

    /**
     * @param componentID int
     * @throws ConfigureException
     * @return String
     */
    public static String getComponentIdentifier(int componentID)
        throws ConfigureException
    {
        Element defs = getComponentDefinitions();

        List defList = defs.getChildren("ComponentDefinition");
        if (defList == null) {
            throw new ConfigureException("no component definition in config");
        }

        for (Iterator i = defList.iterator(); i.hasNext(); ) {
            Element componentDefinition = (Element) i.next();
            String identifier = componentDefinition.getAttributeValue(
            "identifier");
            // The id is parsed for each definition before the comparison, so every definition
            // reached before the match must carry a numeric id, or NumberFormatException escapes.
            int id = new Integer(componentDefinition.getAttributeValue(
            "id")).intValue();

            if (id == componentID) {
                return identifier;
            }
        }

        throw new ConfigureException("no identifier for componentID " +
            componentID +
            " found");
    }

    /**
     * @param className String
     * @throws ConfigureException
     * @return int
     */
    public static int getComponentIDByClassName(String className)
        throws ConfigureException
    {
        Element defs = getComponentDefinitions();

        List defList = defs.getChildren("ComponentDefinition");
        if (defList == null) {
            throw new ConfigureException("no component definition in config");
        }

        for (Iterator i = defList.iterator(); i.hasNext(); ) {
            Element componentDefinition = (Element) i.next();
            String handler = componentDefinition.getAttributeValue(
            "handler");
            int id = new Integer(componentDefinition.getAttributeValue(
            "id")).intValue();

            // handler is the receiver, so each definition scanned before the match must have a
            // handler attribute as well as a numeric id.
            if (handler.equals(className)) {
                return id;
            }
        }

        throw new
            ConfigureException("no ID for class Name " + className + " found");
    }

    /**
     * @param identifier String
     * @throws ConfigureException
     * @return int
     */
    public static int getComponentIDByIdentifier(String identifier)
        throws ConfigureException
    {
        Element defs = getComponentDefinitions();
        List defList = defs.getChildren("ComponentDefinition");
        if (defList == null) {
            throw new ConfigureException("no component definition in config");
        }

        for (Iterator i = defList.iterator(); i.hasNext(); ) {
            Element componentDefinition = (Element) i.next();
            String savedIdentifier = componentDefinition.getAttributeValue("identifier");
            int id = new Integer(componentDefinition.getAttributeValue("id")).intValue();

            // Same first-match rule as the lookups above; definitions up to the match need both
            // identifier and id attributes.
            if (savedIdentifier.equals(identifier)) {
                return id;
            }
        }
        throw new
            ConfigureException("no ID for identifier " + identifier + " found");
    }

    
    /**
     * Server port by server type.
     * Types: XML-RPC, INISSOMSG, SSLServer, URGENT
     * @param type
     * @return port number of the given server type
     * @exception IllegalArgumentException if type is not valid port type. 
     */
    public static int getPortByType(String type)
    {
    	// The flag is raised inside getPort, so this scan runs only once; later calls reuse the
    	// cached ports even after ConfigureFactory.reset.
    	if(!portInit) {
        	Configure dc = ConfigureFactory.getConfigure();

        	// Server elements
        	port = 5480;
         	ssoPort = 5477;
        	sslPort = 5479;
        	urgPort = 5475;
         
        	List servers = dc.getRootElement().
        	                  getChild("Host").
        	                  getChildren("Server");
        	for (Iterator i = servers.iterator(); i.hasNext(); ) {
        	    Element server = (Element) i.next();
        	    // Every Server element needs a type attribute; types other than the three tested,
        	    // SSLServer included, are ignored, because the SSL port comes from the separate
        	    // SSLServer element below.
        	    String typeStr = server.getAttributeValue("type");
        	    if (typeStr.equals("XML-RPC")) {
        	    	// A non-numeric port falls back to the same default; for example port="abc" on
        	    	// URGENT leaves 5475.
        	    	port = getIntAttribute(server, "port", 5480);
        	    } else if (typeStr.equals("INISSOMSG")) {
        	    	ssoPort = getIntAttribute(server, "port", 5477);
        	    } else if (typeStr.equals("URGENT")) {
        	    	urgPort = getIntAttribute(server, "port", 5475);
        	    }
        	}
        	
        	
        	// SSLServer element
        	Element ssl = dc.getRootElement().
        	                      getChild("Host").
        	                      getChild("SSLServer");
        	if (ssl != null) {
        		sslPort = getIntAttribute(ssl, "port", 5479);
        	}
    	}

    	return getPort(type);
    }

    private static boolean portInit = false;
    /**
     * Called only by getPortByType; setting portInit here makes the first call's scan final even
     * when the requested type is rejected.
     */
    private static int getPort(String type) {
    	portInit = true;
    	if("XML-RPC".equals(type)) {
    		return port;
    	} else if("INISSOMSG".equals(type)) {
    		return ssoPort;
    	} else if("SSLServer".equals(type)) {
    		return sslPort;    		
    	} else if("URGENT".equals(type)) {
    		return urgPort;
    	} else {
    		// Matching is exact and case-sensitive, so "xml-rpc" or null ends here.
    		throw new IllegalArgumentException(type+" is not valid type.");
    	}
    }
        
    //////////////////////////////////////////////////////////////////////////////
    ////////// Temp Functions ////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////

    public static void prepareMyComponent()
        throws ConfigureException
    {
        // Registers each child of this host's nexess Host under its tag name; a later child with
        // the same tag replaces the earlier one.
        Element host = getHost(getMyHostName());

        Configure nc = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);
        for (Iterator components = host.getChildren().iterator();
             components.hasNext(); ) {
            Element componentElement = (Element) components.next();
            // Fills the table that XmlConfigure.getElement and getMyComponent read; repeated calls
            // overwrite the same keys.
            nc.setElement(componentElement.getName(), componentElement);
        }
    }

    /**
     * NexessHost's HostName --> NLS Server's LoginURL.
     * @param nlsHostNameSet Set listed host name
     * @return set of login URLs
     */
    public static Set convertHostNameToLoginURL(Set nlsHostNameSet)
    {
        // For each requested name, every nexess Host carrying that name is checked; NLSWatcher is
        // preferred over NLS, and a host lacking both, or lacking LoginURL, adds nothing instead
        // of failing.
        List hostList = getHosts();
        Iterator iterator = nlsHostNameSet.iterator();
        Set newNLSURLSet = new HashSet();
        while(iterator.hasNext()) {
        	String hostName = (String) iterator.next();
			Iterator hostIter = hostList.iterator();
			while(hostIter.hasNext()){
			    Element host = (Element) hostIter.next();
			    if(host.getAttributeValue("name").equals(hostName)){
			        Element nls = host.getChild("NLSWatcher");
			        if(nls==null){
					    nls=host.getChild("NLS");
					    if(nls==null){
						    // Moves on to the next Host element, not to the next requested name.
						    continue;
					    }
			        }

			        Element loginServer = nls.getChild("LoginURL");
			        if(loginServer==null) continue;

			        String url = loginServer.getAttributeValue("url");			
			        // The Set merges equal URLs, and a LoginURL without a url attribute adds null.
			        newNLSURLSet.add(url);
			    }
			}
        }
		
        return newNLSURLSet;
    }

    /**
     * (Key:NLS Server's LoginURL, Value:NexessHost's HostName )
     * @param nlsHostNameSet Set listed host name
     * @return table of login URL to host name
     */
    public static Hashtable getMatchTable(Set nlsHostNameSet)
    {
        // Same host and NLS lookup as convertHostNameToLoginURL, but it records each URL against
        // the requested host name.
        List hostList = getHosts();
        Iterator iterator = nlsHostNameSet.iterator();
        Hashtable matchTable = new Hashtable();
        while(iterator.hasNext()) {
        	String hostName = (String) iterator.next();
			Iterator hostIter = hostList.iterator();
			while(hostIter.hasNext()){
			    Element host = (Element) hostIter.next();
			    if(host.getAttributeValue("name").equals(hostName)){
			        Element nls = host.getChild("NLSWatcher");
			        if(nls==null){
					    nls=host.getChild("NLS");
					    if(nls==null){
						    continue;
					    }
			        }

			        Element loginServer = nls.getChild("LoginURL");
			        if(loginServer==null) continue;

			        String url = loginServer.getAttributeValue("url");
			        // Hashtable rejects null keys, so a LoginURL without a url attribute throws
			        // NullPointerException here; when two names lead to the same URL, the last one
			        // visited wins.
			        matchTable.put(url, hostName);
			    }
			}
        }
		
        return matchTable;
    }
    
    public static Element getNDComponent(String indentifier) {
        // Walks the nexess root, then Components, then NDComponents, then the child whose tag
        // equals the argument; only the last step can yield null, and a missing intermediate
        // element throws NullPointerException.
        Element components = getComponents();
        Element ndComponents = components.getChild("NDComponents");
        Element ndComponent = ndComponents.getChild(indentifier);        
        return ndComponent;
    }
    
    /**
     * @param componentIdentifier
     * @return handler class name
     * @see {@link #getComponentDefinition(String)}
     */
    public static String getHandlerClass(String componentIdentifier) {
    	String handlerClass = null;
    	try {
    		// Any ConfigureException from the lookup is logged as a warning and becomes a null
    		// return.
    		handlerClass = getComponentDefinition(componentIdentifier).getAttributeValue("handler");
    	    } catch (ConfigureException e) {
    	    logger.warn("There is No configure for [" + componentIdentifier + "]'s handler in xrs.xml");
    	}
    	return handlerClass;
    }
}
