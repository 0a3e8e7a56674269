/*
 * Authenticates a user who proves a nonce through a third party. process takes the user id, client
 * IP, decoded nonce, toa, signature and certificate from the request, sends them to the auth
 * engine's authenticateBy3rdParty XML-RPC call, and on success writes the login cookie and
 * redirects to tossCredential.jsp. getCookieId picks the value stored in that cookie: either the
 * user id or an external user field read from a local daemon. Each failure goes through
 * ErrorCommand.throwError and then returns. The nonce string and the AuthHelper are left in the
 * HTTP session for later requests.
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
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class Verify3rdPartyNonceCommand  extends Command
{
	private static Logger logger = Logger.getLogger(Verify3rdPartyNonceCommand.class);

	/**
	 * <p>Description: 3rd party 인증 시</p>
	 * 인증에 성공하면 쿠키를 기록하고 tossCredential.jsp 로 redirect 합니다.<br>
	 */	
	public void process() throws ServletException, IOException{
		XmlRpcClient xrc = null;
		xrc = nlsHelper.getAuthEngineXmlRpcClient();				
		HttpServletRequest request = nlsHelper.getRequest();
		logger.debug("ND URL : " + xrc.getURL().toString());
		ParameterVector pv = new ParameterVector();

		NLSParameterHelper cookieHelper = NLSParameterHelper.getInstance();
		String userid;
		try {
			// The user id is read through NLSParameterHelper rather than directly from the
			// request; if that read fails, error 5464 is raised and processing stops.
			userid = cookieHelper.getParameter(request,"userid");
		} catch ( Exception e1 ) {
			logger.debug("#9 encrypt Error->"+e1.getMessage()+", so return plain text");
			ErrorCommand.throwError(this, 5464, e1);
			return;
		}
		if(logger.isDebugEnabled())logger.debug("ErrorPageUrl->"+request.getSession().getAttribute("nexess.nls.error"));		
		
		String verifyEncrypte = null;
		try {
			// This check value is optional: a read failure is only logged and leaves it null,
			// which skips the comparison below.
			verifyEncrypte = cookieHelper.getParameter(request,"verifyEncrypte");
		} catch ( Exception e1 ) {
			logger.debug("#10 encrypt Error->"+e1.getMessage()+", so return plain text");
		}
		if( verifyEncrypte != null ){
			if(!verifyEncrypte.equals(request.getParameter("userid")+request.getParameter("userip")+request.getParameter("nonce") )){
				logger.debug("#11 verifyEncrypte Error->so return plain text");
				ErrorCommand.throwError(this, 5464, null);
				return;			
			}
		}
	
		// The remote method takes its arguments by position, in this order: user id, IP, nonce
		// bytes, toa as an Integer, signature bytes and certificate bytes.
		pv.add(userid);
		pv.add( nlsHelper.getIP() );		
		String nonceStr = request.getParameter("nonce");
		pv.add(Base64.decode(nonceStr.getBytes()));
		// The session keeps the nonce in its Base64 text form, not the decoded bytes.
		request.getSession().setAttribute("nexess.nls.NONCE",nonceStr);
		// The requested toa is also the value written into the cookie below.
		int toa = Integer.parseInt(request.getParameter("toa"));
		pv.add(new Integer(toa));
		pv.add(Base64.decode(request.getParameter("signature").getBytes()));
		pv.add(Base64.decode(request.getParameter("certificate").getBytes()));
		
		AuthHelper authHelper = null;
		try
		{
			//-- authenticateBy3rdParty
			Vector authVec = (Vector)xrc.execute("AuthEngine.authenticateBy3rdParty",pv);
			authHelper = AuthHelper.get3rdPartyAuthInstance(authVec);
		}
		catch (XmlRpcException xre) 
		{
			xre.printStackTrace();
			// Protocol errors and connection failures both map to error code 5463.
			ErrorCommand.throwError(this, 5463, xre);
			return;
		}
		catch ( ConnectException e ) {
			if(logger.isDebugEnabled()) logger.debug("ISSUE #53 FIX : Connection fail to Nexess Daemon");
			ErrorCommand.throwError(this, 5463, e);
			return;
		}

		// The cookie id is looked up before the TOA check, so the lookup also runs when the nonce
		// proof fails.
		String cookieID = getCookieId(authHelper);
		// A TOA of -1 from the engine means the nonce was not proven; the error code then comes
		// from the engine's auth code.
		if(authHelper.getTOA() == -1) {
			// nonce를 증명 하지 못하였다.
			ErrorCommand.throwError(this, authHelper.getAuthCode());
		} else {					
			String ip = nlsHelper.getIP();					
			// The timestamp is whole seconds, e.g. 1234567 ms becomes "1234".
			String timeStamp = new Long(System.currentTimeMillis()/1000).toString();
			String toaString = ""+toa;
			CookieManager.writeNexessCookie(cookieID, ip, timeStamp, toaString, 
						NLSHelper.getProviderID(),
						nlsHelper.getCookieDomain(), nlsHelper.getResponse());
			String thisNLS = NLSTraceHelper.thisNLS(request);
			HttpSession session = request.getSession();
			session.setAttribute("authhelper", authHelper);
			// 3rd party 인증 처리를 위해 tossCredential.jsp를 호출합니다.
			redirect(thisNLS+"tossCredential.jsp" + "?" + SECode.NLS_TRACE_START+"=TRUE"); 
		}
	}
	
	private String getCookieId(AuthHelper authHelper)
	{
		// An empty or missing CookieIdField means the cookie id is the user id.
		String cookieIdField = Environment.getInitParameter("CookieIdField");
		String cookieId = null;
		
		if(null != cookieIdField && !cookieIdField.equals(""))
		{
			if(logger.isInfoEnabled()) logger.info("CookieId from external field->" + cookieIdField);
			
			List urlList = Environment.getLocalNexessDaemonUrls();
			// Daemon URLs are tried from last to first. An exception moves on to the previous URL,
			// while the first call that returns normally ends the loop, even if it found no row.
			for(int i = urlList.size()-1 ; i > -1; i--)
			{
				String urlString = (String)urlList.get(i);
			
				try
				{
					XmlRpcClientLite xmlRpcClient = new XmlRpcClientLite(urlString);
					
					/** SQL 구문에 파라미터로 넘길 Nexess 필드변수명 */
					Vector columns = new Vector();
					columns.add(cookieIdField);
					
					//-- 확장 필드의 이름을 구하기 위한 sql
					String sql = "GET_EXTERNAL_FIELDS_USER_INFO";
					
					//-- sql 구문의 where 조건에 넘길 변수들
					ParameterVector pv = new ParameterVector();
			
					//-- userId를 쿼리의 조건식으로 사용
					pv.add(authHelper.getUserId());
			
					Vector argument = new Vector();
					argument.addElement(sql);
					argument.addElement(columns);
					argument.addElement(pv);
					Vector externalFieldInfoList = (Vector)xmlRpcClient.execute("APIConnector.dynamicQuery", argument);
				
					if (externalFieldInfoList.size() > 0)
					{
						Vector externalFieldInfo = (Vector) externalFieldInfoList.get(0);
						// The second column of the first row becomes the cookie id; String.valueOf
						// turns a null element into the text "null".
						String value = String.valueOf(externalFieldInfo.get(1));
						cookieId = value;
					}
					break;
				}
				catch(MalformedURLException e)    { logger.error("ND url not recognized",e);}
				catch( XmlRpcException xre )      {logger.error("Xml-rpc fail", xre);}
				catch( IOException ioe )          {logger.fatal("network io fail",ioe);}							
			}
		}
		else
		{
			if(logger.isInfoEnabled()) logger.info("CookieId from user id");
			cookieId = authHelper.getUserId();
		}
		
		// The user id is the fallback when no daemon answered or no row was found.
		if(cookieId == null)
		{
			logger.warn("CookieId from external field FAIL caused there are no externalfield that name, so use userId, externalfield->"+cookieIdField);
			cookieId = authHelper.getUserId();
		}
		
		if(logger.isInfoEnabled()) logger.info("Use CookieId->" + cookieId);
		
		return cookieId;
	}
}
