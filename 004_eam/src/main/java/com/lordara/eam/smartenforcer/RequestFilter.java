/*
 * Servlet filter that gates each HTTP request for single sign-on. It checks the session cookies
 * against the client, runs authentication and then an authorization decision. It then passes the
 * request down the chain, or answers with a redirect or a page it writes itself. doFilter drives
 * the flow and hands authorization to doAuthorization, whose return value says whether the
 * response has already been produced. init must run first: it configures log4j and builds the NAT
 * table and exception list that every redirect consults to rewrite the target host. The
 * application session marker is kept either in the HTTP session or in a cookie, depending on the
 * application environment.
 */
package com.lordara.eam.smartenforcer;

import com.lordara.eam.nls.CookieManager;
import com.lordara.eam.nls.NLSHelper;
import com.lordara.eam.seadmin.SharedMemoryEmulator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.varia.NullAppender;

public class RequestFilter implements Filter {

    /**
     * Shared by every instance and by the nested MyByteArrayOutputStream, which logs through it.
     */
    private static Logger logger =
            Logger.getLogger(RequestFilter.class);

    /**
     * Needed by doFilter for the MIME-type lookup; destroy clears it.
     */
    private FilterConfig filterConfig;

    /**
     * Cookie path for the return URL, RTOA and error-code cookies set through CookieManager.
     */
    private static final String strPath = "/";

    /**
     * Maps an inner host, as parsed by parseAddrPart, to the outer host written into redirect
     * URLs; it is empty when no NAT.Match entry was accepted.
     */
    private HashMap natTable = null;

    /**
     * Client address patterns, split on dots with '*' as a wildcard part, whose redirects keep the
     * inner host. When non-empty it also makes doAuthorization compare only URL paths against the
     * application-session create page.
     */
    private List userIpExceptionOfNatList = null;

    public void init(FilterConfig config) throws ServletException {
        filterConfig = config;

        String version = "RequestFilter ver 1.0.5b";
        // The logger is configured before the NAT table is read, so the debug output from
        // setNatTable reaches the configured appenders.
        setLogger(config);
        setNatTable(config);

        logger.info(version);
    }

    /**
     * Reads NAT.Match.1, NAT.Match.2 and so on, stopping at the first index that is missing, blank
     * or not exactly two '|' tokens; later indexes are then ignored. For example, "inner|outer"
     * stores inner -> outer.
     */
    private void setNatTable(FilterConfig config) {
        // NAT.Match.1 = OUTER_IP1|INNER_IP1
        // UserIpExceptionOfNat = IP_PATTERN1|IP_PATTERN2 ('*' matches any part)

        natTable = new HashMap();
        String natConfig = null;
        StringTokenizer st = null;
        int i = 1;

        while(true) {
            natConfig = config.getInitParameter("NAT.Match." + String.valueOf(i));
            if (natConfig == null || natConfig.trim().equals("")) break;

            st = new StringTokenizer(natConfig,"|");
            // A malformed entry ends the scan rather than being skipped, so NAT.Match.3 is never
            // read if NAT.Match.2 has three tokens.
            if (st.countTokens() != 2) break;

            natTable.put(st.nextToken(), st.nextToken());
            i++;

            // The exception list is parsed inside the loop, so it is read only once at least one
            // NAT entry has been accepted, and it is rebuilt with the same content for each
            // further entry.
            String strUserIpExceptionOfNat = config.getInitParameter("UserIpExceptionOfNat");
            if (strUserIpExceptionOfNat != null && !strUserIpExceptionOfNat.trim().equals("")) {
                StringTokenizer stUi = new StringTokenizer(strUserIpExceptionOfNat, "|");
                userIpExceptionOfNatList = new ArrayList();

                while(stUi.hasMoreTokens()) {
                    String uip = stUi.nextToken();
                    // Patterns are trimmed, so spaces around '|' are tolerated.
                    userIpExceptionOfNatList.add(uip.trim());
                }

                logger.debug("userIpExceptionOfNatList : " + userIpExceptionOfNatList);
                logger.debug("userIpExceptionOfNatList.size() : " + userIpExceptionOfNatList.size());
            }
        }
    }

