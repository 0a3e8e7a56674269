/*
 * Probes a server's health over XML-RPC: rawConnect obtains a client for the server's /rpc2/
 * endpoint, calls xmlrpcQuery with the fixed parameters, and wraps success or failure in a
 * HeartBeat. The client is cached in a field once built, so later calls reuse the first URL's
 * endpoint. The static block sets encoding and parser driver before any instance exists.
 */
package com.lordara.eam.xmlrpc;

import com.lordara.eam.base.ParameterVector;
import com.lordara.iam.loadbalancer.health.HeartBeat;
import com.lordara.iam.loadbalancer.server.ConnectionImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class XmlRpcConnectionImpl implements ConnectionImpl {
    private static final Logger logger = Logger.getLogger(XmlRpcConnectionImpl.class);
    private XmlRpcClient xmlRpcClient = null;
    private String xmlrpcQuery = null;
    private String rmQuery = null;
    private ParameterVector parameters = new ParameterVector();

    static {
        XmlRpc.setEncoding("UTF-8");

        try {
            // A missing driver is only reported on stderr, and the class still loads.
            XmlRpc.setDriver("xerces");
        } catch (ClassNotFoundException cnfe)
        {
            System.err.println("XmlRpc.setDriver ERROR: " + cnfe.getMessage());
        }
    }

    /**
     * Creates a new instance of XmlRpcConnectionImpl
     */
    public XmlRpcConnectionImpl(String xmlrpcQuery, String rmQuery)
    {
        this.xmlrpcQuery = xmlrpcQuery;
        this.rmQuery = rmQuery;

        // With an rmQuery the call sends that string plus an empty Vector; without one it sends no
        // parameters.
        if (rmQuery != null) {
            parameters.addElement(rmQuery);
            parameters.addElement(new Vector(1));
        }
    }

    public HeartBeat rawConnect(String url) throws MalformedURLException, UnknownHostException {
        boolean isSuccess = false;
        Object ret = null;

        this.xmlRpcClient = getXmlRpcClient(url);

        try {
            // The return value is not used; only whether execute throws decides success.
            ret = xmlRpcClient.execute(xmlrpcQuery, parameters);
            isSuccess = true;
        } catch (IOException ioe)
        {
            logger.warn("Server is died: " + url + ", " + ioe.getMessage());
        } catch (XmlRpcException xre)
        {
            logger.warn("Server is died: " + url + ", " + xre.getMessage());
        }

        return new HeartBeat(url, isSuccess);
    }

    private XmlRpcClient getXmlRpcClient(String url) throws MalformedURLException, UnknownHostException
    {
        if (xmlRpcClient == null) {

            // builds the /rpc2/ endpoint from the host and port of the given url
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            int port = (urlObj.getPort() == -1) ? 80 : urlObj.getPort();

            String makeUrl = new StringBuffer().append("http://").append(host).append(":" + port).append("/rpc2/").toString();

            try {
            	xmlRpcClient = new XmlRpcClientLite(makeUrl);
            } catch (Exception e)
            {
                // Any construction failure is rethrown as UnknownHostException to fit the declared
                // exceptions.
                throw new UnknownHostException("Shared Memory Exception : " + e.getMessage());
            }
        }

        return xmlRpcClient;
    }

    public static void main(String[] args)
    {
        System.out.println("$Id: XmlRpcConnectionImpl.java,v 1.1 2010/09/14 05:33:32 devuser Exp $");
    }
}
