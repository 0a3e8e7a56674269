/*
 * Decides whether a request may reach a URL. It resolves the URL through the cached application
 * object to a root resource, then matches the roles registered on that resource against the
 * request's role set using the role hierarchy. For each match it checks the request role's
 * constraint and the resource's constraint. TOA errors from these checks lower a running minimum
 * that is compared with the request's TOA, while other constraint errors skip the pairing. reset()
 * sizes and registers preloading for every getter in the entity list from the PDE/Cache
 * configuration, and clearAllCache() empties those same getters.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.cache.CacheManager;
import com.lordara.eam.cache.EntityGetter;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.PreloadThread;
import com.lordara.eam.config.ConfigHelper;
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

public class AlgorithmHanmi extends DecisionAlgorithm {

	//	캐시를 할 요소입니다.. 
	private final List entities = new ArrayList(Arrays.asList(
			new EntityGetter[] {
				PDEEntityGetter.ROLES, PDEEntityGetter.ROLE_HIERARCHY_TABLE,
				PDEEntityGetter.APPLICATION, PDEEntityGetter.ROLE,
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
				PDEEntityGetter.ACTION_TYPE}
	));

	private static Logger logger = Logger.getLogger(AlgorithmHanmi.class);

	/**
	 * 상위 자원 ID와 상대 경로로 자원 트리를 구한다.
	 */
	private ResourceTree getResourceTree(String superid, String relativeURL) throws RepositoryException,
			CommunicationException {
		// Cached lookup keyed on the pair (superid, relativeURL), so the same pair is served from
		// the RESOURCETREE cache after the first fetch.
		ResourceTree rt = (ResourceTree) PDEEntityGetter.RESOURCETREE.get(new EntityKey(superid, relativeURL));
		return rt;
	}

	private URLs getURLs(String url) throws RepositoryException, CommunicationException, XmlRpcException {
		// The application entity is fetched with a null key and splits the URL into a root ID and
		// a relative path. An XmlRpcException from it is mapped to FAILED_TO_DECIDE by process.
		URLs urls = ((Application) PDEEntityGetter.APPLICATION.get(null)).makeURLs(url);

		return urls;
	}

	/**
	 * 특정 자원에 등록된 역할을 구한다.
	 */
	private RolesOfResource getRolesOfResource(String resourceid) throws RepositoryException, CommunicationException {
		// process catches an EmptyResultException from this lookup and returns NO_PERMISSION.
		RolesOfResource rrs = (RolesOfResource) PDEEntityGetter.ROLES_OF_RESOURCE.get(new EntityKey(resourceid));
		return rrs;
	}

	private SelfResourceTree getSelfResourceTree(String resourceid) throws RepositoryException, CommunicationException {
		SelfResourceTree rrs = (SelfResourceTree) PDEEntityGetter.SELF_RESOURCETREE.get(new EntityKey(resourceid));
		return rrs;
	}

	/**
	 * 제약 ID에 해당하는 제약을 요청에 적용한다.
	 * 
	 * @param constid
	 *            제약 ID
	 * @param req
	 *            Request
	 * @return Decision 제약 검사 결과. 제약이 없으면 OK
	 */
	public Decision checkConstraints(String constid, Request req) throws RepositoryException, CommunicationException {
		// A null or empty constraint ID counts as "no constraint" and passes.
		if (constid == null || constid.length() == 0) {
			return Decision.OK;
		}
		Constraints cons =
			(Constraints) PDEEntityGetter.CONSTRAINTS.get(new EntityKey(constid));
		logger.debug("Constraints: " + constid + ":" + cons);
		// An unknown constraint ID also passes here. The anonymous branch of process instead logs
		// a reference warning for the same case.
		if (cons == null) {
			return Decision.OK;
		}
		Decision ret = cons.isValid(req);
		return ret;
	}

	public Decision process(Request req, Set roiSet) {
		try {
			String userid = req.getUserID();
			
			// Role objects are resolved only at DEBUG or ALL, so the extra repository lookups are
			// skipped when detailed logging is off.
			Level logLevel = logger.getEffectiveLevel();
			if (logLevel.equals(Level.ALL)
					|| logLevel.equals(Level.DEBUG)) {
					StringBuffer debugMessage =new StringBuffer();
					Iterator i = roiSet.iterator();
					while(i.hasNext()) {
						Role role = PDEHelper.getRole((String)i.next());
						debugMessage.append(' ');
						debugMessage.append(role);
					}
					logger.debug("ROI-> " + userid + " : " + debugMessage.toString());
			} else {
					logger.debug(userid + "ROI-> " + roiSet);
			}
			String url = req.getURL();
			URLs urls;
			try {
				urls = getURLs(url);
				logger.debug("URLs-> " + urls);
			} catch (XmlRpcException iae) {
				// Exception이 말해 주듯이 URL의 이해에 실패하였다.
				logger.debug(
					"URL is not well defined: " + iae.getMessage(),
					iae);
				return Decision.FAILED_TO_DECIDE;
			}

			String superid = urls.getRootID();
			String[] category = urls.getRelativeURL();

			// 자원 루트를 구한다.
			ResourceTree webRoot;
			// The root found here replaces superid, and both constraint IDs used below come from
			// this root resource.
			webRoot = this.getResourceTree(superid, "AAAAAAAAAAAAAAAAAA");
			
			superid = webRoot.getResourceID();
			logger.debug("webRoot.ResourceId -> " + superid);
			// 11: TOA 변화 없음
			int minTOA = 11;
			String resourceID = webRoot.getResourceID();
			String parentConstID = webRoot.getConstID();

			// 루트 자원의 ResourceID와 ConstID를 다시 구한다.
			SelfResourceTree srt = this.getSelfResourceTree(webRoot.getResourceID());
			resourceID = srt.getResourceID();
			String constID = srt.getConstID();

			// For anonymous users only a TOA error from the root's constraint has an effect, by
			// seeding minTOA below 11. Any other error result is ignored and does not deny access
			// by itself.
			if (req.isAnonymous()) { // 익명 사용자인 경우
				if (parentConstID != null && parentConstID.length() != 0) {
					Constraints cons =
						(Constraints) PDEEntityGetter.CONSTRAINTS.get(new EntityKey(parentConstID));
					if (cons == null) {
						logger.warn("Reference integrity error on constraint: " + parentConstID);
					} else {
						Decision dc = cons.isValid(req);
						logger.debug("Anonymous user pre-decision: " + dc.toString());
						if (dc.isTOAError())
							minTOA = dc.getTOA();
					}
				}
			}
			RolesOfResource rr = null;
			try {
				rr = this.getRolesOfResource(resourceID);
				logger.debug("RolesOfResource -> " + rr);
			} catch (EmptyResultException ere) {
				logger.debug("[A] ERE?");
				return Decision.NO_PERMISSION;
			}
			// Every resource role is tried against every request role. Returning as soon as one
			// pairing passes means the first sufficient match decides.
			for (int j = 0; j < rr.size(); j++) {
				for (Iterator k = roiSet.iterator(); k.hasNext();) {
					String roiRoleID = (String) k.next();
					// 역할 계층
					RoleHierarchyTable rht =
						PDEHelper.getRoleHierarchyTable();
					if (rht.isInherited(
						rr.getRoleID(j),
						roiRoleID)) {
						/*
						 * 역할이 일치한 이후에 제약을 체크한다
						 */
						logger.debug("Role matched: " + rr.getRoleID(j) + " <=> " + roiRoleID);
						// Each matched pairing starts fresh at 11, so one pairing's TOA does not
						// leak into another's "no change" test.
						int localMinTOA = 11;
						Role role = PDEHelper.getRole(roiRoleID);
						// The constraint checked belongs to the request's role (roiRoleID), not to
						// the resource role it matched.
						Decision dc = this.checkConstraints(role.getConstID(), req);
						if (dc.isTOAError()) {
							logger.debug("역할 제약 TOA: " + dc.getTOA());
							if (localMinTOA > dc.getTOA())
								localMinTOA = dc.getTOA();
						} else if (dc.isError()) {
							// 다른 에러 : 다음 역할로 넘어간다
							logger.debug("역할 제약 failed....");
							// continue moves to the next request role, abandoning only this
							// pairing.
							continue;
						}
						// 자원의 제약도 체크한다.
						if (constID != null) {
							dc = this.checkConstraints(constID, req);
							if (dc.isTOAError()) {
								logger.debug("자원 제약 TOA: " + dc.getTOA());
								if (localMinTOA > dc.getTOA())
									localMinTOA = dc.getTOA();
							} else if (dc.isError()) {
								logger.debug("자원 제약 failed....");
								continue;
							}
						}

						// If neither check reported a TOA, access is granted at once. Otherwise
						// the lower value is kept. For example, a role TOA of 5 and a resource TOA
						// of 7 give localMinTOA 5. minTOA then becomes min(11,5)=5, which grants
						// access if req.getTOA() is 6 or more and keeps searching if it is less.
						if (localMinTOA == 11) {
							logger.debug("TOA 변화 없음.");
							return Decision.OK;
						} else {
							logger.debug("TOA 결과 " + localMinTOA);
							if (minTOA > localMinTOA)
								minTOA = localMinTOA;
							if (minTOA <= req.getTOA()) {
								return Decision.OK;
							}
						}
					}
				} // roiSet
			}

			// After the loops, minTOA is still 11 only when no pairing passed with a TOA and the
			// anonymous pre-check set nothing, which means NO_PERMISSION. Otherwise the lowest TOA
			// seen is compared with the request's TOA. An anonymous pre-check alone can therefore
			// yield a TOA decision even without a role match.
			if (minTOA != 11) {
				if (minTOA <= req.getTOA()) {
					return Decision.OK; // 정상
				} else {
					return Decision.getInstance(minTOA);
				}
			}

			else {
				return Decision.NO_PERMISSION;

			}
		} catch (com.lordara.eam.base.RepositoryException re) {
			logger.debug(re);
			return Decision.FAILED_TO_DECIDE;
		} catch (com.lordara.eam.base.CommunicationException ce) {
			logger.debug(ce);
			return Decision.FAILED_TO_DECIDE;
		}
		catch (Exception e)	{
			logger.debug("LINUX94:" + e);
			return Decision.FAILED_TO_DECIDE;
		}
	}

	/**
	 * Ordered, Vector-backed list of resource-ID/constraint-ID pairs with index access.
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
			return (ResourceIDAndConstID) vec.get(index);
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
			return "[(r:c)" + resourceid + ':' + constid + ']';
		}
	}

	/**
	 * 설정에 따라 캐시할 요소들의 크기를 정하고 선로딩을 등록한다.
	 */
	public void reset() throws CommunicationException, RepositoryException {
		// The configuration path is global → PDE → Cache, and each getter's cache size is read
		// from the attribute named after its entity name.
		Element global = ConfigHelper.getGlobal();
		Element component = global.getChild("PDE");
		Element cache = component.getChild("Cache");
		for (int i = 0; i < entities.size(); i++) {
			EntityGetter eg = (EntityGetter) entities.get(i);
			configurePreload(cache, eg.getEntityName(), eg);
		}
	}
	
	private void configurePreload(Element cacheConfig, String attributeName, EntityGetter entityGetter) {
		String sizeStr = cacheConfig.getAttributeValue(attributeName);
		// The getter's maximum cache size and its preload size are both set to the same resolved
		// value.
		int size = CacheManager.resolveSize(sizeStr);
		entityGetter.setMaxCacheSize(size);
		PreloadThread.registerPreload(entityGetter, size);
	}

	public void clearAllCache() {
		// Walks the same list that reset() configures, so an entity added to that list is both
		// preloaded and cleared.
		for (int i = 0; i < entities.size(); i++) {
			EntityGetter eg = (EntityGetter) entities.get(i);
			eg.clearAll();
		}
	}

}