    /**
     * Without Log.Config.Path the root logger gets only a NullAppender, and only loggers under
     * com.lordara print to the console with timestamp, thread, level and short class name.
     */
    private void setLogger(FilterConfig config) {
        // if Log.Config.Path key is not defined
        // Change to Console Mode Logging
        String logPropertyPath = config.getInitParameter("Log.Config.Path");

        if (logPropertyPath == null || logPropertyPath.trim().equals("")) {
            System.out.println("'Log.Config.Path' is not configured in web.xml!!");
            System.out.println("Logger will log to stdin!!");

            // remove all appender from Root Category 
            Logger.getRootLogger().removeAllAppenders();

            // add null-appender to Root Category
            Logger.getRootLogger().addAppender(new NullAppender());

            // set console appender to com.lordara
            Logger.getLogger("com.lordara").addAppender(
                    new ConsoleAppender(new PatternLayout("%d [%t] %-5p %c{1} - %m%n")));

            logger.info("Logger is inited");
        } else {
            // The configured path is relative to the web application and is resolved through the
            // servlet context; configureAndWatch then reloads the properties file when it changes.
            String logRealPropertyPath = config.getServletContext().getRealPath(logPropertyPath);
            PropertyConfigurator.configureAndWatch(logRealPropertyPath);

            logger.info("Logger is inited by [" + logRealPropertyPath + "]");
        }
    }

    /**
     * Only drops the config reference; the static logger setup and the NAT table stay as they are.
     */
    public void destroy() {
        filterConfig = null;
    }

