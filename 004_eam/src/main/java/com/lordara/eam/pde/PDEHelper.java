package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.ErrorCode;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.base.QueryEngine;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.rbac.Attributes;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * PDE module의 role, 권한 정보에 접근하기 위한 helper 클래스.
 */
public class PDEHelper {

	private static Logger logger = Logger.getLogger(PDEHelper.class);
	
	/**
	 * 사용자의 effective role (실질적으로 가지고 있는 역할) 을 얻어온다.
	 * (promoted + directly assigned + derived 한 모든 role 을 얻어온다.)
	 * 
	 * @param userid
	 *            사용자의 ID
	 * @return 사용자의 모든 roleid 를 가진 Set 을 반환
	 * @throws RepositoryException
	 * @throws CommunicationException
	 */
	public static Set getAllEffectiveRoles(String userid)
			throws RepositoryException, CommunicationException {
		// promoted roles
		Set promotedRole = getPromotedRoles(userid);

		// directly assigned roles
		List directlyAssignedRoleList = null;
		try {
			directlyAssignedRoleList = getRolesOfIdentity(userid).getRoleID();
		} catch (EmptyResultException ere) {
			if (!isExistUser(userid)) {
				throw new EmptyResultException(
						2603, ErrorCode
								.getDescription(2603));
			} else {
				directlyAssignedRoleList = new ArrayList(1);
			}
		}

		// basic roles
		Set basicRoles = new HashSet();
		basicRoles.addAll(promotedRole);
		basicRoles.addAll(directlyAssignedRoleList);

		// all effective roles
		Set derivedRoles = new HashSet();
		RoleHierarchyTable rht = getRoleHierarchyTable();
		Iterator i = basicRoles.iterator();
		while (i.hasNext()) {
			String roleid = (String) i.next();
			derivedRoles.addAll(rht.getDescendants(roleid));
		}

		return derivedRoles;
	}

	/**
	 * 사용자에게 directly assigned 된 role 을 얻어온다. role 리스트 계산에 hierarchy 를
	 * 고려하지 않는다. (ex. manager 가 user role 은 가지지 않는다.) 즉, 순수하게
	 * rolesofidentity 에서 얻을 수 있는 결과를 그대로 주는 것. 존재하지 않는 사용자이면
	 * EmptyResultException 을 throw 한다.
	 * 
	 * @param userid
	 * @return 직접 부여된 roleid 들의 Set
	 * @throws RepositoryException
	 * @throws CommunicationException
	 */
	public static Set getDirectlyAssignedRoles(String userid)
			throws RepositoryException, CommunicationException {
		// directly assigned roles
		List directlyAssignedRoleList = null;
		try {
			directlyAssignedRoleList = getRolesOfIdentity(userid).getRoleID();
		} catch (EmptyResultException ere) {
			if (!isExistUser(userid)) {
				throw new EmptyResultException(
						2603, ErrorCode
								.getDescription(2603));
			} else {
				directlyAssignedRoleList = new ArrayList(1);
			}
		}

		// basic roles
		Set basicRoles = new HashSet();
		basicRoles.addAll(directlyAssignedRoleList);

		return basicRoles;
	}

	/**
	 * 사용자에게 directly assigned 된 role 에 대한 파생 관계에 있는 role 을 얻어온다.
	 * (directly assigned 된 role 자신은 제외)
	 * 
	 * @param userid
	 * @return directly assigned 된 role 자신을 제외한 나머지 파생 관계에 있는 role 들
	 * @throws RepositoryException
	 * @throws CommunicationException
	 */
	public static Set getDerivedDirectlyAssignedRoles(String userid)
			throws RepositoryException, CommunicationException {
		// directly assigned roles
		Set directlyAssignedRole = getDirectlyAssignedRoles(userid);

		// all effective roles
		Set derivedRoles = new HashSet();
		RoleHierarchyTable rht = getRoleHierarchyTable();
		Iterator i = directlyAssignedRole.iterator();
		while (i.hasNext()) {
			String roleid = (String) i.next();
			List dList = rht.getDescendantsWithoutMe(roleid);
			derivedRoles.addAll(dList);
		}

		return derivedRoles;
	}

