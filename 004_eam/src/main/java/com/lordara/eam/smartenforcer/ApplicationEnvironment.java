/*
 * Servlet that loads one web application's single sign-on settings from its init parameters and
 * keeps them for lookup by other code. During init it reads its flags and field names, and it can
 * build a login form page from a resource file by filling in reserved keywords. It then parses its
 * accepted URL prefixes and adds itself to a shared static list, so lookups only see instances
 * whose init has finished. GET requests print the recorded parameters and the prepared page for
 * debugging.
 */
package com.lordara.eam.smartenforcer;

import com.lordara.eam.nls.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApplicationEnvironment extends HttpServlet
{
	// Application Session Cookie이름
	private String appicationSessionCookieName = null;
	
	// Nexess Application Session Cookie이름
	private String nexessAppicationSessionCookieName = null;
	
	// Application Session Create Page 이름
	private String appicationSessionCreatePageName = null; 
	
	// Login Form Page File 이름
	private String loginFormPageFile = null; 
	
	// ID field 이름
	private String idField = null; 
	
	// PASSWORD field 이름
	private String passwordField = null; 
	
	// Application Cookie사용 여부
    private boolean useASC = false; 
	
    // Nexess로 부터 Application Session 으로의 자동 로그인 기능 사용 여부
    private boolean useSSM = false;
    
    // Login Form Page의 제공 여부
    private boolean useLFP = false; 
    
    // Nexess Application Session Cookie를 사용할 것인지 여부
    private boolean useNAS = false; 

    // Nexess로 부터 다른 Application Session으로의 Multi-Domain 접근을 허가하는지 여부 
    private boolean isMultiDomain = false;
    
    // Guest계정 접속을 허용하지 않는지 여부
    private boolean isNotAllowGuest = false;
    
    // Pure Destination Enforcer 사용 여부 (default: true)
    private boolean usePDE = true;
    
    // PDE 연결 장애 시 SSO 기능 동작 여부
    private boolean passOnError = false;
    
    // webapplication 별로 URL을 처리할 경우에
    // ASC 값을 check 할 때 첫번째 수행할 지 여부를 뜻한다.
    private boolean checkASCFirst = false;
    
    // Login Form page에서 변경해야하는 reserved word들의 변경 후 값
    private String replaceKeyWord[];
    
    // Login Form page에서 변경해야하는 reserved word들의 변경 전 값
    private final String reservedKeyWord[] = 
    {
            "@NEXESS_ASCP_URL@",
            "@SSOID@",
    		"@SSOPASSWORD@"
    };
    
    // Login Form Page의 내용
    private String loginFormPage = "";
    
    // Init변수에 대한 문자열. DEBUG용
    private String initInformationString = "";
    
    // Web Application Environment별 ApplicationEnvironment의 Vector
    private static Vector apps = new Vector();
    
	// 해당 Web Applicaiton이 대표하는 URL을 나타내는 Vector
    private Vector urls = new Vector();
    
    /**
     * Keeps the registered instance with the highest acceptedURL score, and ties go to the one
     * registered first because the test is strictly greater. Example: A has no URLs and scores 0,
     * B has prefix /shop and scores 5, so /shop/cart goes to B and /other falls back to A. If
     * every instance scores -1, or none is registered, an IllegalArgumentException is thrown.
     */
    public static ApplicationEnvironment getApplicationEnvironment(String url)
    {
    	int picker = -1;
    	ApplicationEnvironment retAE = null;
    	
    	for (int i = 0; i < apps.size(); ++i)
    	{
    		ApplicationEnvironment ae = (ApplicationEnvironment)apps.get(i);
    		if (ae.acceptedURL(url) > picker)
    		{
    			picker = ae.acceptedURL(url);
    			retAE = ae;
    		}
    	}
    	
    	if (retAE != null)
    		return retAE;

    	throw new IllegalArgumentException(url + "에 해당하는 application은 없습니다.");
    	
    }
    
    /**
     * Returns -1 for a null URL or when no prefix matches, and 0 when no AcceptedURL was
     * configured. Otherwise it returns the length of the first prefix in list order that matches,
     * which need not be the longest match.
     */
    protected int acceptedURL(String url)
    {
    	if (url == null)
    		return -1;
    	if (urls.size() == 0)
    		return 0;
    	for (int i = 0; i < urls.size(); ++i)
    	{
    		if (url.startsWith((String)urls.get(i)))
    			return ((String)urls.get(i)).length();
    	}
    	return -1;
    }
    
    
    
    public void init(ServletConfig config)
throws ServletException
    {
        super.init(config);
        
		// CookieEncrypt : 쿠키 암호화 여부. 기본값은 false.
        boolean isCookieEncrypt = Boolean.valueOf(config.getInitParameter("CookieEncrypt")).booleanValue();
        // CookieEncrypt is read straight from the config, so it is not recorded in
        // initInformationString. A missing value, or any text other than a case-insensitive
        // "true", leaves encryption off.
        CookieManager.setEncStatus(isCookieEncrypt);

        this.appicationSessionCookieName = getInitParameter("LordaraASC", "ASCookieName", config); 
        this.nexessAppicationSessionCookieName = getInitParameter("LordaraNAS", "NASCookieName", config);
        this.appicationSessionCreatePageName = getInitParameter("", "ApplicationSessionCreationPage", config);
        this.loginFormPageFile = getInitParameter(null, "LFPFile", config);
        
        this.idField = getInitParameter("userid", "idField", config);
        this.passwordField = getInitParameter("password", "passwordField", config);
        
        this.useASC = getBooleanInitParameter("useASC", config);
        this.useSSM = getBooleanInitParameter("useSSM", config);
        this.useLFP = getBooleanInitParameter("useLFP", config);
        this.useNAS = getBooleanInitParameter("useNAS", config);
        this.isMultiDomain = getBooleanInitParameter("isMultiDomain", config);
        this.isNotAllowGuest = getBooleanInitParameter("isNotAllowGuest", config);
        // usePDE is the only flag that defaults to true.
        this.usePDE = getBooleanInitParameter("usePDE", config, true);
        this.passOnError = getBooleanInitParameter("passOnError", config);
        this.checkASCFirst	= getBooleanInitParameter("checkASCFirst", config);

        // The order must match reservedKeyWord, since entry i replaces keyword i: the create page
        // name fills @NEXESS_ASCP_URL@, idField fills @SSOID@ and passwordField fills
        // @SSOPASSWORD@. makeLoginFormPage reads this array, so it has to be built first.
        replaceKeyWord = new String[]
		{
			this.appicationSessionCreatePageName,
			this.idField,
			this.passwordField
		};

        // Without both a file name and useLFP, loginFormPage keeps its empty initial value.
        if (loginFormPageFile != null)
        {
        	if (useLFP)
    			loginFormPage = makeLoginFormPage(loginFormPageFile, config);
		}

        String urlStr;
        // Without AcceptedURL the urls list stays empty, so this instance scores 0 and becomes the
        // fallback for URLs no other instance claims.
        if ((urlStr = getInitParameter(null, "AcceptedURL", config)) != null)
        	makeURLs(urlStr);
        
        // 전체 목록에 등록
        apps.add(this);
    }

	protected void makeURLs(String urlStr)
	{
		// Splits on commas, newlines and spaces, so "/a, /b" gives "/a" and "/b". Empty pieces
		// between adjacent delimiters are dropped.
		StringTokenizer st = new StringTokenizer(urlStr, ",\n ");
		while (st.hasMoreTokens())
		{
			urls.add(st.nextToken().trim());
		}
	}

	/**
	 * Every lookup is appended to the debug string, and a missing key shows as [null]. A null
	 * result falls back to defaultValue, which may itself be null.
	 */
	protected String getInitParameter(String defaultValue, String key, ServletConfig config)
    {
    	String ret = config.getInitParameter(key);
    	initInformationString += key + ": [" + ret + "] \n";
    	if (ret == null) 
    	{
    		return defaultValue;
    	}
    	else
    		return ret;
    }
    
    protected boolean getBooleanInitParameter(String key, ServletConfig config)
    {
    	return getBooleanInitParameter(key, config, false);
    }
    
    protected boolean getBooleanInitParameter(String key, ServletConfig config, boolean defaultValue)
    {
    	// The default is turned into "true" or "false" and parsed the same way as a configured
    	// value. Any configured text other than a case-insensitive "true" therefore yields false,
    	// even for usePDE.
    	boolean ret = (Boolean.valueOf(getInitParameter(new Boolean(defaultValue).toString(), key, config))).booleanValue(); 
    	return ret;
    }
    
    /**
     * Prints the recorded parameters and the prepared page inside a pre block. Only the first
     * "javascript" in the page becomes "googlescript".
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
    	PrintWriter pw = response.getWriter();

   		pw.println("<b>ApplicationEnvironment</b><br>");
   		
   		pw.println("<pre>");
        pw.println(initInformationString);

	    pw.println();
   		String bogus = replaceLine(this.loginFormPage, "javascript", "googlescript");
   		pw.println(bogus);
   		
   		pw.println("</pre>");
   		
   		pw.flush();
    }
    
    public String getNASCookie()
    {
    	return this.nexessAppicationSessionCookieName;
    }
    public String getApplicationSessionCookieName()
    {
    	return this.appicationSessionCookieName;
    }
    public String getLoginFormPage()
    {
    	return this.loginFormPage;
    }
	public String getIDField()
	{
		return this.idField;
	}
	public String getPasswordField()
	{
		return this.passwordField;
	}

    /**
     * Reads the resource line by line and, on each line, replaces the first occurrence of each
     * reserved keyword with its paired value, joining the lines with "\n". Any exception,
     * including a missing resource, is printed and the text read so far is returned.
     */
    protected String makeLoginFormPage(String lfpFileName, ServletConfig config)
    {
    	String ret = "";
    		
    	try
    	{
			BufferedReader reader = new BufferedReader(new InputStreamReader(config.getServletContext().getResource(lfpFileName).openStream()));
	
			for (;;)
			{
				String line = reader.readLine();
				if (line == null)
					break;
						
				for (int i = 0; i < reservedKeyWord.length; ++i)
					line = replaceLine(line, reservedKeyWord[i], replaceKeyWord[i]);
						
				ret = ret + line + "\n";
			}
    	}
		catch (Exception e)
		{
    		System.err.println("FileName : " + lfpFileName);
    		e.printStackTrace();
		}
		return ret;
    }
    
    public String getLoginFormPageContent(String uurl)
    {
    	String content = new String(this.loginFormPage);	// 복사본
    	
    	content = replaceLine(content, "@NEXESS_UURL@", uurl);
    	
    	return content;    	
    }
    
    public String getApplicationSessionCreatePage()
    {
    	return this.appicationSessionCreatePageName;
    }
    
	public boolean useASC()
	{
		return this.useASC;
	}
	
	public boolean useSSM()
	{
		return this.useSSM;
	}
	
	public boolean useLFP()
	{
		return this.useLFP;
	}
	
	public boolean useNAS()
	{
		return this.useNAS;
	}
	
	public boolean isMultiDomain()
	{
		return this.isMultiDomain;
	}
	
	public boolean isNotAllowGuest()
	{
		return this.isNotAllowGuest;
	}
	public boolean usePDE() 
	{
		return this.usePDE;
	}
	public boolean passOnError()
	{
		return this.passOnError;
	}
	public boolean checkASCFirst()
	{
		return this.checkASCFirst;
	}


	// 처음 나오는 keyWord 하나만 reservedWord로 바꾼다.
	private String replaceLine(String line, String keyWord, String reservedWord)
	{
		// Example: for line "a@SSOID@b@SSOID@", keyword "@SSOID@" and value "u", the result is
		// "aub@SSOID@".
		int idx = line.indexOf(keyWord);
		
		if (idx == -1)
			return line;
			
		
		String ret = line.substring(0, idx);
		ret += reservedWord;
		ret += line.substring(idx + keyWord.length());
		
		return ret;
		
	}
    
    
}
