package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.RepositoryException;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *
 * 요청한 사용자의 유효 role 들을 모아 process 에 넘기는 결정 알고리즘의 기반 클래스.
 * 알고리즘은 nexess.xml Global/PDE/DecisionAlgorithm 의 name 으로 만든다.
 *
 */
public abstract class DecisionAlgorithm {

    private static Logger logger = Logger.getLogger(DecisionAlgorithm.class);

    /**
     * Default constructor.
     */
    public DecisionAlgorithm() {}

    /**
     * 익명 요청이면 익명 role 을, 아니면 사용자의 모든 유효 role 과 기본 role 을 roles 에 더해
     * process 를 호출한다. role 을 구하지 못하면 FAILED_TO_DECIDE.
     * @param req 요청
     * @param roles SE 가 보낸 추가 role 들
     */
    public Decision decide(Request req, Set roles) {
        Set roiSet = new HashSet(roles);
        try {
            if (req.isAnonymous()) {
                roiSet.addAll(RolesOfIdentity.getAnonymousRolesOfIdentity().getRoleID());
            } else {
                // 사용자의 유효 role 들을 모은다
                roiSet.addAll(PDEHelper.getAllEffectiveRoles(req.getUserID()));
                // 기본 role id 도 함께 포함
                roiSet.addAll(RolesOfIdentity.getAnonymousRolesOfIdentity().getRoleID());
            }
        } catch (RepositoryException re) {
            logger.debug("getAllEffectiveRoles : " + req + " : " + re);
            return Decision.FAILED_TO_DECIDE;
        } catch (CommunicationException ce) {
            logger.error("getAllEffectiveRoles : " + req, ce);
            return Decision.FAILED_TO_DECIDE;
        } catch (RuntimeException e) {
            logger.error("getAllEffectiveRoles : " + req, e);
            return Decision.FAILED_TO_DECIDE;
        }
        return process(req, roiSet);
    }

    public abstract Decision process(Request req, Set roiSet);

    public abstract void reset() throws CommunicationException, RepositoryException;

    public abstract void clearAllCache();
}