    /**
     * Checks authentication and authorization of each request before passing it on.
     */
    public void doFilter(ServletRequest servletReq, ServletResponse servletRes, FilterChain filterChain)
        throws IOException, ServletException {

        // Any failure other than ServletException or IOException is logged as fatal and rethrown
        // wrapped in a ServletException, so the container sees only those two types.
        try {
            HttpServletRequest request = (HttpServletRequest)servletReq;
            HttpServletResponse response = (HttpServletResponse)servletRes;

            // Check if in debugging
            boolean isDebug = CookieManager.getCookieValue("LordaraEamDebug", request) != null;
            // Debug tracing is switched on per request by the mere presence of the LordaraEamDebug
            // cookie, independently of the log4j level.
            if(isDebug) logger.debug("=== RequestFilter Start ===");

            String userURL = null;


            // The HMAC key is taken from shared state on every request, before the session cookie
            // object is built and the remaining cookies are read.
            CookieManager.setKey(SharedMemoryEmulator.getHMacKey());

            NexessSessionCookie nsc = new NexessSessionCookie(request);
            userURL = CookieManager.getCookieValue("LordaraEamUURL", request);

            String userIP = CookieManager.getCookieValue("LordaraEamUIP", request);
            // Both client checks run only when the LordaraEamUIP cookie holds a non-empty value; a
            // request without it skips them.
            boolean checkLogin = (userIP != null && !userIP.equals(""));
            if (checkLogin) {
                // Check IP from Cookie is the same with Client's IP
                String clientIP = request.getHeader("WL-Proxy-Client-IP");
                if (clientIP == null) clientIP = request.getRemoteAddr();
                if (
                        (SharedMemoryEmulator.getCheckIP()) &&
                                (!userIP.equals(clientIP))) {
                    logger.warn("IP has been changed : " + userIP + ", RemoteAddr:" + request.getRemoteAddr());

                    setRedirectErrorPage(request, response, "1004", isDebug);
                    return;
                }

                // Check Browser type from Cookie is the same with Client's Browser version
                String userAgent = CookieManager.getCookieValue(
                        SharedMemoryEmulator.getUserAgentCookieName(), request
                );
                // The stored agent is decrypted with SEED and must equal the current User-Agent
                // header exactly; a missing header also counts as a mismatch and leads to error
                // code 1004.
                if (( userAgent != null) && SharedMemoryEmulator.getCheckUserAgent()) {
                    if (request.getHeader("User-Agent") == null ||
                            !request.getHeader("User-Agent").equals(CookieManager.decryptWithSEED(userAgent))) {
                        logger.warn("Browser Agent has been changed : " + userIP + "\nCurrent Agent : [" +
                                request.getHeader("User-Agent") + "\nCookie Agent  : [" +
                                CookieManager.decryptWithSEED(userAgent)
                        );

                        setRedirectErrorPage(request, response, "1004", isDebug);
                        return;
                    }
                }
            }

            // HttpUtils.getRequestURL rebuilds scheme, host, port and path without the query
            // string, so exclusion, application lookup and the error-page comparison all work on
            // the bare URL.
            String requestURL = HttpUtils.getRequestURL(request).toString();
            // Check URL to exclude
            if (SharedMemoryEmulator.isExcludeURL(requestURL)) {
                // PASS
                filterChain.doFilter(servletReq, servletRes);
                return;
            }

            // The environment found here selects every later per-application behaviour; a failed
            // lookup redirects with error code 1513 instead of passing.
            ApplicationEnvironment appEnv = null;
            // an invalid URL raises IllegalArgumentException
            try {
                appEnv = ApplicationEnvironment.getApplicationEnvironment(requestURL);
            } catch(IllegalArgumentException lle) {
                logger.error("Not Valid URL: "+requestURL);
                setRedirectErrorPage(
                        request, response, "1513", isDebug);
                return;
            }

            if(isDebug) logger.debug("App Env: " + appEnv.getServletName());
            // If either the decision server or the login server is reported down, an application
            // with passOnError lets the request through unchecked; all others are redirected with
            // error code 5465.
            if (!SharedMemoryEmulator.isPDEServerAvailable() || ! SharedMemoryEmulator.isLoginServerAvailable())  {
                if (appEnv.passOnError()) {
                    if (logger.isDebugEnabled())
                        logger.debug("ISSUE #53: passOnError is true, so just pass through");
                    filterChain.doFilter(servletReq, servletRes);
                    return;
                }
                setRedirectErrorPage(request, response, String.valueOf(5465), isDebug);
                return;
            }

            // With checkASCFirst, any non-empty application session cookie is enough to pass,
            // skipping PDE selection, authentication and authorization.
            if (appEnv.checkASCFirst()) {
                String asc = CookieManager.getCookieValue(
                        appEnv.getApplicationSessionCookieName(), request
                );
                if ((asc != null) && (!asc.equals(""))) {
                    // PASS
                    filterChain.doFilter(servletReq, servletRes);
                    return;
                }
            }

            // Select PDE Server
            SharedMemoryEmulator.selectPDE();

            // getMimeType works from the file name, so a request for a known image file passes
            // unchecked once the checks above have passed; an unknown name yields null and is
            // checked.
            String mimeType = filterConfig.getServletContext().getMimeType(requestURL);
            if (isSkippedMIMEType(requestURL, mimeType)) {
                // PASS this skipped Mime Type ...
                filterChain.doFilter(servletReq, servletRes);
                return;
            }

            if(isDebug) {
                logger.debug("Request URL: " + requestURL);
                logger.debug("Mime Type : " + mimeType);
            }

            getCookieDomain(request);

            // Requests to the error page itself pass through
            String errorPage = SharedMemoryEmulator.getErrorURL();

            // The error page's own URL is let through, so redirects to it do not loop back into
            // authentication.
            if (requestURL.equals(errorPage)) {
                // PASS
                filterChain.doFilter(servletReq, servletRes);
                return;
            }

            // Values of 1000 and above are failures, 100 marks an anonymous user, and any other
            // value is taken as a signed-in user.
            int authRet = Authentication.doAuth(request, response, nsc);
            int nTOA = 0;

            if (isDebug) logger.debug("Authentication Return Value : " + authRet);

            // On failure both the session cookies and the application session marker are cleared
            // before redirecting. Code 1001 on a multi-domain application goes to the CheckWSC
            // page carrying the user's TOA; every other failure goes to the plain error page
            // without an error code.
            if (authRet >= 1000) {
                // Authentication failure
                if(isDebug) logger.debug("Error Page URL : " + errorPage);

                // Remove Cookie
                removeNexessCookie(request, response);
                // Remove NASC
                removeNexessApplicationSession(appEnv, request, response);

                if (authRet == 1001 && appEnv.isMultiDomain()) {
                    setRedirectWSC(request, response, nsc.userTOA, isDebug);
                } else {
                    setRedirectErrorPage(request, response, isDebug);
                }
                return;
            }

            // Auth Success
            String nasc = getNexessApplicationSession(appEnv, request);

            // An anonymous result discards any application session marker left by an earlier
            // signed-in user.
            if (authRet == 100) {
                // tell other components unregistered user.
                nsc.setAnonymous();

                if (nasc != null) {
                    // remove old User ID
                    removeNexessApplicationSession(appEnv, request, response);
                    nasc = null;
                }
            }// UserID and NASC exist means ONE MORE TIME Login 
            else if (nasc != null && !nsc.userID.equals(nasc)) {
                // A marker naming a different user than the session cookie means a new login
                // happened; removing it and nulling nasc makes doAuthorization treat the
                // application session as absent.
                if(isDebug) logger.debug("New User ID = [" + nsc.userID + "] Old User ID = [" + nasc + "]");

                // remove old User ID
                removeNexessApplicationSession(appEnv, request, response);

                nasc = null;
            }

            if(isDebug) {
                logger.debug("User : " + nsc.userID);
                logger.debug("NASC : " + nasc);
            }

            // true means doAuthorization has already redirected, written the page or run the chain
            // itself in the SSO case; false falls out of the try to the chain call below.
            if (doAuthorization(nsc, isDebug, nasc, requestURL, appEnv,
                    request, response, filterChain)) {
                return;
            }

        } catch (ServletException se) {
            throw se;
        } catch (IOException ioe) {
            throw ioe;
        } catch (Throwable th) {
            logger.fatal("RequestFilter Error", th);
            throw new ServletException("RequestFilter Error", th);
        }

        // Reached only when no branch above returned, that is, when the request was authenticated
        // and authorization let it pass.
        filterChain.doFilter(servletReq, servletRes);
    }


