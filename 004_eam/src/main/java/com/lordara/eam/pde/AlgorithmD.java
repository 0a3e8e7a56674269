/*
 * Decides whether a request may reach a URL by resolving the URL into resource IDs, matching the
 * caller's roles against the roles attached to those resources, applying role and resource
 * constraints, then checking query parameters and picking an SSO decision. process is the entry
 * point: getURLIDs builds an ordered root-to-leaf list of resource and constraint IDs,
 * processResource scans that list from the leaf back toward the root, and processParameter checks
 * the leaf's parameters. All lookups go through the shared entity getters listed in entities,
 * which reset sizes and registers for preload and clearAllCache empties. Errors are audited and
 * turned into FAILED_TO_DECIDE instead of propagating out of process.
 */
package com.lordara.eam.pde;

import com.lordara.eam.auditmanager.Audit;
import com.lordara.eam.auditmanager.EventType;
import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.cache.CacheManager;
import com.lordara.eam.cache.EntityGetter;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.PreloadThread;
import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.rbac.RBACEntityGetter;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.jdom.Element;

public class AlgorithmD extends DecisionAlgorithm {

	/**
	 * Cache 설정을 위한 EntityGetter 들
	 */
	private final List entities = new ArrayList(Arrays.asList(new EntityGetter[] {
		PDEEntityGetter.ROLES,
		PDEEntityGetter.ROLE_HIERARCHY_TABLE,
		PDEEntityGetter.APPLICATION,
		PDEEntityGetter.ROLE,
		PDEEntityGetter.APPLICATIONS_OF_ROLE,
		PDEEntityGetter.ATTRIBUTES_OF_IDENTITY,
		PDEEntityGetter.PERMISSIONS_OF_ROLE,
		PDEEntityGetter.RESOURCETREE,
		PDEEntityGetter.RESOURCE_COMPLEX,
		PDEEntityGetter.ROLES_OF_RESOURCE,
		PDEEntityGetter.PERMISSION,
		PDEEntityGetter.CHILDREN_OF_RESOURCE,
		PDEEntityGetter.ROLES_OF_IDENTITY,
		PDEEntityGetter.CONSTRAINTS,
		PDEEntityGetter.SELF_RESOURCETREE,
		PDEEntityGetter.ACTION_TYPE,
		PDEEntityGetter.ROLES_OF_PARAMETER,
		PDEEntityGetter.PARAMETERS_OF_RESOURCE,
		RBACEntityGetter.ATTRIBUTE_HIERARCHY_TABLE}));

	private static Logger logger = Logger.getLogger(AlgorithmD.class);

	/**
	 * superid와 relativeURL에 대한 ResourceTree를 반환한다.
	 * @throws RepositoryException DB 에러
	 * @throws CommunicationException I/O 에러
	 */
	private ResourceTree getResourceTree(String superid, String relativeURL)
		throws RepositoryException, CommunicationException {
		// The tree is keyed by parent resource ID plus one path segment; when no child matches,
		// callers in this class catch EmptyResultException.
		ResourceTree rt = (ResourceTree)PDEEntityGetter.RESOURCETREE
		.get(new EntityKey(superid, relativeURL));
		return rt;
	}

	/**
	 * url에 해당하는 URLs 객체를 Application에서 만들어 반환한다.
	 * @throws RepositoryException DB 에러
	 * @throws CommunicationException I/O 에러
	 */
	private URLs getURLs(String url)
		throws RepositoryException, CommunicationException, XmlRpcException {
			// The application entry is fetched with a null key, and its makeURLs splits the URL
			// into a root ID and relative segments; getURLIDs treats an XmlRpcException from here
			// as a malformed URL.
			return ((Application)PDEEntityGetter.APPLICATION.get(null)).makeURLs(url);
	}

	/**
	 * resourceid에 해당하는 RolesOfResource를 반환한다.
	 * @throws RepositoryException DB 에러
	 * @throws CommunicationException I/O 에러
	 */
	private RolesOfResource getRolesOfResource(String resourceid)
		throws RepositoryException, CommunicationException {
		RolesOfResource rrs = (RolesOfResource)PDEEntityGetter.ROLES_OF_RESOURCE
		.get(new EntityKey(resourceid));
		return rrs;
	}

