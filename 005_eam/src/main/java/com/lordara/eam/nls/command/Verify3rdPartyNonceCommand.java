/*
 * Handles a third-party login request. It reads userid, nonce, toa, signature and certificate from
 * the request, Base64-decodes the binary values, and sends them with the client IP to the auth
 * engine over XML-RPC. A failed RPC or connection reports error 5463 and stops. Otherwise, unless
 * the returned TOA is -1, it writes the cookie with an id from getCookieId, stores the AuthHelper
 * in the session and redirects to tossCredential.jsp on this NLS.
 */
package com.lordara.eam.nls.command;

import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.nls.CookieManager;
import com.lordara.eam.nls.Environment;
import com.lordara.eam.nls.NLSHelper;
import com.lordara.eam.nls.NLSParameterHelper;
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

public class Verify3rdPartyNonceCommand extends Command {
    private static Logger logger = Logger
            .getLogger(Verify3rdPartyNonceCommand.class);

    public void process() throws ServletException, IOException {
        XmlRpcClient xrc = null;

        xrc = nlsHelper.getAuthEngineXmlRpcClient();
        HttpServletRequest request = nlsHelper.getRequest();
        logger.debug("ND URL : " + xrc.getURL().toString());

        ParameterVector pv = new ParameterVector();

        NLSParameterHelper cookieHelper = NLSParameterHelper.getInstance();

        String userid = cookieHelper.getParameter(request, "userid");

        if (logger.isDebugEnabled()) {
            logger.debug("ErrorPageUrl->"
                    + request.getSession().getAttribute(
                            "nexess.nls.error"));
        }

        // The engine's arguments are positional in this order: userid, IP, nonce bytes, toa,
        // signature bytes, certificate bytes. Reordering these adds changes the call.
        pv.add(userid);
        pv.add(nlsHelper.getIP());
        String nonceStr = request.getParameter("nonce");
        // A missing nonce parameter makes getBytes throw NullPointerException. The session keeps
        // the original Base64 text, while the engine receives the decoded bytes.
        pv.add(Base64.decode(nonceStr.getBytes()));
        request.getSession().setAttribute("nexess.nls.NONCE", nonceStr);
        // A missing or non-numeric toa throws NumberFormatException. The parsed value is sent to
        // the engine and later written into the cookie.
        int toa = Integer.parseInt(request.getParameter("toa"));
        pv.add(new Integer(toa));
        
        pv.add(Base64.decode(request.getParameter("signature").getBytes()));
        pv.add(Base64.decode(request.getParameter("certificate").getBytes()));

        AuthHelper authHelper = null;
        try {
            // Both catch branches return right after reporting, so authHelper is never null past
            // this block.
            Vector authVec = (Vector) xrc.execute("AuthEngine.authenticateBy3rdParty", pv);
            authHelper = AuthHelper.get3rdPartyAuthInstance(authVec);
        } catch (XmlRpcException xre) {
            xre.printStackTrace();
            ErrorCommand.throwError(this, 5463, xre);
            return;
        } catch(ConnectException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("ISSUE #53 FIX : Connection fail to Nexess Daemon");
            }
            
            ErrorCommand.throwError(this, 5463, e);
            return;
        }

        String cookieID = getCookieId(authHelper);
        // The engine's TOA of -1 is treated as failure, and its auth code becomes the error code.
        // No cookie or session state is written in that case.
        if (authHelper.getTOA() == -1) {
            ErrorCommand.throwError(this, authHelper.getAuthCode());

        } else {
            String ip = nlsHelper.getIP();
            // The last access time is in whole seconds, so 1234567890987 ms becomes the text
            // "1234567890".
            long lastAccessTime = System.currentTimeMillis() / 1000;
            String lat = (new Long(lastAccessTime)).toString();
            String provider_id = NLSHelper.getProviderID();

            // The toa written here is the value from the request, not authHelper.getTOA().
            CookieManager.writeNexessCookie(cookieID, ip, lat, toa + "",
                    provider_id, nlsHelper.getCookieDomain(), nlsHelper
                            .getResponse());

            String thisNLS = NLSTraceHelper.thisNLS(request);

            HttpSession session = request.getSession();

            // Stored before the redirect so tossCredential.jsp can read it from the same session.
            session.setAttribute("authhelper", authHelper);

            // Builds a URL such as thisNLS + "tossCredential.jsp?LordaraEamTraceStart=TRUE".
            redirect(thisNLS
                    + "tossCredential.jsp"
                    + "?"
                    + "LordaraEamTraceStart"
                    + "="
                    + "TRUE");
        }
    }

    /**
     * externalfield를 가져와서 cookie에 쓸 필드값을 가져온다.<br/>
     * 
     * @param authHelper
     */
    private String getCookieId(AuthHelper authHelper) {

        String cookieIdField = Environment.getInitParameter("CookieIdField");
        String cookieId = null;
        // A null or empty CookieIdField selects the user id directly and skips all daemon calls.
        if (null == cookieIdField || cookieIdField.equals("")) {
            if (logger.isInfoEnabled()) {
                logger.info("CookieId from user id");
            }
            cookieId = authHelper.getUserId();

        } else {
            // 각각의 대몬에 대해 모두 요청해 본다.
            if (logger.isInfoEnabled()) {
                logger.info("CookieId from external field->" + cookieIdField);
            }
            List urlList = Environment.getLocalNexessDaemonUrls();
            // Walks the daemons from last to first. The break after the first call that returns
            // stops the loop, even when that call found no rows. Later daemons are tried only
            // after a MalformedURLException, XmlRpcException or IOException.
            for (int i = urlList.size() - 1; i > -1; i--) {
                String urlString = (String) urlList.get(i);
                try {
                    XmlRpcClientLite xmlRpcClient = new XmlRpcClientLite(
                            urlString);
                    Vector columns = new Vector();

                    columns.add(cookieIdField);

                    String sql = "GET_EXTERNAL_FIELDS_USER_INFO";

                    ParameterVector pv = new ParameterVector();
                    pv.add(authHelper.getUserId());

                    Vector argument = new Vector();

                    argument.addElement(sql);
                    argument.addElement(columns);
                    argument.addElement(pv);

                    Vector externalFieldInfoList = (Vector) xmlRpcClient
                            .execute("APIConnector.dynamicQuery", argument);

                    // An empty result leaves cookieId null, so the fallback below uses the user
                    // id.
                    if (externalFieldInfoList.size() > 0) {
                        // Cookie 는 1개의 값만가져오므로, 루프 돌 필요가 없다.
                        Vector externalFieldInfo = (Vector) externalFieldInfoList
                                .get(0);
                        // Takes the second element of the first row. String.valueOf turns a null
                        // element into the text "null", which is not caught by the fallback below.
                        String value = String.valueOf(externalFieldInfo.get(1));
                        cookieId = value;
                    }
                    break;
                } catch (MalformedURLException e) {
                    logger.error("ND url not recognized", e);
                } catch (XmlRpcException e) {
                    logger.error("Xml-rpc fail", e);
                } catch (IOException e) {
                    logger.fatal("network io fail", e);
                }
            }
        }

        // Reached with null when no daemon answered without an exception or the query returned no
        // rows. In both cases the user id is used.
        if (cookieId == null) {
            logger.warn("CookieId from external field FAIL caused there are no externalfield that name, so use userId, externalfield->"
                    + cookieIdField);
            cookieId = authHelper.getUserId();
        }
        if (logger.isInfoEnabled()) {
            logger.info("Use CookieId->" + cookieId);
        }

        return cookieId;
    }
}