    /**
     * Turns a numeric decision into an action. The decision is 1100 by default and when no
     * decision server is used, 1400 for a guest on an application that forbids guests, or
     * otherwise the value from Authorization.doAuth. Returns true when the response has been
     * committed here and false when the caller should pass the request on unchanged.
     */
    public boolean doAuthorization(
            NexessSessionCookie nsc,
            boolean isDebug,
            String nasc,
            String requestURL,
            ApplicationEnvironment appEnv,
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain)
        throws ServletException, IOException, Throwable
    {

        String userID     = null;
        String userIP     = null;
        String userTOA    = null;

        // Anonymous users are identified to the decision server only by their socket address; the
        // cookie's IP, TOA and ID are not used.
        if (nsc.isAnonymous()) {
            userIP      = request.getRemoteAddr();
            userTOA  = null;
            userID   = null;
        } else {
            userIP   = nsc.userIP;
            userTOA  = nsc.userTOA;
            userID   = nsc.userID;
        }

        String domain = getCookieDomain(request);

        Authorization authorization = new Authorization();
        int retFromPDE     = 1100;

        // Guests on an application that forbids them get 1400 without asking the decision server,
        // while a signed-in user keeps 1100 and no decision call is made.
        if (appEnv.isNotAllowGuest()) {
            // if Request is not allowed for anonymous user
            if (userID == null) {
                // Redirect error page 
                retFromPDE = 1400;
            }
        }
        else if (appEnv.usePDE()) {
            boolean isUseQuery = SharedMemoryEmulator.getIsUseQuery();
            retFromPDE = authorization.
                    doAuth(
                            request,
                            response,
                            userID,
                            userTOA,
                            userIP,
                            requestURL,
                            isUseQuery);
        } else {
            if (isDebug) logger.debug("AuthorizationReturnValue : " + retFromPDE);
        }

        // 1100 means no access control applies; what remains is managing the application session
        // marker when the application uses one.
        if (retFromPDE == 1100) {
            // No access control required ..
            if (!appEnv.useNAS())  {
                return false;
            }

            String ascp = appEnv.getApplicationSessionCreatePage();

            // When NAT exceptions are configured, compare the request path instead of the whole url
            boolean isASCP = true;
            // With NAT exceptions configured, the request may arrive under a different host than
            // the configured create page, so only paths are compared: hosts outer and inner both
            // match when the paths are /app/ascp.jsp. A malformed create-page URL throws
            // MalformedURLException, which doFilter rethrows as an IOException.
            if (userIpExceptionOfNatList != null && userIpExceptionOfNatList.size() > 0) {
                URL url1 = new URL(requestURL);
                URL url2 = new URL(ascp);
                String requestURLPath = url1.getPath();
                String ascpURLPath = url2.getPath();
                isASCP = requestURLPath.equals(ascpURLPath);
                logger.debug("isASCP : "+isASCP+", requestURLPath : " + requestURLPath + ", ascpURLPath : " + ascpURLPath);
            } else {
                isASCP = requestURL.equals(ascp);
                logger.debug("isASCP : "+isASCP+", requestURL : " + requestURL + ", ascp : " + ascp);
            }

            // On the create page, a complete session cookie creates the application session and
            // lets the page run, while an incomplete one gets error code 1210.
            if (nsc.isEntired()) {
                if (isASCP) {
                    // Create Application Session
                    if(isDebug)
                        logger.debug("App Session Create: " + String.valueOf(retFromPDE));
                    request.getParameter("UURL");
                    addNexessApplicationSession(appEnv, userID, request, response);
                    return false;
                }
            } else {
                if (isASCP) {
                    setRedirectErrorPage(
                            request, response, String.valueOf(1210), isDebug);

                    return true;
                }
            }

            // Anonymous users, and users whose application session marker already exists, pass
            // without further action.
            if (nsc.userID == null) {
                return false;
            }

            if (nasc != null) {
                return false;
            }

            // With useLFP, the login-form page content is written with caching disabled in place
            // of the application's response, and the chain is not called.
            if (appEnv.useLFP()) {
                response.setContentType("text/html;");
                response.setHeader("Pragma","No-cache");
                response.setDateHeader("Expires",0);
                response.setHeader("Cache-Control","no-cache");


                PrintWriter pw = response.getWriter();
                pw.println(appEnv.getLoginFormPageContent(requestURL));

                return true;
            }

            // Otherwise the browser goes to the create page with the original URL, query included,
            // in UURL. For example, /app/list?p=2 yields createPage?UURL= followed by that URL,
            // encoded or not according to getEncodeParam.
            String redirectURL = appEnv.getApplicationSessionCreatePage();
            String queryString = request.getQueryString();
            if (queryString != null) {
                requestURL += "?" + queryString;
            }

            redirectURL += "?UURL=" + getEncodeParam(requestURL);
            logger.debug("redirect to ASCP: [" + redirectURL+"]");
            if(isDebug) logger.debug("redirect to ASCP: [" + redirectURL+"]");

            redirect(request, response, redirectURL);
            return true;
        } else if (retFromPDE == 1200) {
            // A refusal on the create page itself is reported as 1210, elsewhere as 1200; the 1230
            // branch below follows the same pattern.
            String errorURL = SharedMemoryEmulator.getErrorURL();
            if(isDebug) logger.debug("PDE_REFUSE : Error Page URL : " + errorURL);

            if (requestURL.equals(appEnv.getApplicationSessionCreatePage())) {
                setRedirectErrorPage(
                        request, response, String.valueOf(1210), isDebug);
            } else {
                setRedirectErrorPage(
                        request, response, String.valueOf(1200), isDebug);
            }

            return true;
        }// PDE_NEWAUTH_OR_REDIRECT
        else if (retFromPDE == 1300  || retFromPDE == 1400) {

            // The URL is rebuilt from the request with its query string, so the login server can
            // send the user back to the exact page.
            StringBuffer fullURL = HttpUtils.getRequestURL(request);
            String queryString = request.getQueryString();
            if (queryString != null) {
                fullURL.append('?').append(queryString);
            }
            String userURL = fullURL.toString();

            if(isDebug) {
                logger.debug("PDE_NEWAUTH_OR_REDIRECT");
                logger.debug("userURL : " + userURL);
                logger.debug("domain : " + domain);
                logger.debug("strPath : " + strPath);
            }
            // The return URL and requested TOA are stored as cookies on the cookie domain and also
            // sent as UURL and RTOA parameters to the selected login server.
            String requestTOA = String.valueOf(authorization.getRTOA());
            CookieManager.addCookie(
                    "LordaraEamUURL", userURL,
                    domain, strPath,
                    request, response);

            CookieManager.addCookie("LordaraEamRTOA", requestTOA,
                    domain, strPath,
                    request, response);

            String loginServer = SharedMemoryEmulator.selectLoginServer();

            loginServer += "?UURL=" + getEncodeParam(userURL);
            loginServer += "&RTOA=" + getEncodeParam(requestTOA);
            if(isDebug) logger.debug("send to loginserver : " + loginServer);
            redirect(request, response, loginServer);
            return true;
        } else if (retFromPDE == 1500) {
            if(isDebug) logger.debug("1500");
            // 1500 acts only on the create page with a UURL parameter. The application session is
            // created and the request continues wrapped in SSORequest with the SSO credentials
            // from the decision. Any other 1500 request falls through to return false and passes
            // unchanged.
            if (requestURL.equals(appEnv.getApplicationSessionCreatePage())) {
                String uurl = request.getParameter("UURL");
                if (uurl != null) {
                    if(isDebug) logger.debug("SSO started.");
                    addNexessApplicationSession(appEnv, userID, request, response);
                    ServletRequest myRequest =
                            new SSORequest(
                                    request,
                                    authorization.getSSOID(),
                                    authorization.getSSOPassword(),
                                    appEnv);

                    // The chain runs here, so returning true keeps doFilter from running it a
                    // second time.
                    filterChain.doFilter(myRequest, response);

                    return true;
                }

            }
        } else if (retFromPDE == 1230) {
            // Same split as the refusal branch: 1210 on the create page, 1230 elsewhere.
            String errorURL = SharedMemoryEmulator.getErrorURL();
            if(isDebug) logger.debug("PDE_QUERY_REFUSE : Error Page URL : " + errorURL);

                        if (requestURL.equals(appEnv.getApplicationSessionCreatePage())) {
                                setRedirectErrorPage(
                                                request, response, String.valueOf(1210), isDebug);
                        } else {
                                setRedirectErrorPage(
                                                request, response, String.valueOf(1230), isDebug);
                        }

                        return true;
        }
        else {
            // Any other result is used as the error code itself; an unlisted value such as 1250
            // redirects with errorCode=1250.
            setRedirectErrorPage(request, response, retFromPDE + "", isDebug);
            return true;
        }
        return false;
    }

    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    public void setFilterConfig(FilterConfig config) {
        filterConfig = config;
    }