	/**
	 * valuation을 통해 role 이 부여된 role 리스트를 얻어온다. (valuation을 받지 않은 사용자는
	 * 빈 Set 을, 존재하지 않는 사용자는 EmptyResultException 을 throw) (파생관계는 고려되지 않는다.)
	 * 
	 * @param userid
	 *            대상 사용자의 ID
	 * @return 이 사용자에게 promoted된 모든 role의 아이디를 가진 Set 을 반환
	 * @throws RepositoryException
	 * @throws CommunicationException
	 */
	public static Set getPromotedRoles(String userid)
			throws RepositoryException, CommunicationException {
		AttributesOfIdentity aoi = null;
		try {
			aoi = getAttributesOfIdentity(userid);
		} catch (EmptyResultException ere) {
			if (!isExistUser(userid)) {
				throw new EmptyResultException(
						2603, ErrorCode
								.getDescription(2603));
			} else {
				return new HashSet(1);
			}
		}
		List avList = aoi.getAttributeValues();
		List promotedRoles = new LinkedList();
		Roles roles = getRoles();
		Set promoteRoles = new HashSet();
		promoteRoles.addAll(roles.getRoleidsByValuation(new Attributes(avList)));
		return promoteRoles;
	}

	/**
	 * 사용자에게 promoted 된 role 의 파생 관계에 있는 role 을 얻어온다. role 의 계산에서
	 * hierarchy 를 고려하며, promoted 된 role 자신은 제외한다.
	 * 
	 * @param userid
	 * @return 주어진 userid 에 대해 promoted 된 role 의 파생 관계에 있는 roleid Set
	 * @throws RepositoryException
	 * @throws CommunicationException
	 */
	public static Set getDerivedPromotedRoles(String userid)
			throws RepositoryException, CommunicationException {
		// promoted roles
		Set promotedRole = getPromotedRoles(userid);

		// all effective roles
		Set derivedRoles = new HashSet();
		RoleHierarchyTable rht = getRoleHierarchyTable();
		Iterator i = promotedRole.iterator();
		while (i.hasNext()) {
			String roleid = (String) i.next();
			derivedRoles.addAll(rht.getDescendantsWithoutMe(roleid));
		}

		return derivedRoles;
	}

	/**
	 * Role 들을 얻어온다.
	 * 
	 * @return 정의된 PDE 상의 Role 들
	 * @throws RepositoryException
	 * @throws CommunicationException
	 */
	public static Roles getRoles() throws RepositoryException,
			CommunicationException {
		return (Roles) PDEEntityGetter.ROLES.get(null);
	}

	/**
	 * 해당 유저에 대한 AttributesOfIdentity 를 얻어온다.
	 * 
	 * @param userid
	 *            유저 아이디
	 * @return 사용자 ID 에 대한 AttributesOfIdentity
	 * @throws RepositoryException
	 * @throws CommunicationException
	 */
	public static AttributesOfIdentity getAttributesOfIdentity(String userid)
			throws RepositoryException, CommunicationException {
		return (AttributesOfIdentity) PDEEntityGetter.ATTRIBUTES_OF_IDENTITY
				.get(new EntityKey(userid));
	}

	/**
	 * Role Hierarchy Table 을 얻어온다.
	 * 
	 * @return Role Hierarchy Table
	 * @throws RepositoryException
	 * @throws CommunicationException
	 */
	public static RoleHierarchyTable getRoleHierarchyTable()
			throws RepositoryException, CommunicationException {
		return (RoleHierarchyTable) PDEEntityGetter.ROLE_HIERARCHY_TABLE
				.get(null);
	}

