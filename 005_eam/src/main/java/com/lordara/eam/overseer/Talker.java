/*
 * Makes XML-RPC calls to listener URLs, creating one client per call. talk invokes
 * "listener.listen" on each target in list order and ignores the outcome for each target. watch
 * invokes "listener.watch" on each target and collects the URL and the returned status under
 * indexed keys. Errors are logged and not thrown, so one unreachable target does not stop the loop
 * over the rest.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.base.AdvancedProperties;
import com.lordara.eam.xmlrpc.XmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
	이 클래스는 Server간의 데이터 이동을 담당한다.
*/
public class Talker 
{
	/**
	 * 로그를 설정한다.
	 */
	protected static Logger logger = Logger.getLogger(Talker.class);

	/**
		생성자
	*/
	public Talker() {}

	/**
	 * listener.listen 함수를 호출한다.
	 * @param targets 대상 URL
	 * @param info 데이터
	 */
	public void talk(List targets, Vector info)
	{
		int n = targets.size();
		for (int i = 0; i < n; i++)
		{
			String url = (String)targets.get(i);
			// The boolean from send is dropped, so a failing URL only leaves log entries.
			send(url, info);
		}
	}

	/**
		listener.watch 함수를 호출한다.
		@param targets 대상리스트(List)
		@param Info 데이터
		@return properties(Hash Map)
	*/
	public AdvancedProperties watch(List targets, Vector Info)
	{
		AdvancedProperties result = new AdvancedProperties();
		int n = targets.size();
		for (int i = 0; i < n; i++)
		{
			String url = (String)targets.get(i);
			int status = watch(url, Info);
			// Keys use the target's list index. For targets [a, b] the result holds
			// listener.url.0=a, listener.status.0, listener.url.1=b and listener.status.1. An
			// unreachable target is recorded with status 0.
			result.setProperty("listener.url." + i, url);
			result.setProperty("listener.status." + i, new Integer(status));
		}
		return result;
	}

	/**
		send처리를 담당한다.
		@param url listener의 URL
		@param info 데이터 벡터
		@return 성공여부
	*/
	private boolean send(String url, Vector info)
	{
		XmlRpcClient xrcl;
		try
		{
			xrcl = new XmlRpcClientLite(url);
			Object obj = xrcl.execute("listener.listen", info);
			// Success needs the remote call to return Boolean true; a false reply falls through to
			// the failure log below, just as an exception does.
			if ( ((Boolean)obj).booleanValue() )
			{
				logger.info("Sending to [" + url + "] data [" + info + "] successed.");
				return true;
			}
		}
		catch(MalformedURLException murle)
		{
			logger.error(" incorrect url : " + url + " , listener error");
		}
		catch(XmlRpcException xre)
		{
			logger.error(" fail to connect : " + url + ", listener error");
		}
		catch(ConnectException ce)
		{
			logger.error(" fail to connect : " + url + ", listener error");
		}
		catch(IOException ioe)
		{
			logger.error(" fail to connect : " + url + ", listener error");
		}
		logger.error("Sending to [" + url + "] data [" + info + "] failed.");
		return false;
	}

	/**
		watch 처리를 담당한다.
		@param url listener의 URL
		@param info 데이터 벡터
		@return 상태값
	*/
	private int watch(String url, Vector info)
	{
		XmlRpcClient xrcl;
		try
		{
			xrcl = new XmlRpcClientLite(url);
			Vector params = new Vector();
			Object obj = xrcl.execute("listener.watch", info);
			// The reply is cast to Integer. When an exception is caught, the method returns 0, so
			// callers see the same value for a failure and for a reply of 0.
			return ((Integer)obj).intValue();
		}
		catch(MalformedURLException murle)
		{
			logger.error(" incorrect url : " + url + " , listener error");
		}
		catch(XmlRpcException xre)
		{xre.printStackTrace();
			logger.error(" fail to connect : " + url + ", listener error");
		}
		catch(ConnectException ce)
		{ce.printStackTrace();
			logger.error(" fail to connect : " + url + ", listener error");
		}
		catch(IOException ioe)
		{ioe.printStackTrace();
			logger.error(" fail to connect : " + url + ", listener error");
		}
		logger.error("Watching to [" + url + "] failed.");
		return 0;
	}
}
