package com.lordara.eam.api;

import com.lordara.eam.xmlrpc.XmlRpc;

import java.util.ArrayList;
import java.util.List;

/**
 * NXAPI에서 사용되는 Context 클래스.
 *
 * NXAPI의 EntryPoint인 클래스. 서버에서 수행될 작업이 있기 위해서는 반드시 이것을 생성하여야
 * 서버와의 연결이 이루어지게 된다.
 */
public class NXContext
{
    private List serverUrls;
    static
    {
        XmlRpc.setEncoding("UTF-8");
        try
        {
            XmlRpc.setDriver("xerces");
        }
        catch (ClassNotFoundException cnfe)
        {
            System.err.println("XmlRpc.setDriver ERROR: "+cnfe.getMessage());
        }
    }


    // XmlRpc 인코딩을 설정한다.
    public void setEncoding(String encoding)
    {
        XmlRpc.setEncoding(encoding);
    }

    /**
     * 생성자. Connection URL 목록을 제공하여 Context 객체를 생성하는 메소드.
     *
     * @param serverURLs 서버 연결 URL 목록. 주 URL과 보조 URL을 순서대로 전달.
     */
    public NXContext(List serverURLs)
    {
        if (serverURLs == null)
        {
            throw new NullPointerException("serverURLs are null!!");
        }

        init();

        for(int i=0, size = serverURLs.size(); i<size; i++)
        {
            addServerURL((String) serverURLs.get(i));
        }
    }

    /**
     * 생성자. Connection URL을 제공하여 Context 객체를 생성하는 메소드.
     *
     * @param serverURL 단일 서버 연결 URL
     */
    public NXContext(String serverURL)
    {
        init();
        addServerURL(serverURL);
    }


    protected void init()
    {
        serverUrls = new ArrayList();
    }

    /**
     * 서버 URL 뒤에 컨텍스트 패스를 추가하는 메소드.
     */
    protected String addContextPath(String serverURL)
    {
        return serverURL + "/rpc2/";
    }


    /**
     * 주 서버 URL을 반환하는 메소드.
     */
    public String getServerURL()
    {
        return (String) serverUrls.get(0);
    }

    /**
     * 특정 index 서버 URL을 반환하는 메소드.
     */
    public String getServerURL(int index)
    {
        return (String) serverUrls.get(index);
    }


    /**
     * 주 서버 URL을 설정하는 메소드.
     */
    public void setServerURL(String serverURL)
    {
        serverUrls.remove(0);
        serverUrls.add(0, addContextPath(serverURL));
    }

    /**
     * 서버 URL을 추가하는 메소드.
     */
    public void addServerURL(String serverURL)
    {
        serverUrls.add(addContextPath(serverURL));
    }

    /**
     * 서버 URL을 제거하는 메소드.
     */
    public void removeServerURL(int index)
    {
        serverUrls.remove(index);
    }

    /**
     * 서버 URL의 갯수를 반환하는 메소드.
     */
    public int sizeServerURL()
    {
        return serverUrls.size();
    }

    /**
     * 자신이 갖고 있는 모든 Server URL을 알려 준다. 
     */
    public List getAllServerUrls()
    {
        return serverUrls;
    }


} // end class NXContext
