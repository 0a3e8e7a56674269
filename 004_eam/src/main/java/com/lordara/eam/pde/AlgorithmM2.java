/*
 * Decides whether a request may reach a URL. It resolves the URL into a chain of resource IDs
 * through cached repository lookups, then walks that chain from the leaf back toward the root,
 * matching each resource's roles against the request's roles through the role hierarchy and
 * checking role and resource constraints. A constraint that fails only for lack of TOA is
 * remembered as a required TOA, and the request is granted once its own TOA meets the lowest such
 * value. Granted requests are turned into an SSO-specific decision by checkSSO. reset and
 * clearAllCache configure and flush the caches of the getters listed in entities.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class AlgorithmM2 extends DecisionAlgorithm {
	////////////////////////////////////////////////////////////////
	// Entity getters whose caches are managed by this algorithm.
	////////////////////////////////////////////////////////////////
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
		RBACEntityGetter.ATTRIBUTE_HIERARCHY_TABLE,
	}));

	private ResourceTree getResourceTree(String superid, String relativeURL)
	throws RepositoryException, CommunicationException
	{
		// Keyed by the parent's resource ID plus one path segment; process treats an
		// EmptyResultException from this lookup as an unknown segment.
		ResourceTree rt = (ResourceTree) PDEEntityGetter.RESOURCETREE.get(new EntityKey(superid, relativeURL));
		return rt;
	}

	private URLs getURLs(String url)
	throws RepositoryException, CommunicationException, XmlRpcException
	{
		// The application entity is fetched with a null key; makeURLs splits the URL into a root
		// ID and relative segments, and process treats its XmlRpcException as a badly formed URL.
		return ((Application) PDEEntityGetter.APPLICATION.get(null)).makeURLs(url);
	}

	private RolesOfResource getRolesOfResource(String resourceid) 
	throws RepositoryException, CommunicationException
	{
		RolesOfResource rrs = (RolesOfResource) PDEEntityGetter.ROLES_OF_RESOURCE.get(new EntityKey(resourceid));
		return rrs;
	}

	private SelfResourceTree getSelfResourceTree(String resourceid)
	throws RepositoryException, CommunicationException
	{
		SelfResourceTree rrs = (SelfResourceTree) PDEEntityGetter.SELF_RESOURCETREE.get(new EntityKey(resourceid));
		return rrs;
	}

	public Decision checkConstraints(String constid, Request req)
	throws RepositoryException, CommunicationException
	{
		// A missing constraint ID and a constraint ID with no stored Constraints both yield OK, so
		// neither blocks access.
		if (constid == null || constid.length() == 0) {
			return Decision.OK;
		}

		Constraints cons = (Constraints) PDEEntityGetter.CONSTRAINTS.get(new EntityKey(constid));
		logger.debug("Constraints: " + constid + ":" + cons);
		if (cons == null) {
			return Decision.OK;
		}

		Decision ret = cons.isValid(req);
		return ret;
	}


	////////////////////////////////////////////////////////////////
	// Implements abstract methods in DecisionAlgorithm
	////////////////////////////////////////////////////////////////
	public Decision process(final Request req, final Set roiSet)
	{
		// Audit fields go in a fixed order: user, client IP, TOA, service name, URL; each exit
		// path from the try below then appends a result and a failure reason.
		Vector auditMsg = new Vector();
		String uid = req.getUserID();
		if ( uid == null )
		{
			uid = "Anonymous";
		}

		auditMsg.add(uid);//userID
		auditMsg.add(req.getClientIPString());//IP
		auditMsg.add(new Integer(req.getTOA()).toString());//TOA
		try
		{
			//ServiceName
			auditMsg.add(PDEHelper.getApplication().getServiceName(req.getURL()));
		}
		catch ( Exception e )
		{
			// An empty placeholder keeps the later audit fields in their positions when the
			// service name can't be found.
			auditMsg.add("");
		}
		auditMsg.add(req.getURL());//URL
		
		try {
			String userid = req.getUserID();

			Level logLevel = logger.getEffectiveLevel();
			// Resolving every role for display happens only when the effective level is ALL or
			// DEBUG; otherwise the raw ID set is passed to debug. Role IDs with no stored role are
			// skipped in the message.
			if ( !(logLevel.equals(Level.ALL)) && !(logLevel.equals(Level.DEBUG)) )
			{
				logger.debug( userid + "ROI-> " + roiSet );
			}
			else
			{
				StringBuffer debugMessage = new StringBuffer();
				Iterator i = roiSet.iterator();
				while ( i.hasNext() )
				{
					Role role = null;
					try
					{
						role = PDEHelper.getRole((String)i.next());
					}
					catch (EmptyResultException ere)
					{
						continue;
					}

					debugMessage.append(' ');
					debugMessage.append(role);
				}
				logger.debug( "ROI-> "+userid + " : " + debugMessage.toString() );
			}

			// Transform URL to URLs and get ResourceID
			String url = req.getURL();
			URLs urls;
			try {
				urls = getURLs(url);
				logger.debug( "URLs-> " + urls);
			}
			catch (XmlRpcException iae) {
				auditMsg.add("FAILED");//RESULT
				auditMsg.add("URL is not well defined");//FAILURE_REASON
				Audit.error(EventType.AUTHORIZATION, auditMsg);

				logger.debug( "URL is not well defined: " + iae.getMessage(), iae );
				return Decision.FAILED_TO_DECIDE;
			}
			String superid = urls.getRootID();
			String[] relativeURL = urls.getRelativeURL();

			// start at webRoot with wrong relative URL.
			ResourceTree webRoot = getResourceTree(superid, "AAAAAAAAAAAAAAAAAA");
			// From here on, segment lookups are keyed by the web root's own resource ID, not by
			// the root ID that makeURLs returned.
			superid = webRoot.getResourceID();
			logger.debug("webRoot.ResourceId -> " + superid);

			// Construct urlids of [ [resourceid, constid] ...] type 
			URLIDs urlids = new URLIDs();
			// Index 0 of relativeURL is never looked up. Each later segment is found under the
			// previous segment's resource ID, so urlids runs from the root side at index 0 to the
			// leaf at the end; for segments {x, "a", "b"} the lookups are (webRootID, "a") and
			// then (aID, "b").
			for (int i=1; i<relativeURL.length; i++) {
				ResourceTree rt = null;
				try {
					rt = getResourceTree(superid, relativeURL[i]);
				}
				catch (EmptyResultException ere) {
					logger.debug("Unknown resource -> "+relativeURL[i]);
		
					auditMsg.add("SUCCESS");//RESULT
					auditMsg.add("Unknown Resource");//FAILURE_REASON
					Audit.info(EventType.AUTHORIZATION, auditMsg);

					// An unknown segment is a denial, so it is audited as SUCCESS, since a
					// decision was reached.
					return Decision.NO_PERMISSION;
				}
				urlids.append(rt.getResourceID(), rt.getConstID());

				superid = rt.getResourceID();


				//Add Record for support checking ROI on a Directory itself.
				if ( (i == relativeURL.length-1) && rt.isDirectoryNode() )
				{
					SelfResourceTree srt = null;
					try
					{
						srt = getSelfResourceTree(superid);
					}
					catch (EmptyResultException ere)
					{
						auditMsg.add("FAILED");//RESULT
						auditMsg.add("Directory Node without Self Node");//FAILURE_REASON
						Audit.error(EventType.AUTHORIZATION, auditMsg);
						throw new IllegalArgumentException("directory node without self node!!");
					}

					urlids.append(srt.getResourceID(), srt.getConstID());
				}
			}
			logger.debug( "URLIDs-> " + urlids );

			/////////////////////////////////////////////////////////////////
			// Match the ROI's
			/////////////////////////////////////////////////////////////////
			int count = urlids.size();
			// A value below 11 is the lowest TOA demanded by any constraint that failed only on
			// TOA.
			int minTOA = 11; // 11 means no TOA requirement found
			// No segments after index 0 means the web root itself was requested, so the root and
			// its self node stand in as the chain; a missing self node here goes to the outer
			// catches.
			if (count == 0) {
				urlids.append(webRoot.getResourceID(), webRoot.getConstID());
				SelfResourceTree srt = getSelfResourceTree(webRoot.getResourceID());
				urlids.append(srt.getResourceID(), srt.getConstID());
				count = urlids.size();
			}


			if (req.isAnonymous()) {
				// For anonymous requests, only the last entry's constraint is pre-checked, and it
				// can seed minTOA with its TOA demand; any other error from it is ignored here.
				ResourceIDAndConstID rac = urlids.get(count-1); // should have leaf resource(DIR) childtree
				if (rac.constid == null || rac.constid.length() == 0) { //if no constraints,
					// no decision needed for constraints.
				}
				else {
					Constraints cons = (Constraints) PDEEntityGetter.CONSTRAINTS.get(new EntityKey(rac.constid));
					if (cons == null) {
						logger.warn("Reference integrity error on constraint: " + rac.constid);
						// no decision needed for constraints.
					}
					else {
						Decision dc = cons.isValid(req);// check decision on external constraints
						logger.debug("Anonymous user pre-decision: " + dc.toString());
						if (dc.isTOAError()) {
							minTOA = dc.getTOA();
						}
					}
				}
			}

			// from itself to parent directory...
			for (int i=count-1; i>=0; i--) {
				ResourceIDAndConstID rac = urlids.get(i);

				RolesOfResource rr = null;
				try {
					rr = getRolesOfResource(rac.resourceid);
					logger.debug( "RolesOfResource -> " + rr);
				}
				catch (EmptyResultException ere) {
					continue;
				}

				for (int j=0; j<rr.size(); j++) {
					Iterator k = roiSet.iterator();
					while (k.hasNext()) {
						String roiRoleID = (String) k.next();

						RoleHierarchyTable rht = PDEHelper.getRoleHierarchyTable();
						// Pairs whose resource role and request role aren't related in the
						// hierarchy table are skipped.
						if ( ! rht.isInherited(rr.getRoleID(j), roiRoleID)) continue;

						logger.debug("Role matched: " + rr.getRoleID(j) + " <=> " + roiRoleID);

						//////////////////////////////////////////////
						// Check constraints on repository role
						// repository resource's constraint is also
						// checked.
						//////////////////////////////////////////////
						int localMinTOA = 11;

						Role role = PDEHelper.getRole(roiRoleID);
						Decision dc = checkConstraints(role.getConstID(), req);// check decision on external constraints
						if (dc.isTOAError()) {
							logger.debug("역할 제약 TOA: "+dc.getTOA());
							if (localMinTOA > dc.getTOA()) {
								localMinTOA = dc.getTOA();
							}
						}
						else if (dc.isError()) {
							logger.debug("역할 제약 failed....");
							continue;
						}
						// A null resource constraint skips the check; an empty one reaches
						// checkConstraints and yields OK.
						if (rac.constid != null) {
							dc = checkConstraints(rac.constid, req);
							if (dc.isTOAError()) {
								logger.debug("자원 제약 TOA: "+dc.getTOA());
								if (localMinTOA > dc.getTOA()) {
									localMinTOA = dc.getTOA();
								}
							}
							else if (dc.isError()) {
								logger.debug("자원 제약 failed....");
								continue;
							}
						}
						// Neither constraint asked for a TOA, so access is granted straight away.
						if (localMinTOA == 11) {
							auditMsg.add("SUCCESS");//RESULT
							auditMsg.add("");//FAILURE_REASON
							Audit.info(EventType.AUTHORIZATION, auditMsg);
							logger.debug("TOA 변화 없음.");

							return checkSSO(req, url, urlids);
						}

						// Thus, consider TOA error
						logger.debug("TOA 결과 " + localMinTOA);
						// Example: request TOA 2, role constraint needs 3, resource constraint
						// needs 5, giving localMinTOA 3 and minTOA 3. Since 3 > 2, the loop keeps
						// looking for a pair with a lower demand.
						if (minTOA > localMinTOA)
							minTOA = localMinTOA;
						if (minTOA <= req.getTOA()) {
							auditMsg.add("SUCCESS");//RESULT
							auditMsg.add("");//FAILURE_REASON
							Audit.info(EventType.AUTHORIZATION, auditMsg);

							return checkSSO(req, url, urlids);
						}
					}
				}
			}

			// After all pairs, a recorded TOA demand that the request meets grants access. One it
			// doesn't meet returns the Decision built from the lowest required TOA, still audited
			// as SUCCESS. With no demand recorded, no pair matched, so access is denied.
			if (minTOA != 11) {
				if (minTOA <= req.getTOA()) {
					auditMsg.add("SUCCESS");//RESULT
					auditMsg.add("");//FAILURE_REASON
					Audit.info(EventType.AUTHORIZATION, auditMsg);

					return checkSSO(req, url, urlids);
				}
				else {
					auditMsg.add("SUCCESS");//RESULT
					auditMsg.add("");//FAILURE_REASON
					Audit.info(EventType.AUTHORIZATION, auditMsg);

					return Decision.getInstance(minTOA);
				}
			}
			else {
				auditMsg.add("FAILED");//RESULT
				auditMsg.add("");//FAILURE_REASON
				Audit.error(EventType.AUTHORIZATION, auditMsg);

				return Decision.NO_PERMISSION;
			}
		}
		catch (RepositoryException re) {
			auditMsg.add("FAILED");//RESULT
			auditMsg.add("Repository Error");//FAILURE_REASON
			Audit.error(EventType.AUTHORIZATION, auditMsg);

			logger.debug(re);
			return Decision.FAILED_TO_DECIDE;
		}
		catch (CommunicationException ce) {
			auditMsg.add("FAILED");//RESULT
			auditMsg.add("I/O Error");//FAILURE_REASON
			Audit.error(EventType.AUTHORIZATION, auditMsg);

			logger.debug(ce);
			return Decision.FAILED_TO_DECIDE;
		}
		catch ( Exception e )
		{
			auditMsg.add("FAILED");//RESULT
			auditMsg.add("Some Errors");//FAILURE_REASON
			Audit.error(EventType.AUTHORIZATION, auditMsg);
			logger.debug(e);
			return Decision.FAILED_TO_DECIDE;
		}
	}

	private Decision checkSSO(Request req, String url, URLIDs urlids) {
		// Anonymous requests get plain OK. Otherwise the application's SSO type for the URL
		// selects the decision; -1 and any unlisted type fall back to OK, the latter with a
		// warning.
		if (req.isAnonymous()) return Decision.OK;

		Decision res = null;
		int ssoType = -1;

		try {
			ssoType = PDEHelper.getApplication().getSSOType(url);
		}
		catch (CommunicationException ce) {
			logger.error("getSSOType error : " + url, ce);
			return Decision.FAILED_TO_DECIDE;
		}
		catch (RepositoryException re) {
			logger.error("getSSOType error : " + url, re);
			return Decision.FAILED_TO_DECIDE;
		}
		catch (XmlRpcException xre) {
			logger.error("getSSOType error : " + url, xre);
			return Decision.FAILED_TO_DECIDE;
		}

		logger.debug("ssoType : " + ssoType);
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
			break;
		}

		return res;
	}

	// Configures cache size and preloading for each managed entity getter.
	public void reset() throws CommunicationException, RepositoryException {
		// Cache sizes are read from the Cache child of the PDE element in the global
		// configuration, one attribute per getter, named by the getter's entity name.
		Element global = ConfigHelper.getGlobal();
		Element component = global.getChild("PDE");
		Element cache = component.getChild("Cache");

		for (int i=0; i<entities.size(); i++) {
			EntityGetter eg = (EntityGetter) entities.get(i);
			configurePreload(cache, eg.getEntityName(), eg);
		}
	}
	
	private void configurePreload(Element cacheConfig, String attributeName, EntityGetter entityGetter) {
		String sizeStr = cacheConfig.getAttributeValue(attributeName);
		// The same resolved size serves as the getter's cache limit and as its preload size.
		int size = CacheManager.resolveSize(sizeStr);
		entityGetter.setMaxCacheSize(size);
		PreloadThread.registerPreload(entityGetter, size);
	}

	public void clearAllCache() {
		// Flushes the cached entries of every getter in entities, including the RBAC attribute
		// hierarchy table.
		for (int i=0; i<entities.size(); i++) {
			EntityGetter eg = (EntityGetter) entities.get(i);
			eg.clearAll();
		}
	}

	////////////////////////////////////////////////////////////////
	final class URLIDs {
		/**
		 * Ordered chain of resource/constraint pairs built by process: index 0 is nearest the web
		 * root, and the last entry is the leaf or its self node.
		 */
		public void append(String resourceid, String constid) {
			vec.addElement(new ResourceIDAndConstID(resourceid, constid));
		}
		public int size() {
			return vec.size();
		}
		public ResourceIDAndConstID get(int index) {
			return (ResourceIDAndConstID) vec.get(index);
		}
		public String toString() {
			return vec.toString();
		}

		Vector vec = new Vector();
	}

	////////////////////////////////////////////////////////////////
	// resource id and constraint id
	final class ResourceIDAndConstID {
		/**
		 * A constraint ID may be null or empty; both mean no resource constraint.
		 */
		String resourceid;
		String constid;

		public String toString() {
			return "[(r:c)" + resourceid + ":" + constid + "]";
		}

		ResourceIDAndConstID(String resourceid, String constid) {
			this.resourceid = resourceid;
			this.constid = constid;
		}
	}



	/**
	 * One logger shared by all instances of the algorithm.
	 */
	private static Logger logger = Logger.getLogger(AlgorithmM2.class);
}