	/**
	 * 해당 사용자 에게 직접 할당된 역할들을 얻어온다.
	 * 
	 * @param userid
	 *            유저 아이디
	 * @return 해당 사용자에게 직접 부여된 role 들의 식별 값을 담은 RolesOfIdentity
	 * @throws RepositoryException
	 * @throws CommunicationException
	 */
	public static RolesOfIdentity getRolesOfIdentity(String userid)
			throws RepositoryException, CommunicationException {
		return (RolesOfIdentity) PDEEntityGetter.ROLES_OF_IDENTITY
				.get(new EntityKey(userid));
	}

	/**
	 * 해당하는 role 에 대한 정보를 얻어온다.
	 * 
	 * @param roleid
	 * @return 해당 role id 에 대한 Role
	 * @throws RepositoryException
	 * @throws CommunicationException
	 */
	public static Role getRole(String roleid) throws RepositoryException,
			CommunicationException {
		Roles roles = (Roles) PDEEntityGetter.ROLES.get(null);
		return roles.getRole(roleid);
	}

	/**
	 * 해당 어플리케이션 에 대한 정보를 얻어온다.
	 * 
	 * @return 해당 application 에 대한 정보를 반환
	 * @throws RepositoryException
	 * @throws CommunicationException
	 */
	public static Application getApplication() throws RepositoryException,
			CommunicationException {
		Application application = (Application) PDEEntityGetter.APPLICATION
				.get(null);
		return application;
	}

	/**
	 * 사용자를 역할에서 제외한다. (directly assigned 상태 체크)
	 * 
	 * @param rolename
	 * @param userid
	 * @return 쿼리 결과를 담은 Vector
	 * @throws RepositoryException
	 * @throws CommunicationException
	 * @throws XmlRpcException
	 */
	public static Vector deAssignUser(String rolename, String userid)
			throws RepositoryException, CommunicationException,
			XmlRpcException {
		Role role = null;
		try {
			role = ((Roles) PDEEntityGetter.ROLES.get(null))
					.getRoleByRoleName(rolename);
		} catch (EmptyResultException ex) {
			throw new XmlRpcException(2602, ErrorCode
					.getDescription(2602));
		}
		String roleid = role.getRoleId();

		// 해당 유저가 해당 role 을 가지고 있는지 확인한다.
		Set roleSet = getDirectlyAssignedRoles(userid);
		if (!roleSet.contains(roleid)) {
			throw new XmlRpcException(2604,
					ErrorCode.getDescription(2604));
		}

		// 실제로 제외하는 부분.
		ParameterVector pv = new ParameterVector();
		pv.add(roleid);
		pv.add(userid);
		QueryEngine qe = QueryEngine.getInstance();
		return qe.querySingleRM("DEASSIGN_USER", pv);
	}

