/*
 * Base class for the API classes: it builds a failover XML-RPC client from the context's server
 * URLs and gives subclasses execute. execute runs a named remote call and turns client failures
 * into APIException. The error helpers look up an analyzed error by nonce through the same client.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.xmlrpc.XmlRpcClientForFailover;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
* 각각의 API가 상속받는 상위 API 클래스.
**/
public class NXSuperAPI
{	
	protected NXContext con;
	protected XmlRpcClientLite xrc;

	public NXSuperAPI( NXContext con )
	{		
		this.con = con;
		// If any URL string is malformed, the whole list is dropped, the message is printed and no
		// client is assigned to xrc.
		try
		{
			List urlList = transformStringToURL( con.getAllServerUrls() );
			xrc = new XmlRpcClientForFailover( urlList );
		}
		catch(MalformedURLException me)
		{
			System.out.println( me.toString() );
		}
	}

	/** 
	** 해당 XMLRPC의 queryName을 실행한다. 
	**/	
	protected Vector execute(String queryName, Vector argument)
		throws APIException
	{
		try
		{
			Vector result = (Vector)xrc.execute(queryName, argument );
			return result;
		}
		catch(EmptyResultException ere)
		{
			throw ere;
		}
		catch( RepositoryException re )
		{
			// The nonce is kept on the APIException so it can later be passed to getAnalyzedError.
			throw new APIException(re.getCode(), re.getMessage(), re.getNonce());
		}
		catch( APIException ae )
		{
			throw ae;			
		}
		catch(XmlRpcException xre)
		{
			throw new APIException( xre.getCode() , xre.getMessage() );
		}
		catch(IOException ioe)
		{
			// An IOException has no code of its own, so the fixed code 2700 is used with its
			// message.
			throw new APIException( 2700 , ioe.getMessage());			
		}
	}

	public Vector getAnalyzedError(String nonce)
	{
		ParameterVector pv = new ParameterVector();
		pv.add(nonce);
		Vector res = null;
		
		try
		{
			 res = (Vector)xrc.execute("ErrorAnalyzer.getAnalyzedError", pv);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
		// The remote result wraps the error record as its first element. getErrorCode reads index
		// 2 of that record and getErrorDescription reads index 3, and each makes its own remote
		// call.
		return (Vector)res.get(0);
	}

	public int getErrorCode(String nonce)
	{
		Vector eo = getAnalyzedError(nonce);		
		Integer code = (Integer)eo.get(2);
		return code.intValue();
	}
	
	public String getErrorDescription(String nonce)
	{
		Vector eo = getAnalyzedError(nonce);		
		String description = (String)eo.get(3);
		return description;
	} 
	
	/**
	URL 문자열 목록을 URL 객체 목록으로 변환한다.
	**/
	private List transformStringToURL(List urlStrings) throws MalformedURLException
	{
		List urls = new ArrayList();
		URL url = null;
		int size = urlStrings.size();
		for(int i = 0;i < size;i++)
		{
			urls.add( new URL((String)urlStrings.get(i) ));
		}
		return urls;
	}	
}
