/*
 * Holds, for one resource id, a list of rows, each a Vector with a role id at element 0 and a
 * "key=value&..." parameter string at element 2. It decides which of those roles match a request.
 * Rows are loaded through a static Fetcher or Preloader, each created lazily on first call and
 * shared by every instance; each builds a new instance from a result Vector. Both forms of
 * getParameterKeys walk the rows and return a Vector whose first element is a result code,
 * followed by the matching role ids. The map form compares parsed pairs; the string form compares
 * "&"-split tokens. parseQuery, tokenQuery, nvl and containsToken exist to serve those two
 * methods.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.cache.DirtyEntityKey;
import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityAndKey;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimpleFetcher;
import com.lordara.eam.cache.SimplePreloader;
import com.lordara.eam.cache.SpecialEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *
 * 한 resource에 종속된 role-parameter 목록을 담아내는 Entity.
 * List getParameterList() 의 각 원소는 Vector 이며 [0] 에 roleid,
 * [2] 에 parameter 를 가진다.
 */
public class ParametersOfResource implements SpecialEntity{
    /**
     * Put first in the result Vector when the list is empty or at least one role matches; any role
     * ids follow it.
     */
    public static final int SUCCESS_PARAMETER = 1;

    /**
     * Becomes the only element of the result Vector when rows exist but none of them match.
     */
    public static final int FAILED_PARAMETER = 0;

    public static final int ERROR_PARAMETER = -1;

    /**
     * Static, so one Fetcher serves every instance; getFetcher builds it on the first call.
     */
    private static Fetcher fetcher;

    private static Preloader preloader;

    private final String resourceid;

    private final List parameterList;

    private static Logger logger = Logger.getLogger(ParametersOfResource.class);
    /**
     * Default constructor.
     */
    public ParametersOfResource() {
        super();
        resourceid = "";
        parameterList = ParameterVector.nullVector();
    }

    /**
     * Constructor with parameter list.
     *
     * @param resourceid
     * @param parameterList
     */
    public ParametersOfResource(String resourceid, List parameterList) {
        super();
        this.resourceid = resourceid;
        this.parameterList = parameterList;
    }

    /**
     * Get parameter list.
     *
     * @return the parameterList
     */
    public List getParameterList() {
        return parameterList;
    }

    /**
     * Get resource id.
     *
     * @return the resource id
     */
    public String getResourceId() {
        return resourceid;
    }

    /**
     * Get index'th parameter ID.
     *
     * @param index the index
     * @return the parameter ID
     */
    public String getParameterID(int index) {
        // Returns element 0 of the index'th row, the value getParameterKeys adds as the role id;
        // an index outside 0..size()-1 throws IndexOutOfBoundsException.
        return (String) ((Vector) parameterList.get(index)).elementAt(0);
    }

    /**
     * Get the size of parameter list.
     *
     * @return the size of parameter list
     */
    public int size() {
        return parameterList.size();    
    }

