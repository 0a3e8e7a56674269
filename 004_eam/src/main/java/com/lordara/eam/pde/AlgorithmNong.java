/*
 * Decides access to a web URL by mapping it to cached resource records, collecting the chain of
 * resources from the application's web node down to the requested leaf, and matching the roles
 * assigned to those resources against the caller's roles of interest, with role and resource
 * constraints able to impose a minimum TOA. process resolves the URL, walks the resource tree
 * downward segment by segment, then climbs the description records upward to build the chain, and
 * finally checks roles from the most specific resource outward. Granted requests end in checkSSO,
 * which maps the application's SSO type for the URL to a decision. reset and clearAllCache drive
 * the cache setup and flushing for every getter in the shared entities list.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.base.QueryEngine;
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

public class AlgorithmNong extends DecisionAlgorithm {
    /**
     * Every entity getter this algorithm reads; reset sizes and registers preloading for each one,
     * and clearAllCache flushes each one, so a getter added to process must also be listed here to
     * be configured and cleared.
     */
    private final List entities = new ArrayList(Arrays.asList(
        new EntityGetter[] {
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

            NongEntityGetter.RESOURCEID_OF_DESCRIPTION,
            RBACEntityGetter.ATTRIBUTE_HIERARCHY_TABLE,
        }));

    private static Logger logger = Logger.getLogger(AlgorithmNong.class);

    /**
     * Looks up the child named relativeURL under the parent resource superid through the cache; a
     * missing child surfaces as EmptyResultException, which process treats as an unknown resource.
     */
    private ResourceTree getResourceTree (String superid, String relativeURL)
        throws RepositoryException, CommunicationException {
        final ResourceTree rt = (ResourceTree)PDEEntityGetter.RESOURCETREE.get(
            new EntityKey(superid, relativeURL));
        return rt;
    }

    /**
     * The application entity is cached under a null key, so every call shares one Application
     * instance to split the URL into a root id and relative segments.
     */
    private URLs getURLs (String url) throws RepositoryException, CommunicationException,
    XmlRpcException {
        return ((Application)PDEEntityGetter.APPLICATION.get(null)).makeURLs(url);
    }

    private RolesOfResource getRolesOfResource
        (String resourceid) throws RepositoryException, CommunicationException {
        final RolesOfResource rrs = (RolesOfResource)PDEEntityGetter.ROLES_OF_RESOURCE.get
            (new EntityKey(resourceid));
        return rrs;
    }

    private SelfResourceTree getSelfResourceTree
        (String resourceid) throws RepositoryException, CommunicationException {
        final SelfResourceTree rrs = (SelfResourceTree)PDEEntityGetter.SELF_RESOURCETREE.get
            (new EntityKey(resourceid));
        return rrs;
    }

    /**
     * An empty or null constraint id, or an id with no cached Constraints, yields OK, so callers
     * can pass any resource or role constraint id without checking it first.
     */
    public Decision checkConstraints (String constid, Request req) throws
        RepositoryException, CommunicationException {
        if (constid == null || constid.length() == 0)
            return Decision.OK;
        final Constraints cons = (Constraints) PDEEntityGetter.CONSTRAINTS.get
            (new EntityKey(constid));
        logger.debug ("Constraints: " + constid + ":" + cons);
        if (cons == null)
            return Decision.OK;
        final Decision ret = cons.isValid (req);
        return ret;
    }

    /**
     * Any repository, communication or other exception, including the IllegalArgumentException
     * thrown for a directory without a self node, is caught at the end and turns into
     * FAILED_TO_DECIDE.
     */
    public Decision process (Request req, Set roiSet) {
        try {
            String userid = req.getUserID();
            Level logLevel = logger.getEffectiveLevel();

            // Resolving each role id costs cache lookups, so names are only built at ALL or DEBUG
            // level; ids with no role record are skipped rather than failing the request.
            if(logLevel.equals(Level.ALL) || logLevel.equals(Level.DEBUG)) {
                StringBuffer debugMessage = new StringBuffer();
                Iterator i = roiSet.iterator();

                while (i.hasNext()) {
                    Role role = null;
                    try {
                        role = PDEHelper.getRole((String)i.next());
                    } catch (EmptyResultException ere) {
                        continue;
                    }

                    debugMessage.append(' ');
                    debugMessage.append(role);
                }

                logger.debug ("ROI-> " + userid + " : " + debugMessage.toString());
            } else {
                logger.debug(userid + "ROI-> " + roiSet);
            }

            URLs urls = null;
            final String url = req.getURL();
            try {
                urls = getURLs (url);
                logger.debug ("URLs-> " + urls);
            } catch (XmlRpcException iae) {
                logger.debug ("incorrect BaseURL? : " + iae.getMessage(), iae);
                return Decision.FAILED_TO_DECIDE;
            }

            String superid = urls.getRootID();
            // Kept unchanged because superid is reassigned below; it is compared later with the
            // resource id of the web node reached by climbing the description records.
            String superidClone = urls.getRootID();
            final String[] relativeURL = urls.getRelativeURL();

            // The web root is resolved under the application root with a fixed child key, and its
            // id becomes the parent for the first URL segment.
            final ResourceTree webRoot = getResourceTree (superid, "AAAAAAAAAAAAAAAAAA");
            superid = webRoot.getResourceID();
            logger.debug ("webRoot.ResourceId -> " + superid);

            for (int ii = 0; ii < relativeURL.length; ii ++) {
                logger.debug ("relativeURL[" + ii + "] -> " + relativeURL[ii]);
            }

            URLIDs urlids = new URLIDs();
            URLIDs urlLeafIds = new URLIDs();

            // Index 0 of the relative URL is skipped; each later segment is looked up under the id
            // found for the previous one, so segments ["x","a","b"] resolve a under the web root
            // and then b under a.
            for (int i = 1; i < relativeURL.length; i ++) {
                ResourceTree rt = null;

                try {
                    rt = getResourceTree (superid, relativeURL[i]);
                } catch (EmptyResultException ere) {
                    logger.debug ("Unknown resource -> " + relativeURL[i]);

                    /**
                     * Unknown resource, allow everything.
                     */
                    return Decision.OK;
                }

                urlLeafIds.append (rt.getResourceID(), rt.getConstID());
                superid = rt.getResourceID();

                // For a directory as the final segment, its self node is appended after it, so the
                // leaf taken below is the self node rather than the directory.
                if (i == relativeURL.length - 1 && rt.isDirectoryNode()) {
                    SelfResourceTree srt = null;

                    try {
                        srt = getSelfResourceTree (superid);
                    } catch (EmptyResultException ere) {
                        throw new IllegalArgumentException(
                            "directory node without self node!!");
                    }

                    urlLeafIds.append (srt.getResourceID(), srt.getConstID());
                }
            }
            StringBuffer sb = new StringBuffer();

            // Joins segments 1 to n-1 with slashes, e.g. ["x","a","b"] gives "a/b"; the result is
            // only logged.
            for (int i = 1; i < relativeURL.length; i++) {
                sb.append(relativeURL[i]);

                if (i != relativeURL.length-1) {
                    sb.append("/");
                }
            }

            final String description = sb.toString();
            logger.debug ("URL except baseURL : " + description);

            ResourceIDOfDescriptionForNong riod;

            try{
                // When the URL has no segments beyond the first, the web root stands in as the
                // leaf so a description record can still be fetched.
                if (urlLeafIds.size() == 0) {
                    urlLeafIds.append (webRoot.getResourceID(), webRoot.getConstID());
                }
                logger.debug("riaci value : " + urlLeafIds.toString());
                logger.debug("riaci size : " + urlLeafIds.size());
                // Only the last collected entry, the most specific resource, seeds the upward
                // walk; a leaf with no description record allows the request.
                final ResourceIDAndConstID riaci = urlLeafIds.get(urlLeafIds.size()-1);
                logger.debug("riaci.resourceid : " + riaci.resourceid);
                riod = (ResourceIDOfDescriptionForNong)
                NongEntityGetter.RESOURCEID_OF_DESCRIPTION.get(
                    new EntityKey(riaci.resourceid));
            } catch (EmptyResultException ere) {
                logger.debug("riod is null",ere);
                return Decision.OK;
            }

            // A description of kind 1 puts that resource's self node first in urlids; since later
            // entries are inserted before it, the self node ends up as the last, most specific
            // entry.
            if(riod.getKind() == 1) {
                SelfResourceTree srt = null;
                try{
                    srt = getSelfResourceTree(riod.getResourceId());
                } catch (EmptyResultException ere) {
                    throw new IllegalArgumentException("directory node without self node!!");
                }

                logger.debug("self node added : " + srt.getResourceID());
                urlids.addFirst(srt.getResourceID(), srt.getConstID());

            }

            final QueryEngine qe = QueryEngine.getInstance();
            // Climbs parent links via the description records until a record described as "Web";
            // each non-web record is inserted at the front, so for leaf b under a the list becomes
            // [a, b] or [a, b, self] in root-to-leaf order.
            while(true) {
                logger.debug("--> riod.getDescription() : " + riod.getDescription());
                if ("Web".equalsIgnoreCase(riod.getDescription())) {
                    logger.debug("Meet Web Node");
                    // A web node that is not this application's root means the URL belongs
                    // elsewhere, and the request is allowed.
                    if(!superidClone.equalsIgnoreCase(riod.getResourceId())) {
                        return Decision.OK;
                    } else {
                        logger.debug("URLIDs-> " + urlids);

                        int count = urlids.size();
                        // 11 means no TOA restriction found yet
                        int minTOA = 11;

                        // Reached when the leaf itself was the web node, so no resource was
                        // collected; the web root and its self node become the chain, and a
                        // missing self node fails through EmptyResultException.
                        if(count==0) {
                            urlids.append (webRoot.getResourceID(), webRoot.getConstID());
                            SelfResourceTree srt = getSelfResourceTree(webRoot.getResourceID());
                            urlids.append (srt.getResourceID(), srt.getConstID());
                            count = urlids.size();
                        }

                        // For anonymous callers only the most specific entry's constraint is
                        // checked up front; a TOA error there sets the starting minTOA, while
                        // other outcomes leave it at 11.
                        if (req.isAnonymous()) {
                            ResourceIDAndConstID rac = urlids.get (count - 1);

                            if (rac.constid != null && rac.constid.length() != 0) {
                                Constraints cons = (Constraints) PDEEntityGetter.CONSTRAINTS.get
                                    (new EntityKey(rac.constid));

                                if (cons == null) {
                                    logger.warn ("Reference integrity error on constraint: " + rac.constid);
                                } else {
                                    Decision dc = cons.isValid(req);
                                    logger.debug ("Anonymous user pre-decision: " + dc.toString());

                                    if (dc.isTOAError()) {
                                        minTOA = dc.getTOA();
                                    }
                                }
                            }
                        }

                        // Walks from the most specific resource toward the web root, so the first
                        // resource granting a matching role decides before any ancestor is
                        // consulted.
                        for (int i=count-1; i>=0; i--) {
                            ResourceIDAndConstID rac = urlids.get (i);

                            // For the case when there is no role (and no permission) assigned to this
                            // resource.
                            RolesOfResource rr = null;

                            try {
                                rr = getRolesOfResource (rac.resourceid);
                                logger.debug("RolesOfResource -> "+rr);
                            } catch (EmptyResultException ere) {
                                continue;
                            }

                            // A resource role matches when the hierarchy table reports it
                            // inherited with a role of interest; each matching pair is checked
                            // independently.
                            for (int j=0; j<rr.size(); j++) {
                                Iterator k = roiSet.iterator();

                                while (k.hasNext()) {
                                    String roiRoleID = (String) k.next();
                                    RoleHierarchyTable rht = PDEHelper.getRoleHierarchyTable();

                                    if (rht.isInherited (rr.getRoleID(j), roiRoleID)) {
                                        logger.debug ("Role matched: " + rr.getRoleID (j) + " <=> " + roiRoleID);

                                        // Starts each matching pair at 11 so that only constraints
                                        // of this pair lower it; a non-TOA constraint error skips
                                        // to the next role of interest instead of denying
                                        // outright.
                                        int localMinTOA = 11;
                                        Role role = PDEHelper.getRole (roiRoleID);
                                        Decision dc = checkConstraints (role.getConstID(), req);

                                        if (dc.isTOAError()) {
                                            logger.debug ("역할 제약 TOA: " + dc.getTOA());
                                            if (localMinTOA > dc.getTOA()) {
                                                localMinTOA = dc.getTOA();
                                            }
                                        } else if (dc.isError()) {
                                            logger.debug ("역할 제약 failed....");
                                            continue;
                                        }

                                        // A null constraint id skips the check, and an empty one
                                        // passes through checkConstraints, which returns OK for
                                        // it.
                                        if (rac.constid != null) {
                                            dc = checkConstraints (rac.constid, req);

                                            if (dc.isTOAError()) {
                                                logger.debug ("자원 제약 TOA: " + dc.getTOA());
                                                if (localMinTOA > dc.getTOA()) {
                                                    localMinTOA = dc.getTOA();
                                                }
                                            } else if (dc.isError()) {
                                                logger.debug ("자원 제약 failed....");
                                                continue;
                                            }
                                        }

                                        // Neither constraint raised a TOA requirement, so the
                                        // match grants access at once without comparing TOA
                                        // levels.
                                        if (localMinTOA == 11) {
                                            logger.debug ("TOA 변화 없음.");
                                            return checkSSO (req, url, urlids);
                                        }

                                        logger.debug ("TOA 결과 " + localMinTOA);
                                        // Keeps the lowest TOA seen across matches; e.g. role
                                        // constraint TOA 5 and resource constraint TOA 3 give
                                        // localMinTOA 3, and with a request TOA of 2 the search
                                        // continues because 3 is above 2.
                                        if (minTOA > localMinTOA)
                                            minTOA = localMinTOA;

                                        if (minTOA <= req.getTOA()) {
                                            return checkSSO (req, url, urlids);
                                        }
                                    }
                                }
                            }
                        }

                        // After all resources, a recorded TOA requirement either grants when the
                        // request meets it or returns the decision for that TOA level; with no
                        // match and no TOA requirement the answer is NO_PERMISSION.
                        if (minTOA != 11) {
                            if (minTOA <= req.getTOA()) {
                                return checkSSO (req, url, urlids);
                            } else {
                                return Decision.getInstance(minTOA);
                            }
                        } // else fall through

                        return Decision.NO_PERMISSION;
                    }
                } else {
                    logger.debug("riod.getResourceId() : " + riod.getResourceId());

                    // Records the intermediate resource with its constraint before moving to its
                    // parent, so ancestors' roles are also considered in the check loop.
                    urlids.addFirst(riod.getResourceId(), riod.getConstId());

                    ParameterVector pv = new ParameterVector();
                    pv.add(riod.getSuperId());
                    Vector res = qe.querySingleRM("GET_RESOURCE", pv);
                    res = (Vector)res.get(0);

                    // The parent's description record is fetched by its superId; if none exists,
                    // EmptyResultException reaches the outer catch and the result is
                    // FAILED_TO_DECIDE.
                    riod = (ResourceIDOfDescriptionForNong)
                    NongEntityGetter.RESOURCEID_OF_DESCRIPTION.get(
                        new EntityKey(riod.getSuperId()));
                }
            }
        } catch (RepositoryException re) {
            logger.debug(re);
            return Decision.FAILED_TO_DECIDE;
        } catch (CommunicationException ce) {
            logger.debug(ce);
            return Decision.FAILED_TO_DECIDE;
        } catch (Exception e) {
            logger.debug("LINUX94:"+e);
            return Decision.FAILED_TO_DECIDE;
        }
    }

    /**
     * Called only after access is granted; anonymous callers get OK, and other callers get a
     * decision naming the sign-on method the application sets for this URL.
     */
    private Decision checkSSO (Request req, String url, URLIDs urlids) {
        if (req.isAnonymous()) {
            return Decision.OK;
        }

        // Stays -1, which maps to OK, only if no value is returned; any lookup error returns
        // FAILED_TO_DECIDE instead of a grant.
        int ssoType = -1;

        try {
            ssoType = PDEHelper.getApplication().getSSOType (url);
        } catch (CommunicationException ce) {
            logger.error ("getSSOType error : " + url, ce);
            return Decision.FAILED_TO_DECIDE;
        } catch (RepositoryException re) {
            logger.error ("getSSOType error : " + url, re);
            return Decision.FAILED_TO_DECIDE;
        } catch (XmlRpcException xre) {
            logger.error ("getSSOType error : " + url, xre);
            return Decision.FAILED_TO_DECIDE;
        }

        logger.debug ("ssoType : " + ssoType);
        final Decision res;
        // Types 0 to 3 select basic, form GET, form POST or simple SSO; -1 and any unknown type
        // map to OK, with unknown ones logged.
        switch (ssoType) {
        case -1: res = Decision.OK; break;
        case 0: res = Decision.BASIC_AUTHENTICATION; break;
        case 1: res = Decision.FORM_BASED_GET;break;
        case 2: res = Decision.FORM_BASED_POST; break;
        case 3: res = Decision.SIMPLE_SSO; break;
        default: res = Decision.OK;
        logger.debug ("not matched ssoType : " + ssoType);
        }
        return res;
    }

    /**
     * Ordered list of resource and constraint id pairs; append adds at the end and addFirst at
     * index 0, which lets process build the chain in root-to-leaf order from both directions.
     */
    final class URLIDs {
        Vector vec = new Vector();
        public void append (String resourceid, String constid) {
            vec.addElement (new ResourceIDAndConstID (resourceid, constid));
        }
        public void addFirst (String resourceid, String constid) {
            vec.insertElementAt (new ResourceIDAndConstID (resourceid, constid), 0);
        }
        public int size() {
            return vec.size();
        }
        public ResourceIDAndConstID get (int index) {
            return (ResourceIDAndConstID) vec.get (index);
        }

        public String toString() {
            return vec.toString();
        }
    }

    /**
     * Pairs a resource id with its constraint id, either of which may be null or empty as supplied
     * by the cached records.
     */
    final class ResourceIDAndConstID {
        String resourceid;
        String constid;
        ResourceIDAndConstID (String resourceid, String constid) {
            this.resourceid = resourceid;
            this.constid = constid;
        }

        public String toString() {
            return "[(r:c)" + resourceid + ":" + constid + "]";
        }
    }

    /**
     * Reads the Cache element under PDE in the global configuration and applies it to every getter
     * in entities.
     */
    public void reset() throws CommunicationException, RepositoryException {
        final Element global = ConfigHelper.getGlobal();
        final Element component = global.getChild ("PDE");
        final Element cache = component.getChild("Cache");

        for (int i=0; i<entities.size(); i++) {
            final EntityGetter eg = (EntityGetter) entities.get(i);
            configurePreload (cache, eg.getEntityName(), eg);
        }
    }

    /**
     * The attribute named after the entity gives its cache size; CacheManager.resolveSize turns
     * that string into the size used both as the cache limit and for preloading.
     */
    private void configurePreload (Element cacheConfig, String attributeName,
                                   EntityGetter entityGetter) {
        final String sizeStr = cacheConfig.getAttributeValue (attributeName);
        final int size = CacheManager.resolveSize (sizeStr);
        entityGetter.setMaxCacheSize (size);
        PreloadThread.registerPreload (entityGetter, size);
    }

    /**
     * Flushes the cache of every getter in entities, so the next lookups go back to the
     * repository.
     */
    public void clearAllCache() {
        for (int i=0; i<entities.size(); i++) {
            final EntityGetter eg = (EntityGetter) entities.get(i);
            eg.clearAll ();
        }
    }
}
