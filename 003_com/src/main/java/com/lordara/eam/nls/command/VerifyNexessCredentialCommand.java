/*
 * Verifies a login credential sent as request parameters (id, ip, toa, last-access time and HMAC)
 * and decides where to send the browser. When replay prevention is on, it first checks a nonce
 * with the auth engine over XML-RPC. If cookies already carry the same id and toa plus a return
 * URL, it redirects there at once. Otherwise it enforces the session timeout and the HMAC,
 * rewrites the cookie with the current time, and either redirects through authSuccess.jsp or
 * forwards the credential to tossCredential.jsp. Failures forward to error.jsp with a code or go
 * through ErrorCommand.
 */
package com.lordara.eam.nls.command;

import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.nls.CookieManager;
import com.lordara.eam.nls.Environment;
import com.lordara.eam.nls.NLSHelper;
import com.lordara.eam.nls.NLSParameterHelper;
import com.lordara.eam.smartenforcer.SECode;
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

import org.apache.log4j.Logger;

public class VerifyNexessCredentialCommand extends Command
{
	private static Logger logger =Logger.getLogger(VerifyNexessCredentialCommand.class);
		
	public void process() throws ServletException, IOException
	{
		HttpServletRequest request = nlsHelper.getRequest(); 
		HttpServletResponse response = nlsHelper.getResponse(); 

		String cid = CookieManager.getCookieValue(SECode.USER_ID, request);
		String ctoa = CookieManager.getCookieValue(SECode.USER_TOA, request);
		String id;
		String ip;
		try {
			// Any exception from either parameter read ends the request through ErrorCommand with
			// code 5464.
			id = NLSParameterHelper.getInstance().getParameter(request,SECode.USER_ID);
			ip = NLSParameterHelper.getInstance().getParameter(request,SECode.USER_IP);
		} catch ( Exception e1 ) {
			logger.warn("#9 encrypt Error->"+e1.getMessage()+", so return plain text");
			ErrorCommand.throwError(this, 5464, e1);
			return;						
		}

		String toa = request.getParameter(SECode.USER_TOA);
		String hmac = request.getParameter(SECode.USER_HMAC);
		String latStr = request.getParameter(SECode.USER_LAT);
			
		// A missing or non-numeric last-access value throws NumberFormatException here, before any
		// check runs.
		long lat = Long.valueOf(latStr).longValue();								 		 
		String errorURL = request.getParameter("ErrorURL");
		HttpSession session = request.getSession();
		// The error URL is stored before any check, so it is already in the session when a later
		// step fails.
		session.setAttribute("nexess.nls.error", errorURL);
		
		////////////////////////////////////////////////////////////////////
		// replay attack 방지 기능. 호출쪽에서 nonce를 보내 주는 경우
		// 제대로 처리되도록 한다.
		////////////////////////////////////////////////////////////////////
		String strNonce = null;

		if (Environment.isUsePreventReplayAttack()) {
			strNonce = request.getParameter("NONCE");
			
			if(strNonce == null) {
				forward("/error.jsp?errorCode=2800");
				return;
			}
			
			session.setAttribute("nexess.nls.NONCE", strNonce);
		}
		// This block is reached only with strNonce set, because the block above returns when the
		// nonce is absent.
		if (Environment.isUsePreventReplayAttack()) {
			XmlRpcClient xrc = nlsHelper.getAuthEngineXmlRpcClient();
			ParameterVector pv = new ParameterVector();
			pv.add(Base64.decode(strNonce.getBytes()));
			pv.add(request.getRemoteAddr());
			
			try {
				// The auth engine gets the Base64-decoded nonce bytes and the client address; the
				// first element of its reply must be 0, and any other value leads to error 2800.
				Vector authVec = (Vector)xrc.execute("AuthEngine.verifyNonce", pv);
				System.out.println(authVec);
				Integer result = (Integer)authVec.get(0);
				int res = result.intValue();
				
				if (res != 0) {
					forward("/error.jsp?errorCode=2800");
					return;
				}
			}
			catch (XmlRpcException xre) 
			{
				xre.printStackTrace();
				ErrorCommand.throwError(this, 5463, xre);
				return;						
			}
		}
		
		// This shortcut skips the timeout and HMAC checks. It applies only when both cookies match
		// the request's id and toa and a return-URL cookie exists.
		if (cid !=null && ctoa != null) 
		{			
			String uurl = CookieManager.getCookieValue(SECode.USER_URL, request);

			if ( id.equals(cid) && toa.equals(ctoa) && uurl != null ) {
				CookieManager.removeCookie(SECode.USER_URL, nlsHelper.getCookieDomain(), response);
				CookieManager.removeCookie(SECode.R_TOA, nlsHelper.getCookieDomain(), response);
				
				////////////////////////////////////////////////////////////////////
				// replay attack 방지 기능. cookie 를 삭제할 때 
				// nonce 또한 지워주도록 한다.
				////////////////////////////////////////////////////////////////////
				if (Environment.isUsePreventReplayAttack()) {
					// The nonce is read again from the request and deleted on the auth engine
					// before the redirect.
					strNonce = request.getParameter("NONCE");
					
					if(strNonce != null) {
						XmlRpcClient xrc = nlsHelper.getAuthEngineXmlRpcClient();
						ParameterVector pv = new ParameterVector();
						pv.add(Base64.decode(strNonce.getBytes()));
						
						try {
							xrc.execute("AuthEngine.deleteNonce", pv);
						}
						catch (XmlRpcException xre) 
						{
							xre.printStackTrace();
							// If the delete fails, the method returns without any redirect or
							// forward.
							return;
						}
					}
				}					
				
				// Nexess client 사용 시 authSuccess.jsp 를 거쳐 이동한다.
				if (nlsHelper.isNexessClientEnabled()) {
					redirect(NLSTraceHelper.thisNLS(request)+"authSuccess.jsp"+"?UURL=" + URLEncoder.encode(uurl));
				}
				else {
					redirect(uurl);
				}
				return;
			}
		}
		
		int sessionTime = Integer.parseInt(Environment.getInitParameter("SessionTime"));	
		// lat is in epoch seconds. With SessionTime 600 and the clock at 1000, lat 400 gives 600
		// and passes, while lat 399 gives 601 and fails with 5432.
		if (System.currentTimeMillis()/1000 - lat > sessionTime) {
			forward("/error.jsp?errorCode=5432");
			return;
		}
		if (!CookieManager.compareHmac(id, ip, latStr, toa, hmac)) {
			forward("/error.jsp?errorCode=5432");
			return;
		}
		else {
			// The cookie is rewritten with the current time as its new last-access value.
			String epochSeconds = new Long(System.currentTimeMillis()/1000).toString();
			CookieManager.writeNexessCookie(id, ip, epochSeconds, toa, NLSHelper.getProviderID(), nlsHelper.getCookieDomain(), nlsHelper.getResponse());						

			// Nexess client 사용 시 authSuccess.jsp 를 거쳐 이동한다.
			if (nlsHelper.isNexessClientEnabled()) {
				String uurl = CookieManager.getCookieValue(SECode.USER_URL, request);
				
				if (uurl == null) {
					uurl = (String)session.getAttribute("nexess.nls.uurl");
				}
				
				if (uurl != null) {
					redirect(NLSTraceHelper.thisNLS(request)+"authSuccess.jsp"+"?UURL=" + URLEncoder.encode(uurl));
					return;
				}
			}
		}
		// This is reached when the Nexess client is disabled, or when neither the cookie nor the
		// session holds a return URL.
		CookieManager.removeCookie(SECode.ERROR_CODE, nlsHelper.getCookieDomain(), response);
		
		StringBuffer credential = new StringBuffer();
		// Only the HMAC is URL-encoded. The other values are appended to the query string as they
		// are.
		credential.append(SECode.USER_ID).append("=").append(id).append("&")
		.append(SECode.USER_TOA).append("=").append(toa).append("&")
		.append(SECode.USER_IP).append("=").append(ip).append("&")
		.append(SECode.USER_LAT).append("=").append(lat).append("&")
		.append(SECode.USER_HMAC).append("=").append(java.net.URLEncoder.encode(hmac));

		forward( "/tossCredential.jsp?" + credential );
	}

}