    /**
     * Only the MIME type decides: requestURL is not consulted and a null type is not skipped;
     * protected so a subclass can widen the rule.
     */
    protected boolean isSkippedMIMEType(String requestURL, String mimeType) {
        if (mimeType != null && mimeType.startsWith("image/")) {
            return true;
        }
        return false;
    }

    /**
     * Sets the LordaraEamERCD cookie to the code and redirects to the error URL with errorCode and
     * the current URL, query included, as UURL. For example, code 1004 on /app/x?y=1 yields
     * errorURL?errorCode=1004&UURL= followed by that URL.
     */
    private void setRedirectErrorPage(
            HttpServletRequest req,
            HttpServletResponse res,
            String errorCode,
            boolean debugMode)
        throws IOException
    {

        String domain = getCookieDomain(req);
        CookieManager.addCookie(
                "LordaraEamERCD", errorCode,
                domain, strPath,
                req, res);

        String uurl = HttpUtils.getRequestURL(req).toString();

        String queryString = req.getQueryString();
        if (queryString != null) uurl += "?" + queryString;
        String errorPage = SharedMemoryEmulator.getErrorURL();
        errorPage += "?errorCode=" + errorCode +
                "&UURL=" +
                getEncodeParam(uurl);

        redirect(req, res, errorPage);
    }