	/**
	 * resourceid에 해당하는 SelfResourceTree를 반환한다.
	 * @throws RepositoryException DB 에러
	 * @throws CommunicationException I/O 에러
	 */
	private SelfResourceTree getSelfResourceTree(String resourceid)
		throws RepositoryException, CommunicationException {
		SelfResourceTree rrs = (SelfResourceTree)PDEEntityGetter.SELF_RESOURCETREE
		.get(new EntityKey(resourceid));
		return rrs;
	}

	/**
	 * 제약을 처리한다.
	 * @param constid 제약 ID
	 * @param req 결정 조건
	 * @throws RepositoryException DB 에러
	 * @throws CommunicationException I/O 에러
	 */
	public Decision checkConstraints(String constid, Request req)
		throws RepositoryException, CommunicationException {
		// A null or empty constraint ID means the resource or role has no constraint, so it passes
		// outright.
		if(constid == null || constid.length() == 0) {
			return Decision.OK;
		}
		Constraints cons = (Constraints)PDEEntityGetter.CONSTRAINTS.get(new EntityKey(constid));
		logger.debug("Constraints: " + constid + ":" + cons);
		if(cons == null) { // FK가 깨진 경우 Constraints는 NULL을 반환할 수 있다.
			return Decision.OK;
		}
		// The result is either OK, a TOA error carrying a required level, or another error;
		// processResource handles each of these differently.
		Decision ret = cons.isValid(req);
		return ret;
	}

	/**
	 * 요청에 대한 허가/부여 결정을 내린다.
	 */
	public Decision process(Request req, Set roiSet) {
		Decision ret = null;
		String uid = req.getUserID();
		if(uid == null || "".equals(uid)) {
			uid = "Anonymous";
		}
		try {
			Object urlInfo = getURLIDs(req);
			// getURLIDs returns a Decision to end processing early, either OK for an unknown
			// resource or FAILED_TO_DECIDE for a bad URL, and otherwise returns the URLIDs list.
			if (urlInfo instanceof Decision) return (Decision) urlInfo;
			
			URLIDs urlids = (URLIDs) urlInfo;
			ret = processResource(req, roiSet, urlids);
			if(!ret.isError()) {
				logger.debug("Request (+QueryString) : " + req.toString());
				// Parameters are checked against the last list entry, which is the leaf or its
				// self node. Only a result of 0 replaces the resource decision; any other value
				// keeps it.
				int retQuery = processParameter(req, ((ResourceIDAndConstID)urlids.get((urlids.size()-1))).resourceid, roiSet);
				if(retQuery==0)
					ret = Decision.FAILED_TO_ACCESS_PARAMETER;
			}
		} catch (RepositoryException re) {
			createAudit(Level.ERROR, req, "FAILED", "Repository Error");
			logger.debug(re);
			ret = Decision.FAILED_TO_DECIDE;
		} catch (CommunicationException ce) {
			createAudit(Level.ERROR, req, "FAILED", "I/O Error");
			logger.debug(ce);
			ret = Decision.FAILED_TO_DECIDE;
		} catch (Exception e) {
			createAudit(Level.ERROR, req, "FAILED", "Some Errors");
			logger.debug(e);
			ret = Decision.FAILED_TO_DECIDE;
		}
		return ret;
	}
	
	/**
	 * Element 0 of the relative URL is skipped. For segments {x, "a", "b"}, "a" is looked up under
	 * the web root's ID and "b" under the ID of "a", and each match is appended in that order.
	 */
	private Object getURLIDs(Request req) throws RepositoryException, CommunicationException, Exception {
		URLs urls;
		try {
			urls = getURLs(req.getURL());
			logger.debug("URLs-> " + urls);
		} catch(XmlRpcException iae) {
			createAudit(Level.ERROR, req, "FAILED", "URL is not well defined");
			logger.debug("URL is not well defined: " + iae.getMessage(), iae);
			return Decision.FAILED_TO_DECIDE;
		}
		String superid = urls.getRootID();                        
		String[] relativeURL = urls.getRelativeURL();            
		// The web root is fetched under the application root ID with a fixed segment key. Its
		// resource ID becomes the parent for the first real segment.
		ResourceTree webRoot = getResourceTree(superid, "AAAAAAAAAAAAAAAAAA");
		superid = webRoot.getResourceID();
		logger.debug("webRoot.ResourceId -> " + superid);
		URLIDs urlids = new URLIDs();
		for(int i=1; i < relativeURL.length; i++) {
			ResourceTree rt = null;
			try {
				rt = getResourceTree(superid, relativeURL[i]);
			} catch(EmptyResultException ere) {
				createAudit(Level.INFO, req, "SUCCESS", "Unknown Resource");
				logger.debug("Unknown resource -> " + relativeURL[i]);
				return Decision.OK;
			}
			urlids.append(rt.getResourceID(), rt.getConstID());
			superid = rt.getResourceID();
			// Only the final segment gets its self node appended. A directory with no self node
			// stops the request through IllegalArgumentException.
			if(i == relativeURL.length-1 && rt.isDirectoryNode()) {
				SelfResourceTree srt = null;
				try {
					srt = getSelfResourceTree(superid);
				} catch(EmptyResultException ere) {
					createAudit(Level.ERROR, req, "FAILED", "Directory Node without Self Node");
					throw new IllegalArgumentException("directory node without self node!!");
				}
				urlids.append(srt.getResourceID(), srt.getConstID());
			}
		}
		logger.debug("URLIDs-> " + urlids);
		int count = urlids.size();
		// When the URL has at most one segment, the loop adds nothing, so the request is judged
		// against the web root and its self node. A missing self node here is caught only by
		// process.
		if(count == 0) {
			urlids.append(webRoot.getResourceID(), webRoot.getConstID());
			SelfResourceTree srt = getSelfResourceTree(webRoot.getResourceID());
			urlids.append(srt.getResourceID(), srt.getConstID());
		}
		return urlids;
	}

