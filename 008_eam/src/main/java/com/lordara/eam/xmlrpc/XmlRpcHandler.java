package com.lordara.eam.xmlrpc;

import java.util.Vector;

/**
 * 모든 LIST 컴포넌트는 이 인터페이스를 구현해야 한다.
 */
public interface XmlRpcHandler {
    
    /**
     * @param methodName 메소드 명
     * @param params 메소드가 필요로하는 인자들, 순서를 지킬것.
     * @return 메소드를 실행한 결과값. primitive type (객체가 아닌 값), null 또는 결과를 담은 Map 객체.
     * @throws Exception 에러 발생시.
     */
    public Object execute(String methodName, Vector params) throws Exception;
}