    /**
     * Redirects to the bare error URL, without the error-code cookie or any parameters.
     */
    private void setRedirectErrorPage(
            HttpServletRequest req,
            HttpServletResponse response,
            boolean debugMode) throws IOException {

        String errorPage = SharedMemoryEmulator.getErrorURL();

        redirect(req, response, errorPage);
    }

    /**
     * Builds the CheckWSC URL from the error URL: its domain is swapped for the request's cookie
     * domain, then everything after its last '/' becomes fcs with the command, return URL, TOA and
     * trace flag. An error URL ending /eam/error.jsp becomes one ending
     * /eam/fcs?cmd=CheckWSC&LordaraEamUURL=... The rtoa value is appended without encoding.
     */
    private void setRedirectWSC(
            HttpServletRequest req,
            HttpServletResponse response,
            String rtoa,
            boolean debugMode) throws IOException {

        String errorPage = SharedMemoryEmulator.getErrorURL();
        String replaceHostName = getCookieDomain(req);
        // set domain in WSC url
        errorPage = replaceDoaminURL(errorPage, replaceHostName);

        String wscPage = errorPage.substring(0, errorPage.lastIndexOf('/'));
        String uurl = HttpUtils.getRequestURL(req).toString();

        String queryString = req.getQueryString();
        if (queryString != null) uurl += "?" + queryString;

        wscPage += "/fcs?cmd=CheckWSC&LordaraEamUURL="
                + getEncodeParam(uurl)
                + "&LordaraEamRTOA=" + rtoa
                + "&LordaraEamTraceStart=TRUE";

        redirect(req, response, wscPage);
    }

    private void setRedirectNLS(
            HttpServletRequest req,
            HttpServletResponse res,
            String rtoa) {
    }

    /**
     * Treats any host string whose last character is a digit as an IP address and returns it
     * unchanged; otherwise NLSHelper derives the cookie domain.
     */
    private String getCookieDomain(String urlStr) throws MalformedURLException {
        if (Character.isDigit(urlStr.charAt(urlStr.length()-1))) {
            // is Ip
            return urlStr;
        }
        return NLSHelper.getCookieDomain(urlStr);

    }

    /**
     * Applies the same digit rule to the request's host: a host ending in a digit is its own
     * cookie domain, otherwise NLSHelper derives it from the request.
     */
    private String getCookieDomain(HttpServletRequest request) throws MalformedURLException {
        // getting cookie domain
        StringBuffer urlSB = request.getRequestURL();
        URL url = new URL(urlSB.toString());
        String urlStr = url.getHost();

        if (Character.isDigit(urlStr.charAt(urlStr.length()-1))) {
            // is Ip
            String debugMessage = "[" + urlStr + "] is IP not hostname";

            return urlStr;
        }

        return NLSHelper.getCookieDomain(request);
    }

    /**
     * Computes the cookie domain D of the URL's host, then keeps the text before the first
     * occurrence of D, puts replaceHostName in place of D and keeps the rest.
     */
    private String replaceDoaminURL(
            String fullURL,
            String replaceHostName) throws MalformedURLException {

        URL url = new URL(fullURL);
        String domainName = getCookieDomain(url.getHost());
        int idx = fullURL.indexOf(domainName);

        return fullURL.substring(0, idx) + replaceHostName +
                fullURL.substring(idx + domainName.length());
    }

    /**
     * Uses NLSHelper's domain directly, without the IP rule of getCookieDomain.
     */
    private void removeNexessCookie(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        //get domain name for seperate domain
        String domain = NLSHelper.getCookieDomain(request);
        CookieManager.removeNexessCookie(domain, response);
    }

