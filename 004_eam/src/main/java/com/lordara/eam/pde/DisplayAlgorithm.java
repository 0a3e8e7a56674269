/*
 * Base for algorithms that work out which contexts and menus a user may see. getDisplay and
 * getLightDisplay collect roles through getRoles and pass them, with search path and level, to the
 * abstract process or lightProcess. The two-argument forms use PDE.PATH_DELIMITER and level -1.
 * Repository failures become XmlRpcException codes, and subclasses can record outcomes through
 * fillAuthorizationLog.
 */
package com.lordara.eam.pde;

import com.lordara.eam.auditmanager.Audit;
import com.lordara.eam.auditmanager.EventType;
import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *
 * 사용자의 유효 role 들을 모아 메뉴 권한(process)을 구하는 표시 알고리즘의 기반 클래스.
 * 알고리즘은 nexess.xml Global/PDE/DisplayAlgorithm 의 name 으로 만든다.
 *
 */
public abstract class DisplayAlgorithm {

    private static Logger logger = Logger.getLogger(DisplayAlgorithm.class);

    /**
     * Default constructor.
     */
    public DisplayAlgorithm() {}

    public Vector getDisplay(String contextId, String userId) throws XmlRpcException {
        return getDisplay(contextId, userId, PDE.PATH_DELIMITER, -1);
    }

    /**
     * userId 의 모든 유효 role 과 기본 role 로 process 를 호출한다.
     * 사용자에게 role 이 없으면 빈 Vector 를 리턴한다.
     */
    public Vector getDisplay(String contextId, String userId, String searchPath, int searchLevel)
            throws XmlRpcException {
        Set roles = getRoles(userId);
        if (roles == null) {
            return new Vector();
        }
        return process(contextId, userId, roles, searchPath, searchLevel);
    }

    public Vector getLightDisplay(String contextId, String userId) throws XmlRpcException {
        return getLightDisplay(contextId, userId, PDE.PATH_DELIMITER, -1);
    }

    public Vector getLightDisplay(String contextId, String userId, String searchPath, int searchLevel)
            throws XmlRpcException {
        Set roles = getRoles(userId);
        if (roles == null) {
            return new Vector();
        }
        return lightProcess(contextId, userId, roles, searchPath, searchLevel);
    }

    /**
     * EmptyResultException is caught first and gives null. Other repository errors are logged and
     * become XmlRpcException 9000; communication errors become 2700 without logging. The fixed
     * role id is added only when the role lookup succeeded.
     */
    private Set getRoles(String userId) throws XmlRpcException {
        Set roles = new HashSet();
        try {
            // 사용자의 유효 role 들을 모은다
            roles.addAll(PDEHelper.getAllEffectiveRoles(userId));
            // 기본 role id 도 함께 포함
            roles.add("111111111111111111");
        } catch (EmptyResultException ere) {
            logger.debug(userId + " have not role");
            return null;
        } catch (RepositoryException re) {
            logger.error("getAllEffectiveRoles : userid : " + userId, re);
            throw new XmlRpcException(9000, "completeRole");
        } catch (CommunicationException ce) {
            throw new XmlRpcException(2700, "completeRole");
        }
        return roles;
    }

    public abstract Vector process(String contextId, String userId, Set roles, String searchPath,
            int searchLevel) throws XmlRpcException;

    public abstract Vector lightProcess(String contextId, String userId, Set roles, String searchPath,
            int searchLevel) throws XmlRpcException;

    public abstract Vector getContextListAuthority(String userId, String containerId) throws XmlRpcException;

    public abstract Vector getMenuListAuthority(String userId, String contextId, Vector menuList)
            throws XmlRpcException;

    public abstract void clearCache();

    protected void fillAuthorizationLog(String userid, String result, String contextId, String target,
            String description) {
        // The order of the adds fixes each field's position in the audit message, so inserting or
        // moving one shifts every later field.
        Vector auditMsg = new Vector();

        auditMsg.add(userid); // 사용자 ID
        auditMsg.add("intranet"); // 서비스 그룹명
        auditMsg.add("C/S"); // 접속 구분
        auditMsg.add(contextId);
        auditMsg.add(target);
        auditMsg.add(result); // 처리 결과 구분
        auditMsg.add(description); // 상세처리 결과

        // Only the exact string SUCCESS is logged as info; any other result, including a different
        // case, goes to Audit.error. A null result throws NullPointerException here.
        if (result.equals("SUCCESS")) {
            Audit.info(EventType.AUTHORIZATION, auditMsg);
        } else {
            Audit.error(EventType.AUTHORIZATION, auditMsg);
        }
    }
}
