/*
 * Exposes the repository query engine as an XML-RPC component, logging each call and routing it to
 * the engine. query masks password arguments in its debug log and picks queryAnyRM or
 * querySingleRM by query name. The Base64 variants decode byte[] arguments in place, run query or
 * dynamicQuery, and re-encode strings in the result. getAttributes builds its own client against
 * the local XML-RPC port to turn a user attribute into a list of descriptions.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.xmlrpc.Base64;
import com.lordara.eam.xmlrpc.XmlRpcComponent;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class APIConnector extends XmlRpcComponent {

    protected static final Logger logger =
        Logger.getLogger(APIConnector.class);
    private QueryEngine qe = QueryEngine.getInstance();

    /**
     * Queries named here are sent through queryAnyRM; every other name in query goes to
     * querySingleRM.
     */
    private List loadQuery = Arrays.asList(new String[] {
            "GET_EXTERNAL_FIELDS_USER_INFO",
            "GET_USER_ACCOUNT",
            "GET_USER_INFO",
            "GET_USER_ACCOUNT_BY_SERVICENAME",
            "GET_USER_ACCOUNT_BY_SERVICENAME_NOT_LOGIN",
            "GET_SSO_ACCOUNT"     
    });

    /**
     * No setup work is done, so the component passes through STATUS_PREPARE straight to STATUS_OK
     * and always reports success.
     */
    protected boolean init() {
        status = STATUS_PREPARE;

        status = STATUS_OK;
        return true;
    }

    protected boolean halt() {
        status = STATUS_NONE;
        return true;
    }

    public String getVersion() {
        return "$Id: APIConnector.java,v 1.1 2010/09/14 05:33:18 devuser Exp $";
    }

    public Vector query(String sql, Vector args)
    throws CommunicationException, RepositoryException {
        // Masking is done on a copy so the arguments passed to the engine stay unchanged; these
        // two queries hide indexes 0 and 1, the by-admin variant only index 0, and each needs at
        // least that many arguments or set throws.
        if (sql.equals("CHANGE_PASSWORD") || sql.equals("CHANGE_PASSWORD_SELF")) { 
            Vector temps = new Vector();
            temps.addAll(args);
            temps.set(0, new String("*****"));
            temps.set(1, new String("*****"));
            logger.debug("query: " + sql + " <<< " + temps); 
            temps = null;
        } else if (sql.equals("CHANGE_PASSWORD_BY_ADMIN")) {
            Vector temps = new Vector();
            temps.addAll(args);
            temps.set(0, new String("*****")); 
            logger.debug("query: " + sql + " <<< " + temps);
            temps = null;
        } else {
            logger.debug("query: " + sql + " <<< " + args);
        }

        Vector ret;
        if (loadQuery.contains(sql)) {
            ret = qe.queryAnyRM(sql, args);
        } else {
            ret = qe.querySingleRM(sql, args);
        }
        logger.debug("result: " + sql + " => " + ret);

        return ret;
    }

    public Vector dynamicQuery(String sql, Vector columns, Vector args)
        throws CommunicationException, RepositoryException {
        logger.debug("dynamicQuery: " + sql + " << " + columns + " << " + args);
        Vector ret = qe.dynamicQuerySingleRM(sql, columns, args);
        logger.debug("dynamicQueryResult: " + sql + " => " + ret);

        return ret;
    }
    
    public Vector ExtendQuery(String sql, Vector columns)
    throws CommunicationException, RepositoryException {
        logger.debug("extendQuery: " + sql + " << " + columns);
        Vector ret = qe.ExtendQuerySingleRM(sql, columns);
        logger.debug("extendQuery: " + sql + " => " + ret);
        
        return ret;
    }
    
	/**
	 * Decodes Base64 arguments, runs the dynamic query and Base64-encodes
	 * the string elements of the result.
	 */
	public Vector queryDynamicResultByBase64(
        String query,
        Vector columns,
        Vector result)
    throws CommunicationException, RepositoryException,IOException {
		
		// Decoding rewrites the caller's vector, so after the call it holds plain strings rather
		// than the byte arrays sent in.
		rerangeArgumentsByBase64(result);
		Vector vector = dynamicQuery(query, columns, result);
		
		if (logger.isDebugEnabled()){
			logger.debug ("#9 query finished");
		}

        return encodeWithBase64OnlyStringElementOfVector(vector);
	}
	/**
	 * Decodes Base64 arguments, runs the query and Base64-encodes
	 * the string elements of the result.
	 */
	public Vector queryResultByBase64(
		String query,
		Vector result)
		throws CommunicationException, RepositoryException,IOException {
            
		rerangeArgumentsByBase64(result);
		Vector vector = query(query, result);
		
		if (logger.isDebugEnabled()){
			logger.debug ("#9 query finished");
		}

		return encodeWithBase64OnlyStringElementOfVector(vector);
	}

	//  -- Util Methods --------
	private void rerangeArgumentsByBase64(Vector args)
		throws IOException{
			// Each byte[] element is replaced at the same index by the string of its decoded
			// bytes, read with the platform default charset; other elements stay as they are.
			// remove(obj) matches arrays by identity and earlier byte[] slots are already strings,
			// so it removes position i before add puts the string back there.
			for (int i = 0 ; i < args.size() ; i++){
		
			Object obj = args.get(i);
		
			if (logger.isDebugEnabled()){
				logger.debug("#9 Check is base64: "+
				"type-> "+ obj.getClass() + 
				", value->" + 
				((obj instanceof byte[]) ? new String((byte[])obj) : obj.toString()) +
				"<");
			}
		
			if (obj instanceof byte[]){
				String decodedString = new String(Base64.decode((byte[])obj));
				args.remove(obj);
				args.add(i, decodedString); // replace origin
				if (logger.isDebugEnabled()){
					logger.debug("#9 : in args vector decode value -> " + args.elementAt(i) + " decoded string->" + decodedString);
				}

			}
		}
	}

	/**
	 * Builds a new vector rather than changing the input: top-level strings become Base64 strings,
	 * strings inside a nested vector become the byte[] of their Base64 text, and anything else,
	 * including deeper nesting, is copied unchanged. For example ["a", ["b", 5], 7] becomes
	 * [enc("a"), [bytes of enc("b"), 5], 7].
	 */
	private Vector encodeWithBase64OnlyStringElementOfVector(Vector vector) throws IOException{
		Vector resultVector = new Vector();
		for(int i = 0; i < vector.size(); i ++){
			Object obj = vector.get(i);
			if(obj instanceof java.lang.String){
				Object base64EncodedObject =
					new String(Base64.encode(((java.lang.String)obj).getBytes()));

				resultVector.add(base64EncodedObject);

				if (logger.isDebugEnabled()){
					logger.debug("Replace Result Vector Element(depth0) : " +
					"base64EncodedObject->" +obj + "<>" + base64EncodedObject  + ", index->" + i );
				}
			}
			else if(obj instanceof Vector){
				Vector tmpVector = (Vector)obj;
				Vector newVector = new Vector(); // for Vector of String(Base64)
				for (int j = 0 ; j < tmpVector.size() ; j++ ){
					Object itemObj  = tmpVector.get(j);
					if(itemObj instanceof java.lang.String){
						Object base64EncodedItemObj = new String(Base64.encode(((java.lang.String)itemObj).getBytes())).getBytes(); //bytes[] for xml-rpc

						newVector.add(base64EncodedItemObj);
						if (logger.isDebugEnabled()){
							logger.debug("Replace Result Vector Element(depth1) : " +
							 "base64EncodedObject->" +itemObj + "<>" + base64EncodedItemObj  + ", index->" + i  );
						}
					}
					else {
						newVector.add(itemObj);
					}									
				}
				resultVector.add(newVector);
			}
			else{
				resultVector.add(obj);
				if(logger.isDebugEnabled()){
					logger.debug("#9 - index->"+i + ",obj->" + obj.getClass());
				}
			}
		}

		if(logger.isDebugEnabled()){
			logger.debug("#9 - resultVector->"+resultVector);	
		}
			
		return resultVector;
	}
	
	/**
	 * 사용자 속성값 읽어오기 위해서 얻어온 정보의 복잡한 구조 처리
	 */
	public Vector getAttributes(String userId, String attrName) {
        // The client connects to this same host over the configured XML-RPC port rather than
        // calling the query engine directly.
        String serverUrl = "http://127.0.0.1:" + ConfigHelper.getPortByType("XML-RPC");
        NXContext context = new NXContext(serverUrl);
        NXUser user = new NXUser(context);
        Vector path = null;
        Vector retVec = new Vector();
        try {
        	Vector ret = user.getUserAttributes(userId, attrName);
        	int n = ret.size();
        	// path is overwritten on each pass, so only the path for the last value is used below;
        	// with no values path stays null, size() throws, and the catch returns the empty
        	// vector.
        	for(int i = 0; i < n; i++) {
        		NXAttributeTypeSet attrSet = user.getAttributes();
        		NXAttributeValue value = (NXAttributeValue) ret.get(i);
        		path = attrSet.getAttributeValuePath(attrName, value.getID());
        	}
        	int n1 = path.size();
        	for(int i =0; i < n1; i++) {
        		NXAttributeValue nxAttributeValue = (NXAttributeValue) path.get(i);
        		retVec.add(nxAttributeValue.getDescription());
        	}
        } catch(Exception e) {
        	logger.debug("속성값 읽어오는 중 오류 발생", e);
        }
        return retVec;
	}
}