    /**
     * Returns null when the application uses no NAS. With SSM the value is the session attribute
     * named by getNASCookie, and getSession() creates a session if none exists. Otherwise it is
     * that cookie's value, SEED-decrypted when encryption is on, or the raw value if decryption
     * throws.
     */
    private String getNexessApplicationSession(
            ApplicationEnvironment appEnv, HttpServletRequest request) {
        String nasc = null;
        if (!appEnv.useNAS()) {
            return null;
        }

        if (appEnv.useSSM()) {
            HttpSession session = request.getSession();
            nasc = (String)session.getAttribute(appEnv.getNASCookie());
        } else {
            if (CookieManager.getEncStatus()) {
                try {
                    String encryptedNasc =
                            CookieManager.getCookieValue(
                                    appEnv.getNASCookie(), request);

                    //There is cookie
                    if(encryptedNasc != null) {
                        nasc = CookieManager.decryptWithSEED(encryptedNasc);
                    } else {
                        nasc = encryptedNasc;
                    }
                } catch (Throwable t) {
                    nasc = CookieManager.getCookieValue(
                            appEnv.getNASCookie(), request);
                    logger.error("NASC Decrypt Fail", t);
                }
            } else {
                nasc = CookieManager.getCookieValue(
                        appEnv.getNASCookie(), request);
            }
        }
        return nasc;
    }

    /**
     * With SSM the whole HTTP session is invalidated after the attribute is removed, so other
     * session state of the application goes too; otherwise the cookie is removed with an empty
     * domain argument.
     */
    private void removeNexessApplicationSession(ApplicationEnvironment appEnv,
            HttpServletRequest request,
            HttpServletResponse response) {
        if (appEnv.useSSM()) {
            HttpSession session = request.getSession();
            session.removeAttribute(appEnv.getNASCookie());
            session.invalidate();
        } else {
            CookieManager.removeCookie(
                    appEnv.getNASCookie(), "", response);
        }
    }

    /**
     * Stores userid as the marker that doFilter later compares with nsc.userID. With SSM it is a
     * session attribute; otherwise it is a cookie on path "/" with no domain, SEED-encrypted when
     * encryption is on and plain if encryption throws.
     */
    private void addNexessApplicationSession(ApplicationEnvironment appEnv,
            String userid,
            HttpServletRequest request, HttpServletResponse response) {
        if (appEnv.useSSM()) {
            HttpSession session = request.getSession();
            session.setAttribute(appEnv.getNASCookie(), userid);
            logger.debug("App Session Create (SSM): "
                    + appEnv.getNASCookie() + "," +userid);
        } else {
            String nascValue = null;
            if (CookieManager.getEncStatus()) {
                try {
                    nascValue = CookieManager.encryptWithSEED(userid);
                } catch (Throwable t) {
                    // on error, store the plain user id
                    nascValue = userid;
                    logger.error("NASC Encrypt Fail", t);
                }
            } else {
                nascValue = userid;
            }
            CookieManager.addCookie(appEnv.getNASCookie(),
                    nascValue,
                    null,
                    "/",
                    request, response);
            logger.debug("App Session Create: "
                    + appEnv.getNASCookie() + "," +nascValue);
        }
    }

    /**
     * With parameter encoding on, the one-argument URLEncoder.encode uses the platform default
     * charset; with it off, the value is inserted as it is.
     */
    public String getEncodeParam(String param) {
        return SharedMemoryEmulator.getIsParamEncoding() ? 
                URLEncoder.encode(param) :
                    param;
    }

    /**
     * Wraps the request for the SSO case so that getParameter returns the SSO user ID and password
     * for the application's configured ID and password field names, whatever the client sent.
     */
    static class SSORequest extends HttpServletRequestWrapper {

        String userID;
        String userPassword;
        ApplicationEnvironment appEnv;

        public SSORequest(HttpServletRequest request,
                String userID,
                String userPassword,
                ApplicationEnvironment appEnv) {
            super(request);
            this.userID = userID;
            this.userPassword = userPassword;
            this.appEnv = appEnv;
        }

        /**
         * Not substituted, so code that reads the fields through getParameterValues sees the
         * client's values.
         */
        public String[] getParameterValues(String name) {
            String[] values = super.getParameterValues(name);
            return values;
        }

        public String getParameter(String name) {
            String value = super.getParameter(name);
            // If the ID and password field names are equal, the ID wins.
            if (appEnv.getIDField().equals(name)) {
                return userID;
            } else if (appEnv.getPasswordField().equals(name)) {
                return userPassword;
            }
            return value;
        }
    }

    /**
     * Response wrapper whose writer collects output into an in-memory buffer sized like the
     * wrapped response's buffer instead of sending it. Headers added through addHeader and all
     * cookies are dropped, while getOutputStream still writes to the real response.
     */
    static class ChangeResponse extends HttpServletResponseWrapper {
        ByteArrayOutputStream baos = null;
        PrintWriter pw = null;

        public ChangeResponse(HttpServletResponse response) {
            super(response);
            baos = new MyByteArrayOutputStream(getBufferSize());
            pw = new PrintWriter(new OutputStreamWriter(baos));
        }

        public void addHeader(String name, String value) {
            // Override to ignore call.
        }

