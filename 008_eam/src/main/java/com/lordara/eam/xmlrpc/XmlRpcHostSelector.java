/*
 * Builds a HostSelector whose servers talk XML-RPC through XmlRpcConnectionImpl, configured with
 * two query strings. The shorter constructors chain to the longest, filling in a check gap of 30
 * and the current static query values. The queries are kept in static fields shared by every
 * instance, and they are set before the superclass constructor calls makeServer. Each model then
 * becomes an ActiveServer or a StandbyServer wrapped in its own SimpleConnection.
 */
package com.lordara.eam.xmlrpc;

import com.lordara.iam.loadbalancer.server.ActiveServer;
import com.lordara.iam.loadbalancer.server.Server;
import com.lordara.iam.loadbalancer.server.SimpleConnection;
import com.lordara.iam.loadbalancer.server.StandbyServer;

public class XmlRpcHostSelector extends HostSelector {
    public static String xmlrpcQuery = "RM.query";
    public static String rmQuery = "GET_ATTRIBUTE_INFO";
    
    public XmlRpcHostSelector(SelectModel[] models, int selectType) {
        this(models, selectType, 30);
    }
    
    public XmlRpcHostSelector(SelectModel[] models, int selectType, int checkGap) {
        // Passes the static field's current value, which an earlier instance may have changed from
        // "RM.query".
        this(models, selectType, checkGap, xmlrpcQuery);
    }

    public XmlRpcHostSelector(SelectModel[] models, int selectType, int checkGap, String xmlrpcQuery) {
        this(models, selectType, checkGap, xmlrpcQuery, rmQuery);
    }

    public XmlRpcHostSelector(SelectModel[] models, int selectType, int checkGap, String xmlrpcQuery, String rmQuery) {
        super(setQueries(models, xmlrpcQuery, rmQuery), selectType, checkGap);
    }

    /** HostSelector's constructor calls makeServer(), so the queries must be set before it runs. */
    private static SelectModel[] setQueries(SelectModel[] models, String xmlrpcQuery, String rmQuery) {
        XmlRpcHostSelector.xmlrpcQuery = xmlrpcQuery;
        XmlRpcHostSelector.rmQuery = rmQuery;
        return models;
    }

    /**
     * Picks the server type from isActiveServer; both branches build the connection from the
     * static query values in effect at this call.
     */
    public Server makeServer(SelectModel model) {
        return model.isActiveServer() ? 
                (Server)new ActiveServer(model.getServer(), 
                                new SimpleConnection(new XmlRpcConnectionImpl(xmlrpcQuery, rmQuery))) :
                (Server)new StandbyServer(model.getServer(), 
                                new SimpleConnection(new XmlRpcConnectionImpl(xmlrpcQuery, rmQuery)));
    }
}
