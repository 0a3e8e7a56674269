/*
 * Works out, for a user's roles in one service (csid), which action values and constraints apply
 * to each resource. It does this with a depth-first walk of the resource tree under the service's
 * root resource. The public process loops over the roles and, for each one, either reuses a
 * RoleInfo cached in roleTable or builds it with the nine-argument process. That method treats
 * each child of the root as an action type and walks it through dfsProfileByCache and dfsProfile.
 * Each role's results are merged by resource path into roleInfoSumset and by action id into
 * gatherTable, and gatherTable's values are returned. Repository entities are memoized in static
 * Hashtables shared by every instance; clearCacheAlgorithm drops only the computed role and
 * profile results, while resetRoleCache empties every table.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class AlgorithmA extends ProfileAlgorithm {
    private static Logger logger = Logger.getLogger(AlgorithmA.class);

    /**
     * Maps a makeRoleKey string to the RoleInfo computed for one role with one search path and
     * level. It is static, so every AlgorithmA instance shares it until clearCacheAlgorithm or
     * resetRoleCache empties it.
     */
    private static Hashtable roleTable = new Hashtable();
    /**
     * Maps a makeDfsProfileKey string (roles plus resource id) to the unfiltered profile records
     * under one action-type resource. The records are always computed with path "/" and level -1,
     * so one entry serves every search condition.
     */
    private static Hashtable dfsProfileTable = new Hashtable();

    /**
     * Joins the four parts with NUL characters, so parts that only contain each other's text
     * produce distinct keys. For example, csid "S1", role "R", path "/a" and level 2 give
     * "S1\0R\0/a\02". A null part is appended as the text "null" by StringBuffer.
     */
    public String makeRoleKey(String csid, String roleid, String searchPath, int searchLevel) {

        StringBuffer sb = new StringBuffer();
        sb.append(csid).append('\0').append(roleid);
        sb.append('\0').append(searchPath).append('\0').append(searchLevel);
        return sb.toString();
    }

    // /////////////////////////////////
    // 권한 알고리즘 시작
    // /////////////////////////////////

    @Override
    public Vector process(String userid, String csid, Set roles) throws XmlRpcException {
        // Path "/" with level -1 asks for the whole tree with no depth limit, because both filters
        // treat -1 as "no level check".
        return process(userid, csid, roles, "/", -1);
    }

    /**
     * Each role is resolved separately, through a one-element set, so the per-role results can be
     * cached in roleTable. The roles are then merged in roleInfoSumset and gatherTable. The
     * returned vector holds one entry per action id in the layout [code, description, value rows,
     * merged resource records]. Its order follows Hashtable iteration, not role order.
     */
    @Override
    public Vector process(String userid, String csid, Set roles, String searchPath, int searchLevel)
            throws XmlRpcException {
        logger.fatal("AlgorithmA.process - Arg = 4");
        long startTime = System.currentTimeMillis();
        int cnt = 0;
        Vector ret = new Vector(1, 1);
        // Keyed by action id. Every later role that touches the same action replaces the entry, so
        // the entry ends up holding the union over all roles processed so far.
        Hashtable gatherTable = new Hashtable();

        // Lives across the role loop. Each role's records for an action are merged by path into
        // the records of earlier roles, so a path granted "R" by one role and "W" by another ends
        // with both.
        RoleInfo roleInfoSumset = new RoleInfo();
        for (Iterator tempRole = roles.iterator(); tempRole.hasNext();) {

            Set role = new HashSet();
            String roleid = (String) tempRole.next();
            role.add(roleid);
            RoleInfo roleInfo = new RoleInfo();

            // roleid:csid, roleid별 ROLE 권한정보를 캐쉬 처리함.
            String rolekey = makeRoleKey(csid, roleid, searchPath, searchLevel);

            // On a cache hit the stored RoleInfo is replayed without any repository access. Its
            // action-type info is rebuilt into the same four-slot layout that a fresh computation
            // produces.
            RoleInfo ri = (RoleInfo) roleTable.get(rolekey);
            // 기존 CACHE롤정보가 존재함.
            if (ri != null) {
                Set ids = ri.getActionIDs();
                Iterator actionIDs = ids.iterator();
                while (actionIDs.hasNext()) {
                    Vector actionTypeVec = new Vector(4, 1);
                    String actionID = (String) actionIDs.next();
                    if (actionID == null)
                        continue;
                    Vector actionTypeInfo = ri.getActionTypeInfo(actionID);
                    Vector dfsVec = ri.getActionInfo(actionID);
                    if (actionTypeInfo != null) {
                        // Slots 0 to 2 are the code, the description and the value rows from
                        // ActionTypeInfo.getActionTypeInfo; slot 3 is this role's resource
                        // records.
                        actionTypeVec.add(actionTypeInfo.get(0));
                        actionTypeVec.add(actionTypeInfo.get(1));
                        actionTypeVec.add(actionTypeInfo.get(2));
                        actionTypeVec.add(dfsVec);

                        roleInfo.addActionInfo(actionID, actionTypeVec, dfsVec);
                        // 최종 ROLEINFO|USERINFO로 모음.
                        roleInfoSumset.addActionInfo(actionID, actionTypeVec, dfsVec);
                        // This reads the merged records after the add, so gatherTable receives the
                        // union across roles and not just this role's records.
                        Vector dfsTmp = roleInfoSumset.getActionInfo(actionID);
                        collectionResourceForAction(actionID, actionTypeVec, dfsTmp, gatherTable);
                    }

                }
            } else {
                // On a cache miss the computation fills roleInfo and roleInfoSumset and stores
                // roleInfo under the same key used above.
                process(userid, csid, roleid, role, searchPath, searchLevel, gatherTable, roleInfo, roleInfoSumset);
            }
            cnt++;
        }
        // The vectors are copied out before both collections are cleared. ret keeps references to
        // the vectors themselves, so clearing the table does not empty ret.
        ret.addAll(gatherTable.values());
        gatherTable.clear();
        roleInfoSumset.clear();
        logger.debug("ret  == " + ret);
        try {
            // Any failure while writing the success log is swallowed, so a logging problem never
            // turns a computed answer into an error.
            fillAuthorizationLog(userid, "SUCCESS", csid, "[" + searchPath + "] [" + searchLevel + "]", "ALL OK");
        } catch (Exception e) {
        }
        long elapsedTime = System.currentTimeMillis() - startTime;
        logger.debug("AlgorithmA.process() : elapsedTime = " + elapsedTime);
        return ret;
    }

    /**
     * Results travel through gatherTable, roleInfo and roleInfoSumset; the vector this method
     * returns stays empty on every path. Repository failures are logged as FAILED and rethrown as
     * XmlRpcException code 9000, and communication failures as code 2700.
     */
    public Vector process(String userid, String csid, String roleid, Set roles, String searchPath, int searchLevel,
            Hashtable gatherTable, RoleInfo roleInfo, RoleInfo roleInfoSumset) throws XmlRpcException {
        Vector ret = new Vector(10, 10);

        // roleid:csid, roleid별 ROLE 권한정보를 캐쉬 처리함.
        String rolekey = makeRoleKey(csid, roleid, searchPath, searchLevel);

        Collection permissionsOfRole = null;

        try {
            // Callers pass a one-element set, so this is the permission id set of that single
            // role.
            permissionsOfRole = getAllPermissionsOfRoles(roles);
        } catch (RepositoryException re) {
            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", re.toString());
            throw new XmlRpcException(9000, "getAllPermissionsOfRoles");
        } catch (CommunicationException ce) {
            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", ce.toString());
            throw new XmlRpcException(2700, "getAllPermissionsOfRoles");
        }
        // A role with no permissions still caches its empty RoleInfo, so later requests with the
        // same key skip the repository entirely.
        if (permissionsOfRole.size() == 0) {
            roleTable.put(rolekey, roleInfo);
            return ret;
        }

        String rootResourceid = null;
        ChildrenOfResource cor;
        try {
            // An unknown csid surfaces as IllegalArgumentException or EmptyResultException. Both
            // become code 2500 with different messages.
            rootResourceid = getRootResourceId(csid);
            cor = null;
        } catch (IllegalArgumentException iae) {
            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", iae.toString());
            logger.debug(csid + " does not exist.");
            throw new XmlRpcException(2500, "not valid baseURL(baseID)");
        } catch (EmptyResultException e) {
            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", e.toString());
            logger.debug(csid + " does not exist.");
            throw new XmlRpcException(2500, "service not found");
        } catch (RepositoryException re) {
            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", re.toString());
            throw new XmlRpcException(9000, "getRootResourceId csid [ " + csid + "]");
        } catch (CommunicationException ce) {
            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", ce.toString());
            throw new XmlRpcException(2700, "getRootResourceId csid [ " + csid + "]");
        }
        try {
            cor = getChildrenResource(rootResourceid);
        } catch (RepositoryException re) {
            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", re.toString());
            throw new XmlRpcException(9000, "getChildrenResource");
        } catch (CommunicationException ce) {
            fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", ce.toString());
            throw new XmlRpcException(2700, "getChildrenResource");
        }

        // Each direct child of the service's root resource is one action type. That child's
        // resource code is the id used to load its ActionType.
        List actionTypeList = cor.getChildren();
        Iterator i = actionTypeList.iterator();

        while (i.hasNext()) {
            // 액션타입을 하나씩 처리하는 부분임
            String resourceid = (String) i.next();
            ResourceComplex resourceComplex = null;

            try {
                resourceComplex = getResourceComplex(resourceid);
            } catch (RepositoryException re) {
                fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", re
                        .toString());
                throw new XmlRpcException(9000, "getResourceComplex");
            } catch (CommunicationException ce) {
                fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", ce
                        .toString());
                throw new XmlRpcException(2700, "getResourceComplex");
            }
            Vector actionTypeVec = new Vector(5, 1);

            String actionTypeId = resourceComplex.getCode();
            String actionTypeCode = null;
            String actionTypeDescription = null;
            ActionType actionType = null;
            Vector actionValueVec = null;
            // 액션타입id로 액션타입을 읽어옴
            try {
                // An action type id the repository rejects with IllegalArgumentException is logged
                // and skipped, and the remaining action types are still processed. Other failures
                // abort the whole request.
                actionType = getActionType(actionTypeId);
            } catch (IllegalArgumentException iae) {
                fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", iae
                        .toString());
                logger.debug(actionTypeId + " does not exist.");
                continue;
            } catch (RepositoryException re) {
                fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", re
                        .toString());
                throw new XmlRpcException(9000, "getActionType" + actionTypeId);
            } catch (CommunicationException ce) {
                fillAuthorizationLog(userid, "FAILED", csid, "[" + searchPath + "] [" + searchLevel + "]", ce
                        .toString());
                throw new XmlRpcException(2700, "getActionType" + actionTypeId);
            }

            // ActionType에서 뽑아낼 수 있는 모든값을 차례차례 넣어버림.
            actionTypeCode = actionType.getCode();
            actionTypeDescription = actionType.getDescription();
            actionValueVec = actionType.getActionValues();

            actionTypeVec.add(actionTypeCode);
            actionTypeVec.add(actionTypeDescription);
            // Only columns 1 and 2 of each action-value row are kept. A row [x, y, z] becomes [y,
            // z], which ActionTypeInfo later reads back as its two value columns.
            Vector values = new Vector(4, 2);
            for (Iterator iter = actionValueVec.iterator(); iter.hasNext();) {
                Vector row = (Vector) iter.next();
                Vector newRow = new Vector(2, 1);
                newRow.add(row.get(1));
                newRow.add(row.get(2));
                values.add(newRow);
            }
            actionTypeVec.add(values);

            // These start empty at each action-type node. dfsProfile copies them before adding
            // anything, so one action type's grants never leak into the next.
            Set avSet = new HashSet(); // action value set
            Set conSet = new HashSet(); // constraints set
            String absolutePathCode = PDE.INNER_PATH_DELIMITER;
            String absolutePathDescription = PDE.INNER_PATH_DELIMITER;
            // isActionNode is true, so the action-type node adds no path segment and emits no
            // record of its own; only resources below it can appear.
            Vector dfsVec = dfsProfileByCache(roles, permissionsOfRole, resourceid, avSet, conSet,
                    absolutePathCode, absolutePathDescription, true, false, new Vector(2, 2), searchPath, searchLevel);
            logger.debug("dfsProfile() Result : " + dfsVec.toString());

            // Action types where the role reaches no resource are left out of roleInfo and
            // gatherTable altogether.
            if (dfsVec.size() > 0) {
                actionTypeVec.add(dfsVec);

                roleInfo.addActionInfo(resourceid, actionTypeVec, dfsVec);
                // 최종 ROLEINFO|USERINFO로 모음.
                roleInfoSumset.addActionInfo(resourceid, actionTypeVec, dfsVec);
                Vector dfsTmp = roleInfoSumset.getActionInfo(resourceid);

                collectionResourceForAction(resourceid, actionTypeVec, dfsTmp, gatherTable);
            }
        }

        // The RoleInfo is cached even when some action types were skipped because of unknown ids,
        // so those skips are remembered until the cache is cleared.
        roleTable.put(rolekey, roleInfo);
        return ret;
    }

    private Vector dfsProfileByCache(Collection roles, Collection permissionsOfRole, String resourceid, Set avSet,
            Set conSet, String absolutePathCode, String absolutePathDescription, boolean isActionNode,
            boolean isDirectoryConst, Vector constraintsVec, String searchPath, int searchLevel) throws XmlRpcException {

        // The key ignores searchPath and searchLevel. The sets, paths and flags passed in are used
        // only on a cache miss, because a hit returns the stored records unchanged before
        // filtering.
        String key = makeDfsProfileKey(roles, resourceid);
        Vector dfsProfileCacheValue = (Vector) dfsProfileTable.get(key);
        if (dfsProfileCacheValue == null) {
            logger.info("Not Exist in dfsProfileCache : key=[" + key + "]");
            // 캐시에는 전체 경로 기준으로 계산한 결과를 넣고, 검색조건은 아래에서 거른다
            dfsProfileCacheValue = dfsProfile(roles, permissionsOfRole, resourceid, avSet, conSet, absolutePathCode,
                    absolutePathDescription, isActionNode, isDirectoryConst, constraintsVec, "/", -1);
            dfsProfileTable.put(key, dfsProfileCacheValue);
        }

        Vector ret = new Vector(10, 10);

        if (PDE.isSortProfile()) {
            // A TreeMap keyed by resource path yields records in lexicographic path order. A later
            // record with the same path replaces the earlier one.
            SortedMap map = new TreeMap();
            for (Iterator i = dfsProfileCacheValue.iterator(); i.hasNext();) {
                Vector profile = (Vector) i.next();
                // Slot 0 of each record is its resource path. The filter is applied on every call,
                // so different search conditions share one cache entry.
                if (isSearchPath(searchPath, (String) profile.get(0), searchLevel)) {
                    map.put((String) profile.get(0), profile);
                }
            }
            ret.addAll(map.values());
        } else {
            for (Iterator i = dfsProfileCacheValue.iterator(); i.hasNext();) {
                Vector profile = (Vector) i.next();
                if (isSearchPath(searchPath, (String) profile.get(0), searchLevel)) {
                    ret.add(profile);
                }
            }
        }

        return ret;
    }

    /**
     * Each role id is followed by a NUL, then the resource id: roles {"R1"} and resource "X" give
     * "R1\0X". With several roles the key follows the collection's iteration order; process always
     * passes a single role.
     */
    private String makeDfsProfileKey(Collection roles, String resourceid) {
        StringBuffer cacheKey = new StringBuffer(36);
        for (Iterator i = roles.iterator(); i.hasNext();) {
            cacheKey.append((String) i.next()).append('\0');
        }
        cacheKey.append(resourceid);
        return cacheKey.toString();
    }

    // resourceid는 프로파일의 1개 레코드 하나를 의미.
    private Vector dfsProfile(Collection roles, Collection permissionsOfRole, String resourceid, Set avSet, Set conSet,
            String absolutePathCode, String absolutePathDescription, boolean isActionNode, boolean isDirectoryConst,
            Vector constraintsVec, String searchPath, int searchLevel) throws XmlRpcException {

        // Each record built here has the layout [resource path, description path, allowed action
        // values, constraint flag, constraint vectors]. Records are emitted only for leaf
        // resources; directories contribute their path and grants to their descendants. ret
        // collects the records of the whole subtree, while resourceRet is this node's record.
        Vector ret = new Vector(10, 10); // result
        Vector resourceRet = new Vector(10, 10); // this resource valueset

        ResourceComplex rc = null;
        try {
            rc = getResourceComplex(resourceid);
        } catch (RepositoryException re) {
            throw new XmlRpcException(9000, "getResourceComplex resourceid [" + resourceid + "]");
        } catch (CommunicationException ce) {
            throw new XmlRpcException(2700, "getResourceComplex resourceid [" + resourceid + "]");
        }

        // add resourceComplex info to returnVector
        String resourcePath = absolutePathCode;
        String resourceDescriptionPath = absolutePathDescription;
        // Action-type nodes and self nodes add no segment. Any other node appends its code, plus
        // the delimiter when it is a directory, so directory paths end with the delimiter and leaf
        // paths do not.
        if (!isActionNode && !rc.isSelfNode()) {
            String resourceCode = rc.getCode();
            resourcePath += resourceCode;
            String resourceDescription = rc.getDescription();
            resourceDescriptionPath += resourceDescription;
            if (rc.isDirectoryNode()) { // this node is resourceDirectory
                // type
                resourcePath += PDE.INNER_PATH_DELIMITER;
                resourceDescriptionPath += PDE.INNER_PATH_DELIMITER;
            }
        }
        resourceRet.add(resourcePath);
        resourceRet.add(resourceDescriptionPath);

        // pidlist는 이 리소스의 permission id 목록임
        List pidlist = rc.getPermissions();

        // 검색조건을 만족하지 않는 아이템인 경우...
        if (!isSearchPath(searchPath, resourcePath, searchLevel)) {
            // A node outside the search condition returns no records, and its children are never
            // visited either.
            return ret;
        }

        // add actionvalues of this resource if role have these actionvalues
        Vector allowedActions = new Vector(4, 2);
        // avSet arrives holding the action values granted on ancestors. A permission on this
        // resource counts as allowed when the role holds it, or when its action value was already
        // granted higher up.
        for (Iterator i = pidlist.iterator(); i.hasNext();) {
            String permissionid = (String) i.next();
            Permission p = null;
            try {
                p = getPermission(permissionid);
            } catch (EmptyResultException ere) {
                logger.warn("dangling reference to permissionid[" + permissionid + "]");
                continue;
            } catch (RepositoryException re) {
                throw new XmlRpcException(9000, "getPermission permissionid [" + permissionid + "]");
            } catch (CommunicationException ce) {
                throw new XmlRpcException(2700, "getPermission permissionid [" + permissionid + "]");
            }

            if (permissionsOfRole.contains(permissionid)) {
                // The set is copied before it is changed, because the caller's set is shared with
                // this node's siblings. Only this node and its descendants see the new value.
                avSet = (Set) ((HashSet) avSet).clone(); // copy
                avSet.add(p.getActionValue()); // add action value
            }
            if (avSet.contains(p.getActionValue())) {
                // The contains check keeps each action value once, in first-seen order. For
                // example, if a parent granted "R" and this resource has an "R" permission the
                // role lacks, "R" is still allowed here.
                if (!allowedActions.contains(p.getActionValue())) { // 기존의
                    // 값에
                    // 들어있지
                    // 않으면
                    // 최종
                    // 벡터에
                    // 넣어줌.
                    allowedActions.add(p.getActionValue());
                }
            }
        }

        // get constraints this resource, this isSelfNode
        boolean isResourceConstraint = false;
        Vector selfConstraint = null;
        // Both copies confine this node's constraints to its own record and its descendants,
        // leaving siblings unaffected.
        conSet = (Set) ((HashSet) conSet).clone(); // copy
        constraintsVec = (Vector) constraintsVec.clone(); // copy
        String resourceConstId = rc.getConstID();
        // A non-self node's constraint joins the inherited list. A self node's constraint is held
        // apart and attached only after the children were given their copy, so no descendant
        // inherits it.
        if ((resourceConstId != null) && (resourceConstId.length() > 0)) {
            isResourceConstraint = true;
            try {
                if (!rc.isSelfNode()) {
                    conSet.add(resourceConstId);
                    constraintsVec.add(getConstraintInfo(resourceConstId));
                } else {
                    // selfNode일경우
                    selfConstraint = getConstraintInfo(resourceConstId);
                }
            } catch (EmptyResultException e) {
                // A missing constraint entity is only logged. isResourceConstraint stays true, so
                // the record's flag still reports a constraint.
                logger.debug("resourceConstId = " + resourceConstId + "가 없네");
            } catch (RepositoryException re) {
                throw new XmlRpcException(9000, "getConstraintInfo resourceConstId [" + resourceConstId + "]");
            } catch (CommunicationException ce) {
                throw new XmlRpcException(2700, "getConstraintInfo resourceConstId [" + resourceConstId + "]");
            }
        }

        // This adds the constraints of every role, and of that role's descendant roles, that holds
        // at least one of this resource's permissions.
        makeConstraintsInfoOfRoles(roles, pidlist, conSet, constraintsVec, rc);

        // A directory node also reads the permissions of its self resource. Unlike the loop above,
        // these count only when the role holds them directly; an inherited avSet value does not
        // allow them.
        if (rc.isDirectoryNode()) {
            SelfResourceTree srt = null;
            ResourceComplex src = null;
            String selfResourceId = "";
            try {
                srt = getSelfResourceTree(resourceid);
                selfResourceId = srt.getResourceID();
                src = getResourceComplex(selfResourceId);
                pidlist = src.getPermissions();
            } catch (EmptyResultException e) {
                logger.warn("resourceid [" + resourceid + "] has no self");
                // A directory without a self resource contributes no self grants, but its children
                // are still walked.
                pidlist = new ArrayList();
            } catch (RepositoryException re) {
                throw new XmlRpcException(9000, "getSelfResourceTree resourceid [" + resourceid + "]"
                        + "getResourceComplex selfResourceId [" + selfResourceId + "]");
            } catch (CommunicationException ce) {
                throw new XmlRpcException(2700, "getSelfResourceTree resourceid [" + resourceid + "]"
                        + "getResourceComplex selfResourceId [" + selfResourceId + "]");
            }

            //  add allowedActions from resource self
            for (Iterator i = pidlist.iterator(); i.hasNext();) {
                String permissionid = (String) i.next();
                Permission p = null;
                try {
                    p = getPermission(permissionid);
                } catch (EmptyResultException ere) {
                    logger.warn("dangling reference to permissionid[" + permissionid + "]");
                    continue;
                } catch (RepositoryException re) {
                    throw new XmlRpcException(9000, "getPermission permissionid [" + permissionid + "]");
                } catch (CommunicationException ce) {
                    throw new XmlRpcException(2700, "getPermission permissionid [" + permissionid + "]");
                }

                if (permissionsOfRole.contains(permissionid)) {
                    if (!allowedActions.contains(p.getActionValue())) { // 기존의값에
                        // 들어있지않으면
                        // 최종벡터에
                        // 넣어줌.
                        allowedActions.add(p.getActionValue());
                    }
                }
            }

            // try recursive step
            ChildrenOfResource cor = null;
            try {
                cor = getChildrenResource(resourceid);
            } catch (RepositoryException re) {
                throw new XmlRpcException(9000, "getChildrenResource resourceid [" + resourceid + "]");
            } catch (CommunicationException ce) {
                throw new XmlRpcException(2700, "getChildrenResource resourceid [" + resourceid + "]");
            }
            List children = cor.getChildren();

            for (Iterator i = children.iterator(); i.hasNext();) {
                String childid = (String) i.next();

                // Children receive this node's extended path, its copied avSet, conSet and
                // constraintsVec, and isDirectoryConst set to whether this node itself had a
                // constraint id.
                ret.addAll(dfsProfile(roles, permissionsOfRole, childid, avSet, conSet, resourcePath,
                        resourceDescriptionPath, false, isResourceConstraint, constraintsVec, searchPath, searchLevel));
            } // child's profile
        } // directoryNode

        resourceRet.add(allowedActions);
        // add isResourceConstraint
        resourceRet.add((!isResourceConstraint && !isDirectoryConst) ? Boolean.FALSE : Boolean.TRUE);
        // add constraintsVec
        if (selfConstraint != null) {
            // The record holds the same vector object, so the self constraint appended right after
            // it still appears in this record.
            resourceRet.add(constraintsVec);
            constraintsVec.add(selfConstraint);
        } else {
            resourceRet.add(constraintsVec);
        }

        // Action and directory nodes never emit a record; a leaf does only when isReturnResource
        // accepts its path and depth.
        if (!isActionNode && !rc.isDirectoryNode()) {
            if (isReturnResource(searchPath, resourcePath, searchLevel)) {
                ret.add(resourceRet);
            }
        }

        return ret;
    }

    /**
     * Applies two filters. First, the resource path, ending with the delimiter, must start with
     * searchPath after it is given a trailing "/" and every "/" is turned into the delimiter; a
     * null or empty searchPath skips this test. Second, when searchLevel is 0 or more, the
     * resource must lie between 0 and searchLevel segments below the search path.
     */
    private static boolean isReturnResource(String searchPath, String resourcePath, int searchLevel) {
        boolean isAcceptedResource = true;

        // startsWith
        if (searchPath == null || searchPath.equals("")) {} else {
            String tempPath = resourcePath;
            // 현재 리소스 Path에 대한 처리
            if (!tempPath.endsWith(PDE.INNER_PATH_DELIMITER)) {
                tempPath = tempPath + PDE.INNER_PATH_DELIMITER;
            }
            // 비교할 검색 경로에 대한 처리
            if (!searchPath.endsWith("/")) {
                searchPath = searchPath + "/";
            }
            String path = replace(searchPath, "/", PDE.INNER_PATH_DELIMITER);
            if (!tempPath.startsWith(path)) {
                isAcceptedResource = false;
            }
        }

        // searchLevel
        if (searchLevel >= 0) {
            // StringTokenizer treats each character of the delimiter string as a separator, and
            // blank tokens are skipped. The count is the number of named segments in the resource
            // path.
            StringTokenizer st = new StringTokenizer(resourcePath, PDE.INNER_PATH_DELIMITER);
            int resourceIndex = 0;
            String temp = null;
            while (st.hasMoreTokens()) {
                temp = st.nextToken();
                if (temp != null && !temp.trim().equals("")) {
                    resourceIndex++;
                }
            }

            st = new StringTokenizer(searchPath, "/");
            int searchIndex = 0;
            while (st.hasMoreTokens()) {
                temp = st.nextToken();
                if (temp != null && !temp.trim().equals("")) {
                    searchIndex++;
                }
            }

            // Example: a resource with 3 segments under a search path with 1 has depth 2. It is
            // accepted at level 2 or 3 and rejected at level 1. A resource shallower than the
            // search path gives a negative depth and is always rejected.
            if ((resourceIndex - searchIndex <= searchLevel) && (resourceIndex - searchIndex >= 0)) {
                if (isAcceptedResource) {
                    isAcceptedResource = true;
                }
            } else {
                isAcceptedResource = false;
            }
        }

        return isAcceptedResource;
    }

    /**
     * Compares the "/"-separated parts of searchPath, position by position, with the parts of
     * resourcePath separated by the literal sequence "/|/". Resource parts that are missing
     * compare as "". For example, "/a" splits into "" and "a", so the resource path must split
     * into "" then "a" at its start. The level test here only enforces a maximum depth, with no
     * lower bound.
     */
    private static boolean isSearchPath(String searchPath, String resourcePath, int searchLevel) {

        boolean isAcceptedResource = true;

        // searchPath
        String[] searchPathList = searchPath.split("/");
        // The argument is a regex, so each character is escaped; it matches exactly slash, bar,
        // slash.
        String[] resourcePathList = resourcePath.split("\\/\\|\\/");

        try {
            if (searchPathList != null) {
                String token = null;
                String resourceToken = null;
                for (int i = 0; i < searchPathList.length; i++) {
                    token = searchPathList[i];
                    // A resource path with fewer parts than the search path is compared against
                    // "", so a search token that is not empty rejects it.
                    resourceToken = resourcePathList.length > i ? resourcePathList[i] : "";

                    if (!token.equals(resourceToken)) {
                        isAcceptedResource = false;
                        break;
                    } else continue;

                }
            }
        } catch (Exception e) {
        }

        // searchLevel
        if (isAcceptedResource && searchLevel >= 0) {

            StringTokenizer st = new StringTokenizer(resourcePath, PDE.INNER_PATH_DELIMITER);
            int resourceIndex = 0;
            String temp = null;
            while (st.hasMoreTokens()) {
                temp = st.nextToken();
                if (temp != null && !temp.trim().equals("")) {
                    resourceIndex++;
                }
            }

            st = new StringTokenizer(searchPath, "/");
            int searchIndex = 0;
            while (st.hasMoreTokens()) {
                temp = st.nextToken();
                if (temp != null && !temp.trim().equals("")) {
                    searchIndex++;
                }
            }

            // Example: 4 resource segments, a 2-segment search path and level 1 give a depth of 2,
            // which exceeds the level and is rejected. Level 2 accepts it.
            if (resourceIndex - searchIndex > searchLevel) {
                isAcceptedResource = false;
            } else if (isAcceptedResource) {
                isAcceptedResource = true;
            }
        }

        return isAcceptedResource;
    }

    /**
     * Literal, non-regex replacement from left to right of every occurrence that does not overlap
     * an earlier one. For example, replace("x/y/", "/", "::") gives "x::y::". The text after the
     * last match is copied character by character.
     */
    private static String replace(String s, String oldText, String newText) {

        StringBuffer sb = new StringBuffer();
        int fromIndex = 0;

        while (true) {
            int index = s.indexOf(oldText, fromIndex);
            if (index < 0) {
                break;
            } else {
                sb.append(s.substring(fromIndex, index));
                sb.append(newText);
                fromIndex = index + oldText.length();
            }
        }

        for (int i = fromIndex; i < s.length(); i++) {
            sb.append(s.charAt(i));
        }

        return sb.toString();
    }

    /**
     * Returns the union of permission ids over all roles as a HashSet. Roles with no permission
     * record are skipped, so the result can be empty but is never null.
     */
    protected Collection getAllPermissionsOfRoles(Collection roles) throws RepositoryException, CommunicationException {

        // get All permissionIDs of Roles
        Set permissions = new HashSet();
        for (Iterator i = roles.iterator(); i.hasNext();) {
            String roleId = (String) i.next();
            try {
                List por = getPermissionsOfRole(roleId);
                permissions.addAll(por);

            } catch (EmptyResultException ere) {
                continue;
            }
        }
        return permissions;
    }

    /**
     * Caches role id to its PermissionsOfRole entity. This table and the entity tables below are
     * filled on first lookup and kept until resetRoleCache.
     */
    private static Hashtable permissionsOfRoleTable = new Hashtable();

    private List getPermissionsOfRole(String roleId) throws RepositoryException, CommunicationException {
        PermissionsOfRole por = (PermissionsOfRole) permissionsOfRoleTable.get(roleId);
        if (por == null) {
            // When the lookup throws, nothing is stored, so a role with no permissions is looked
            // up again on every request.
            por = (PermissionsOfRole) PDEEntityGetter.PERMISSIONS_OF_ROLE.get(new EntityKey(roleId));
            permissionsOfRoleTable.put(roleId, por);
        }
        return por.getPermissions();
    }

    private static Hashtable childrenOfResourceTable = new Hashtable();

    private ChildrenOfResource getChildrenResource(String resourceid) throws RepositoryException,
            CommunicationException {
        ChildrenOfResource cor = (ChildrenOfResource) childrenOfResourceTable.get(resourceid);

        if (cor == null) {
            try {
                // A resource with no children is cached as a new, empty ChildrenOfResource, so the
                // repository is asked once per resource id.
                cor = (ChildrenOfResource) PDEEntityGetter.CHILDREN_OF_RESOURCE.get(new EntityKey(resourceid));
            } catch (EmptyResultException ere) {
                cor = new ChildrenOfResource();
            }
            childrenOfResourceTable.put(resourceid, cor);
        }
        return cor;
    }

    private static Hashtable constraintInfoTable = new Hashtable();

    /**
     * The entity is cached, but each call returns a fresh [TOA, IP, time] vector. Callers can
     * therefore add it to their own lists without sharing it with other records.
     */
    private Vector getConstraintInfo(String constId) throws RepositoryException, CommunicationException {
        Vector ret = new Vector(3, 1);

        Constraints constraint = (Constraints) constraintInfoTable.get(constId);
        if (constraint == null) {
            constraint = (Constraints) PDEEntityGetter.CONSTRAINTS.get(new EntityKey(constId));
            constraintInfoTable.put(constId, constraint);
        }

        Integer toa = constraint.getTOA();
        String ip = constraint.getIP();
        String time = constraint.getTime();

        ret.add(toa);
        ret.add(ip);
        ret.add(time);

        return ret;
    }

    private static Hashtable resourceComplexTable = new Hashtable();

    /**
     * Caches resource id to its ResourceComplex. dfsProfile and process both read resources
     * through this method.
     */
    private ResourceComplex getResourceComplex(String resourceid) throws RepositoryException, CommunicationException {
        ResourceComplex rc = (ResourceComplex) resourceComplexTable.get(resourceid);
        if (rc == null) {
            rc = (ResourceComplex) PDEEntityGetter.RESOURCE_COMPLEX.get(new EntityKey(resourceid));
            resourceComplexTable.put(resourceid, rc);
        }
        return rc;
    }

    private static Hashtable permissionTable = new Hashtable();

    private Permission getPermission(String permissionid) throws RepositoryException, CommunicationException {
        Permission p = (Permission) permissionTable.get(permissionid);
        if (p == null) {
            p = (Permission) PDEEntityGetter.PERMISSION.get(new EntityKey(permissionid));
            permissionTable.put(permissionid, p);
        }
        return p;
    }

    private static Hashtable selfResourceTreeTable = new Hashtable();

    /**
     * Caches resource id to its self resource tree, which dfsProfile reads only for directory
     * nodes.
     */
    private SelfResourceTree getSelfResourceTree(String resourceid) throws RepositoryException, CommunicationException {
        SelfResourceTree rrs = (SelfResourceTree) selfResourceTreeTable.get(resourceid);

        if (rrs == null) {
            rrs = (SelfResourceTree) PDEEntityGetter.SELF_RESOURCETREE.get(new EntityKey(resourceid));
            selfResourceTreeTable.put(resourceid, rrs);
        }
        return rrs;
    }

    private static Hashtable rootResourceIdTable = new Hashtable();

    /**
     * The root resource id is read from the single APPLICATION entity, loaded with a null key, and
     * cached per csid.
     */
    private String getRootResourceId(String csid) throws RepositoryException, CommunicationException,
            XmlRpcException {
        String rootResourceid = (String) rootResourceIdTable.get(csid);
        if (rootResourceid == null) {
            rootResourceid = ((Application) PDEEntityGetter.APPLICATION.get(null)).getRootResource(csid);
            rootResourceIdTable.put(csid, rootResourceid);
        }
        return rootResourceid;
    }

    private static Hashtable serviceNameTable = new Hashtable();

    private String getServiceName(String csid) throws RepositoryException, CommunicationException, XmlRpcException {
        String serviceName = (String) serviceNameTable.get(csid);
        if (serviceName == null) {
            serviceName = ((Application) PDEEntityGetter.APPLICATION.get(null)).getServiceName(csid);
            serviceNameTable.put(csid, serviceName);
        }
        return serviceName;
    }

    private static Hashtable actionTypeTable = new Hashtable();

    /**
     * Caches action type id to its ActionType; a failed lookup stores nothing.
     */
    private ActionType getActionType(String actionTypeId) throws RepositoryException, CommunicationException {
        ActionType actionType = (ActionType) actionTypeTable.get(actionTypeId);
        if (actionType == null) {
            actionType = (ActionType) PDEEntityGetter.ACTION_TYPE.get(new EntityKey(actionTypeId));
            actionTypeTable.put(actionTypeId, actionType);
        }
        return actionType;
    }

    private static Hashtable constIdOfRoleTable = new Hashtable();

    /**
     * Caches role id to the constraint id declared on its Role entity. That id may be empty, in
     * which case callers add no constraint.
     */
    private String getConstIdOfRole(String roleId) throws RepositoryException, CommunicationException {

        String constId = (String) constIdOfRoleTable.get(roleId);
        if (constId == null) {
            constId = ((Role) PDEEntityGetter.ROLE.get(new EntityKey(roleId))).getConstID();
            constIdOfRoleTable.put(roleId, constId);
        }
        return constId;
    }

    // 이 리소스의 permission을 가진 role에 대해 constraint정보를 읽어온다
    private void makeConstraintsInfoOfRoles(Collection roles, List pidlist, Set conSet, Vector constraintsVec,
            ResourceComplex rc) throws RepositoryException, CommunicationException, XmlRpcException {

        // A role applies to this resource when it holds at least one of the resource's
        // permissions. This is detected by removing the role's permissions from a copy of pidlist
        // and comparing sizes: with pidlist [p1, p2, p3] and a role holding p2, the size drops
        // from 3 to 2, so the role applies.
        for (Iterator i = roles.iterator(); i.hasNext();) {
            String roleId = (String) i.next();
            Collection permissions = null;
            try {
                permissions = getPermissionsOfRole(roleId);
            } catch (EmptyResultException e) {
                continue;
            } catch (RepositoryException re) {
                throw new XmlRpcException(9000, "getPermissionsOfRole roleId [" + roleId + "]");
            } catch (CommunicationException ce) {
                throw new XmlRpcException(2700, "getPermissionsOfRole roleId [" + roleId + "]");
            }

            // The clone keeps the resource's permission list intact for later use. The cast
            // requires pidlist to be an ArrayList.
            List clonePidList = (List) ((ArrayList) pidlist).clone();
            int oldSize = clonePidList.size();
            clonePidList.removeAll(permissions);
            int newSize = clonePidList.size();

            if (oldSize > newSize) {
                String constId = getConstIdOfRole(roleId);

                String resourceConstId = rc.getConstID();
                // A role whose constraint equals the resource's own constraint, or one already
                // collected, is skipped together with its descendant roles, because the continue
                // comes before makeChildrenRoleConst.
                if ((resourceConstId != null && resourceConstId.equals(constId)) || (conSet.contains(constId))) {
                    continue;
                }

                // Adding the id to conSet before the lookup means a constraint missing from the
                // repository is still treated as seen, and is not tried again for this node.
                if ((constId != null) && (constId.length() > 0)) {
                    conSet.add(constId);
                    try {
                        constraintsVec.add(getConstraintInfo(constId));
                    } catch (EmptyResultException e) {
                        logger.debug("_ConstId = " + constId + "가 없네");
                    } catch (RepositoryException re) {
                        throw new XmlRpcException(9000, "getConstraintInfo consid [" + constId + "]");
                    } catch (CommunicationException ce) {
                        throw new XmlRpcException(2700, "getConstraintInfo constId [" + constId + "]");
                    }
                }
                // Descendant roles contribute their constraints as well, even if they hold none of
                // this resource's permissions themselves.
                makeChildrenRoleConst(roleId, conSet, constraintsVec, rc);

            }
        }

    }

    /**
     * Walks the role hierarchy's descendant list of roleId in the order it is returned. Each
     * non-empty constraint id not already in conSet, and different from the resource's own, is
     * added once.
     */
    private void makeChildrenRoleConst(String roleId, Set conSet, Vector constraintsVec, ResourceComplex rc)
            throws RepositoryException, CommunicationException, XmlRpcException {

        RoleHierarchyTable rht = PDEHelper.getRoleHierarchyTable();

        List childrenRoles = rht.getDescendants(roleId);
        int n = childrenRoles.size();
        for (int i = 0; i < n; i++) {
            String childRoleId = (String) childrenRoles.get(i);
            String constId = getConstIdOfRole(childRoleId);
            String resourceConstId = rc.getConstID();
            if ((resourceConstId != null && resourceConstId.equals(constId)) || (conSet.contains(constId))) {
                continue;
            }

            if ((constId != null) && (constId.length() > 0)) {
                conSet.add(constId);
                try {
                    constraintsVec.add(getConstraintInfo(constId));
                } catch (EmptyResultException e) {
                    logger.debug("_ConstId = " + constId + "가 없네");
                } catch (RepositoryException re) {
                    throw new XmlRpcException(9000, "getConstraintInfo consid [" + constId + "]");
                } catch (CommunicationException ce) {
                    throw new XmlRpcException(2700, "getConstraintInfo constId [" + constId + "]");
                }
            }

        }

    }

    /**
     * Only the computed per-role and per-profile results are dropped. Entity tables stay filled,
     * so the next request recomputes from cached entities without repository reads.
     */
    @Override
    public void clearCacheAlgorithm() {
        roleTable.clear();
        dfsProfileTable.clear();
    }

    /**
     * Full reset: every result and entity table is emptied, so the next request reads everything
     * from the repository again.
     */
    @Override
    public void clearCache() {
        logger.info("Cache Clear by AlgorithmA");
        resetRoleCache();
    }

    /**
     * Sizes are logged before and after. Each table is emptied first and then replaced by a new
     * Hashtable, so code still holding an old reference sees an empty table.
     */
    private synchronized void resetRoleCache() {
        logger.debug("########## BEFORE CLEAR CACHE ##########");
        logger.debug("RoleTable : " + roleTable.size());
        logger.debug("DfsProfileTable : " + dfsProfileTable.size());
        logger.debug("PermissionsOfRoleTable : " + permissionsOfRoleTable.size());
        logger.debug("ChildrenOfResourceTable : " + childrenOfResourceTable.size());
        logger.debug("ConstraintInfoTable : " + constraintInfoTable.size());
        logger.debug("ResourceComplexTable : " + resourceComplexTable.size());
        logger.debug("PermissionTable : " + permissionTable.size());
        logger.debug("SelfResourceTreeTable : " + selfResourceTreeTable.size());
        logger.debug("RootResourceIdTable : " + rootResourceIdTable.size());
        logger.debug("ServiceNameTable : " + serviceNameTable.size());
        logger.debug("ActionTypeTable : " + actionTypeTable.size());
        logger.debug("ConstIdOfRoleTable : " + constIdOfRoleTable.size());
        logger.debug("########## BEFORE CLEAR CACHE END ##########");

        roleTable.clear();
        dfsProfileTable.clear();
        permissionsOfRoleTable.clear();
        childrenOfResourceTable.clear();
        constraintInfoTable.clear();
        resourceComplexTable.clear();
        permissionTable.clear();
        selfResourceTreeTable.clear();
        rootResourceIdTable.clear();
        serviceNameTable.clear();
        actionTypeTable.clear();
        constIdOfRoleTable.clear();

        roleTable = new Hashtable();
        dfsProfileTable = new Hashtable();
        permissionsOfRoleTable = new Hashtable();
        childrenOfResourceTable = new Hashtable();
        constraintInfoTable = new Hashtable();
        resourceComplexTable = new Hashtable();
        permissionTable = new Hashtable();
        selfResourceTreeTable = new Hashtable();
        rootResourceIdTable = new Hashtable();
        serviceNameTable = new Hashtable();
        actionTypeTable = new Hashtable();
        constIdOfRoleTable = new Hashtable();

        logger.debug("########## AFTER NEW CLASS CREATION ##########");
        logger.debug("RoleTable : " + roleTable.size());
        logger.debug("DfsProfileTable : " + dfsProfileTable.size());
        logger.debug("PermissionsOfRoleTable : " + permissionsOfRoleTable.size());
        logger.debug("ChildrenOfResourceTable : " + childrenOfResourceTable.size());
        logger.debug("ConstraintInfoTable : " + constraintInfoTable.size());
        logger.debug("ResourceComplexTable : " + resourceComplexTable.size());
        logger.debug("PermissionTable : " + permissionTable.size());
        logger.debug("SelfResourceTreeTable : " + selfResourceTreeTable.size());
        logger.debug("RootResourceIdTable : " + rootResourceIdTable.size());
        logger.debug("ServiceNameTable : " + serviceNameTable.size());
        logger.debug("ActionTypeTable : " + actionTypeTable.size());
        logger.debug("ConstIdOfRoleTable : " + constIdOfRoleTable.size());
        logger.debug("########## AFTER NEW CLASS CREATION END ##########");
    }

    /**
     * The first time an action id is seen, the given vector is stored as it is, with its own slot
     * 3. Later calls build a new vector from slots 0 to 2 plus the supplied merged records and
     * overwrite the entry, so the last role processed determines the final merged list.
     */
    private void collectionResourceForAction(String actionID, Vector actionTypeVec, Vector dfs, Hashtable gatherTable) {
        // KEY : actionID, actionTypeVec, dfsSet

        Vector actionTypeVec2 = new Vector(4);
        if (gatherTable.get(actionID) != null) {
            // actionID가 이미 들어있으면 DFS만 바꿔친다.
            actionTypeVec2.add(actionTypeVec.get(0));
            actionTypeVec2.add(actionTypeVec.get(1));
            actionTypeVec2.add(actionTypeVec.get(2));
            actionTypeVec2.add(dfs);
            gatherTable.put(actionID, actionTypeVec2);
        } else {
            gatherTable.put(actionID, actionTypeVec);
        }
    }

    /**
     * Holds one resource record with allowed actions and constraints kept as sets. Duplicates
     * collapse, and the output order follows HashSet iteration rather than input order.
     */
    public class ResourceInfo {
        private String resourcePath = null;
        private String resourceDesc = null;
        private Set allowActions = new HashSet();
        private Set constraints = new HashSet();
        private Boolean isConst = Boolean.FALSE;

        /**
         * Expects the record layout [path, description, actions, flag, constraints]. The path,
         * description and flag are overwritten, but actions and constraints are added to the
         * existing sets, so repeated calls accumulate a union.
         */
        public void setResourceInfo(Vector rec) {
            resourcePath = (String) rec.get(0);
            resourceDesc = (String) rec.get(1);
            isConst = (Boolean) rec.get(3);
            Vector allowActions = (Vector) rec.get(2);
            Vector constraints = (Vector) rec.get(4);
            if (allowActions != null) this.allowActions.addAll(allowActions);
            if (constraints != null) this.constraints.addAll(constraints);
        }

        /**
         * Rebuilds the same five-slot layout that setResourceInfo reads, so a record can pass
         * through this class and back.
         */
        public Vector getResourceInfo() {
            Vector ret = new Vector(5, 1);
            ret.add(resourcePath);
            ret.add(resourceDesc);
            Vector allowActions = new Vector(4, 2);
            Vector constraints = new Vector(3, 1);
            allowActions.addAll(this.allowActions);
            constraints.addAll(this.constraints);
            ret.add(allowActions);
            ret.add(isConst);
            ret.add(constraints);
            return ret;
        }
    }

    /**
     * valueSet has a fixed 256 slots and cnt is the number used. A call that brings the total of
     * value rows above 256 would index past the array.
     */
    public class ActionTypeInfo {
        private String actionTypeCode;
        private String actionTypeDesc;
        private ArrayList[] valueSet;
        private int cnt;
        private boolean IS_DEEP_DEBUG = false;

        public ActionTypeInfo() {
            actionTypeCode = null;
            actionTypeDesc = null;
            // value set : hardCoding
            valueSet = new ArrayList[256];
            cnt = 0;
        }

        /**
         * Only slots 0 to 2 are read (code, description, value rows); slot 3 and beyond, such as
         * the resource records, are ignored. Each row keeps its first two entries, filled with ""
         * when the row is shorter. Repeated calls append rows, because cnt is never reset.
         */
        public void setActionTypeInfo(Vector rec) {
            Vector values = new Vector(4, 2);
            for (int i = 0; i < rec.size(); i++) {

                if (logger.isDebugEnabled() && IS_DEEP_DEBUG == true) {
                    logger.debug("#devuser# rec.get(" + i + ")->" + rec.get(i));
                }

                switch (i) {
                    case 0:
                        actionTypeCode = (String) rec.get(i);
                        break;
                    case 1:
                        actionTypeDesc = (String) rec.get(i);
                        break;
                    case 2:
                        values = (Vector) rec.get(i);
                        break;
                    default:
                        break;
                }
            }
            for (Iterator val = values.iterator(); val.hasNext();) {
                Vector row = (Vector) val.next();
                valueSet[cnt] = new ArrayList();

                if (logger.isDebugEnabled() && IS_DEEP_DEBUG == true) {
                    logger.debug("#devuser# row->" + row);
                }

                int rowSize = row.size();
                valueSet[cnt].add(rowSize > 0 ? row.get(0) : "");
                valueSet[cnt].add(rowSize > 1 ? row.get(1) : "");

                if (logger.isDebugEnabled() && IS_DEEP_DEBUG == true) {
                    logger.debug("#devuser# valueSet[" + cnt + "]->" + valueSet[cnt]);
                }
                cnt++;
            }
        }

        /**
         * Returns [code, description, rows], with null entries removed from each row. A row of
         * [null, "Read"] comes out as ["Read"].
         */
        public Vector getActionTypeInfo() {

            if (logger.isDebugEnabled() && IS_DEEP_DEBUG == true) {
                logger.debug("#devuser# getActionTypeInfo - Entering");
            }

            Vector ret = new Vector(3, 1);

            if (logger.isDebugEnabled() && IS_DEEP_DEBUG == true) {
                logger.debug("#devuser# actionTypeCode->" + actionTypeCode);
            }

            ret.add(actionTypeCode);
            ret.add(actionTypeDesc);
            Vector values = new Vector(1, 1);
            for (int i = 0; i < cnt; i++) {
                Vector row = new Vector(4, 2);
                Vector value = new Vector(4, 2);
                if (valueSet[i] != null) {
                    row.addAll(valueSet[i]);
                    for (int n = 0; n < row.size(); n++) {
                        if (logger.isDebugEnabled() && IS_DEEP_DEBUG == true) {
                            logger.debug("#devuser# row.get(" + n + ")->" + row.get(n));
                        }
                        if (row.get(n) == null) continue;
                        value.add(row.get(n));
                    }

                    if (logger.isDebugEnabled() && IS_DEEP_DEBUG == true) {
                        logger.debug("#devuser# value->" + value);
                    }
                    values.add(value);
                }
            }
            ret.add(values);

            if (logger.isDebugEnabled() && IS_DEEP_DEBUG == true) {
                logger.debug("#devuser# getActionTypeInfo - Returning");
            }

            return ret;
        }
    }

    /**
     * resInfos maps a resource path to that path's index in resourceInfos, and resourceCnt always
     * equals the list's size. Each path appears once, in first-seen order.
     */
    public class ResourceInfos {
        private Hashtable resInfos = new Hashtable();
        private ArrayList resourceInfos = new ArrayList();
        private int resourceCnt = 0;

        /**
         * A record for a path already present is merged into the stored one: actions and
         * constraints become the union of both, while the description and flag are taken from the
         * new record. For example, a stored {R} plus a new [W] gives {R, W}.
         */
        public boolean addResourceInfo(Vector recInfo1) throws XmlRpcException {
            String recPath = (String) recInfo1.get(0);
            Integer recCnt = (Integer) resInfos.get(recPath);
            if (recCnt != null) {
                // 같은 경로의 기존 정보와 합쳐서 새로 구성한다.
                Vector newRecInfo = new Vector(5, 1);
                ResourceInfo recInfoTmp = (ResourceInfo) resourceInfos.get(recCnt);
                Vector recInfo2 = recInfoTmp.getResourceInfo();
                // Vector equality also compares the order of the action and constraint lists.
                // Records with equal content in a different order therefore go through the merge,
                // which leaves the same sets.
                if (recInfo1.equals(recInfo2)) return true;

                Set allowActionSet = new HashSet();
                Set constraintSet = new HashSet();
                allowActionSet.addAll((Vector) recInfo1.get(2));
                allowActionSet.addAll((Vector) recInfo2.get(2));

                constraintSet.addAll((Vector) recInfo1.get(4));
                constraintSet.addAll((Vector) recInfo2.get(4));

                Vector allowActionVec = new Vector(4, 2);
                Vector constraintVec = new Vector(3, 1);
                allowActionVec.addAll(allowActionSet);
                constraintVec.addAll(constraintSet);

                newRecInfo.add(recInfo1.get(0));
                newRecInfo.add(recInfo1.get(1));
                newRecInfo.add(allowActionVec);
                newRecInfo.add(recInfo1.get(3));
                newRecInfo.add(constraintVec);
                resInfos.put(recPath, recCnt);
                ((ResourceInfo) resourceInfos.get(recCnt)).setResourceInfo(newRecInfo);
            } else {
                ResourceInfo newResourceInfo = new ResourceInfo();
                newResourceInfo.setResourceInfo(recInfo1);
                resourceInfos.add(newResourceInfo);
                // The new record's index is the count before the increment, which is its position
                // in resourceInfos.
                resInfos.put(recPath, new Integer(resourceCnt));
                resourceCnt++;
            }
            return true;
        }

        public Vector getResourceInfos() {
            Vector ret = new Vector(1, 1);
            // Returns null, not an empty vector, when no record was ever added.
            if (resourceCnt == 0) {
                return null;
            }
            for (int i = 0; i < resourceCnt; i++) {
                Vector tmp = ((ResourceInfo) resourceInfos.get(i)).getResourceInfo();
                if (tmp != null) ret.add(tmp);
            }
            return ret;

        }
    }

    /**
     * Per action id, this keeps the merged resource records (ResourceInfos) and the action-type
     * description (ActionTypeInfo). actionIDs lists every id that has been added.
     */
    public class RoleInfo {
        private Set actionIDs;
        private Hashtable actionInfos = new Hashtable();
        private Hashtable actionTypeInfos = new Hashtable();

        public RoleInfo() {
            actionIDs = new HashSet();
        }

        /**
         * Empties the object in place. Vectors already handed out by the getters are separate
         * copies and are unaffected.
         */
        public void clear() {
            actionInfos.clear();
            actionTypeInfos.clear();
            actionIDs.clear();
        }

        // RECORD 집어 넣어보기
        public void addActionInfo(String actionID, Vector actionTypeVec, Vector dfsSet) throws XmlRpcException {
            // Records are merged into the action's existing ResourceInfos by path. The action-type
            // info is stored only on the first add for an id; later actionTypeVec arguments for
            // that id are ignored.
            ResourceInfos resourceInfos = (ResourceInfos) actionInfos.get(actionID);
            ActionTypeInfo actionTypeInfo = (ActionTypeInfo) actionTypeInfos.get(actionID);

            if (resourceInfos == null) resourceInfos = new ResourceInfos();
            for (Iterator dfs = dfsSet.iterator(); dfs.hasNext();) {
                Vector tmp = (Vector) dfs.next();
                resourceInfos.addResourceInfo(tmp);
            }

            if (actionTypeInfo == null) {
                actionTypeInfo = new ActionTypeInfo();
                actionTypeInfo.setActionTypeInfo(actionTypeVec);
                actionTypeInfos.put(actionID, actionTypeInfo);
            }

            actionInfos.put(actionID, resourceInfos);
            actionIDs.add(actionID);
        }

        // actionID 를 주고 actionInfo를 얻는다
        public Vector getActionInfo(String actionID) {
            // Returns a newly built vector of records, or null when the action id is unknown.
            ResourceInfos resourceInfos = (ResourceInfos) actionInfos.get(actionID);
            if (resourceInfos != null) {
                return resourceInfos.getResourceInfos();
            }
            return null;
        }

        public Vector getActionTypeInfo(String actionID) {
            ActionTypeInfo actionTypeInfo = (ActionTypeInfo) actionTypeInfos.get(actionID);
            if (actionTypeInfo != null) {
                return actionTypeInfo.getActionTypeInfo();
            }
            return null;
        }

        public Set getActionIDs() {
            // Returns the internal set itself, so changes made through it are changes to this
            // RoleInfo.
            return actionIDs;
        }

        /**
         * Concatenates the records of every action id in Hashtable enumeration order. The same
         * path can appear once for each action id that reaches it.
         */
        public Vector getActionInfo() {
            Vector ret = new Vector(1, 1);
            for (Enumeration e = actionInfos.elements(); e.hasMoreElements();) {
                ResourceInfos resourceInfos = (ResourceInfos) e.nextElement();
                ret.addAll(resourceInfos.getResourceInfos());
            }
            return ret;
        }
    }

}
