/*
 * Builds menu-authority results for a user in a context by fetching rows through PDEHelper and
 * rewriting each row's action bit string into the list of action values that string grants.
 * process wraps the full rows in a single four-element record, while lightProcess returns the
 * lighter rows directly; getMenuListAuthority applies the same translation to another query and
 * getContextListAuthority passes its query straight through. Defined actions per context and
 * translated action lists live in two static Hashtables shared by every instance until clearCache
 * empties both. The two private mock methods generate random sample rows of delimited paths and
 * four-digit binary action strings.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MenuDisplay extends DisplayAlgorithm {
    private static Logger logger = Logger.getLogger(MenuDisplay.class);
    
    private static final String HIDDEN_MENU_YES = "Y";
    /**
     * Shared Boolean instances that replace the "Y"/other hidden-menu text in each full authority
     * row.
     */
    private static final Boolean FALSE_BOOL = new Boolean(false);
    private static final Boolean TRUE_BOOL = new Boolean(true);
    
    /**
     * Character in an action bit string that marks the matching defined action as granted; every
     * other character counts as not granted.
     */
    protected static final char AUTHORITY_YES_CHAR = '1';
    /**
     * Appended as the fifth element of every full authority row; the same instance is shared by
     * all rows, so mutating it would change every row at once.
     */
    private static final Vector NULL_VEC = new Vector(1, 1);
    
    private static Vector DIR_VEC = new Vector(1, 1);
    private static Vector LEAF_VEC = new Vector(1, 1);
    private static Vector SELF_VEC = new Vector(1, 1);
    
    /**
     * Cache from context id to the Vector of defined actions for that context, filled lazily by
     * getActionListForContext.
     */
    protected static Hashtable actionAtContexts = new Hashtable();
    /**
     * Cache from context id concatenated with a bit string to the granted action values, filled by
     * getActionList; its entries are derived from actionAtContexts, which is why clearCache
     * empties both together.
     */
    protected static Hashtable actionValueMap = new Hashtable();

    
    public MenuDisplay() {
        DIR_VEC.addElement("D");
        LEAF_VEC.addElement("L");
        SELF_VEC.addElement("S");
    }

    public Vector process(String contextId, String userId, Set roles, 
            String searchPath, int searchLevel)
            throws XmlRpcException {
        Vector ret = new Vector(1, 1);

        // All three string arguments are required; a missing one is logged with empty placeholders
        // and rejected before any lookup.
        if (userId == null || contextId == null || searchPath == null) {
            logger.error("Display Search Algorithm's Parameter is included 'null'. "
                    .concat(": UserId=[").concat(userId != null ? userId : "")
                    .concat("], ContextId=[").concat(contextId != null ? contextId : "")
                    .concat("], Origin Path=[")
                    .concat(searchPath != null ? searchPath : "")
                    .concat("], Search Depth=" + searchLevel));

            throw new XmlRpcException("Display Search Algorithm's Parameter is not completed.");
        }
        
        Vector result = new Vector(4, 1);
        // Any depth below -1 is folded to -1 before it reaches the helper, so -5 and -1 produce
        // the same query.
        if (searchLevel < -1) {
            searchLevel = -1;
        }

        // The record layout is fixed: context id, context id again, the context's defined actions,
        // then the translated authority rows.
        result.addElement(contextId != null ? contextId : "-");
        result.addElement(contextId != null ? contextId : "-");
        result.addElement(getActionListForContext(contextId));
        result.addElement(getAuthorityList(contextId, userId, new Vector(roles), searchPath, searchLevel));

        ret.addElement(result);
        logger.debug(ret);

        // A failure while recording the authorization entry is only logged, so the caller still
        // receives the result already built.
        try {
            fillAuthorizationLog(userId,
                    "SUCCESS",
                    contextId,
                    "[" + searchPath + "] [" + searchLevel + "]",
                    "ALL OK");
        } catch (Exception e) {
            logger.error(e.toString());
        }

        return ret;
    }
    
    public Vector lightProcess(String contextId, String userId, Set roles, 
        String searchPath, int searchLevel)
        throws XmlRpcException {
        Vector ret = null;

        if (userId == null || contextId == null || searchPath == null) {
            logger.error("Display Simple Search Algorithm's Parameter is included 'null'. "
                    .concat(": UserId=[").concat(userId != null ? userId : "")
                    .concat("], ContextId=[").concat(contextId != null ? contextId : "")
                    .concat("], Origin Path=[")
                    .concat(searchPath != null ? searchPath : "")
                    .concat("], Search Depth=" + searchLevel));
            throw new XmlRpcException("Display Search Algorithm's Parameter is not completed.");
        }

        if (searchLevel < -1) {
            searchLevel = -1;
        }
        // Unlike process, the light rows are returned directly without a wrapping record and no
        // authorization entry is written.
        ret = getLightAuthorityList(contextId, userId, new Vector(roles), searchPath, searchLevel);
        logger.debug(ret);
        
        return ret;
    }
    
    /**
     * Both caches are static, so clearing here drops cached actions for every context and every
     * instance, and the next lookups go back to PDEHelper.
     */
    public void clearCache() {
        actionAtContexts.clear();
        actionValueMap.clear();
    }
    
    protected Vector getAuthorityList(String contextId, String userId, Vector roles, 
            String searchPath, int searchLevel) 
            throws CommunicationException, RepositoryException {
        Vector authorityMenus = null;
        
        // A user with at least one role is looked up by user and roles, a user with null or empty
        // roles by user alone, and a null user by roles alone.
        if (userId != null) {
            if (roles != null && roles.size() > 0) {
                authorityMenus =  PDEHelper.getAuthorityMenuList(contextId, 
                    userId, roles, searchPath, searchLevel);
            } else {
                authorityMenus =  PDEHelper.getAuthorityMenuListByUser(contextId, 
                    userId, searchPath, searchLevel);
            }
        } else {
            authorityMenus =  PDEHelper.getAuthorityMenuListByRole(contextId, roles, searchPath, searchLevel);
        }
        
        // Each full row is rewritten in place: index 2 goes from a bit string to the granted
        // action values, index 3 from hidden-menu text to a Boolean, and a fifth element is
        // appended.
        for (int i = 0; i < authorityMenus.size(); i++) {
            Vector accessVec = (Vector) authorityMenus.elementAt(i);
            String actionInfo = (String) accessVec.elementAt(2);
            
            accessVec.setElementAt(getActionList(contextId, actionInfo), 2);

            String hidden = (String) accessVec.elementAt(3);

            // The hidden check ignores case, so "y" and "Y" both become TRUE_BOOL; null or any
            // other text becomes FALSE_BOOL.
            accessVec.setElementAt(HIDDEN_MENU_YES.equalsIgnoreCase(hidden) ? TRUE_BOOL : FALSE_BOOL, 
                    3);
            accessVec.addElement(NULL_VEC);
        }
        
        return authorityMenus;
    }
    
    protected Vector getLightAuthorityList(String contextId, String userId, 
        Vector roles, String searchPath, int searchLevel) 
        throws CommunicationException, RepositoryException {
    
        Vector authorityMenus = null;

        if (userId != null) {
            if (roles != null && roles.size() > 0) {
                authorityMenus =  PDEHelper.getLightAuthorityMenuList(
                    contextId, userId, new Vector(roles), searchPath, searchLevel);
            } else {
                authorityMenus =  PDEHelper.getLightAuthorityMenuListByUser(
                    contextId, userId, searchPath, searchLevel);
            }
        } else {
            authorityMenus =  PDEHelper.getLightAuthorityMenuListByRole(
                    contextId, roles, searchPath, searchLevel);
        }
        
        // Light rows carry their bit string at index 1 instead of 2, and receive no hidden flag or
        // appended element.
        for (int i = 0; i < authorityMenus.size(); i++) {
            Vector accessVec = (Vector) authorityMenus.elementAt(i);
            String actionInfo = (String) accessVec.elementAt(1);

            accessVec.setElementAt(getActionList(contextId, actionInfo), 1);
        }
        
        return authorityMenus;
    }
    
    public Vector getContextListAuthority(String userId, String containerId)
        throws XmlRpcException {
                
        Vector contexts = null;
        
        // With a null user or container the helper is not called and null is returned.
        if (userId == null || containerId == null) {
            return contexts;
        }
        
        contexts = PDEHelper.getContextListAuthority(userId, containerId);
        
        return contexts;
    }
    
    public Vector getMenuListAuthority(String userId, String contextId, Vector menuList)
            throws XmlRpcException {
                
        Vector menuListAuthority = null;
        
        // Any null argument short-circuits to null without a helper call; a null helper result is
        // also returned as null, skipping the translation loop.
        if (userId == null || contextId == null || menuList == null) {
            return menuListAuthority;
        }
        
        menuListAuthority = PDEHelper.getMenuListAuthority(userId, contextId, menuList);
        
        if (menuListAuthority != null) {
            for (int i = 0; i < menuListAuthority.size(); i++) {
                Vector accessVec = (Vector) menuListAuthority.elementAt(i);
                String actionInfo = (String) accessVec.elementAt(1);
            
                accessVec.setElementAt(getActionList(contextId, actionInfo), 1);
            }
        }
        
        return menuListAuthority;
    }
    
    protected Vector getActionListForContext(String contextId)
            throws RepositoryException, CommunicationException {
        Vector ret = null;
        // The first request for a context fetches its defined actions from PDEHelper and caches
        // them; later requests for the same context are served from actionAtContexts.
        if ((ret = (Vector) actionAtContexts.get(contextId)) == null) { 
            ret = PDEHelper.getActionListForContext(contextId);
            actionAtContexts.put(contextId, ret);
        } else {
            ret = (Vector) actionAtContexts.get(contextId);
        }

        return ret;
    }

    protected Vector getActionList(String contextId, String actionInfo) {
        Vector actions = null;
        // A null context or bit string yields null rather than an empty Vector, and nothing is
        // cached for it.
        if (contextId == null || actionInfo == null) {
            return actions;
        }
        
        logger.debug("ACTION LIST PUT: " + contextId + ":" + actionInfo);    
        
        // Translated lists are cached per context plus bit string, so rows sharing the same string
        // share one returned Vector instance.
        if ((actions = (Vector) actionValueMap.get(contextId + actionInfo)) != null) {
            return actions;
        }
        
        Vector definedActions = null;
        actions = new Vector();

        try {
            // If the defined actions cannot be loaded, the error is logged and an empty list is
            // used, so the result is empty and that empty result is cached until clearCache.
            definedActions = getActionListForContext(contextId);
        } catch (RepositoryException e) {
            logger.error("Repository Exception occurred to ActionList Search.", e);
            definedActions = new Vector();
        } catch (CommunicationException e) {
            logger.error("Communication Exception occurred to ActionList Search.", e);
            definedActions = new Vector();
        }
        
        logger.debug("Defined Actions : " + definedActions);
        
        int defineActionSize = definedActions.size();
        // Only as many characters as there are defined actions are read; with "10110" and four
        // defined actions, the leading "1" is ignored.
        int length = Math.min(defineActionSize, actionInfo.length());
        char[] actionChars = actionInfo.toCharArray();
        
        // the last character of actionInfo corresponds to the first defined action
        for (int i = 0; i < length; i++) {
            // Reading from the right: for "0101" with defined actions A, B, C, D, positions 3 and
            // 1 hold '1', so i=0 picks A and i=2 picks C, giving [A, C]; each defined action's
            // value is its element 0.
            if (actionChars[actionChars.length - 1 - i] == AUTHORITY_YES_CHAR) {
                actions.addElement(((Vector) definedActions.elementAt(i)).elementAt(0));
            }
        }
        
        logger.debug("MAKED ACTIONS: " + actions);
        
        actionValueMap.put(contextId + actionInfo, actions);
        
        return actions;
    }
    
    /**
     * Splits a string into one-character strings, e.g. "ab1" becomes ["a", "b", "1"]; null gives
     * an empty Vector.
     */
    protected Vector convertCharCollection(String multiChars) {
        Vector ret = new Vector();
        if (multiChars == null) {
            return ret;
        }
        
        char[] chars = multiChars.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            ret.addElement("" + chars[i]);
        }
        
        return ret;
    }
    
    private Vector getMockAuthorityResult() {
        Vector mockResult = new Vector();
        
        int RESULT_SIZE = 30;
        int SAMPLE_CODE_COUNT = 30;
        int MAX_DEPTH = 5;
        int ACTION_COUNT = 15;

        DecimalFormat format = new DecimalFormat("0000");

        String[] CODE_LEAFS = new String[] {
            "SKYLARK", "PIGEON", "OWL", "CRANE", "TURKEY", 
            "RAVEN", "WOODPECKER", "WOODCOCK", "CANARY", "KINGFISHER", 
            "FLAMINGO", "HERON", "STORK", "SEAGULL", "PHEASANT",
            "ORIOLE", "CHEETAH", "HIPPOPOTAMUS", "CHIMPANZEE", "GORILLA", 
            "SQUIRREL", "RABBIT", "FOX", "WOLF", "HEDGEHOG",
            "LEOPARD", "MOLE", "OTTER", "TIGER", "LION"
        };
        
        String[] NAME_LEAFS = new String[] {
                "종달새", "비둘기", "올빼미", "학", "칠면조", 
                "까마귀", "딱따구리", "맷도요", "카나리아", "물총새", 
                "홍학", "왜가리", "황새", "갈매기", "꿩",
                "꾀꼬리", "치타", "하마", "침팬치", "고릴라", 
                "다람쥐", "토끼", "여우", "늑대", "고슴도치",
                "표범", "두더지", "수달", "호랑이", "사자"
                };
        
        String DELIMITER = PDE.INNER_PATH_DELIMITER;
        
        Vector authorityMenus = new Vector();
        Random codeCountRnd = new Random();
        Random depthRnd = new Random();
        Random actionRnd = new Random();
        
        StringBuffer codeBuffer = new StringBuffer();
        StringBuffer nameBuffer = new StringBuffer();
        int size = -1;
        int index = -1;
        int action = -1;
        
        for (int i = 0; i < RESULT_SIZE; i++) {
            Vector tempVec = new Vector();

            // Path depth is random in 0 to 4; depth 0 produces a path that is only the delimiter.
            size = depthRnd.nextInt(MAX_DEPTH);

            System.out.println("# RESULT[" + i + "] \nSIZE=" + size);
            
            if (size == 0) {
                codeBuffer.append(DELIMITER);
                nameBuffer.append(DELIMITER);
            } else {
                for (int j = 0; j < size; j++) {
                    index = codeCountRnd.nextInt(SAMPLE_CODE_COUNT);
    
                    System.out.println("INDEX=" + index);
    
                    // Code and name paths use the same random index, so each code leaf lines up
                    // with its name at the same position.
                    codeBuffer.append(DELIMITER).append(CODE_LEAFS[index]);
                    nameBuffer.append(DELIMITER).append(NAME_LEAFS[index]);
                }
            }
            
            action = actionRnd.nextInt(ACTION_COUNT);
            System.out.println("ACTION=" + action);
            
            tempVec.addElement(codeBuffer.toString());
            tempVec.addElement(nameBuffer.toString());
            // The action number is turned into binary digits and zero-padded to four places, e.g.
            // 6 becomes "110", then 110, then "0110", matching the bit strings getActionList
            // reads.
            tempVec.addElement(format.format(Long.parseLong(Integer.toBinaryString(action))));
            
            authorityMenus.addElement(tempVec);
            
            // The buffers are reused across iterations, so they are emptied after each row to keep
            // paths from accumulating.
            codeBuffer.setLength(0);
            nameBuffer.setLength(0);
        }
        
        System.out.println("SAMPLE RESULT: " + authorityMenus);

        return mockResult;
    }
    
    private Vector getMockLightAuthorityResult() {
        Vector mockResult = new Vector();

        int RESULT_SIZE = 30;
        int SAMPLE_CODE_COUNT = 30;
        int MAX_DEPTH = 5;
        int ACTION_COUNT = 15;

        DecimalFormat format = new DecimalFormat("0000");

        String[] CODE_LEAFS = new String[] {
            "SKYLARK", "PIGEON", "OWL", "CRANE", "TURKEY", 
            "RAVEN", "WOODPECKER", "WOODCOCK", "CANARY", "KINGFISHER", 
            "FLAMINGO", "HERON", "STORK", "SEAGULL", "PHEASANT",
            "ORIOLE", "CHEETAH", "HIPPOPOTAMUS", "CHIMPANZEE", "GORILLA", 
            "SQUIRREL", "RABBIT", "FOX", "WOLF", "HEDGEHOG",
            "LEOPARD", "MOLE", "OTTER", "TIGER", "LION"
        };
        
        Vector authorityMenus = new Vector();
        Random codeCountRnd = new Random();
        Random depthRnd = new Random();
        Random actionRnd = new Random();
        
        StringBuffer codeBuffer = new StringBuffer();
        int size = -1;
        int index = -1;
        int action = -1;
        
        for (int i = 0; i < RESULT_SIZE; i++) {
            Vector tempVec = new Vector();

            size = depthRnd.nextInt(MAX_DEPTH);

            System.out.println("# RESULT[" + i + "] \nSIZE=" + size);
            
            index = codeCountRnd.nextInt(SAMPLE_CODE_COUNT);

            System.out.println("INDEX=" + index);

            // Each light sample row carries a single code leaf without a delimiter or name,
            // followed by its four-digit action string.
            codeBuffer.append(CODE_LEAFS[index]);
            
            action = actionRnd.nextInt(ACTION_COUNT);
            System.out.println("ACTION=" + action);

            tempVec.addElement(codeBuffer.toString());
            tempVec.addElement(format.format(Long.parseLong(Integer.toBinaryString(action))));
            
            authorityMenus.addElement(tempVec);
            
            codeBuffer.setLength(0);
        }
        
        System.out.println("SAMPLE RESULT: " + authorityMenus);
        
        return mockResult;
    }
}
