/*
 * Represents a policy decision as an SE code and a TOA value for SmartEnforcer. Most decisions are
 * shared constants. getInstance keeps one instance per required level, and FixedAlgorithm builds
 * one per rule. Because instances are shared, per-request state lives in a ThreadLocal: call
 * setRequest, then read getSeErrorCode and getSeTOA on the same thread. Decisions flagged
 * redirectAnonymous turn into PDE_REDIRECT for anonymous requests.
 */
package com.lordara.eam.pde;

import com.lordara.eam.smartenforcer.SECode;

import java.util.HashMap;
import java.util.Map;

/**
 * 정책 결정 결과. SmartEnforcer 에 돌려줄 코드(SECode)와 TOA 를 준다.
 * <p>
 * 결정은 공유되는 상수이므로 요청은 {@link #setRequest(Request)} 를 부른 스레드에 둔다.
 * 익명 요청이면 권한 없음/결정 실패/인증 수준 부족이 로그인 요구(1400)가 된다.
 */
public class Decision {
    /**
     * The booleans are error and redirectAnonymous. Among these constants, only NO_PERMISSION and
     * FAILED_TO_DECIDE redirect anonymous requests.
     */
    public static final Decision OK = new Decision("OK", SECode.PDE_ALLOW, false, false);

    public static final Decision NO_PERMISSION = new Decision("NO_PERMISSION", SECode.PDE_REFUSE, true, true);

    public static final Decision FAILED_TO_DECIDE = new Decision("FAILED_TO_DECIDE", SECode.PDE_NEWAUTH, true, true);

    public static final Decision FAILED_TO_ACCESS_PARAMETER =
        new Decision("FAILED_TO_ACCESS_PARAMETER", SECode.PDE_QUERY_REFUSE, true, false);

    public static final Decision OUT_OF_USE_TIME = new Decision("OUT_OF_USE_TIME", SECode.PDE_REFUSE, true, false);

    public static final Decision RESTRICTED_IP = new Decision("RESTRICTED_IP", SECode.PDE_REFUSE, true, false);

    /** SSO 가 필요한 결정의 SE 코드 */
    public static final Integer SSO_REQUIRED = new Integer(SECode.PDE_SSOAUTH);

    /**
     * SSO decisions carry their SSO type as toa, with code PDE_SSOAUTH and no error flag.
     */
    public static final Decision BASIC_AUTHENTICATION = new Decision("BASIC_AUTHENTICATION", 0);

    public static final Decision FORM_BASED_GET = new Decision("FORM_BASED_GET", 1);

    public static final Decision FORM_BASED_POST = new Decision("FORM_BASED_POST", 2);

    public static final Decision SIMPLE_SSO = new Decision("SIMPLE_SSO", 3);

    /**
     * Required-level decisions, keyed by level and guarded by synchronizing on the map itself.
     */
    private static final Map toaDecisions = new HashMap();

    /**
     * Holds the Request for the current thread. A read sees whatever was set last on that thread,
     * or null if nothing was set.
     */
    private static final ThreadLocal request = new ThreadLocal();

    private final String name;

    private final int seErrorCode;

    private final boolean error;

    private final boolean toaError;

    /** 요구되는 인증 수준(toaError), SSO 종류(SSO) 또는 고정 TOA, 아니면 -1 */
    private final int toa;

    /** 익명 요청에 1400 으로 바뀌는 결정인가 */
    private final boolean redirectAnonymous;

    private Decision(String name, int seErrorCode, boolean error, boolean redirectAnonymous) {
        this.name = name;
        this.seErrorCode = seErrorCode;
        this.error = error;
        this.toaError = false;
        this.toa = -1;
        this.redirectAnonymous = redirectAnonymous;
    }

    /** SSO 결정 */
    private Decision(String name, int ssoType) {
        this.name = name;
        this.seErrorCode = SECode.PDE_SSOAUTH;
        this.error = false;
        this.toaError = false;
        this.toa = ssoType;
        this.redirectAnonymous = false;
    }

    /** 인증 수준 부족 결정 */
    private Decision(int requiredToa) {
        this.name = "TOA_REQUIRED";
        this.seErrorCode = SECode.PDE_NEWAUTH;
        this.error = true;
        this.toaError = true;
        this.toa = requiredToa;
        this.redirectAnonymous = true;
    }

    /**
     * 코드와 TOA 가 정해진 결정 (FixedAlgorithm).
     */
    Decision(int seErrorCode, int seToa) {
        this.name = "FIXED";
        this.seErrorCode = seErrorCode;
        // Any code other than PDE_ALLOW counts as an error, and PDE_NEWAUTH also counts as a TOA
        // error.
        this.error = seErrorCode != SECode.PDE_ALLOW;
        this.toaError = seErrorCode == SECode.PDE_NEWAUTH;
        this.toa = seToa;
        this.redirectAnonymous = false;
    }

    /**
     * 인증 수준 toa 이상이 필요하다는 결정.
     */
    public static Decision getInstance(int toa) {
        // The same level returns the same instance: two calls with 3 share one Decision whose toa
        // is 3, so repeated calls create nothing new.
        synchronized (toaDecisions) {
            Integer key = new Integer(toa);
            Decision d = (Decision) toaDecisions.get(key);
            if (d == null) {
                d = new Decision(toa);
                toaDecisions.put(key, d);
            }
            return d;
        }
    }

    public boolean isError() {
        return error;
    }

    public boolean isTOAError() {
        return toaError;
    }

    public int getTOA() {
        return toa;
    }

    /**
     * 이 스레드에서 다음에 읽을 SE 코드가 기대는 요청을 정한다.
     */
    public void setRequest(Request req) {
        request.set(req);
    }

    private boolean isAnonymousRequest() {
        Request req = (Request) request.get();
        return req != null && req.isAnonymous();
    }

    public Integer getSeErrorCode() {
        // For example, NO_PERMISSION gives PDE_REDIRECT instead of PDE_REFUSE for an anonymous
        // request. When no request is set on this thread, the stored code is returned.
        if (redirectAnonymous && isAnonymousRequest()) {
            return new Integer(SECode.PDE_REDIRECT);
        }
        return new Integer(seErrorCode);
    }

    public Integer getSeTOA() {
        // Order matters. A decision with its own toa (SSO type, required level or fixed value)
        // returns it. Otherwise a redirecting decision gives 1 for an anonymous request, and the
        // rest echo the request's TOA, or 0 when no request is set.
        if (toa >= 0) {
            return new Integer(toa);
        }
        if (redirectAnonymous && isAnonymousRequest()) {
            return new Integer(1);
        }
        Request req = (Request) request.get();
        return new Integer(req == null ? 0 : req.getTOA());
    }

    public String toString() {
        return "Decision[" + name + ", " + seErrorCode + (toa >= 0 ? ", toa=" + toa : "") + "]";
    }
}
