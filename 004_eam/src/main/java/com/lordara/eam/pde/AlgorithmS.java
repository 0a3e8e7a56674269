/*
 * Builds a permission profile for a user on one application. process turns the csid into a root
 * resource, treats each child of that root as an action type, and walks the resource tree below
 * each one depth-first with dfsProfile. The permission ids held by the user's roles are gathered
 * once and shared by the whole walk. The granted action values, the constraint ids already seen
 * and the collected constraint triples are passed down the tree and copied per branch, so sibling
 * branches do not see each other's additions. isSearchPath prunes subtrees, and isReturnResource
 * filters the emitted entries, by an optional search path and depth; entity lookups go through
 * PDEEntityGetter, and repository and communication failures become XmlRpcException codes 9000 and
 * 2700.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class describes the AlgorithmS for PDE.
 */
public class AlgorithmS
    extends ProfileAlgorithm {
    //
    // Static fields.
    //

    private static Logger logger = Logger.getLogger(AlgorithmS.class);

    //
    // Constructor.
    //

    /**
     * Constructor
     */
    public AlgorithmS() {
    }

    //
    // Implements abstract methods defined in ProfileAlgorithm class.
    //

    /**
     * It implements AlgorithmS to support PDE.
     * It returns User's permission information.
     *
     * @param userid user ID
     * @param csid client server ID
     * @param roles roles which user has
     * @return Vector which contains user's permission information
     * @exception XmlRpcException XmlRpcException
     */
    @Override
    public Vector process(String userid, String csid, Set roles, String searchPath, int searchLevel)
        throws XmlRpcException {

        logger.debug("userid == " + userid + ", csid ==" + csid);

        // ret
        Vector ret = new Vector();

        // Union of the permission ids held by all given roles; it is computed once here and every
        // dfsProfile call tests membership against it.
        Collection permissionsOfRole = null;
        try {
            permissionsOfRole = getAllPermissionsOfRoles(roles);
        }
        catch (RepositoryException re) {

            // Each failure path in process writes a FAILED authorization entry carrying the search
            // path and level before it throws. Repository errors map to code 9000 and
            // communication errors to 2700, and this pattern repeats for every lookup below.
            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", re.toString());

            throw new XmlRpcException(9000, "getAllPermissionsOfRoles");
        }
        catch (CommunicationException ce) {

            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", ce.toString());

            throw new XmlRpcException(2700, "getAllPermissionsOfRoles");
        }

        // call return ret if size() is 0
        if (permissionsOfRole.size() == 0) {
            // Without any role permission nothing can be granted, so an empty result is returned
            // before the csid is resolved and without writing any authorization log.
            return ret;
        }

        String rootResourceid = null;
        String serviceName = null;
        try {
            // Both values come from the single Application entity, which is fetched with a null
            // key. An IllegalArgumentException or EmptyResultException from these lookups is
            // reported as code 2500, meaning the csid is not usable.
            rootResourceid = getRootResourceId(csid);
            serviceName = getServiceName(csid);
        }
        catch (IllegalArgumentException iae) {

            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", iae.toString());

            logger.debug(csid + " does not exist.");

            throw new XmlRpcException(2500, "not valid baseURL(baseID)");
        }
        catch (EmptyResultException e) {

            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", e.toString());

            logger.debug(csid + " does not exist.");

            throw new XmlRpcException(2500, "service not found");
        }
        catch (RepositoryException re) {

            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", re.toString());

            throw new XmlRpcException(9000, "getRootResourceId csid [ " + csid + "]");
        }
        catch (CommunicationException ce) {

            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", ce.toString());

            throw new XmlRpcException(2700, "getRootResourceId csid [ " + csid + "]");
        }

        ChildrenOfResource cor;
        try {
            // The children of the root resource are the action-type resources, and each one is
            // processed below as a separate top-level branch of the profile.
            cor = getChildrenResource(rootResourceid);
        }
        catch (RepositoryException re) {

            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", re.toString());

            throw new XmlRpcException(9000, "getChildrenResource");
        }
        catch (CommunicationException ce) {

            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", ce.toString());

            throw new XmlRpcException(2700, "getChildrenResource");
        }

        List actionTypeList = cor.getChildren();

        Iterator i = actionTypeList.iterator();
        while (i.hasNext()) {
            // Children are assumed to be resource id strings; the cast fails for anything else.
            String resourceid = (String) i.next();
            ResourceComplex resourceComplex = null;
            try {
                resourceComplex = getResourceComplex(resourceid);
            }
            catch (RepositoryException re) {

                fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", re.toString());

                throw new XmlRpcException(9000, "getResourceComplex");
            }
            catch (CommunicationException ce) {

                fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", ce.toString());

                throw new XmlRpcException(2700, "getResourceComplex");
            }

            Vector actionTypeVec = new Vector();

            // The child resource's code doubles as the id used to look up its ActionType entity.
            String actionTypeId = resourceComplex.getCode();

            String actionTypeCode = null;
            String actionTypeDescription = null;
            ActionType actionType = null;
            Vector actionValueVec = null;
            try {
                actionType = getActionType(actionTypeId);
            }
            catch (IllegalArgumentException iae) {

                fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", iae.toString());

                logger.debug(actionTypeId + " does not exist.");

                // a missing action type ends the search with what was collected so far
                return ret;
            }
            catch (RepositoryException re) {

                fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", re.toString());

                throw new XmlRpcException(9000, "getActionType" + actionTypeId);
            }
            catch (CommunicationException ce) {

                fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", ce.toString());

                throw new XmlRpcException(2700, "getActionType" + actionTypeId);
            }

            // actionTypeVec has fixed positions: 0 is the code, 1 the description, 2 the action
            // value pairs and 3 the resource entries found by dfsProfile.
            actionTypeCode = actionType.getCode();
            actionTypeDescription = actionType.getDescription();
            actionValueVec = actionType.getActionValues();

            actionTypeVec.add(actionTypeCode);
            actionTypeVec.add(actionTypeDescription);

            Vector values = new Vector();

            Iterator iter = actionValueVec.iterator();
            while (iter.hasNext()) {
                // Only elements 1 and 2 of each action value row are kept, so every row must hold
                // at least three elements; element 0 is dropped from the output.
                Vector row = (Vector) iter.next();
                Vector newRow = new Vector();
                newRow.add(row.get(1));
                newRow.add(row.get(2));
                values.add(newRow);
            }

            actionTypeVec.add(values);

            // get avSet
            Set avSet = new HashSet();

            // get conSet. it is necessary to decide whether adding constraint
            // or not.
            Set conSet = new HashSet();

            // absolutePath
            String absolutePathCode = PDE.INNER_PATH_DELIMITER;
            // Both paths start with the delimiter alone because the action-type node adds no
            // segment of its own; its descendants append theirs.
            String absolutePathDescription = PDE.INNER_PATH_DELIMITER;

            // recursive logic
            Vector dfsVec = dfsProfile(roles, permissionsOfRole, resourceid,
                                       avSet, conSet,
                                       absolutePathCode, absolutePathDescription, true, false, new Vector(), searchPath, searchLevel);

            // Action types under which no resource entry was emitted are left out of the result
            // entirely.
            if (dfsVec.size() > 0) {

                actionTypeVec.add(dfsVec);

                ret.add(actionTypeVec);
            }
        }

        //log
        try {
            // Any exception from writing the success log is swallowed, so a logging failure cannot
            // discard the computed profile.
            fillAuthorizationLog(userid, "SUCCESS", csid, "[" + searchPath + "] [" + searchLevel + "]", "ALL OK");
        }
        catch (Exception ignor) {

        }
        //~log

        logger.debug("ret  == " + ret);

        // The result is a Vector of action-type vectors, each ending with a Vector of resource
        // entries laid out as code path, description path, allowed action values, constraint flag
        // and constraint triples.
        return ret;
    }

    /**
     * It returns vector which is by DFS method from resourceid.
     *
     * @param roles collection of role
     * @param permissionsOfRole collection of permission of role
     * @param resourceid resource id to traverse by DFS method
     * @param avSet action value set
     * @param conSet constraint set
     * @param absolutePathCode absolute path of action type
     * @param absolutePathDescription absolute path of action type
     * @param isActionNode whether resource node type is action or not
     * @param isDirectoryConst whether parent node type has constraint or not
     * @param constraintsVec vector which contains constraint
     * @return vector of value which was traversed
     * @exception XmlRpcException XmlRpcException
     */
    private Vector dfsProfile(Collection roles, Collection permissionsOfRole,
                              String resourceid, Set avSet, Set conSet,
                              String absolutePathCode,
                              String absolutePathDescription,
                              boolean isActionNode,
                              boolean isDirectoryConst,
                              Vector constraintsVec, String searchPath, int searchLevel)
        throws XmlRpcException {

        // ret collects the entries of this node and all its descendants; resourceRet is this
        // node's own entry, which is added to ret only at the end and only if it qualifies.
        Vector ret = new Vector();
        Vector resourceRet = new Vector();

        ResourceComplex rc = null;
        try {
            // Failures inside the walk throw directly without writing an authorization log; the
            // exception then passes out of process, which does not catch XmlRpcException.
            rc = getResourceComplex(resourceid);
        }
        catch (RepositoryException re) {
            throw new XmlRpcException(9000, "getResourceComplex resourceid [" + resourceid + "]");
        }
        catch (CommunicationException ce) {
            throw new XmlRpcException(2700, "getResourceComplex resourceid [" + resourceid + "]");
        }

        // code-path
        String resourcePath = absolutePathCode;
        String resourceDescriptionPath = absolutePathDescription;

        // Action nodes and self nodes add no segment, so a self node reports the same path as its
        // directory. Example with delimiter D: under a parent path DaD, a leaf b yields DaDb and a
        // directory c yields DcD appended as DaDcD, keeping the trailing delimiter for its own
        // children.
        if (!isActionNode && !rc.isSelfNode()) {
            String resourceCode = rc.getCode();
            resourcePath = resourcePath + resourceCode;

            // description-path
            String resourceDescription = rc.getDescription();
            resourceDescriptionPath += resourceDescription;

            if (rc.isDirectoryNode()) {
                resourcePath = resourcePath + PDE.INNER_PATH_DELIMITER;
                resourceDescriptionPath = resourceDescriptionPath + PDE.INNER_PATH_DELIMITER;
            }
        }

        resourceRet.add(resourcePath);
        resourceRet.add(resourceDescriptionPath);

        // get permissions of resource
        List pidlist = rc.getPermissions();

        // The search test runs after the path is built but before any permission lookup. A
        // rejection returns an empty result, which also skips this node's whole subtree because
        // the recursion below is never reached.
        if (!isSearchPath(searchPath, resourcePath, searchLevel)) {
            return ret;
        }

        // Distinct action values the user may perform on this node, kept in first-seen order.
        Vector allowedActions = new Vector();

        Iterator i = pidlist.iterator();
        while (i.hasNext()) {
            String permissionid = (String) i.next();

            Permission p = null;
            try {
                p = getPermission(permissionid);
            }
            catch (EmptyResultException ere) {
                logger.warn("dangling reference to permissionid[" + permissionid + "]");
                continue;
            }
            catch (RepositoryException re) {
                throw new XmlRpcException(9000, "getPermission permissionid [" + permissionid + "]");
            }
            catch (CommunicationException ce) {
                throw new XmlRpcException(2700, "getPermission permissionid [" + permissionid + "]");
            }

            // gets Actionvalue from permission when user has authorization.
            if (permissionsOfRole.contains(permissionid)) {
                // A permission held by one of the roles grants its action value here and, through
                // avSet, to every descendant. The set is cloned first because the caller's set
                // object is shared with sibling branches. The cast requires a HashSet, which
                // process supplies and clone preserves.
                avSet = (Set) ((HashSet) avSet).clone(); // light-weight

                avSet.add(p.getActionValue());
            }

            // get allowedActions.
            if (avSet.contains(p.getActionValue())
                && !allowedActions.contains(p.getActionValue())) {
                allowedActions.add(p.getActionValue());
            }
        }

        // check whether there is constraint in resource
        boolean isResourceConstraint = false;
        Vector selfConstraint = null;
        String resourceConstId = rc.getConstID();
        logger.debug("rc.getDescription() = " + rc.getDescription()
                     + ", rc.getConstId() = " + rc.getConstID());
        if (resourceConstId != null && resourceConstId.length() > 0) {
            isResourceConstraint = true;

            try {
                // A non-self node's constraint is recorded in conSet and constraintsVec, and
                // descendants receive copies of both. A self node's constraint is kept aside in
                // selfConstraint instead.
                if (!rc.isSelfNode()) {
                    // conSet에 add를 해야할 경우는 self가 아닐때뿐이다...
                    conSet.add(resourceConstId);

                    constraintsVec.add(getConstraintInfo(resourceConstId));
                }
                else {
                    selfConstraint = getConstraintInfo(resourceConstId);
                }
            }
            catch (EmptyResultException e) {
                // A missing constraint record is only logged. For a non-self node the id stays in
                // conSet, and in both cases the node is still flagged as constrained.
                logger.debug("resourceConstId = " + resourceConstId + "가 없네");
            }
            catch (RepositoryException re) {
                throw new XmlRpcException(9000, "getConstraintInfo resourceConstId [" + resourceConstId + "]");
            }
            catch (CommunicationException ce) {
                throw new XmlRpcException(2700, "getConstraintInfo resourceConstId [" + resourceConstId + "]");
            }
        }

        // Role constraints are merged into conSet and constraintsVec next, using this node's own
        // permission list, before pidlist is reused for the self resource below.
        logger.debug("before constraintsVec = " + constraintsVec);
        logger.debug("before conSet = " + new Vector(conSet));

        // role constraints 처리..
        makeConstraintsInfoOfRoles(roles, pidlist, conSet, constraintsVec, rc);

        logger.debug("after constraintsVec = " + constraintsVec);
        logger.debug("after conSet = " + new Vector(conSet));

        // Directory nodes also grant actions from their self resource and then recurse into their
        // children; non-directory nodes stop at this point.
        if (rc.isDirectoryNode()) {
            SelfResourceTree srt = null;
            ResourceComplex src = null;
            String selfResourceId = "";
            try {
                // The self resource's permissions replace pidlist; a directory without a self
                // entry continues with an empty list and grants nothing from it.
                srt = getSelfResourceTree(resourceid);

                selfResourceId = srt.getResourceID();
                src = getResourceComplex(selfResourceId);
                pidlist = src.getPermissions();
            }
            catch (EmptyResultException e) {
                logger.warn("resourceid [" + resourceid + "] has no self");

                pidlist = new ArrayList();
            }
            catch (RepositoryException re) {
                throw new XmlRpcException(9000, "getSelfResourceTree resourceid [" + resourceid + "]"
                                          + "getResourceComplex selfResourceId [" + selfResourceId + "]");
            }
            catch (CommunicationException ce) {
                throw new XmlRpcException(2700, "getSelfResourceTree resourceid [" + resourceid + "]"
                                          + "getResourceComplex selfResourceId [" + selfResourceId + "]");
            }

            // Check POR of Role in self node.
            Iterator selfIter = pidlist.iterator();
            while (selfIter.hasNext()) {
                String permissionid = (String) selfIter.next();

                Permission p = null;
                try {
                    p = getPermission(permissionid);
                }
                catch (EmptyResultException ere) {
                    logger.warn("dangling reference to permissionid[" + permissionid + "]");
                    continue;
                }
                catch (RepositoryException re) {
                    throw new XmlRpcException(9000, "getPermission permissionid [" + permissionid + "]");
                }
                catch (CommunicationException ce) {
                    throw new XmlRpcException(2700, "getPermission permissionid [" + permissionid + "]");
                }

                // get allowedActions.
                if (permissionsOfRole.contains(permissionid)
                    && !allowedActions.contains(p.getActionValue())) {
                    logger.debug("POR in permissionid [" + permissionid + "]");

                    allowedActions.add(p.getActionValue());
                }
            }

            // ResourceTree에서도 계속해서 traverse한다.
            // get children
            ChildrenOfResource cor = null;
            try {
                cor = getChildrenResource(resourceid);
            }
            catch (RepositoryException re) {
                throw new XmlRpcException(9000, "getChildrenResource resourceid [" + resourceid + "]");
            }
            catch (CommunicationException ce) {
                throw new XmlRpcException(2700, "getChildrenResource resourceid [" + resourceid + "]");
            }

            List children = cor.getChildren();
            Iterator childIter = children.iterator();
            while (childIter.hasNext()) {
                // Each child gets its own copies of conSet and constraintsVec, so constraints it
                // adds stay in its branch. avSet is passed as-is because dfsProfile clones it
                // before adding. The child also inherits this node's path and whether this node
                // has a constraint.
                String childid = (String) childIter.next();

                // dfsProfile
                ret.addAll(dfsProfile(roles, permissionsOfRole, childid, avSet,
                                      new HashSet(conSet), resourcePath,
                                      resourceDescriptionPath, false, isResourceConstraint, new Vector(constraintsVec), searchPath, searchLevel));
            }
        }

        // append
        resourceRet.add(allowedActions);

        // The flag is true when this node or its immediate parent has a constraint id; ancestors
        // further up are not considered. It is autoboxed to Boolean.
        resourceRet.add((!isResourceConstraint && !isDirectoryConst) ? false : true);

        // resourceRet holds this very Vector, so the self constraint appended next still appears
        // in this node's entry. The parent's vector is unaffected because every child was given
        // its own copy.
        if (selfConstraint != null) {
            resourceRet.add(constraintsVec);
            // self 자신의 constraint는 self가 아닌 node로 넘겨준다...
            constraintsVec.add(selfConstraint);
        }
        else {
            resourceRet.add(constraintsVec);
        }

        // isActionNode이 아닌 Resource를 return해야 한다..
        if (allowedActions.size() > 0 && !isActionNode && !rc.isDirectoryNode() && (isReturnResource(searchPath, resourcePath, searchLevel))) {
            // Only non-directory, non-action nodes that have at least one allowed action and lie
            // inside the search scope are emitted. Directories contribute solely through their
            // descendants' entries.
            ret.add(resourceRet);
        }

        logger.debug("dfsProfile result = " + ret);

        return ret;
    }

    /**
    * @return	 true  if and only if the given resource is on the path to give "searchPath" and the number of differece between search depth and resource depth
    * 			is between 0 and searchLevel.
    */

    private static boolean isReturnResource(String searchPath, String resourcePath, int searchLevel) {

        // Starts as accepted; the prefix test and the depth test below can only turn it false.
        boolean isAcceptedResource = true;

        //경로가 탐색범위에 포함되는지를 결정하는 블럭문
        if (searchPath != null && searchPath.equals("") == false) {
            // Both sides get a trailing separator before the prefix test, so a search for /a does
            // not match a sibling segment such as ab.
            String str = resourcePath;

            if (str.endsWith(PDE.INNER_PATH_DELIMITER) == false) {
                str = str + PDE.INNER_PATH_DELIMITER;
            }

            if (searchPath.endsWith("/") == false) {
                searchPath += "/";
            }

            // The slash-separated search path is rewritten with the inner delimiter so it can be
            // compared with resourcePath directly.
            String path = replace(searchPath, "/", PDE.INNER_PATH_DELIMITER);

            if (str.startsWith(path) == false) {
                isAcceptedResource = false;
            }

            int i = 0;
        }

        //탐색깊이가 탐색범위에 포함되는지를 결정하는 블럭문
        /**
         * 주의!!
		 * 이 로직이 정상적으로 동작하려면 둘수 자체가 resourcePath 에는 "/root/a/b/c/" 처럼 "/" 가 붙어 있어야 함.
		 * 그리고 searchPath 에는 "/root/a/b/c" 처럼 "/" 가 붙어 있지 않아야 함.
		 * 둘중하나만이라도 조건이 맞지 않으면 카운팅 로직이 이상해져서 리턴값이 이상해짐.
         */
        if (searchLevel >= 0) {
            // StringTokenizer treats each character of the delimiter string as a separate
            // delimiter, and blank tokens are skipped, so the count is the number of path
            // segments.
            StringTokenizer resourceTokens = new StringTokenizer(resourcePath, PDE.INNER_PATH_DELIMITER);
            int resourceCount = 0;
            while (resourceTokens.hasMoreTokens()) {
                String token = (String) resourceTokens.nextToken();

                if (token != null && token.trim().equals("")) {
                    continue;
                }

                resourceCount++;
            }

            StringTokenizer searchTokens = new StringTokenizer(searchPath, "/");
            int searchCount = 0;
            while (searchTokens.hasMoreTokens()) {
                String token = (String) searchTokens.nextToken();
                if (token != null && token.trim().equals("")) {
                    continue;
                }

                searchCount++;
            }

            // A resource is accepted only when it lies 0 to searchLevel segments below the search
            // path. Example: /a/b counts 2; a resource with segments a, b, c counts 3, so the
            // difference 1 passes for searchLevel 1 or more and fails for 0. A resource at a alone
            // gives -1 and fails.
            if (resourceCount - searchCount > searchLevel || (resourceCount - searchCount < 0)) {
                isAcceptedResource = false;
            }
            else if (isAcceptedResource) {
                isAcceptedResource = true;
            }
        }

        return isAcceptedResource;
    }

    /**
     * Pruning test applied to every node before descending. Unlike isReturnResource it accepts
     * ancestors of the search path, so the walk can still reach the path it is looking for.
     */
    private static boolean isSearchPath(String searchPath, String resourcePath, int searchLevel) {

        boolean isAcceptedResource = true;


		/*파라메타로 넘어오는 탐색경로가 "/xxx/xxx/" --> 이런식이므로 다음과 "/"로 토큰나이져로 분리함.*/

        String[] searchPathList = searchPath.split("/");
        // The escaped regex matches the literal three-character sequence /|/, not an alternation.
        String[] resourcePathList = resourcePath.split("\\/\\|\\/");


        try { //오류시 에러 로그를 남기지 않고 탐색범위에 포함 시키고 무시함.		
            // An empty search path, as the three-argument process passes, splits into a single
            // empty token, so no comparison is made and every node passes this part.
            if (searchPathList != null) {

                String token;
                // Non-empty search tokens are compared with the resource segment at the same
                // index. A shallower resource path runs out of segments, the resulting index
                // exception is swallowed by the catch, and the node stays accepted as a possible
                // ancestor.
                for (int i = 0; i < searchPathList.length; i++) {
                    token = searchPathList[i];

                    if (token.equals("") == false) {
                        if (token.equals(resourcePathList[i]) == false) {
                            isAcceptedResource = false;
                            break;
                        }
                    }
                }


            }
        }
        catch (Exception e) {
        }


        //탐색깊이가 탐색범위에 포함되는지를 결정하는 블럭문
        /**
         * 주의!!!!
		 * 이 로직이 정상적으로 동작하려면 둘수 자체가 resourcePath 에는 "/root/a/b/c/" 처럼 "/" 가 붙어 있어야 함.
		 * 그리고 searchPath 에는 "/root/a/b/c" 처럼 "/" 가 붙어 있지 않아야 함.
		 * 둘중하나만이라도 조건이 맞지 않으면 카운팅 로직이 이상해져서 리턴값이 이상해짐.
         */
        if (searchLevel >= 0) {
            // A negative searchLevel, such as the -1 passed by the three-argument process,
            // disables this depth check.
            StringTokenizer resourceTokens = new StringTokenizer(resourcePath, PDE.INNER_PATH_DELIMITER);
            int resourceCount = 0;
            while (resourceTokens.hasMoreTokens()) {
                String token = (String) resourceTokens.nextToken();
                if (token == null || token.trim().equals("")) {
                    continue;
                }
                resourceCount++;
            }

            StringTokenizer searchTokens = new StringTokenizer(searchPath, "/");
            int searchCount = 0;
            while (searchTokens.hasMoreTokens()) {
                String token = (String) searchTokens.nextToken();
                if (token == null || token.trim().equals("")) {
                    continue;
                }
                searchCount++;
            }

            //searchLevel이 음수인 경우에는 레벨비교에서 제외함.
            if (resourceCount - searchCount > searchLevel) {
                // Only the upper bound is checked, so shallower nodes pass. Example: /a/b with
                // searchLevel 1 accepts nodes with up to 3 segments; a 4-segment node gives 4 - 2
                // = 2 and is rejected together with its subtree.
                isAcceptedResource = false;
            }
            else if (isAcceptedResource) {
                isAcceptedResource = true;
            }
        }

        return isAcceptedResource;
    }

    /**
     * Replaces every literal occurrence of oldtext, scanning left to right without regex, and
     * copies the tail after the last match character by character. Example: replace("/a/b/", "/",
     * "X") gives "XaXbX".
     */
    private static String replace(String s, String oldtext, String newtext) {
        StringBuffer sb = new StringBuffer();
        int x, i = 0;
        while ((x = s.indexOf(oldtext, i)) >= 0) {
            sb.append(s.substring(i, x));
            sb.append(newtext);
            i = x + oldtext.length();
        }
        for (int j = i; j < s.length(); j++) {
            sb.append(s.charAt(j));
        }
        return sb.toString();
    }

    /**
     * gets all Permission Ids from getAllPermissionsOfRoles colleciont
     *
     * @param roles collection of roles
     * @return collection of permission ids
     */
    protected Collection getAllPermissionsOfRoles(Collection roles)
        throws RepositoryException, CommunicationException {
        // A HashSet, so a permission shared by several roles appears only once; roles for which
        // the lookup throws EmptyResultException are skipped.
        Set permissions = new HashSet();

        Iterator i = roles.iterator();
        while (i.hasNext()) {
            String roleId = (String) i.next();
            try {
                List por = getPermissionsOfRole(roleId);
                permissions.addAll(por);
            }
            catch (EmptyResultException ere) {
                continue;
            }
        }

        return permissions;
    }

    /**
     * gets all Permission Ids from roleId
     *
     * @param roleId role id
     * @return List of permission ids
     */
    private List getPermissionsOfRole(String roleId)
        throws RepositoryException, CommunicationException {

        // Lookup keyed by role id; callers skip the role when this throws EmptyResultException.
        PermissionsOfRole por = (PermissionsOfRole) PDEEntityGetter.PERMISSIONS_OF_ROLE.get(new EntityKey(roleId));

        return por.getPermissions(); // List
    }

    private ChildrenOfResource getChildrenResource(String resourceid)
        throws RepositoryException, CommunicationException {
        ChildrenOfResource cor;
        try {
            // A resource without a children entry yields a freshly constructed ChildrenOfResource
            // instead of an error.
            cor = (ChildrenOfResource) PDEEntityGetter.CHILDREN_OF_RESOURCE.get(new EntityKey(resourceid));
        }
        catch (EmptyResultException ere) {
            cor = new ChildrenOfResource();
        }

        return cor;
    }

    private Vector getConstraintInfo(String constId)
        throws RepositoryException, CommunicationException {
        // Builds a triple in the fixed order TOA, IP, time; this is the layout of every element
        // added to constraintsVec.
        Vector ret = new Vector();

        Constraints constraint = (Constraints) PDEEntityGetter.CONSTRAINTS.get(new EntityKey(constId));

        Integer toa = constraint.getTOA();
        String ip = constraint.getIP();
        String time = constraint.getTime();

        ret.add(toa);
        ret.add(ip);
        ret.add(time);

        return ret;
    }

    private ResourceComplex getResourceComplex(String resourceid)
        throws RepositoryException, CommunicationException {

        ResourceComplex rc = (ResourceComplex) PDEEntityGetter.RESOURCE_COMPLEX.get(new EntityKey(resourceid));

        return rc;
    }

    private Permission getPermission(String permissionid)
        throws RepositoryException, CommunicationException {
        Permission p = (Permission) PDEEntityGetter.PERMISSION.get(new EntityKey(permissionid));

        return p;
    }

    private SelfResourceTree getSelfResourceTree(String resourceid)
        throws RepositoryException, CommunicationException {
        SelfResourceTree rrs = (SelfResourceTree) PDEEntityGetter.SELF_RESOURCETREE.get(new EntityKey(resourceid));

        return rrs;
    }

    private String getRootResourceId(String csid)
        throws RepositoryException, CommunicationException, XmlRpcException {

        // The Application entity is fetched with a null key, and getRootResource resolves the csid
        // against it.
        String rootResourceid = ((Application) PDEEntityGetter.APPLICATION.get(null)).getRootResource(csid);

        return rootResourceid;
    }

    private String getServiceName(String csid)
        throws RepositoryException, CommunicationException, XmlRpcException {

        String serviceName = ((Application) PDEEntityGetter.APPLICATION.get(null)).getServiceName(csid);

        return serviceName;
    }

    private ActionType getActionType(String actionTypeId)
        throws RepositoryException, CommunicationException {

        ActionType actionType = (ActionType) PDEEntityGetter.ACTION_TYPE.get(new EntityKey(actionTypeId));

        return actionType;
    }

    private String getConstIdOfRole(String roleId)
        throws RepositoryException, CommunicationException {

        // Returns the constraint id stored on the role, which may be null or empty when the role
        // has none.
        String constId = ((Role) PDEEntityGetter.ROLE.get(new EntityKey(roleId))).getConstID();

        return constId;
    }

    private void makeConstraintsInfoOfRoles(Collection roles, List pidlist,
                                            Set conSet,
                                            Vector constraintsVec,
                                            ResourceComplex rc)
        throws RepositoryException, CommunicationException, XmlRpcException {

        // For each role that holds at least one permission of this resource, adds the role's
        // constraint and those of its descendant roles.
        Iterator i = roles.iterator();
        while (i.hasNext()) {
            String roleId = (String) i.next();

            // POR에 해당 권한이 없으면 Constraints를 검사할 필요 없음
            Collection permissions = null;
            try {
                permissions = getPermissionsOfRole(roleId);
            }
            catch (EmptyResultException e) {
                continue;
            }
            catch (RepositoryException re) {
                throw new XmlRpcException(9000, "getPermissionsOfRole roleId [" + roleId + "]");
            }
            catch (CommunicationException ce) {
                throw new XmlRpcException(2700, "getPermissionsOfRole roleId [" + roleId + "]");
            }

            // The cast requires pidlist to be an ArrayList. Shrinking after removeAll means the
            // role holds one of the resource's permissions. Example: pidlist [p1, p2, p3] and role
            // permissions {p2, p9} leave [p1, p3], so 3 > 2 and the role applies.
            List clonePidList = (List) ((ArrayList) pidlist).clone(); // light-weight
            int oldSize = clonePidList.size();
            clonePidList.removeAll(permissions);
            int newSize = clonePidList.size();

            // the list shrank, so this role holds a permission of the resource
            if (oldSize > newSize) {
                String constId = getConstIdOfRole(roleId);
                String resourceConstId = rc.getConstID();

                // The resource's own constraint is skipped because dfsProfile already recorded it,
                // and conSet, inherited from ancestors, stops an id from being added twice on a
                // branch. When a role's constraint is already present, its descendants are skipped
                // too.
                if (!resourceConstId.equals(constId) && !conSet.contains(constId)) {
                    if (constId != null && constId.length() > 0) {
                        conSet.add(constId);

                        // constraints
                        try {
                            constraintsVec.add(getConstraintInfo(constId));
                        }
                        catch (EmptyResultException e) {
                            logger.debug("_ConstId = " + constId + "가 없네");
                        }
                        catch (RepositoryException re) {
                            throw new XmlRpcException(9000, "getConstraintInfo consid [" + constId + "]");
                        }
                        catch (CommunicationException ce) {
                            throw new XmlRpcException(2700, "getConstraintInfo constId [" + constId + "]");
                        }
                    }

                    // roleId의 자식 role들에 있는 constraint도 모두 넣어..
                    makeChildrenRoleConst(roleId, conSet, constraintsVec, rc);
                }
            }
        }
    }

    private void makeChildrenRoleConst(String roleId, Set conSet,
                                       Vector constraintsVec,
                                       ResourceComplex rc)
        throws RepositoryException, CommunicationException, XmlRpcException {

        // Descendant roles come from the role hierarchy table. Each adds its constraint under the
        // same rule and records it in conSet, so later roles and descendants skip it.
        RoleHierarchyTable rht = PDEHelper.getRoleHierarchyTable();
        List childrenRoles = rht.getDescendants(roleId);

        logger.debug("makeChildrenRoleConst  role Id = " + roleId + ", childrenRoles = " + childrenRoles);

        int n = childrenRoles.size();
        for (int i = 0; i < n; i++) {
            String childRoleId = (String) childrenRoles.get(i);
            String constId = getConstIdOfRole(childRoleId);
            String resourceConstId = rc.getConstID();

            if (!resourceConstId.equals(constId)
                && !conSet.contains(constId)) {
                if (constId != null && constId.length() > 0) {
                    conSet.add(constId);

                    // constraints
                    try {
                        constraintsVec.add(getConstraintInfo(constId));
                    }
                    catch (EmptyResultException e) {
                        logger.debug("_ConstId = " + constId + "가 없네");
                    }
                    catch (RepositoryException re) {
                        throw new XmlRpcException(9000, "getConstraintInfo consid [" + constId + "]");
                    }
                    catch (CommunicationException ce) {
                        throw new XmlRpcException(2700, "getConstraintInfo constId [" + constId + "]");
                    }
                }
            }
        }
    }

    /**
     * Runs without a search scope: the empty path passes both path tests and -1 disables both
     * depth tests.
     */
    @Override
    public Vector process(String uid, String csid, Set roles) throws XmlRpcException {
        return process(uid, csid, roles, "", -1);
    }

    /**
     * Not implements method.
     */
    @Override
    public void clearCacheAlgorithm() {
    }

    /**
     * Cache Clear
     */
    @Override
    public void clearCache() {
        // clear cache - AlgorithmS
        logger.debug("Cache Clear by AlgorithmS - Cache is None");
    }
}
