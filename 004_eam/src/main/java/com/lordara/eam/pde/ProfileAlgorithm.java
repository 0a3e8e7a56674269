package com.lordara.eam.pde;

import com.lordara.eam.auditmanager.Audit;
import com.lordara.eam.auditmanager.EventType;
import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *
 * 사용자의 유효 role 들을 모아 process 에 넘기는 프로파일 알고리즘의 기반 클래스.
 *
 */

public abstract class ProfileAlgorithm {
    
    private static Logger logger = Logger.getLogger(ProfileAlgorithm.class);
    
    public static final int REPOSITORY_ERROR = 2000;

    public static final int COMMUNICATION_ERROR = 2001;

    /**
     * Default constructor.
     */
    public ProfileAlgorithm() {}

    /**
     * uid 의 모든 유효 role 을 roles 에 더한 뒤 process 를 호출한다.
     * 사용자에게 role 이 없으면 빈 Vector 를 리턴한다.
     * @param uid 유저의 id
     * @param csid service id
     * @param roles role 들을 모을 Set
     */
    public Vector getProfile(String uid, String csid, Set roles) throws XmlRpcException {
        
        try {
            // 사용자의 유효 role 들을 모은다
            roles.addAll(PDEHelper.getAllEffectiveRoles(uid));
            // 기본 role id 도 함께 포함
            roles.add("111111111111111111");

        } catch (EmptyResultException ere) {
            logger.debug(uid + " have not role");
            return new Vector();
        } catch (RepositoryException re) {
            logger.error("getAllEffectiveRoles : userid : " + uid, re);
            throw new XmlRpcException(9000, "completeRole");
        } catch (CommunicationException ce) {
            throw new XmlRpcException(2700, "completeRole");
        }
        
        return process(uid, csid, roles);
    }
    
    
    public Vector getProfile(String uid, String csid, Set roles, String searchPath, int searchLevel) throws XmlRpcException {
        
        try {
            // 사용자의 유효 role 들을 모은다
            roles.addAll(PDEHelper.getAllEffectiveRoles(uid));
            // 기본 role id 도 함께 포함
            roles.add("111111111111111111");

        } catch (EmptyResultException ere) {
            logger.debug(uid + " have not role");
            return new Vector();
        } catch (RepositoryException re) {
            logger.error("getAllEffectiveRoles : userid : " + uid, re);
            throw new XmlRpcException(9000, "completeRole");
        } catch (CommunicationException ce) {
            throw new XmlRpcException(2700, "completeRole");
        }
        
        return process(uid, csid, roles, searchPath, searchLevel);
    }
    
    public abstract Vector process(String uid, String csid, Set roles) throws XmlRpcException ;

    public abstract Vector process(String uid, String csid, Set roles, String searchPath, int searchLevel) throws XmlRpcException ;
    
    public abstract void clearCacheAlgorithm();
    
    public abstract void clearCache();
    
    
    protected void fillAuthorizationLog(String userid, String result, String serviceName, String roles, String description) {
        Vector auditMsg = new Vector();

        auditMsg.add(userid); // 사용자 ID
        auditMsg.add("intranet"); // 서비스 그룹명
        auditMsg.add("C/S"); // 접속 구분
        auditMsg.add(serviceName);
        auditMsg.add(roles);
        auditMsg.add(result); // 처리 결과 구분
        auditMsg.add(description); // 상세처리 결과
        

        if (result.equals("SUCCESS")) {
            Audit.info(EventType.AUTHORIZATION, auditMsg);
        } else {
            Audit.error(EventType.AUTHORIZATION, auditMsg);
        }
        
    }
}