	private Decision processResource(Request req, Set roiSet, URLIDs urlids) throws RepositoryException, CommunicationException, Exception {
		String userid = req.getUserID();
		String url = req.getURL();
		// minTOA holds the lowest TOA any matching constraint has demanded; the value 11 means no
		// constraint has demanded one yet.
		int minTOA = 11;
		debugRoles(userid, roiSet);
		int count = urlids.size();
		if(req.isAnonymous()) {
			// Anonymous 사용자엔 단말에 대한 제약만 적용한다.
			ResourceIDAndConstID rac = urlids.get(count-1);
			if(rac.constid != null && rac.constid.length() != 0) { //  not null, not empty string
				Constraints cons = (Constraints)PDEEntityGetter.CONSTRAINTS.get(new EntityKey(rac.constid));
				if(cons == null) {// reference constraint must be open.
					logger.warn("Reference integrity error on constraint: " + rac.constid);
				}else {
					Decision dc = cons.isValid(req);
					logger.debug("Anonymous user pre-decision: " + dc.toString());
					if(dc.isTOAError()) {
						minTOA = dc.getTOA();
					}
				}
			}
		}
		// Entries are scanned from the deepest resource upward, so the closest resource with a
		// passing role decides. Resources with no role mapping are skipped.
		for(int i=count-1; i >= 0; i--) {
			ResourceIDAndConstID rac = urlids.get(i);
			RolesOfResource rr = null;
			try {
				rr = getRolesOfResource(rac.resourceid);
				logger.debug("RolesOfResource -> " + rr);
			} catch(EmptyResultException ere) {
				continue;		   
			}
			for(int j=0; j < rr.size(); j++) {
				for(Iterator k = roiSet.iterator(); k.hasNext(); ) {
					String roiRoleID = (String)k.next();
					RoleHierarchyTable rht = PDEHelper.getRoleHierarchyTable();
					// Each role attached to the resource is tested against each of the caller's
					// roles through the role hierarchy table.
					if(rht.isInherited(rr.getRoleID(j), roiRoleID)) {
						logger.debug("Role matched: " + rr.getRoleID(j) + " <=> " + roiRoleID);
						int localMinTOA = 11;
						Role role = PDEHelper.getRole(roiRoleID);
						// The role's own constraint is checked first, then the resource's. A plain
						// error on either moves on to the next caller role, while a TOA error only
						// lowers localMinTOA.
						Decision dc = checkConstraints(role.getConstID(), req);
						if(dc.isTOAError()) {
							logger.debug("역할 제약 TOA: " + dc.getTOA());
							if(localMinTOA > dc.getTOA()) {
								localMinTOA = dc.getTOA();
							}
						}else if(dc.isError()) {
							logger.debug("역할 제약 failed....");// 제약을 만족하지 못하면 다음 역할을 검사한다.
							continue;
						}
						// An empty constraint ID passes here and is turned into OK inside
						// checkConstraints.
						if(rac.constid != null) {
							dc = checkConstraints(rac.constid, req);
							if(dc.isTOAError()) {
								logger.debug("자원 제약 TOA: " + dc.getTOA());
								if(localMinTOA > dc.getTOA()) {
									localMinTOA = dc.getTOA();
								}
							}else if(dc.isError()) {
								logger.debug("자원 제약 failed....");// 제약을 만족하지 못하면 다음 역할을 검사한다.
								continue;
							}
						}
						// Neither constraint asked for a TOA level, so access is granted at once
						// without looking at other roles.
						if(localMinTOA == 11) {
							// 제약이 없거나, 제약결과가 인증레벨 변화가 없는 경우. 접근을 허가한다.
							createAudit(Level.INFO, req, "SUCCESS", "");
							logger.debug("TOA 변화 없음.");
							return checkSSO(req, url, urlids);
						}else {
							logger.debug("TOA 결과 " + localMinTOA);// TOA가 변화가 있는경우 나머지 역할도 계속 체크한다.
							if(minTOA > localMinTOA)
								minTOA = localMinTOA;
							// Example: the request has TOA 3 and a constraint demands 5, so minTOA
							// becomes 5 and the scan continues. A later match demanding 2 lowers
							// minTOA to 2, which is at most 3, so access is granted.
							if(minTOA <= req.getTOA()) {
								createAudit(Level.INFO, req, "SUCCESS", "");
								return checkSSO(req, url, urlids);
							}
						}
					}
				}
			}
		}
		// No match granted outright, but at least one demanded a TOA level. The lowest demanded
		// level is compared with the request's; for example, minTOA 5 against request TOA 3
		// returns Decision.getInstance(5).
		if(minTOA != 11) { //TOA 변화가 있는 경우.
			createAudit(Level.INFO, req, "SUCCESS", "");
			if(minTOA <= req.getTOA()) {
				return checkSSO(req, url, urlids);
			}else {
				return Decision.getInstance(minTOA);
			}
		}
		// No caller role matched any resource role with passing constraints, and no TOA level was
		// demanded.
		createAudit(Level.ERROR, req, "FAILED", "");
		return Decision.NO_PERMISSION;
	}

