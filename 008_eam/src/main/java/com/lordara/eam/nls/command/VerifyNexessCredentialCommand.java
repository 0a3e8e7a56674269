/*
 * Checks a signed credential passed as request parameters and, when replay prevention is on, first
 * verifies a one-time nonce with the auth engine over XML-RPC. If cookies from an earlier visit
 * already match the UID and TOA parameters and a target URL cookie exists, it redirects there at
 * once. Otherwise it checks the HMAC and the age of the last access time, rewrites the cookie with
 * the current time, and then either redirects to a stored target or forwards the rebuilt
 * credential to tossCredential.jsp. The session carries the error URL and the nonce between these
 * steps.
 */
package com.lordara.eam.nls.command;

import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.nls.CookieManager;
import com.lordara.eam.nls.Environment;
import com.lordara.eam.nls.NLSParameterHelper;
import com.lordara.eam.xmlrpc.XmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcException;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class VerifyNexessCredentialCommand extends Command
{
	public void process()	throws ServletException, IOException
	{
		HttpServletRequest request = nlsHelper.getRequest();
		HttpServletResponse response = nlsHelper.getResponse();

		// Cookie values from an earlier visit, compared with the request parameters below to take
		// the short path.
		String cid = CookieManager.getCookieValue( "LordaraEamUID", request );
		String ctoa = CookieManager.getCookieValue( "LordaraEamUTOA", request );
		
		String id = NLSParameterHelper.getInstance().getParameter( request, "LordaraEamUID" );
		String ip = NLSParameterHelper.getInstance().getParameter( request, "LordaraEamUIP" );
		String toa = request.getParameter( "LordaraEamUTOA" );
		String hmac = request.getParameter( "LordaraEamUHMAC" );
		String latStr = request.getParameter("LordaraEamULAT");
		// Last access time in epoch seconds, used by the expiry check further down.
		long lat = Long.valueOf(latStr).longValue();

		String errorURL = request.getParameter("ErrorURL");
		HttpSession session = request.getSession();
		// Stored before any check, so the error URL is in the session on every error path below.
		session.setAttribute("nexess.nls.error", errorURL);
		
		if(Environment.isUsePreventReplayAttack()){
				String strNonce = request.getParameter("NONCE");
				// With replay prevention on, a request without a nonce is rejected with error
				// 2800.
				if( strNonce == null ){
						forward("/error.jsp?errorCode=2800");
						return;
				}else{
						request.getSession().setAttribute("nexess.nls.NONCE", strNonce);
				}
				
				XmlRpcClient xrc = nlsHelper.getAuthEngineXmlRpcClient();
				
				ParameterVector pv = new ParameterVector();								
				// The decoded nonce is sent together with the client address, and a first result
				// element other than 0 rejects the request.
				pv.add(Base64Util.decode(strNonce.getBytes()) );
				pv.add(request.getRemoteAddr());
				try{
						Vector authVec = (Vector)xrc.execute( "AuthEngine.verifyNonce", pv );
						System.out.println(authVec);
						Integer result = (Integer)authVec.get(0);
						int res = result.intValue();
						if(res != 0){	
								forward("/error.jsp?errorCode=2800");
								return;
						}
				}catch(XmlRpcException xre){
						xre.printStackTrace();
						// An XML-RPC failure is reported as error 5463 rather than as a rejected
						// nonce.
						ErrorCommand.throwError(this, 5463, xre);
						return;
				}

		}
						
		if (cid != null && ctoa != null)
		{
			String uurl = CookieManager.getCookieValue( "LordaraEamUURL", request );
			// The URL and RTOA cookies are removed on this path, so a later request carrying the
			// same cookies goes through the HMAC check instead.
			if (id.equals(cid) && toa.equals(ctoa) && uurl != null)
			{
				CookieManager.removeCookie( "LordaraEamUURL", nlsHelper.getCookieDomain(), response );
				CookieManager.removeCookie( "LordaraEamRTOA", nlsHelper.getCookieDomain(), response );
				// Replay Attack Prevention
				if(Environment.isUsePreventReplayAttack()){
						String strNonce = request.getParameter("NONCE");
						if( strNonce != null ){
								XmlRpcClient xrc = nlsHelper.getAuthEngineXmlRpcClient();
								
								ParameterVector pv = new ParameterVector();
								pv.add(Base64Util.decode(strNonce.getBytes()) );
							
								try{ 
										// Consumes the nonce on the auth engine once the short
										// path succeeds.
										xrc.execute( "AuthEngine.deleteNonce", pv );
								}catch(XmlRpcException xre){
										xre.printStackTrace();
										return;
								}
						}
				}
				// With the client enabled, the target goes through this NLS's authSuccess.jsp as a
				// URL-encoded UURL parameter; otherwise the browser is sent straight to it.
				if ( nlsHelper.isNexessClientEnabled() )
				{
					redirect( NLSTraceHelper.thisNLS( request ) + "authSuccess.jsp?UURL="+URLEncoder.encode(uurl));
				}
				else
				{
					redirect( uurl );
				}
				return;
			}
		}

		String sesssionTime = Environment.getInitParameter( "SessionTime" );
		// SessionTime is read in seconds; a missing or non-numeric value throws
		// NumberFormatException.
		int sessionTimeValue = Integer.parseInt( sesssionTime );

		// The HMAC is checked against the raw latStr as received, not against the parsed lat.
		boolean isGood = CookieManager.compareHmac( id, ip, latStr, toa, hmac );

		if (!isGood)
		{
			forward("/error.jsp?errorCode=5432");
			return;
		}

		// Example: SessionTime 1800, lat 1000, now 2900 gives 1900 > 1800, which is rejected; a
		// bad HMAC and an expired time both give error 5432.
		if ( System.currentTimeMillis()/1000 - lat > sessionTimeValue )
		{
			forward("/error.jsp?errorCode=5432");
			return;
		}

		// last access time in seconds
		String lastAccessTime = new Long(System.currentTimeMillis()/1000).toString();

		// Rewriting the cookie with the current time slides the expiry window, while toa is kept
		// as received.
		CookieManager.writeNexessCookie(id, ip, lastAccessTime, toa, nlsHelper.getCookieDomain(), nlsHelper.getResponse());

		if ( nlsHelper.isNexessClientEnabled() )
		{
			// The target comes from the cookie, falling back to the nexess.nls.uurl session
			// attribute.
			String uurl = CookieManager.getCookieValue( "LordaraEamUURL", request );
			if (uurl == null)
			{
				uurl = (String)session.getAttribute("nexess.nls.uurl");
			}
			if (uurl != null)
			{
				redirect( NLSTraceHelper.thisNLS( request ) + "authSuccess.jsp?UURL="+URLEncoder.encode(uurl));
				return;
			}
		}

		CookieManager.removeCookie("LordaraEamERCD", nlsHelper.getCookieDomain(), response);

		// Only the HMAC is URL-encoded; lat is appended as the parsed long, so a parameter of 0042
		// is passed on as 42.
		String credential =
		(
				new StringBuffer("LordaraEamUID")
				.append("=")
				.append(id)
				.append("&")
				.append("LordaraEamUTOA")
				.append("=")
				.append(toa)
				.append("&")
				.append("LordaraEamUIP")
				.append("=")
				.append(ip)
				.append("&")
				.append("LordaraEamULAT")
				.append("=")
				.append(lat)
				.append("&")
				.append("LordaraEamUHMAC")
				.append("=")
				.append(URLEncoder.encode(hmac))
		).toString();
		forward("/tossCredential.jsp?" + credential);
	}
}