    /**
     * 각 role 의 parameter("key=value&..." 형식)의 모든 값이 queryMap 의 값과 같거나 "*" 인 role 을 찾는다.
     * 일치하는 role 이 있으면 첫 원소로 SUCCESS_PARAMETER 를, 이어서 해당 role id 들을 담아 리턴한다.
     * parameter 목록이 비어 있으면 SUCCESS_PARAMETER 만, 일치하는 것이 없으면 FAILED_PARAMETER 만 담아 리턴한다.
     * @param queryMap 비교할 key/value 맵
     * @return 결과 코드와 role id 들을 담은 Vector
     */
    public Vector getParameterKeys(HashMap queryMap) {
        boolean         isAllConatents    =   true;
        Vector          vtParams          =   new Vector();
        Object          svalue            =   null;
        Object          tvalue            =   null;
        String          param             =   null;
        HashMap         map               =   null;
        Vector          row               =   null;
        
        int             count             =   0;

        int size = parameterList.size();
        // A resource with no rows places no restriction, so the result is SUCCESS_PARAMETER with
        // no role ids.
        if (size == 0) {
            vtParams = new Vector();
            vtParams.addElement(new Integer(SUCCESS_PARAMETER));
        }else {
        	

	        for (int i = 0; i < size; i++) {
	            isAllConatents = true;
	            row = (Vector) parameterList.get(i);
	
	            param = (String) row.elementAt(2);
	
	            // parseQuery returns null for a null or empty parameter string; the empty map that
	            // replaces it has no keys, so that role always matches.
	            map = parseQuery(param);
	            if (map == null)
	                map = new HashMap();
	
	            for(Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
	                String key = (String)iter.next();
	                // parseQuery never stores null values, so svalue is non-null and equals is
	                // safe. tvalue is null when queryMap lacks the key, which fails unless svalue
	                // is "*". Example: the parameter "dept=A&level=*" with queryMap {dept=A}
	                // matches, because level is a wildcard.
	                svalue = nvl(map.get(key));
	                tvalue = queryMap.get(key);
	                if (!svalue.equals(tvalue) && !"*".equals(svalue)) {
	                    isAllConatents = false;
	                    break;
	                }
	            }
	
	            if (isAllConatents)	{
	                // The count check adds SUCCESS_PARAMETER only once, just before the first
	                // matching role id.
	                if (count++ == 0)
	                    vtParams.addElement(new Integer(SUCCESS_PARAMETER));
	                vtParams.addElement((String) row.elementAt(0));
	            }
	        }
        } // else
        
        // The vector can only be empty here if rows existed and none matched.
        if (vtParams.size() == 0)
            vtParams.addElement(new Integer(FAILED_PARAMETER));

        return vtParams;

    }
    
    /*
     * 각 role 의 parameter 를 "&" 로 나눈 토큰들이 모두 queryString 안에 들어 있는 role 을 찾는다.
     * "*" 로 끝나는 토큰은 "*" 앞부분만 비교한다.
     */
    public Vector getParameterKeys(String queryString) {
    	boolean         isAllConatents    =   true;
        Vector          vtParams          =   new Vector();
        Vector          vtQuery           =   null;
        // The request is split once, before the loop, and reused for every row.
        Vector          vtRequest         =   tokenQuery(queryString);
        String          param             =   null;
        Vector          row               =   null;
        
        int             count             =   0;

        int size = parameterList.size();
        // An empty list, or a null or empty queryString, returns SUCCESS_PARAMETER alone without
        // checking any row.
        if (size == 0 || nvl(queryString).equals("")) {
            vtParams = new Vector();
            vtParams.addElement(new Integer(SUCCESS_PARAMETER));
        }else {
        	

	        for (int i = 0; i < size; i++) {
	            isAllConatents = true;
	            row = (Vector) parameterList.get(i);
	
	            param = (String) row.elementAt(2);
	
	            // tokenQuery never returns null; an empty parameter gives no tokens, so that role
	            // matches.
	            vtQuery = tokenQuery(param);
	            /*
	             * 모든 토큰이 queryString 에 있어야 하며, 하나라도 없으면 다음 role 로 넘어간다.
	             */
	            for(int j=0; j < vtQuery.size(); j++) {
	                String key = (String)vtQuery.elementAt(j);
	                // A trailing "*" turns the token into a prefix test. Example: "id=12*" matches
	                // the request token "id=123" through the prefix "id=12", and a bare "*"
	                // matches any request token.
	                if (key.endsWith("*")) {
	                	if (!containsToken(vtRequest, key.substring(0, key.length() -1), true)) {
	                		isAllConatents = false;
	                        break;
	                	}
	                }else {
	                	// Other tokens need an exact equal token in the request; their order in
	                	// either string does not matter.
	                	if (!containsToken(vtRequest, key, false)) {
	                		logger.debug("[DEVONE] Failed indexOf (else if) : " + key);
	                        isAllConatents = false;
	                        break;
	                	}
	                }                
	            }
	            
	            if (isAllConatents) {
	                if (count++ == 0)
	                    vtParams.addElement(new Integer(SUCCESS_PARAMETER));
	                logger.debug("[DEVONE] roleid : " + (String) row.elementAt(0));
	                vtParams.addElement((String) row.elementAt(0));
	            }
	        }
        } // else
        
        if (vtParams.size() == 0)
        	vtParams.addElement(new Integer(FAILED_PARAMETER));

        return vtParams;
        }