	/**
	 * Anonymous requests get OK without an SSO lookup. Otherwise the application's SSO type for
	 * the URL picks the decision, and both -1 and unlisted types fall back to OK.
	 */
	private Decision checkSSO(Request req, String url, URLIDs urlids) {
		if(req.isAnonymous())
			return Decision.OK;
		int ssoType = -1;
		try {
			ssoType = PDEHelper.getApplication().getSSOType(url);
		}catch(CommunicationException ce) {
			logger.error("getSSOType error : " + url, ce);
			return Decision.FAILED_TO_DECIDE;
		}catch(RepositoryException re) {
			logger.error("getSSOType error : " + url, re);
			return Decision.FAILED_TO_DECIDE;
		}catch (XmlRpcException xre) {
			logger.error("getSSOType error : " + url, xre);
			return Decision.FAILED_TO_DECIDE;
		}
		logger.debug("ssoType : " + ssoType);
		Decision res;
		switch(ssoType) {
		case -1:
			res = Decision.OK;
			break;
		case 0:
			res = Decision.BASIC_AUTHENTICATION;
			break;
		case 1:
			res = Decision.FORM_BASED_GET;
			break;
		case 2:
			res = Decision.FORM_BASED_POST;
			break;
		case 3:
			res = Decision.SIMPLE_SSO;
			break;
		default:
			res = Decision.OK;
			logger.warn("not matched ssoType : [" + ssoType + "]");
		}
		return res;
	}
	
	/**
	 * The audit fields go in this order: user, client IP, TOA, service name (empty if its lookup
	 * throws), URL, result, and query string joined with the message. DEBUG and any level not
	 * listed below write no audit record.
	 */
	private void createAudit(Level level, Request req, String retValue, String msg) {
		Vector auditMsg = new Vector();
		auditMsg.add(req.getUserID()!=null?req.getUserID():"Anonymous");
		auditMsg.add(req.getClientIPString());
		auditMsg.add(new Integer(req.getTOA()).toString());
		try {
			auditMsg.add(PDEHelper.getApplication().getServiceName(req.getURL()));
		} catch(Exception e) {
			auditMsg.add("");
		}
		auditMsg.add(req.getURL());
		auditMsg.add(retValue);
		auditMsg.add(req.getQueryString() + ":" + msg);
		switch(level.toInt()) {
			case Priority.DEBUG_INT : break;
			case Priority.INFO_INT : Audit.info(EventType.AUTHORIZATION, auditMsg) ; break;
			case Priority.WARN_INT : Audit.warn(EventType.AUTHORIZATION, auditMsg) ; break;
			case Priority.ERROR_INT : Audit.error(EventType.AUTHORIZATION, auditMsg); break;
			case Priority.FATAL_INT : Audit.fatal(EventType.AUTHORIZATION, auditMsg); break;
		}
	}

