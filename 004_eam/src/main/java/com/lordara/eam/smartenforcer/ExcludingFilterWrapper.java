package com.lordara.eam.smartenforcer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

/**
 * 기능: 기존 필터 클래스를 포함함으로써(Wrapper), 제외 대상 URL에서는 기존 필터를 건너뛰게 하는 wrapper 필터
 *  => 기존 Filter를 수정하지 않고 사용할 수 있음.
 * 사용법: web.xml에서 descibe
 *  <init-param>
 *  <param-name>target.filter</param-name>
 *  <param-value>com.lordara.eam.smartenforcer.UnvalidatedParam</param-value>
 *  </init-param>
 *
 *  <init-param>
 *  <param-name>excluding.url.1</param-name>
 *  <param-value>http://localhost:8080/synapse/js-512m.js</param-value>
 *  </init-param>
 *
 *  <init-param>
 *  <param-name>excluding.url.2</param-name>
 *  <param-value>http://localhost:8080/synapse/applet-512m.cab</param-value>
 *  </init-param>
 *
 * 설명:
 * 1. 이 클래스가 실제 target filter class를 래핑하게 한다.
 * 2. doFilter에서 자신의 filterConfig로부터 제외대상 URL list를 받아 실제 target Filter의 doFilter
 *    대신 자신의 chain을 등록하게 해서 통과한다.
 * 3. 제외 URL은 excluding.url.1 부터 번호를 이어서 여러 개 등록할 수 있다.
 * 4. 한개의 target filter를 제외 대상으로 등록해 주는 것은 가능하다. 따라서 여러개의 필터가 필요하다면
 *    그 횟수만큼 이 클래스를 wrapping을 해주면 된다.
 */

public class ExcludingFilterWrapper implements Filter
{
	private Filter targetFilter;
	private List excludedURLList;

	private ServletContext context;
	private FilterConfig config;

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException
    {
        HttpServletRequest req = (HttpServletRequest) request;

        StringBuffer sb = HttpUtils.getRequestURL(req);
        if (!isExcludedURL(sb.toString()))
        {
        	// 제외되지 않은 대상이면, 아무런 일도 하지 않고 실제로 래핑된 필터의 동작에 request,response,chain을 그대로 넘긴다.
            targetFilter.doFilter(request, response, chain);
        }
        else
        {
            // 이렇게 하면 실제 등록되어 있는 기존필터 클래스를 건너뛰면서 request가 마저 FilterChain에서 끝까지 간다
            chain.doFilter(request, response);
        }
    }

    public void setFilterConfig(FilterConfig config)
    {
    	this.config = config;
        try
        {
            init(config);
        }
        catch (ServletException se)
        {
            se.printStackTrace();
        }
    }

    public FilterConfig getFilterConfig()
    {
        return this.config;
    }
    
    /**
 	 * Filter를 초기화 한다.
 	 * FilterConfig로부터 target filter와 제외 URL 목록을 읽어 초기화 한다.
 	 */
    public void init(FilterConfig config)
	throws ServletException
	{
    	this.context = config.getServletContext();
    	
    	String className = config.getInitParameter("target.filter");
    	context.log("Wrapped filter class: " + className);
    	try
	    {
    		targetFilter = (Filter)Class.forName(className).newInstance();
	    }
    	catch (ClassNotFoundException cnfe)
	    {
    		context.log("Class not found " + className, cnfe);
	    }
    	catch (InstantiationException ie)
	    {
    		context.log("Instantiation Exception " + className, ie);
	    }
    	catch (IllegalAccessException iae)
	    {
    		context.log("No access right " + className, iae);
	    }
    	catch (ExceptionInInitializerError eiie)
	    {
    		context.log("Unable to initialize " + className, eiie);
	    }
    	catch (Exception e)
	    {
    		context.log("Failed to register " + className, e);
	    }
    	
    	// add to exclusion list
    	this.excludedURLList = new ArrayList();
    	int i = 1;
    	
    	String excludingURLStr;
    	while ((excludingURLStr = config.getInitParameter("excluding.url." + i)) != null)
    	{
    		this.excludedURLList.add(excludingURLStr);
    		context.log("Adding " + excludingURLStr + " to ExcludingFilterWrapper's excluded URL list");
    		++i;
    	}
    	if (this.excludedURLList.size() == 0)
    	{
    		context.log("No Excluding URL configured!! ExcludingFilterWrapper is of no use");
    	}
    	
    	// 래핑된 targetFilter도 같은 config로 초기화한다
        targetFilter.init(config);
	}
    
    public void destroy()
    {
        targetFilter.destroy();
    }
    
    protected boolean isExcludedURL(String url)
    {
		for (int i = 0; i < this.excludedURLList.size(); ++i)
		{
			String excludedURL = (String)this.excludedURLList.get(i);
			if (url.startsWith(excludedURL))
				return true;
		}
		
		return false;
    }
}