    public Fetcher getFetcher() {
        if(fetcher == null) {

            fetcher = new SimpleFetcher("GET_PARAMETERS_OF_RESOURCE") {

                protected Entity translateResult(
                    EntityKey key, Vector result) {
                    // The resource id comes from element 0 of the key. Each result row is kept as
                    // is and must be a Vector holding elements 0 and 2 for getParameterKeys.
                    String resourceid = (String)key.elementAt(0);
                    int size = result.size();
                    List parameterList = new ArrayList(size);
                    for (Iterator i = result.iterator(); i.hasNext();) {
                        Vector row = (Vector)i.next();
                        parameterList.add(row);
                    }
                    ParametersOfResource por =
                        new ParametersOfResource(resourceid, parameterList);
                    return por;
                }

            };
        }
        return fetcher;
    }

    public Preloader getPreloader() {
        if (preloader == null) {
            preloader = new SimplePreloader(
                "PRELOAD_PARAMETERS_OF_RESOURCE") {
                protected EntityAndKey translateResult(Vector result) {
                    // Each preload result is one flat Vector: element 0 is the resource id and the
                    // remaining elements are the rows.
                    String resourceid = (String)result.elementAt(0);
                    // The ArrayList constructor copies the subList view, so the entity does not
                    // hold a view backed by result.
                    List parameterList = new ArrayList(result.subList(1, result.size()));
                    Entity entity =
                        new ParametersOfResource(resourceid, parameterList);
                    EntityKey key = new EntityKey(resourceid);
                    return new EntityAndKey(entity, key);
                }
            };
        }
        return preloader;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return new StringBuffer("ParametersOfResource[").append(parameterList)
            .append("||").append(resourceid).append("]").toString();
    }

    public static final List dummySingleDEKList = new ArrayList(Arrays
        .asList(new DirtyEntityKey[] { new DirtyEntityKey("I AM DUMMY"),
            new DirtyEntityKey("dummyTOO") }));

    public List getDirtyEntityKeys() {
        // A new empty list on every call means this entity reports no dirty keys.
        return new ArrayList();
    }

    /*
     * "key=value&key=value" 형식의 query string 을 map 으로 파싱
     * @param queryString  파싱할 query string
     * @return : HashMap (queryString 이 null 이거나 비어 있으면 null)
     *
     */
    public HashMap parseQuery(String queryString) {
        HashMap map = null;

        String temp;
        // The length stands in for both null and empty input: either gives -1 or 0, and the method
        // returns null instead of a map.
        int index = (queryString != null) ? queryString.length() : -1;

        if ( index > 0 ) {
            map = new HashMap();
            // StringTokenizer skips empty pieces, so "a=1&&b=2" yields two tokens.
            StringTokenizer st = new StringTokenizer(queryString, "&");

            while (st.hasMoreTokens()) {
                temp = st.nextToken();
                index = temp.indexOf("=");

                // The index > 0 test drops tokens with no "=" or a leading "=". The value is
                // everything after the first "=", so "a=b=c" maps a to "b=c". A repeated key keeps
                // its last value.
                if ( index > 0 ) {
                    map.put(temp.substring(0, index), temp.substring(index+1));
                }
            }
        }

        return map;
    }
    
    /*
     * "&" 로 구분된 토큰들을 vector 로 반환
     */
    public Vector tokenQuery(String queryString) {
    	Vector vtQuery = new Vector();

        // Unlike parseQuery, null or empty input gives an empty Vector rather than null.
        int index = (queryString != null) ? queryString.length() : -1;

        if ( index > 0 ) {
            StringTokenizer st = new StringTokenizer(queryString, "&");

            while (st.hasMoreTokens()) {
                vtQuery.addElement(st.nextToken());
            }
        }
        return vtQuery;
    }


    private Object nvl(Object obj) {
        return (obj != null) ? obj : "";
    }

    /**
     * With prefix true, a token passes when it starts with expected; otherwise it must be equal to
     * expected. The search returns at the first hit.
     */
    private boolean containsToken(Vector tokens, String expected, boolean prefix) {
        for (int k = 0; k < tokens.size(); k++) {
            String token = (String) tokens.elementAt(k);
            if (prefix ? token.startsWith(expected) : token.equals(expected)) {
                return true;
            }
        }
        return false;
    }

}