	/**
	 * Only at DEBUG or ALL are the role IDs resolved into Role objects for the log, skipping
	 * unknown IDs. Otherwise the raw ID set is logged.
	 */
	private void debugRoles(String userid, Set roiSet) throws RepositoryException, CommunicationException, Exception {
		Level logLevel = this.logger.getEffectiveLevel();
		if(logLevel.equals(Level.ALL) || logLevel.equals(Level.DEBUG)) {
			StringBuffer debugMessage = new StringBuffer();
			for(Iterator i = roiSet.iterator(); i.hasNext(); ) {
				Role role = null;
				try {
					role = PDEHelper.getRole(((String)i.next()));
				} catch(EmptyResultException ere) {
					continue;
				}
				debugMessage.append(' ');
				debugMessage.append(role);
			}
			logger.debug("ROI-> "+ userid + " : " + debugMessage.toString());
		}else {
			logger.debug(userid + "ROI-> " + roiSet);
		}
	}

	/**
	 * The append order is meaningful: index 0 is nearest the root, and the last element is the
	 * leaf that processParameter checks.
	 */
	final class URLIDs {
		Vector vec = new Vector();
		public void append(String resourceid, String constid) {
			vec.addElement(new ResourceIDAndConstID(resourceid, constid));
		}
		public int size() {
			return vec.size();
		}
		public ResourceIDAndConstID get(int index) {
			return (ResourceIDAndConstID)vec.get(index);
		}
		public String toString() {
			return vec.toString();
		}
	}

	final class ResourceIDAndConstID {
		String resourceid;
		String constid;
		ResourceIDAndConstID(String resourceid, String constid) {
			this.resourceid = resourceid;
			this.constid = constid;
		}
		public String toString() {
			return new StringBuffer("[(r:c)")
			.append(resourceid)
			.append(':')
			.append(constid)
			.append(']').toString();
		}
	}

	/**
	 * Each getter's entity name is read as an attribute of the PDE/Cache element in the global
	 * configuration.
	 */
	public void reset()
		throws CommunicationException, RepositoryException {

		Element global = ConfigHelper.getGlobal();
		Element component = global.getChild("PDE");
		Element cache = component.getChild("Cache");

		for(int i =0; i < entities.size(); i++) {
			EntityGetter eg = (EntityGetter)entities.get(i);
			configurePreload(cache, eg.getEntityName(), eg);
		}
	}

	/**
	 * configures pre-load param for entity.
	 * @param cacheConfig cacheNode
	 * @param attributeName attrName
	 * @param entityGetter entityGetter
	 */
	private void configurePreload(Element cacheConfig, String attributeName, EntityGetter entityGetter) {

		String sizeStr = cacheConfig.getAttributeValue(attributeName);
		// The same resolved size both caps the getter's cache and is handed to the preload
		// registration.
		int size = CacheManager.resolveSize(sizeStr);

		// set config size
		entityGetter.setMaxCacheSize(size);

		// register preload task
		PreloadThread.registerPreload(entityGetter, size);
	}

	public void clearAllCache() {
		for(int i =0; i < entities.size(); i++) {
			EntityGetter eg = (EntityGetter)entities.get(i);
			eg.clearAll();
		}
	}
	
	/**
	 * Returns 1 only when a query string exists and the resource's parameter list is empty. A
	 * missing parameter entry or a null query string gives 0.
	 */
	private int isNeedCheckParameter(String resourceid, String queryString) throws RepositoryException, CommunicationException, Exception {
		int retValue = 0;
		ParametersOfResource por = null;
		if(queryString!=null) {
			try {
				por = getParametersOfResource(resourceid);
				if(por.size()==0) retValue = 1; //파라미터 적용 대상이 아니면 성공으로 리턴
			} catch(EmptyResultException e) {
				e.printStackTrace();
			}
		}
		return retValue;
	}

