package com.lordara.eam.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Static accessors over two Configure instances: the DEFAULT one (xrs.xml) and the NEXESS one.
 * getFromRoot, getHosts, getHost and getMyComponent read NEXESS. The Host, Components, port and
 * encoding lookups read DEFAULT.
 */
public class ConfigHelper {
    private static final Logger logger = Logger.getLogger(ConfigHelper.class);

    /**
     * Set by getPort, not by getPortByType. After the first lookup the ports are never reread, not
     * even after ConfigureFactory.reset().
     */
    private static boolean portInit=false;

    /**
     * xrs.xml의 Host 아래에 정의된 Component Identifer, ID 정의 목록을 돌려준다.
     *
     * @return ComponentDefinitions Element
     */
    public static Element getComponentDefinitions() {
        Configure c;
        c = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE);
        Element root = c.getRootElement();
        Element host = root.getChild("Host");
        return host.getChild("ComponentDefinitions");
    }

    /**
     * Cached for the life of the class. ConfigureFactory.reset() does not clear it, and every
     * caller gets the same list instance.
     */
    private static boolean initEssential = false;
    private static List essentialComponents;

    /**
     * xrs.xml에 정의된 필수 컴포넌트의 리스트를 돌려준다.
     * 이 결과의 element는 string이다.
     */
    public static List getEssentialComponents() {
        // initEssential is set only after the loop. If Host or Components is missing, the call
        // throws and the next call starts a fresh list.
        if (initEssential)
            return essentialComponents;

        essentialComponents = new ArrayList();

        Configure c = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE);
        Element root = c.getRootElement();
        Element host = root.getChild("Host");
        Element componentsE = host.getChild("Components");
        List components = componentsE.getChildren();

        int n = components.size();
        for (int i = 0; i < n; i++) {
            Element component = (Element) components.get(i);
            // Collects tag names, not attributes. For example, <Components><A/><B/></Components>
            // gives ["A", "B"].
            essentialComponents.add(component.getName());
        }

        initEssential = true;
        return essentialComponents;
    }

    /**
     * The hostname and the four ports are cached in static fields on first read.
     */
    private static boolean initHostname = false;
    private static String hostname;
    private static int port;
    private static int ssoPort;
    private static int sslPort;
    private static int urgPort;

    public static String getMyHostName() {
        if (initHostname)
            return hostname;

        Configure c = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE);

        // A missing Host element throws NullPointerException. A missing name attribute caches
        // null, and null is then returned on every later call.
        hostname = c.getRootElement().getChild("Host").getAttributeValue("name");
        initHostname = true;

        return hostname;
    }

    /**
     * Encoding 을 return
     */
    public static String getEncoding() {
        Configure c = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE);
        return c.getRootElement().getAttributeValue("encoding");
    }

    /**
     * xml parser class 이름을 return
     */
    public static String getParser() {
        Configure c = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE);
        return c.getRootElement().getAttributeValue("parser");
    }

    /**
     *
     * @return 최상위 root에 바로 있는 Global Element를 돌려준다.
     * 고로 이곳의 Global은 모든 Host의 공용변수가 되게 된다.
     */
    public static Element getGlobal() {
        return getFromRoot("Global");
    }

    /**
     *
     * @return 최상위 root에 바로 있는 Components Element를 돌려준다.
     */
    public static Element getComponents() {
        return getFromRoot("Components");
    }

    public static Element getAdminTool() {
        return getFromRoot("AdminTool");
    }

    /**
     * 최상위에 있는 Global 아래의 SelectRatio Element를 돌려준다.
     */
    public static Element getSelectRatio() {
        // Throws NullPointerException if Global is absent. Returns null if SelectRatio is absent,
        // which getRatioData handles.
        return getFromRoot("Global").getChild("SelectRatio");
    }

    /**
     * SelectRatio안에 Server로 ip와 ratio가 설정되어있다.
     * @return Map형태로 IP가 key 가 되고, ratio 가 value가 된다.
     */
    public static Map getRatioData() {
        // Ratios stay as Strings. A repeated ip keeps the last ratio, and a Server without ip is
        // stored under a null key.
        Map res = new HashMap();
        Element SelectRatio = getSelectRatio();
        if (SelectRatio == null) {
            return new HashMap();
        }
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

    public static boolean enableSSL() {
        Element global = getFromRoot("Global");
        // Only "true" in any case gives true, so a missing attribute means false.
        return Boolean.valueOf(global.getAttributeValue("enableSSL")).booleanValue();
    }

    public static int getSSLPort() {
        Configure c = ConfigureFactory.getConfigure(ConfigureFactory.DEFAULT_CONFIGURE);
        Element sslServer = c.getRootElement().getChild("Host").getChild("SSLServer");
        // Unlike getPortByType, this has no default. A missing SSLServer or port throws
        // NullPointerException, and a non-numeric port throws NumberFormatException.
        return Integer.parseInt(sslServer.getAttributeValue("port"));
    }

    public static boolean getPDEisCipher() {
        Element global = getFromRoot("Global");
        Element pde = global.getChild("PDE");
        return Boolean.valueOf(pde.getAttributeValue("isCipher")).booleanValue();
    }

    public static boolean getAuthEngineisCipher() {
        Element global = getFromRoot("Global");
        Element pde = global.getChild("AuthEngine");
        return Boolean.valueOf(pde.getAttributeValue("isCipher")).booleanValue();
    }

    public static List getHosts() {
        Configure c = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);
        Element root = c.getRootElement();
        return root.getChildren("Host");
    }

    /**
     * 주어진 hostname을 가진 Host Element를 돌려준다.
     * 동일 hostname을 가진 Host가 여러개인 경우 첫번째 것을 돌려주고,
     * 없는 경우 Exception을 던진다.
     *
     * 추가 지원하려면 List를 돌려주도록 해야할것이다.
     *
     * @param hostname
     * @return hostname에 해당하는 Host Element
     * @throws ConfigureException
     */
    public static Element getHost(String hostname) throws ConfigureException {
        Configure c = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);
        Element root = c.getRootElement();
        Iterator iterator = root.getChildren("Host").iterator();
        while (iterator.hasNext()) {
            Element host = (Element) iterator.next();
            // The first Host with a matching name wins. A Host without a name attribute throws
            // NullPointerException before later Hosts are checked.
            if (host.getAttributeValue("name").equals(hostname))
                return host;
        }
        throw new ConfigureException(hostname + " not found");
    }

    /**
     * @param levelOne level one 이름
     * @return levelOne
     */
    public static Element getFromRoot(String levelOne) {
        // Reads the NEXESS configuration, not xrs.xml. Returns null when the child is absent.
        Configure c = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);
        Element root = c.getRootElement();
        return root.getChild(levelOne);
    }

    // 이 함수가 실패하는것은 prepareMyComponent()를 아직 수행 안했다는
    // 뜻이 되므로 caching은 하지 않는다.
    public static Element getMyComponent(String componentName) throws ConfigureException {
        Configure nc = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);
        // Finds only what prepareMyComponent registered, keyed by element tag name.
        Element component = nc.getElement(componentName);
        if (component == null) {
            throw new ConfigureException(componentName + " not found");
        }
        return component;
    }

    /**
     * 자신(지금 돌고 있는 머신 혹은 프로세스)의 host의 모든 children Element를 반환한다.
     * 따라서 자신의 설정을 추가로 필요로 하는 경우에도 실행된 Component가 동일 Host에 속했다는 가정하에 사용할 수 있다.
     * 보통 한개 프로세스이면 자신의 Component 이름도 알고 있으므로 getMyComponent()를 사용하는 것이 좋으나,
     * 여러개의 프로세스를 한꺼번에 실행하는 nexess의 경우 component 이름을 모르므로 이 함수를 사용한다.
     * @return list of elements that all children of me.
     * @throws ConfigureException if no host element in config file with my hostname
     */
    public static List getMyComponents() throws ConfigureException {
        // 우선 config를 초기화한다.
        ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);
        // The host name comes from xrs.xml but is matched against the Host entries of the NEXESS
        // configuration.
        Element host = getHost(getMyHostName());
        return host.getChildren();
    }

    public static boolean getBooleanAttribute(Element e, String attribute, boolean defaultValue) {
        String valueStr = e.getAttributeValue(attribute);
        if (valueStr == null)
            return defaultValue;
        // Any value other than "true" gives false, e.g. "yes" or "1". No exception is thrown.
        return Boolean.valueOf(valueStr).booleanValue();
    }

    public static boolean getBooleanAttribute(Element e, String attribute) throws ConfigureException {
        String valueStr = e.getAttributeValue(attribute);
        if (valueStr == null) {
            throw new ConfigureException(attribute + " not found in " + e);
        }
        return Boolean.valueOf(valueStr).booleanValue();
    }

    /**
     * 주어진 Element에서, attribute에 해당하는 값을 int로 돌려준다.
     *
     * @param e : 대상 Element
     * @param attribute : 설정에서 Element 안의 attribute name
     * @param defaultValue : attribute가 없거나 숫자가 아닌 경우 default로 돌려줄 값
     * @return attribute의 int 값
     */
    public static int getIntAttribute(Element e, String attribute, int defaultValue) {
        // This lenient variant prints the stack trace and returns defaultValue for unparsable
        // text. For example, " 80" with a space, or "80x", yields defaultValue.
        String valueStr = e.getAttributeValue(attribute);
        if (valueStr != null) {
            try {
                return Integer.parseInt(valueStr);
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return defaultValue;
    }

    public static int getIntAttribute(Element e, String attribute) throws ConfigureException {
        String valueStr = e.getAttributeValue(attribute);
        if (valueStr == null)
            throw new ConfigureException(attribute + " not found in " + e);
        try {
            return Integer.parseInt(valueStr);
        }
        catch (NumberFormatException nfe) {
            // This strict variant wraps the parse failure so callers see only ConfigureException.
            throw new ConfigureException(nfe);
        }
    }

    /**
     * 파일에 정의된 component id와 matching되는 Element를 돌려준다.
     *
     * @param componentIdentifier
     * @return component definitions에서 한개의 component definition.
     * @throws ConfigureException 정의가 실패한 경우 exception을 던진다.
     */
    public static Element getComponentDefinition(String componentIdentifier) throws ConfigureException {
        Element defs = getComponentDefinitions();
        List defList = defs.getChildren("ComponentDefinition");
        if (defList == null)
            throw new ConfigureException("no component definition in config");
        Iterator i = defList.iterator();
        while (i.hasNext()) {
            Element componentDefinition = (Element) i.next();
            String id = componentDefinition.getAttributeValue("identifier");
            // Definitions without an identifier never match. A null componentIdentifier throws
            // NullPointerException.
            if (componentIdentifier.equals(id))
                return componentDefinition;
        }
        throw new ConfigureException("no definition for componentIdentifier " + componentIdentifier + " found");
    }

    /**
     * @param componentID
     * @return componentID에 해당하는 identifier
     * @throws ConfigureException 정의가 실패한 경우 exception을 던진다.
     */
    public static String getComponentIdentifier(int componentID) throws ConfigureException {
        Element defs = getComponentDefinitions();
        List defList = defs.getChildren("ComponentDefinition");
        if (defList == null) {
            throw new ConfigureException("no component definition in config");
        }
        Iterator i = defList.iterator();
        while (i.hasNext()) {
            Element componentDefinition = (Element) i.next();
            String identifier = componentDefinition.getAttributeValue("identifier");
            // The id is parsed before the comparison, so a missing or non-numeric id on any
            // earlier definition throws NumberFormatException even if a later one matches.
            Integer IDInt = new Integer(componentDefinition.getAttributeValue("id"));
            int id = IDInt.intValue();
            if (id == componentID)
                return identifier;
        }
        throw new ConfigureException("no identifier for componentID " + componentID + " found");
    }


    /**
     * @param className
     * @return handler class 이름에 해당하는 component ID
     * @throws ConfigureException 정의가 실패한 경우 exception을 던진다.
     */
    public static int getComponentIDByClassName(String className) throws ConfigureException {
        Element defs = getComponentDefinitions();
        List defList = defs.getChildren("ComponentDefinition");
        if (defList == null) {
            throw new ConfigureException("no component definition in config");
        }
        Iterator i = defList.iterator();
        while (i.hasNext()) {
            Element componentDefinition = (Element) i.next();
            String handler = componentDefinition.getAttributeValue("handler");
            Integer IDInt = new Integer(componentDefinition.getAttributeValue("id"));
            int id = IDInt.intValue();
            // A definition without a handler attribute throws NullPointerException here. The id is
            // parsed before this check.
            if (handler.equals(className))
                return id;
        }
        throw new ConfigureException("no ID for class Name " + className + " found");
    }

    /**
     * @param identifier
     * @return identifier에 해당하는 component ID
     * @throws ConfigureException 정의가 실패한 경우 exception을 던진다.
     */
    public static int getComponentIDByIdentifier(String identifier) throws ConfigureException {
        Element defs = getComponentDefinitions();
        List defList = defs.getChildren("ComponentDefinition");
        if (defList == null) {
            throw new ConfigureException("no component definition in config");
        }
        Iterator i = defList.iterator();
        while (i.hasNext()) {
            Element componentDefinition = (Element) i.next();
            String savedIdentifier = componentDefinition.getAttributeValue("identifier");
            Integer IDInt = new Integer(componentDefinition.getAttributeValue("id"));
            int id = IDInt.intValue();
            // A definition without an identifier attribute throws NullPointerException here.
            if (savedIdentifier.equals(identifier)) {
                return id;
            }
        }
        throw new ConfigureException("no ID for identifier " + identifier + " found");
    }

    /**
     * 한번 읽으면 그 이후에는 동일한 결과를 반환한다.
     * @return type에 해당하는 port
     */
    public static int getPortByType(String type) {
        if (portInit==true)
            return getPort(type);
        // The no-argument call returns the DEFAULT (xrs.xml) configuration.
        Configure c = ConfigureFactory.getConfigure();

        // These defaults are used when no Server of that type exists. The same numbers are passed
        // to getIntAttribute for a missing or non-numeric port.
        port = 5480;  //XML-RPC
        ssoPort = 5477;  //INISSOMSG
        sslPort = 5479;  //SSLServer
        urgPort = 5475; //URGENT

        List servers = c.getRootElement().getChild("Host").getChildren("Server");
        Iterator i = servers.iterator();
        while (i.hasNext()) {
            Element server = (Element) i.next();
            // A Server without a type attribute throws NullPointerException. Unknown types are
            // ignored, and a later Server of the same type overrides an earlier one.
            String typeStr = server.getAttributeValue("type");

            if (typeStr.equals("XML-RPC"))
                port = getIntAttribute(server, "port", 5480);
            else if (typeStr.equals("INISSOMSG"))
                ssoPort = getIntAttribute(server, "port", 5477);
            else if(typeStr.equals("URGENT")) {
                urgPort = getIntAttribute(server, "port", 5475);
            }
        }

        // The SSL port comes from the separate SSLServer element, not from a Server entry.
        Element ssl = c.getRootElement().getChild("Host").getChild("SSLServer");
        if (ssl != null)
            sslPort = ConfigHelper.getIntAttribute(ssl, "port", 5479);
        return getPort(type);
    }

    private static int getPort(String type) {
        // Set before the type check, so even a call with an invalid type fixes the loaded ports.
        portInit=true;
        if ("XML-RPC".equals(type))
            return port;
        else if ("INISSOMSG".equals(type))
            return ssoPort;
        else if ("SSLServer".equals(type))
            return sslPort;
        else if ("URGENT".equals(type))
            return urgPort;
        // Only the four type names above are valid, and they are case-sensitive.
        throw new IllegalArgumentException(type + " is not valid type.");
    }

    /**
     * 자신의 host 아래에 있는 component element들을 이름으로 nexess Configure에 등록한다.
     * 이후 getMyComponent()로 자신의 component 설정을 얻을 수 있다.
     *
     * 자신의 host가 설정에 없는 경우 exception을 발생한다.
     *
     * @throws ConfigureException
     */
    public static void prepareMyComponent() throws ConfigureException {
        // Throws ConfigureException if the configuration has no Host named after this machine.
        Element host = getHost(getMyHostName());

        Configure nc = ConfigureFactory.getConfigure(ConfigureFactory.NEXESS_CONFIGURE);

        Iterator components = host.getChildren().iterator();
        while (components.hasNext()) {
            Element componentElement = (Element) components.next();
            // Registered under the tag name, so getMyComponent must be called with the tag name.
            nc.setElement(componentElement.getName(), componentElement);
        }

    }

    /**
     * NLS host name의 Set을 입력받아
     * 각 host의 LoginURL을 Set으로 만들어 돌려준다.
     *
     * @param nlsHostNameSet
     * @return LoginURL의 Set
     */
    public static Set convertHostNameToLoginURL(Set nlsHostNameSet) {
        // 설정에서 host정보를 읽어들인다.
        List hostList = getHosts();

        // nlsHostName을 돌면서 host의 정보를 획득한다.
        Iterator iterator = nlsHostNameSet.iterator();
        // A Set, so hosts sharing one LoginURL give a single entry. Every Host with a matching
        // name contributes, not only the first.
        Set newNLSURLSet = new HashSet();
        while (iterator.hasNext()) {
            String hostName = (String) iterator.next();
            // host에 대한 정보를 찾는다.
            Iterator hostIter = hostList.iterator();
            while (hostIter.hasNext()) {
                Element host = (Element) hostIter.next();
                // hostname attribute를 획득한다.
                if (host.getAttributeValue("name").equals(hostName)) {
                    // NLS Server, LoginURL element를 가져온다.
                    Element nls = host.getChild("NLSWatcher");
                    // NLSWatcher is preferred. NLS is used only when NLSWatcher is absent.
                    if (nls == null) {
                        nls = host.getChild("NLS");
                        if (nls == null) {
                            // Skips to the next Host element, not to the next host name.
                            continue;
                        }
                    }
                    Element loginServer = nls.getChild("LoginURL");
                    if (loginServer == null) {
                        // 해당 hostname에 login server가 없음
                        continue;
                    }
                    // URL을 가져온다.
                    String url = loginServer.getAttributeValue("url");
                    newNLSURLSet.add(url);
                }
            }
        }

        return newNLSURLSet;
    }

    /**
     * NLS host name의 Set을 입력받아
     * LoginURL을 key로, 매칭하는 host name을 value로 하는 Hashtable을 만들어 돌려준다.
     *
     * @param nlsHostNameSet
     * @return Hashtable&lt;URL, NLS-hostname&gt;
     */
    public static Hashtable getMatchTable(Set nlsHostNameSet) {
        // 설정에서 host정보를 읽어들인다.
        List hostList = getHosts();

        // nlsHostName을 돌면서 host의 정보를 획득한다.
        Iterator iterator = nlsHostNameSet.iterator();
        // Hashtable rejects null, so a LoginURL without a url attribute throws
        // NullPointerException at put.
        Hashtable matchTable = new Hashtable();
        while (iterator.hasNext()) {
            String hostName = (String) iterator.next();
            // host에 대한 정보를 찾는다.
            Iterator hostIter = hostList.iterator();
            while (hostIter.hasNext()) {
                Element host = (Element) hostIter.next();
                // hostname attribute를 획득한다.
                if (host.getAttributeValue("name").equals(hostName)) {
                    // NLS Server, LoginURL element를 가져온다.
                    Element nls = host.getChild("NLSWatcher");
                    if (nls == null) {
                        nls = host.getChild("NLS");
                        if (nls == null) {
                            continue;
                        }
                    }

                    Element loginServer = nls.getChild("LoginURL");
                    if (loginServer == null) {
                        // 해당 hostname에 login server가 없음
                        continue;
                    }

                    // URL을 가져온다.
                    String url = loginServer.getAttributeValue("url");
                    // When two host names share a URL, the one iterated later wins.
                    matchTable.put(url, hostName);
                }
            }
        }

        return matchTable;
    }

    /**
     * Components/NDComponents 아래에서 주어진 이름의 component element를 돌려준다.
     *
     * @param indentifier
     * @return NDComponents 아래의 component element
     */
    public static Element getNDComponent(String indentifier) {
        // Reads Components from the NEXESS root. A missing NDComponents throws
        // NullPointerException, and an unknown identifier returns null.
        Element components = getComponents();
        Element ndComponents = components.getChild("NDComponents");
        Element ndComponent = ndComponents.getChild(indentifier);
        return ndComponent;
    }

    /**
     * 사용편의를 위한 function
     */
    public static String getHandlerClass(String componentIdentifier) {
        // Returns null after logging a warning when no definition matches. A null identifier still
        // throws NullPointerException.
        String handlerClass=null;
        try {
            handlerClass =
                    getComponentDefinition(componentIdentifier).getAttributeValue("handler");
        }
        catch (ConfigureException e) {
            logger.warn("There is No configure for [" + componentIdentifier + "]'s handler in xrs.xml");
        }
        return handlerClass;
    }
}