	/**
	 * 역할에 사용자를 추가한다.
	 * 1. promoted role 이거나 2. 이미 directly assigned 된 경우 3. 상하 계층의 role 을
	 * 이미 가지고 있는 경우는 익셉션 throw
	 * 
	 * @param rolename
	 * @param userid
	 * @return 쿼리 결과를 담은 Vector
	 * @throws RepositoryException
	 * @throws CommunicationException
	 * @throws XmlRpcException
	 */
	public static Vector assignUser(String rolename, String userid)
			throws RepositoryException, CommunicationException,
			XmlRpcException {
		Role role = null;
		try {
			role = ((Roles) PDEEntityGetter.ROLES.get(null))
					.getRoleByRoleName(rolename);
		} catch (EmptyResultException ex) {
			throw new XmlRpcException(2602, ErrorCode
					.getDescription(2602));
		}
		String roleid = role.getRoleId();

		// promoted role check
		Set promotedRoleSet = getPromotedRoles(userid);
		if (promotedRoleSet.contains(roleid)) {
			throw new XmlRpcException(2605,
					ErrorCode.getDescription(2605));
		}

		// 이미 부여되었는지 체크
		Set directRoleSet = getDirectlyAssignedRoles(userid);
		if (directRoleSet.contains(roleid)) {
			throw new XmlRpcException(2601, ErrorCode
					.getDescription(2601));
		}

		// 상하 계층 관계 검사
		Set roleSet = getAllEffectiveRoles(userid);
		RoleHierarchyTable rht = getRoleHierarchyTable();
		// Get ancestor roles and check whether these role is direct or promoted role assigned.
		List ancestorRoles = rht.getAncestorsWithoutMe(roleid);
		int n = ancestorRoles.size();
		for (int i = 0; i < n; i++) {
			String ancestorRoleId = (String) ancestorRoles.get(i);
			if (roleSet.contains(ancestorRoleId)) {
				throw new XmlRpcException(2600,
						ErrorCode
								.getDescription(2600));
			}
		}
		// Get descendant roles and check whether these roles are direct or promoted role assigned.
		List descendantRoles = rht.getDescendantsWithoutMe(roleid);
		int n1 = descendantRoles.size();
		for (int i = 0; i < n1; i++) {
			String descendantRoleId = (String) descendantRoles.get(i);
			if (roleSet.contains(descendantRoleId)) {
				throw new XmlRpcException(2600,
						ErrorCode
								.getDescription(2600));
			}
		}

		// 실제로 추가하는 부분 :)
		ParameterVector pv = new ParameterVector();
		pv.add(roleid);
		pv.add(userid);
		QueryEngine qe = QueryEngine.getInstance();
		return qe.querySingleRM("ASSIGN_USER", pv);
	}

	/**
	 * 유저가 시스템에 uid 로 등록되어 있는지 체크
	 * 
	 * @param userid
	 * @return 없는 유저이면, false 를 반환
	 * @throws RepositoryException
	 * @throws CommunicationException
	 */
	private static boolean isExistUser(String userid)
			throws RepositoryException, CommunicationException {
		try {
			ParameterVector pv = new ParameterVector();
			pv.add(userid);
			QueryEngine qe = QueryEngine.getInstance();
			Vector vec = qe.querySingleRM("IS_EXIST_USER", pv);
			String str = (String) ParameterVector.unpackSingleElementTable(vec)
					.toString();
			if (!str.equals(userid))
				return false;
		} catch (EmptyResultException ex) {
			return false;
		}
		return true;
	}
	
	private static final String ACTION_DELIMITER = ":";
	
	/**
	 * 컨텍스트별 actionList 를 가져오는 메서드
	 * 
	 * @param contextId 컨텍스트 ID
	 * @return Vector[] { actionCode, actionName }
	 * @throws RepositoryException repository 에러
	 * @throws CommunicationException 통신 에러
	 */
	public static Vector getActionListForContext(String contextId)
			throws RepositoryException, CommunicationException {
		Vector ret = new Vector();
		ParameterVector pv = new ParameterVector();
		Vector retValue;
		Vector subValue;

		pv.add(contextId);
		retValue = QueryEngine.getInstance().queryAnyRM(
				"GET_CONTEXT_ACTION_LIST", pv);
		subValue = (Vector) retValue.elementAt(0);
		String actionSet = (String) subValue.elementAt(0);
		String actionSetName = (String) subValue.elementAt(1);
		StringTokenizer tokenCode = new StringTokenizer(actionSet,
				ACTION_DELIMITER);
		StringTokenizer tokenName = new StringTokenizer(actionSetName,
				ACTION_DELIMITER);
		while (tokenCode.hasMoreTokens()) {
			Vector tempVec = new Vector();
			String tempCode = tokenCode.nextToken();
			// 이름이 부족하면 코드를 이름으로 사용
			String tempName = (tokenName.hasMoreTokens()) ? tokenName
					.nextToken() : tempCode;
			tempVec.addElement(tempCode);
			tempVec.addElement(tempName);
			ret.addElement(tempVec);
		}
		return ret;
	}