	/**
	 * Returns 1 when parameter access passes and 0 when it fails; it can also return the code
	 * supplied by getParameterKeys.
	 */
	private int processParameter(Request req, String resourceid, Set roiSet) throws RepositoryException, CommunicationException, Exception {
		int retValue = -1;
		String queryString;
		ParametersOfResource por = null;
		// The single-argument decode uses the platform default charset.
		queryString = URLDecoder.decode(req.getQueryString());
		int size = -1;
		
		logger.debug("QUERY STRING : " + queryString + ", RESOURCE-ID : " + resourceid);

		try {
			por = getParametersOfResource(resourceid);
		} catch(EmptyResultException e) {
			logger.debug("ParametersOfResource Empty Result ===> Result Count = 0");
		}
		// A resource with no registered parameters passes with 1.
		size = (por != null) ? por.size() : 0;
		if(size==0) retValue = 1; //파라미터 적용 대상이 아니면 성공으로 리턴
		else if(size>0) {
			int paramKeySize = -1;
			int roleIdLength = -1;
			int retCode = -1;
			java.util.Vector paramKeys = null;
			boolean isSuccess = false;

			// The first element of the returned Vector is an Integer code, and the remaining
			// elements are parameter keys; the code is removed before the keys are scanned.
			paramKeys = por.getParameterKeys(queryString);
			logger.debug("ParamKeys : " + paramKeys.toString());

			try {	// return code
				retCode = ((Integer)paramKeys.firstElement()).intValue();
				logger.debug("RetCode : " + retCode);
			} catch(NumberFormatException e) {
				logger.warn("NumberFormat Exception : Return Code isn't numeric");
			}
			paramKeys.removeElementAt(0);
			paramKeySize = paramKeys.size();
			logger.debug("ParamKey Size : " + paramKeySize);

			// A code of 0, or an empty key list, becomes the result directly. For example, code 1
			// with no keys returns 1.
			if(retCode==0 || paramKeySize == 0) retValue = retCode;
			else {
				// retValue is reset to 0 for each key, and the first key whose roles match any
				// caller role sets it to 1 and ends both loops. With two keys, the first unmapped
				// and the second unmatched, the result is 0.
				for(int i=0; i<paramKeySize; i++) {
					retValue = 0;
					String key = (String)paramKeys.elementAt(i);
					RolesOfParameter rop = null;
					try {
						rop = getRolesOfParameter(key);
						logger.debug("RolesOfParameter : " + rop.toString());
					} catch(EmptyResultException e) {
						logger.debug("Empty RolesOfParameter : EmptyResultException");
						continue;
					}
					roleIdLength = rop.size();
					logger.debug("RoleIdLength : " + roleIdLength);
					for(int j=0; j<roleIdLength; j++) {
						for(Iterator iter = roiSet.iterator(); iter.hasNext();) {
							String roiId = (String)iter.next();
							if(PDEHelper.getRoleHierarchyTable().isInherited(rop.getRoleID(j), roiId)) {
								retValue = 1;
								isSuccess = true;
								logger.debug("Inherited Success "+isSuccess +", returnValue "+retValue);
								break;
							}
						}
						if(isSuccess) break;
					}
					if(isSuccess) break;
				}
				if(retValue!=1) logger.warn("Parameter Auth Failed ONE : "+retValue);
			}
		}

		// Both the success and the failure outcome are audited at ERROR level.
		if(retValue==1) this.createAudit(Level.ERROR, req, "SUCCESS", "Parameter Auth Success");
		else this.createAudit(Level.ERROR, req, "FAILED", "Parameter Auth Failed");
		logger.debug("EndPage : " + retValue);
		return retValue;
	}

	/**
	 * resourceid에 해당하는 ParametersOfResource를 반환한다.
	 * @throws RepositoryException DB 에러
	 * @throws CommunicationException I/O 에러
	 */
	private ParametersOfResource getParametersOfResource(String resourceid) throws RepositoryException, CommunicationException {
		ParametersOfResource prs = (ParametersOfResource)PDEEntityGetter.PARAMETERS_OF_RESOURCE.get(new EntityKey(resourceid));
		return prs;
	}

	/**
	 * parameterid에 해당하는 RolesOfParameter를 반환한다.
	 * @throws RepositoryException DB 에러
	 * @throws CommunicationException I/O 에러
	 */
	private RolesOfParameter getRolesOfParameter(String parameterid) throws RepositoryException, CommunicationException {
		RolesOfParameter rps = (RolesOfParameter)PDEEntityGetter.ROLES_OF_PARAMETER.get(new EntityKey(parameterid));
		return rps;
	}

}
