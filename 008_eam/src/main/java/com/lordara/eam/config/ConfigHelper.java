/*
 * Static helpers that read XML configuration through ConfigureFactory. Host-level settings such as
 * the component list, host name, encoding and SSL server come from configure 0, while Global,
 * Components, Host lists and registered components come from configure 1. The essential component
 * list, the host name and the four server ports are read once into static fields, guarded by
 * flags, and served from there afterwards, so later configuration changes are not seen by them.
 * The remaining lookups walk the XML again on every call and throw ConfigureException or return
 * null when an element is not found.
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

import org.jdom.Element;

public class ConfigHelper {
    private static final org.apache.log4j.Logger logger =
        org.apache.log4j.Logger.getLogger(ConfigHelper.class);

    /**
     * Flags and cached values shared by all callers; they are set without synchronization, so
     * concurrent first calls may each read the configuration before a flag is set.
     */
    private static boolean portInit = false;
    private static boolean initEssential = false;
    private static List essentialComponents;
    private static boolean initHostname = false;
    private static String hostname;
    /**
     * Filled by getPortByType on its first call and read by getPort from then on.
     */
    private static int port, ssoPort, sslPort, urgPort;

    /**
     * Expects Host and ComponentDefinitions under the configure 0 root; a missing Host makes the
     * getChild chain throw NullPointerException.
     */
    public static Element getComponentDefinitions() {
        Configure dc = ConfigureFactory.getConfigure(0);
        Element root = dc.getRootElement();
        Element host = root.getChild("Host");
        return host.getChild("ComponentDefinitions");
    }

    /**
     * Builds, once, a list of the element names of every child of Host/Components in configure 0.
     * The same list object is returned on each later call, so a caller that changes it changes
     * what every caller sees.
     */
    public static List getEssentialComponents() {
        if (initEssential) {
            return essentialComponents;
        }

        essentialComponents = new ArrayList();

        Configure dc = ConfigureFactory.getConfigure(0);
        Element root = dc.getRootElement();
        Element host = root.getChild("Host");
        Element componentsE = host.getChild("Components");
        List components = componentsE.getChildren();
        int n = components.size();
        for (int i = 0; i < n; i++) {
            Element component = (Element) (components.get(i));
            essentialComponents.add(component.getName());
        }
        initEssential = true;
        return essentialComponents;
    }

    /**
     * 자신의 Host 이름을 반환한다.
     * @return Host의 이름
     */
    public static String getMyHostName() {
        // The name attribute of Host in configure 0 is cached on first use, including a null
        // result when the attribute is missing.
        if (initHostname) {
            return hostname;
        }

        Configure dc = ConfigureFactory.getConfigure(0);
        hostname = dc.getRootElement().getChild("Host").getAttributeValue(
            "name");
        initHostname = true;
        return hostname;
    }

    /**
     * Returns the encoding attribute of the root element
     * @return the encoding attribute of the root element
     */
    public static String getEncoding() {
        Configure dc = ConfigureFactory.getConfigure(0);

        return dc.getRootElement().getAttributeValue("encoding");
    }

    /**
     * Returns the parser attribute of the root element
     * @return the parser attribute of the root element
     */
    public static String getParser() {
        Configure dc = ConfigureFactory.getConfigure(0);

        return dc.getRootElement().getAttributeValue("parser");
    }

    public static Element getGlobal() {
        // Each of these returns a direct child of the configure 1 root, or null when no child has
        // that name.
        return getFromRoot("Global");
    }

    public static Element getComponents() {
        return getFromRoot("Components");
    }

    public static Element getAdminTool() {
        return getFromRoot("AdminTool");
    }

    public static Element getSelectRatio() {
        // Needs a Global element, since the result of getFromRoot is dereferenced directly; only a
        // missing SelectRatio gives null.
        return getFromRoot("Global").getChild("SelectRatio");

    }

    /**
     * Maps each Server's ip attribute to its ratio attribute, both kept as strings. For Servers
     * ip=a ratio=3 and ip=a ratio=5 the map ends with a->5, since a later duplicate ip replaces
     * the earlier entry.
     */
    public static Map getRatioData() {
        Map res = new HashMap();

        Element SelectRatio = getSelectRatio();

        if (SelectRatio == null) {
            return new HashMap();
        }

        List Servers = SelectRatio.getChildren("Server");

        int n = Servers.size();

        for (int i = 0; i < n; i++) {
            Element Server = (Element) (Servers.get(i));
            String ip = Server.getAttributeValue("ip");
            String ratio = Server.getAttributeValue("ratio");
            res.put(ip, ratio);
        }

        return res;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so a missing enableSSL
     * attribute or a value such as "yes" gives false.
     */
    public static boolean enableSSL() {
        Element global = getFromRoot("Global");

        return (Boolean.valueOf(global.getAttributeValue("enableSSL")))
            .booleanValue();
    }

    /**
     * Unlike getPortByType, this reads configure 0 with no default: a missing SSLServer element
     * throws NullPointerException, and a missing or non-numeric port throws NumberFormatException.
     */
    public static int getSSLPort() {
        Configure dc = ConfigureFactory.getConfigure(0);

        Element sslServer = dc.getRootElement().getChild("Host").getChild(
            "SSLServer");

        return Integer.parseInt(sslServer.getAttributeValue("port"));
    }

    public static boolean getPDEisCipher() {
        Element global = getFromRoot("Global");
        Element pde = global.getChild("PDE");
        Boolean tmp = Boolean.valueOf(pde.getAttributeValue("isCipher"));

        return tmp.booleanValue();
    }

    /**
     * Same as getPDEisCipher but for the Global/AuthEngine element.
     */
    public static boolean getAuthEngineisCipher() {
        Element global = getFromRoot("Global");
        Element pde = global.getChild("AuthEngine");
        Boolean tmp = Boolean.valueOf(pde.getAttributeValue("isCipher"));

        return tmp.booleanValue();
    }

    public static List getHosts() {
        Configure nc = ConfigureFactory.getConfigure(1);
        Element root = nc.getRootElement();
        return root.getChildren("Host");
    }

    /**
     * Returns the first Host in configure 1 whose name attribute equals hostname; every Host
     * scanned before the match must carry a name attribute, since the comparison is made on its
     * value.
     */
    public static Element getHost(String hostname) throws ConfigureException {
        Configure nc = ConfigureFactory.getConfigure(1);
        Element root = nc.getRootElement();
        Iterator iterator = root.getChildren("Host").iterator();
        while (iterator.hasNext()) {
            Element host = (Element) iterator.next();
            if (host.getAttributeValue("name").equals(hostname)) {
                return host;
            }
        }
        throw new ConfigureException(hostname + " not found");
    }

    public static Element getFromRoot(String levelOne) {
        Configure nc = ConfigureFactory.getConfigure(1);
        Element root = nc.getRootElement();
        return root.getChild(levelOne);
    }

    /**
     * Looks the name up through Configure.getElement, which sees what setElement stored, as
     * prepareMyComponent does for each child of this host.
     */
    public static Element getMyComponent(String componentName)
        throws ConfigureException {
        Configure nc = ConfigureFactory.getConfigure(1);
        Element component = nc.getElement(componentName);
        if (component == null) {
            throw new ConfigureException(componentName + " not found");
        }
        return component;
    }

    /**
     * returns a List containing my component configurations in Element.
     * @return a List containing my component definitions
     * @throws ConfigureException unexpected configure process error
     */
    public static List getMyComponents() throws ConfigureException {
        ConfigureFactory.getConfigure(1);
        // Combines the host name from configure 0 with the Host list in configure 1, so the two
        // files must agree on the name; a mismatch surfaces as the ConfigureException from
        // getHost.
        Element host = getHost(getMyHostName());
        return host.getChildren();
    }

    /**
     * Returns defaultValue only when the attribute is absent; a present but unrecognised value
     * such as "1" gives false, not the default.
     */
    public static boolean getBooleanAttribute(Element e, String attribute,
        boolean defaultValue) {
        String valueStr = e.getAttributeValue(attribute);
        if (valueStr == null) {
            return defaultValue;
        }
        return Boolean.valueOf(valueStr);
    }

    /**
     * Same parsing as above, but an absent attribute throws ConfigureException naming the
     * attribute and element.
     */
    public static boolean getBooleanAttribute(Element e, String attribute)
        throws ConfigureException {
        String valueStr = e.getAttributeValue(attribute);
        if (valueStr == null) {
            throw new ConfigureException(attribute + " not found in " + e);
        }
        return Boolean.valueOf(valueStr);
    }

    /**
     * Both a missing attribute and a value that is not a decimal int give defaultValue; for "80x"
     * the parse fails, a stack trace is printed and defaultValue is returned.
     */
    public static int getIntAttribute(Element e, String attribute, int defaultValue) {
        String valueStr = e.getAttributeValue(attribute);
        if (valueStr != null) {
            try {
                return Integer.parseInt(valueStr);
            } catch (NumberFormatException nfe) {
                // action: ignore.
                nfe.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Strict form: a missing attribute throws ConfigureException, and a bad number is wrapped in a
     * ConfigureException instead of falling back to a default.
     */
    public static int getIntAttribute(Element e, String attribute)
        throws ConfigureException {
        String valueStr = e.getAttributeValue(attribute);
        if (valueStr == null) {
            throw new ConfigureException(attribute + " not found in " + e);
        }

        try {
            return Integer.parseInt(valueStr);
        } catch (NumberFormatException nfe) {
            throw new ConfigureException(nfe);
        }
    }

    /**
     * return the definition element that indicated by componentIdentifier.
     * @return the definition element
     * @throws ConfigureException unexpected configure process error
     */
    public static Element getComponentDefinition(String componentIdentifier)
        throws ConfigureException {
        // Linear search of ComponentDefinitions in configure 0 for the first definition whose
        // identifier attribute equals componentIdentifier; a null componentIdentifier throws
        // NullPointerException.
        Element defs = getComponentDefinitions();
        List defList = defs.getChildren("ComponentDefinition");
        if (defList == null) {
            throw new ConfigureException(
                "no component definition in config");
        }
        Iterator i = defList.iterator();
        while (i.hasNext()) {
            Element componentDefinition = (Element) i.next();
            String id = componentDefinition.getAttributeValue("identifier");
            if (componentIdentifier.equals(id)) {
                return componentDefinition;
            }
        }
        throw new ConfigureException(new StringBuffer().append(
                "no definition for componentIdentifier ").append(
                componentIdentifier).append(" found").toString());
    }

    /**
     * Reverse lookup from the numeric id attribute to the identifier attribute. Each definition's
     * id is parsed before it is compared, so one with a missing or non-numeric id throws
     * NumberFormatException even when a later definition would match.
     */
    public static String getComponentIdentifier(int componentID)
        throws ConfigureException {
        Element defs = getComponentDefinitions();
        List defList = defs.getChildren("ComponentDefinition");
        if (defList == null) {
            throw new ConfigureException(
                "no component definition in config");
        }
        Iterator i = defList.iterator();
        while (i.hasNext()) {
            Element componentDefinition = (Element) i.next();
            String identifier = componentDefinition.getAttributeValue(
                "identifier");
            Integer IDInt = new Integer(componentDefinition.getAttributeValue(
                        "id"));
            int id = IDInt.intValue();
            if (id == componentID) {
                return identifier;
            }

        }
        throw new ConfigureException(new StringBuffer().append(
                "no identifier for componentID ").append(componentID).append(
                " found").toString());
    }

    /**
     * Matches on the handler attribute and returns the parsed id of the first match; as in
     * getComponentIdentifier, the id is parsed before the comparison.
     */
    public static int getComponentIDByClassName(String className)
        throws ConfigureException {
        Element defs = getComponentDefinitions();
        List defList = defs.getChildren("ComponentDefinition");
        if (defList == null) {
            throw new ConfigureException(
                "no component definition in config");
        }
        Iterator i = defList.iterator();
        while (i.hasNext()) {
            Element componentDefinition = (Element) i.next();
            String handler = componentDefinition.getAttributeValue("handler");
            Integer IDInt = new Integer(componentDefinition.getAttributeValue(
                        "id"));
            int id = IDInt.intValue();
            if (handler.equals(className)) {
                return id;
            }
        }
        throw new ConfigureException(new StringBuffer().append(
                "no ID for class Name ").append(className).append(" found")
            .toString());
    }

    /**
     * Matches on the identifier attribute and returns the id; a definition scanned before the
     * match that lacks an identifier throws NullPointerException.
     */
    public static int getComponentIDByIdentifier(String identifier)
        throws ConfigureException {
        Element defs = getComponentDefinitions();
        List defList = defs.getChildren("ComponentDefinition");
        if (defList == null) {
            throw new ConfigureException(
                "no component definition in config");
        }
        Iterator i = defList.iterator();
        while (i.hasNext()) {
            Element componentDefinition = (Element) i.next();
            String savedIdentifier = componentDefinition.getAttributeValue(
                "identifier");
            Integer IDInt = new Integer(componentDefinition.getAttributeValue(
                        "id"));
            int id = IDInt.intValue();
            if (savedIdentifier.equals(identifier)) {
                return id;
            }
        }
        throw new ConfigureException(new StringBuffer().append(
                "no ID for identifier ").append(identifier).append(" found")
            .toString());
    }

    /**
     * On the first call, fills all four port fields in one pass and then answers through getPort;
     * later calls skip the XML. Each port starts at a built-in default, and a Server whose type
     * matches overrides it. For a Server with type XML-RPC and port 9000, port becomes 9000; with
     * port "abc" it stays 5480 through getIntAttribute's fallback.
     */
    public static int getPortByType(String type) {
        
        if(portInit) {
            return getPort(type);
        }
        
        Configure dc = ConfigureFactory.getConfigure();

        port = 5480;
        ssoPort = 5477;
        sslPort = 5479;
        urgPort = 5475;

        List servers = dc.getRootElement().getChild("Host").getChildren(
            "Server");
        Iterator i = servers.iterator();
        while (i.hasNext()) {
            Element server = (Element) i.next();
            String typeStr = server.getAttributeValue("type");

            // Every Server element must carry a type attribute; types other than the three listed
            // are ignored, and if two Servers share a type the later one wins.
            if (typeStr.equals("XML-RPC")) {
                port = getIntAttribute(server, "port", 5480);
            } else if (typeStr.equals("INISSOMSG")) {
                ssoPort = getIntAttribute(server, "port", 5477);
            } else if (typeStr.equals("URGENT")) {
                urgPort = getIntAttribute(server, "port", 5475);
            }
        }
        // The SSL port comes from a separate SSLServer element, not from a Server of some type,
        // and keeps its default when that element is absent.
        Element ssl = dc.getRootElement().getChild("Host").
                getChild("SSLServer");
        if (ssl != null) {
            sslPort = getIntAttribute(ssl, "port", 5479);
        }

        return getPort(type);
    }
    
    /**
     * Marks the cache as filled and maps the type string to a cached port. The SSL type is spelled
     * SSLServer here, matching the element name, not a Server type attribute.
     */
    private static int getPort(String type) {
        portInit = true;
        if ("XML-RPC".equals(type)) {
            return port;
        }

        if ("INISSOMSG".equals(type)) {
            return ssoPort;
        }

        if ("SSLServer".equals(type)) {
            return sslPort;
        }

        if ("URGENT".equals(type)) {
            return urgPort;
        }

        // An unknown type throws even after a successful load, and portInit has already been set,
        // so the cached values stay in use.
        throw new IllegalArgumentException(type + " is not valid type.");
    }

    /**
     * 자신의 Host에 속한 컴포넌트 설정들을 등록합니다
     * @exception ConfigureException 자신의 Host를 찾지 못한 경우
     */
    public static void prepareMyComponent() throws ConfigureException {
        // Registers every child of this host's element in configure 1 under its element name, so
        // later getMyComponent calls can find them; if two children share a name, setElement is
        // called once for each, in document order.
        Element host = getHost(getMyHostName());
        Configure nc = ConfigureFactory.getConfigure(1);

        Iterator components = host.getChildren().iterator();
        while (components.hasNext()) {
            Element componentElement = (Element) components.next();
            nc.setElement(componentElement.getName(), componentElement);
        }
    }

    /**
     * For each given host name, scans every Host in configure 1 with that name and collects the
     * url of its LoginURL, taken from NLSWatcher or, if there is no NLSWatcher, from NLS. Hosts
     * without either element or without LoginURL add nothing, and the result is a set of URLs
     * rather than names.
     */
    public static Set convertHostNameToLoginURL(Set nlsHostNameSet) {
        List hostList = getHosts();
        Iterator iterator = nlsHostNameSet.iterator();
        Set newNLSURLSet = new HashSet();
        while (iterator.hasNext()) {
            String hostName = (String) iterator.next();

            // hostName에 대응하는 NLS WATCHER를 찾아서 그 정보를 가져온다.
            Iterator hostIter = hostList.iterator();
            while (hostIter.hasNext()) {
                Element host = (Element) hostIter.next();
                if (!host.getAttributeValue("name").equals(hostName)) {
                    continue;
                }

                // 발견했음 이제 그 놈을 가져옵니다.
                Element nls = host.getChild("NLSWatcher");
                // NLSWatcher takes priority; NLS is consulted only when NLSWatcher is absent, so a
                // host with both uses NLSWatcher alone.
                if (nls == null) {
                    nls = host.getChild("NLS");
                    if (nls == null) {
                        // 없으면, 다음것으로.
                        continue;
                    }
                }
                // 있으면 정보 가져봅니다.
                // 일단 URL임. 대신 그 URL에 대한 정보를 리턴하면 된다.
                Element loginServer = nls.getChild("LoginURL");
                if (loginServer == null) {
                    // 해당 값이 없으면, 다음것으로.
                    continue;
                }
                // 있으면 정보 가져오기.
                String url = loginServer.getAttributeValue("url");
                // A LoginURL without a url attribute adds null, which HashSet accepts.
                newNLSURLSet.add(url);
            } // end hostIter while
        } // end iterator while
        return newNLSURLSet;
    }

    /**
     * Same walk as convertHostNameToLoginURL, but records url -> host name. Two hosts sharing one
     * URL leave the name seen last; a missing url attribute throws NullPointerException, because
     * Hashtable rejects null keys.
     */
    public static Hashtable getMatchTable(Set nlsHostNameSet) {
        List hostList = getHosts();
        Iterator iterator = nlsHostNameSet.iterator();
        Hashtable matchTable = new Hashtable();
        while (iterator.hasNext()) {
            String hostName = (String) iterator.next();

            // hostName에 대응하는 NLS WATCHER를 찾아서 그 정보를 가져온다.
            Iterator hostIter = hostList.iterator();
            while (hostIter.hasNext()) {
                Element host = (Element) hostIter.next();
                if (!host.getAttributeValue("name").equals(hostName)) {
                    continue;
                }

                // 발견했음 이제 그 놈을 가져옵니다.
                Element nls = host.getChild("NLSWatcher");
                if (nls == null) {
                    nls = host.getChild("NLS");
                    if (nls == null) {
                        // 없으면, 다음것으로.
                        continue;
                    }
                }
                // 있으면 정보 가져봅니다.
                // 일단 URL임. 대신 그 URL에 대한 정보를 리턴하면 된다.
                Element loginServer = nls.getChild("LoginURL");
                if (loginServer == null) {
                    // 해당 값이 없으면, 다음것으로.
                    continue;
                }
                // 있으면 정보 가져오기.
                String url = loginServer.getAttributeValue("url");
                matchTable.put(url, hostName);
            }
        }
        return matchTable;
    }

    /**
     * Reads Components/NDComponents/<identifier> from configure 1; a missing Components or
     * NDComponents element throws NullPointerException, and a missing identifier element gives
     * null.
     */
    public static Element getNDComponent(String indentifier) {
        Element components = getComponents();
        Element ndComponents = components.getChild("NDComponents");
        Element ndComponent = ndComponents.getChild(indentifier);
        return(ndComponent);
    }

    /**
     * Returns the handler attribute of the matching component definition; when no definition
     * matches, a warning is logged and null is returned instead of the ConfigureException.
     */
    public static String getHandlerClass(String componentIdentifier) {
        String handlerClass = null;

        try {
            handlerClass = getComponentDefinition(componentIdentifier)
                .getAttributeValue("handler");
        } catch (ConfigureException e) {
            logger.warn("There is No configure for ["+componentIdentifier+"]'s handler in xrs.xml");
        }

        return(handlerClass);
    }
}