	/**
	 * 전체 권한 메뉴 리스트 검색
	 * 
	 * @param contextId 컨텍스트 ID
	 * @param userId 사용자ID
	 * @param roles 롤 리스트
	 * @param searchPath 최상위 contianer ID
	 * @param searchLevel 검색 depth
	 * @return 롤에 의해 혹은 사용자에게 부여된 메뉴리스트 결과 vector
	 * @throws RepositoryException repository 에러
	 * @throws CommunicationException 통신 에러
	 */
	public static Vector getAuthorityMenuList (String contextId, String userId, 
			Vector roles, String searchPath, int searchLevel) 
	throws CommunicationException, RepositoryException {
		Vector ret = new Vector();
		ParameterVector pv = new ParameterVector();
		pv.add(contextId);
		pv.add(searchPath);
		pv.add(""+searchLevel);
		pv.add(userId);
		pv.add(roles);
		ret = QueryEngine.getInstance().queryAnyRM("GET_AUTHORITY_MENULIST_BY_ALL",pv);
		return ret;
	}
	
	/**
	 * 권한 메뉴 리스트 검색 (by Role)
	 * 
	 * @param contextId 컨텍스트 ID
	 * @param roles 롤 리스트
	 * @param searchPath 최상위 contianer ID
	 * @param searchLevel 검색 depth
	 * @return 롤에 의해 권한이 부여된 메뉴리스트 결과 vector
	 * @throws RepositoryException repository 에러
	 * @throws CommunicationException 통신 에러
	 */
	public static Vector getAuthorityMenuListByRole (String contextId, Vector roles,
			String searchPath, int searchLevel) 
	throws CommunicationException, RepositoryException {
		Vector ret = new Vector();
		ParameterVector pv = new ParameterVector();
		pv.add(contextId);
		pv.add(searchPath);
		pv.add(""+searchLevel);
		pv.add(roles);
		ret = QueryEngine.getInstance().queryAnyRM("GET_AUTHORITY_MENULIST_BY_ROLE",pv);
		return ret;
	}
	
	/**
	 * 권한 메뉴 리스트 검색 (by User)
	 * 
	 * @param contextId 컨텍스트 ID
	 * @param userId 사용자ID
	 * @param searchPath 최상위 container ID
	 * @param searchLevel 검색 depth
	 * @return 사용자에 의해 권한이 부여된 메뉴리스트 결과 vector
	 * @throws CommunicationException 통신 에러
	 * @throws RepositoryException repository 에러
	 */
	public static Vector getAuthorityMenuListByUser (String contextId, String userId, 
			String searchPath, int searchLevel) 
	throws CommunicationException, RepositoryException {
		Vector ret = new Vector();
		ParameterVector pv = new ParameterVector();
		pv.add(contextId);
		pv.add(searchPath);
		pv.add(""+searchLevel);
		pv.add(userId);
		ret = QueryEngine.getInstance().queryAnyRM("GET_AUTHORITY_MENULIST_BY_USER",pv);
		return ret;
	}
	
	/**
	 * 전체 권한 메뉴 리스트 검색 (Light)
	 * 
	 * @param contextId 컨텍스트 ID
	 * @param userId 사용자ID
	 * @param roles 롤 리스트
	 * @param searchPath 최상위 contianer ID
	 * @param searchLevel 검색 depth
	 * @return 롤에 의해 혹은 사용자에게 부여된 메뉴리스트 결과 vector
	 * @throws CommunicationException 통신 에러
	 * @throws RepositoryException repository 에러
	 */
	public static Vector getLightAuthorityMenuList (String contextId, String userId, 
			Vector roles, String searchPath, int searchLevel) 
	throws CommunicationException, RepositoryException
	{
		Vector ret = new Vector();
		ParameterVector pv = new ParameterVector();
		pv.add(contextId);
		pv.add(searchPath);
		pv.add(""+searchLevel);
		pv.add(userId);
		pv.add(roles);
		ret = QueryEngine.getInstance().queryAnyRM("GET_LIGHT_AUTHORITY_MENULIST_BY_ALL",pv);
		return ret;
	}
	
