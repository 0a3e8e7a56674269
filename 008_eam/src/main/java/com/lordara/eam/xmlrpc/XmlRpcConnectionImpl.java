/*
 * Checks whether a server is alive by making one XML-RPC call to it and wrapping the outcome in a
 * HeartBeat. rawConnect builds or reuses a client, sends the configured method name with a
 * parameter list prepared in the constructor, and marks success only when no IO or XML-RPC error
 * occurs. The client is kept in a field after first use, so every later check goes to that first
 * endpoint.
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
    private static final Logger logger =
                              Logger.getLogger(XmlRpcConnectionImpl.class);
    private XmlRpcClient xrc = null;
    private String xmlrpcQuery = null;
    private String rmQuery = null;

    private ParameterVector pv = new ParameterVector();

    static {
        XmlRpc.setEncoding("UTF-8");
        try {
            XmlRpc.setDriver("xerces");
        } catch (ClassNotFoundException cnfe) {
            System.err.println("XmlRpc.setDriver ERROR: " +
                               cnfe.getMessage());
        }
    }

    public XmlRpcConnectionImpl(String xmlrpcQuery, String rmQuery) {
        this.xmlrpcQuery = xmlrpcQuery;
        this.rmQuery = rmQuery;

        // With rmQuery set, the call sends two parameters, rmQuery then an empty Vector; otherwise
        // it sends none.
        if (rmQuery != null) {
            pv.addElement(rmQuery);
            pv.addElement(new Vector(1));
        }
    }

    public HeartBeat rawConnect(String url) throws MalformedURLException,
                                                   UnknownHostException {
        boolean isSuccess = false;
        Object ret = null;

        // The cached client ignores url on later calls, which then only labels the HeartBeat.
        xrc = getXmlRpcClient(url);

        try {
            // The reply is never inspected, so any normal reply counts as alive.
            ret = xrc.execute(xmlrpcQuery, pv);
            isSuccess = true;
        } catch (IOException ioe) {
            logger.warn("Server is died: " + url + ", " + ioe.getMessage());
        } catch (XmlRpcException xre) {
            logger.warn("Server is died: " + url + ", " + xre.getMessage());
        }

        return new HeartBeat(url, isSuccess);
    }

    private XmlRpcClient getXmlRpcClient(String url) throws MalformedURLException,
                                                            UnknownHostException {
        if (xrc == null) {
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            int port = (urlObj.getPort() == -1) ? 80 : urlObj.getPort();
            String makeUrl = "http://" + host + ":" + port + "/rpc2/";

            try {
                xrc = new XmlRpcClientLite(makeUrl);
            } catch (Exception e) {
                // Any construction failure surfaces as the declared UnknownHostException.
                throw new UnknownHostException("Shared Memory Exception : "+e.getMessage());
            }
        }

        return xrc;
    }

    public static void main(String[] args) {
        System.out.println("$Id: XmlRpcConnectionImpl.java,v 1.3 2008/10/30 06:14:14 devuser Exp $");
    }
}