        public void addCookie(Cookie cookie) {
            // Override to ignore call.
        }

        public PrintWriter getWriter() throws IOException{
            return pw;
        }

        public ServletOutputStream getOutputStream() throws IOException{
           return super.getOutputStream();
        }

        /**
         * Flushes only the byte buffer, which through MyByteArrayOutputStream logs its content;
         * the wrapped response is not flushed, and an IOException is printed rather than thrown.
         */
        public void flushBuffer() throws IOException {
            try {
                baos.flush();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Byte buffer that dumps its whole current content to the debug log, decoded with the platform
     * default charset, on each flush and on close.
     */
    static class MyByteArrayOutputStream extends ByteArrayOutputStream {
        public MyByteArrayOutputStream(int size) {
            super(size);
        }

        public void flush() throws IOException {
            super.flush();
            logger.debug("-----------------");
            logger.debug(super.toString());
        }

        public void close() throws IOException {
            super.flush();
            logger.debug("-----------------");
            logger.debug(super.toString());
            super.close();
        }
    }

    /**
     * Same NAT rewrite as the three-argument overload but without the client exception check, so a
     * mapped host is always replaced.
     */
    private void redirect(HttpServletResponse res, String url) throws IOException {
        String redirectUrl = url;
        if(natTable == null) natTable = new HashMap();

        if(!natTable.isEmpty()) {
            String oldAddr = parseAddrPart(url);
            String newAddr = (String)natTable.get(oldAddr);

            if(newAddr == null) {
                redirectUrl = url;
            } else {
                redirectUrl = replaceAddrPart(url,oldAddr,newAddr);
            }

        }

        res.sendRedirect(redirectUrl);
    }

    private void redirect(HttpServletRequest req, HttpServletResponse res, String url) throws IOException {
        String redirectUrl = url;
        if(natTable == null) natTable = new HashMap();

        logger.debug("natTable ==> " + natTable);
        if(!natTable.isEmpty()) {
            String oldAddr = parseAddrPart(url);
            String newAddr = (String)natTable.get(oldAddr);

            logger.debug("USER IP ==> " + req.getRemoteAddr() + "REAL Address ==> " + oldAddr + ", NAT Address ==> " + newAddr);

            if(newAddr == null) {
                redirectUrl = url;
            } else {
                if(isUserExceptionofNat(req.getRemoteAddr())) {
                    redirectUrl = url;
                } else {
                    redirectUrl = replaceAddrPart(url,oldAddr,newAddr);
                }
                logger.debug("redirectUrl ==> " + redirectUrl);
            }

        }

        res.sendRedirect(redirectUrl);
    }

    /**
     * True as soon as the address matches one pattern; a null or empty list gives false.
     */
    private boolean isUserExceptionofNat(String userip) {
        boolean returnValue = false;

        if(userIpExceptionOfNatList != null) {
            for (int i = 0; i < userIpExceptionOfNatList.size(); i++) {
                if(isIpIncludedInExceptionIp(userip, (String)userIpExceptionOfNatList.get(i)) == true) {
                    returnValue = true;
                    break;
                } else {
                    returnValue = false;
                }
            }
        }

        return returnValue;
    }

    /**
     * Compares dot-separated parts position by position, over the pattern's length only, and '*'
     * matches any part. For a client a.b.c.d, the pattern a.b.* matches, and so does a.b because
     * the remaining parts are never examined; a.x.* fails at the second part.
     */
    private boolean isIpIncludedInExceptionIp(String userip, String ExceptionIpRange) {
        boolean returnValue = true;

        String[] uips = userip.split("[.]");
        String[] erips = ExceptionIpRange.split("[.]");

        for(int i=0; i<erips.length; i++) {
            if("*".equals(erips[i])) {
                continue;
            }else if (i < uips.length && uips[i].equals(erips[i])) {
                continue;
            } else {
                returnValue = false;
                break;
            }
        }

        return returnValue;
    }

    private String parseAddrPart(String url) {
        String suburl = url;
        int index = suburl.indexOf("//");
        if( index == -1 ) {
            index = 0;
        } else {
            index += 2;
        }
        suburl = suburl.substring(index);

        index = suburl.indexOf("/");
        if( index == -1 ) index = suburl.length();
        suburl = suburl.substring(0,index);

        index = suburl.indexOf(":");
        if( index == -1 ) index = suburl.length();
        suburl = suburl.substring(0,index);

        return suburl;
    }

    /**
     * Only the first occurrence of oldAddr in the URL is replaced; everything before and after it
     * is kept as it is.
     */
    private String replaceAddrPart(String url,String oldAddr,String newAddr) {
        String header = url.substring(0,url.indexOf(oldAddr));
        String tail = url.substring(url.indexOf(oldAddr)+oldAddr.length(),url.length());

        return header + newAddr + tail;
    }


}