	/**
	 * 권한 메뉴 리스트 검색 (Light by Role)
	 * 
	 * @param contextId 컨텍스트 ID
	 * @param roles 롤 리스트
	 * @param searchPath 최상위 contianer ID
	 * @param searchLevel 검색 depth
	 * @return 롤에 의해 권한이 부여된 메뉴리스트 결과 vector
	 * @throws CommunicationException 통신 에러
	 * @throws RepositoryException repository 에러
	 */
	public static Vector getLightAuthorityMenuListByRole (String contextId, Vector roles,
			String searchPath, int searchLevel) 
	throws CommunicationException, RepositoryException {
		Vector ret = new Vector();
		ParameterVector pv = new ParameterVector();
		pv.add(contextId);
		pv.add(searchPath);
		pv.add(""+searchLevel);
		pv.add(roles);
		ret = QueryEngine.getInstance().queryAnyRM("GET_LIGHT_AUTHORITY_MENULIST_BY_ROLE",pv);
		return ret;
	}
	
	/**
	 * 권한 메뉴 리스트 검색 (Light by User)
	 * 
	 * @param contextId 컨텍스트 ID
	 * @param userId 사용자ID
	 * @param searchPath 최상위 container ID
	 * @param searchLevel 검색 depth
	 * @return 사용자에 의해 권한이 부여된 메뉴리스트 결과 vector
	 * @throws CommunicationException 통신 에러
	 * @throws RepositoryException repository 에러
	 */
	public static Vector getLightAuthorityMenuListByUser (String contextId, String userId, 
			String searchPath, int searchLevel) 
	throws CommunicationException, RepositoryException {
		Vector ret = new Vector();
		ParameterVector pv = new ParameterVector();
		pv.add(contextId);
		pv.add(searchPath);
		pv.add(""+searchLevel);
		pv.add(userId);
		ret = QueryEngine.getInstance().queryAnyRM("GET_LIGHT_AUTHORITY_MENULIST_BY_USER",pv);
		return ret;
	}
	
	/**
	 * 현재 container 의 모든 하위 컨텍스트에 대한 권한을 가져오는 메서드
	 * @param userId user id 
	 * @param containerId 최상위 contianer ID
	 * @return 사용자에 의해 권한이 부여된 컨텍스트 리스트 결과 vector
	 * @throws XmlRpcException 조회 에러
	 */
	public static Vector getContextListAuthority(String userId, String containerId) throws XmlRpcException
	{
		Vector ret = new Vector();
		ParameterVector pv = new ParameterVector();
		pv.add(userId);
		pv.add(containerId);
		ret = QueryEngine.getInstance().queryAnyRM("GET_CONTEXT_LIST_AUTHORITY",pv);
		return ret;
	}
	
	/**
	 * menuList 의 menuidx 에 대한 권한을 가져오는 메서드
	 * @param userId user id 
	 * @param contextId 컨텍스트 ID
	 * @param menuList
	 * @return 사용자에 의해 권한이 부여된 메뉴리스트 결과 vector
	 * @throws XmlRpcException 조회 에러
	 */
	public static Vector getMenuListAuthority(String userId, String contextId, Vector menuList) throws XmlRpcException
	{
		Vector ret = new Vector();
		ParameterVector pv = new ParameterVector();
		pv.add(userId);
		pv.add(contextId);
		pv.add(menuList);
		ret = QueryEngine.getInstance().queryAnyRM("GET_MENU_LIST_AUTHORITY",pv);
		return ret;
	}
}
