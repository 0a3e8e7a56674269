/*
 * Verifies a credential passed as request parameters (user id, IP, TOA, last access time and HMAC)
 * and, when it checks out, writes the Nexess cookie and sends the user on. With replay prevention
 * on, the NONCE parameter must be present and accepted by the auth engine's verifyNonce for the
 * caller's remote address. If the cookies already hold the same id and TOA and a LordaraEamUURL
 * cookie exists, the nonce is deleted, two cookies are cleared and the user is redirected there
 * without the age and HMAC checks. Otherwise credentials older than the SessionTime setting or
 * with a mismatching HMAC get error 5432; valid ones get a cookie and go to authSuccess.jsp or
 * tossCredential.jsp.
 */
package com.lordara.eam.nls.command;

import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.nls.CookieManager;
import com.lordara.eam.nls.Environment;
import com.lordara.eam.nls.NLSHelper;
import com.lordara.eam.nls.NLSParameterHelper;
import com.lordara.eam.xmlrpc.Base64;
import com.lordara.eam.xmlrpc.XmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class VerifyNexessCredentialCommand extends Command {

    /**
     * 전달받은 크리덴셜의 HMAC을 검증하고 Nexess 쿠키를 발급한다.
     * 
     * @throws ServletException
     * @throws IOException
     */
    public void process() throws ServletException, IOException {
        HttpServletRequest request = nlsHelper.getRequest();
        HttpServletResponse response = nlsHelper.getResponse();

        String cid = CookieManager.getCookieValue("LordaraEamUID", request);
        String ctoa = CookieManager.getCookieValue("LordaraEamUTOA", request);

        String id = NLSParameterHelper.getInstance().getParameter(request, "LordaraEamUID");
        String ip = NLSParameterHelper.getInstance().getParameter(request, "LordaraEamUIP");
        
        String toa = request.getParameter("LordaraEamUTOA");
        String hmac = request.getParameter("LordaraEamUHMAC");
        String latStr = request.getParameter("LordaraEamULAT");
        // Long.valueOf throws NumberFormatException if LordaraEamULAT is missing or non-numeric,
        // before any other check runs.
        long lat = Long.valueOf(latStr);

        String errorURL = request.getParameter("ErrorURL");

        HttpSession session = request.getSession();
        session.setAttribute("nexess.nls.error", errorURL);

        if (Environment.isUsePreventReplayAttack()) {
            // 재생공격 방지를 위한 nonce 파라미터
            String strNonce = request.getParameter("NONCE");
            // A missing NONCE and a non-zero verifyNonce result both lead to error 2800.
            if (strNonce == null) {
                forward("/error.jsp?errorCode=2800");
                return;
            }

            // authenticationBy... 로부터의 response 값이 아니라 request 값임. 주의.
            request.getSession().setAttribute("nexess.nls.NONCE", strNonce);

            XmlRpcClient xrc = nlsHelper.getAuthEngineXmlRpcClient();

            ParameterVector pv = new ParameterVector();
            // The NONCE parameter is Base64 text; the engine receives the decoded bytes together
            // with the client's remote address.
            pv.add(Base64.decode(strNonce.getBytes()));
            pv.add(request.getRemoteAddr());
            try {
                Vector authVec = (Vector) xrc.execute("AuthEngine.verifyNonce", pv);
                System.out.println(authVec);
                // The first element of the returned vector is the status code, and 0 means the
                // nonce was accepted.
                int res = ((Integer) authVec.get(0)).intValue();

                if (res != 0) {
                    forward("/error.jsp?errorCode=2800");
                    return;
                }

            } catch (XmlRpcException xre) {
                xre.printStackTrace();
                // Engine call failures are handed to ErrorCommand with code 5463.
                ErrorCommand.throwError(this, 5463, xre);
                return;
            }
        }

        if (cid != null && ctoa != null) {
            String uurl = CookieManager.getCookieValue("LordaraEamUURL", request);
            if (id.equals(cid) && toa.equals(ctoa) && uurl != null) {
                CookieManager.removeCookie("LordaraEamUURL", nlsHelper.getCookieDomain(), response);
                CookieManager.removeCookie("LordaraEamRTOA", nlsHelper.getCookieDomain(), response);

                // replay attack : nonce 검증
                if (Environment.isUsePreventReplayAttack()) {
                    String strNonce = request.getParameter("NONCE");
                    if (strNonce != null) {
                        XmlRpcClient xrc = nlsHelper.getAuthEngineXmlRpcClient();

                        ParameterVector pv = new ParameterVector();
                        pv.add(Base64.decode(strNonce.getBytes()));

                        try {
                            // A failed delete ends the request with no redirect or forward.
                            xrc.execute("AuthEngine.deleteNonce", pv);
                        } catch (XmlRpcException xre) {
                            xre.printStackTrace();
                            return;
                        }
                    }
                }
                
                // With the Nexess client enabled the user goes through this NLS's authSuccess.jsp
                // with the URL-encoded target as UURL; otherwise straight to the target.
                if(nlsHelper.isNexessClientEnabled()) {
                	String thisNLS = NLSTraceHelper.thisNLS(request);
                	redirect(thisNLS + "authSuccess.jsp?UURL=" + URLEncoder.encode(uurl));
                } else {
                	redirect(uurl);
                }
                return;
            }
        }

        // Times are in seconds: with SessionTime 3600 and now 10000, lat 6399 is rejected (3601 >
        // 3600), while lat 6400 passes because a difference equal to SessionTime is allowed.
        int sessionTime = Integer.parseInt(Environment.getInitParameter("SessionTime"));
        long now = System.currentTimeMillis() / 1000;
        if (now - lat > sessionTime) {
            forward("/error.jsp?errorCode=5432");
            return;
        }

        // HMAC 확인
        if (!CookieManager.compareHmac(id, ip, latStr, toa, hmac)) {
            forward("/error.jsp?errorCode=5432");
            return;
        }

        // 이 hmac이 유효하면, Nexess 쿠키를 굽는다.
        long lastAccessTime = System.currentTimeMillis() / 1000;
        String lastAccess = new Long(lastAccessTime).toString();
        String provider_id = NLSHelper.getProviderID();
        CookieManager.writeNexessCookie(id, ip, lastAccess, toa, provider_id, nlsHelper.getCookieDomain(), nlsHelper.getResponse());
        
        // The return URL comes from the LordaraEamUURL cookie, else the nexess.nls.uurl session
        // attribute; with neither, control falls through to the forward below.
        if(nlsHelper.isNexessClientEnabled()) {
        	String uurl = CookieManager.getCookieValue("LordaraEamUURL", request);

        	if(uurl == null) {
        		uurl = (String)session.getAttribute("nexess.nls.uurl");
        	}

        	if (uurl != null) {
        		String thisNLS = NLSTraceHelper.thisNLS(request);
        		redirect(thisNLS + "authSuccess.jsp?UURL=" + URLEncoder.encode(uurl));
        		return;
        	}
        }

        // LordaraEamERCD is cleared before the credential is passed on.
        CookieManager.removeCookie("LordaraEamERCD", nlsHelper.getCookieDomain(), response);

        StringBuffer sbf = new StringBuffer();

        // Only the HMAC is URL-encoded; id, toa, ip and lat are appended as received.
        sbf.append("LordaraEamUID").append("=").append(id).append("&");
        sbf.append("LordaraEamUTOA").append("=").append(toa).append("&");
        sbf.append("LordaraEamUIP").append("=").append(ip).append("&");
        sbf.append("LordaraEamULAT").append("=").append(lat).append("&");
        sbf.append("LordaraEamUHMAC").append("=").append(URLEncoder.encode(hmac));

        forward("/tossCredential.jsp?" + sbf.toString());
    }
}
