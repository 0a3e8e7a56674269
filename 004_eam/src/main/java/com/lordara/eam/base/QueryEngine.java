/*
 * Sends SQL text and arguments as XML-RPC "RM.query" calls, either to the master RM or to any RM,
 * and returns the Vector result. One shared instance is created lazily, and the URLs and mode live
 * in static fields. In server-side mode each call asks AdminEngine for a current URL. In
 * client-side mode the URLs come from setMasterRM or setURLs, and the any-RM URL has a fixed
 * default. Failures are logged; repository errors are rethrown, and RPC and I/O errors are wrapped
 * in CommunicationException.
 */
package com.lordara.eam.base;

import com.lordara.eam.adminengine.AdminEngine;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class QueryEngine {
    /**
     * These fields are static, so every instance and subclass shares them.
     */
    private static QueryEngine instance;
    private static Logger logger = Logger.getLogger(QueryEngine.class);
    private static String masterRM;
    private static boolean clientSide;
    private static String anyRM;

    protected QueryEngine(){}
    /**
     * Writes the static flag, so building any instance changes the mode for all of them.
     */
    protected QueryEngine(boolean isClientSide){
        clientSide = isClientSide;
    }

    public void setMasterRM(String master){
        masterRM = master;
    }

    /**
     * Element 0 is the master URL and element 1 the any-RM URL; a Vector with fewer than two
     * elements throws ArrayIndexOutOfBoundsException.
     */
    public void setURLs(Vector urls){
        masterRM = (String) urls.elementAt(0);
        anyRM = (String) urls.elementAt(1);
    }

    public static QueryEngine getInstance() {
        return getInstance(false);
    }

    public static QueryEngine getInstance(boolean isClientSide) {
        // Lazy creation without a lock; the first call's flag fixes the mode, and later flags are
        // ignored.
        if (instance == null) {
            instance = new QueryEngine(isClientSide);
        }

        return instance;
    }

    public XmlRpcClientLite getMasterClient() throws NoRepositoryManagerException {
        XmlRpcClientLite xrcl = null;

        // Server side overwrites masterRM on every call; client side uses whatever setMasterRM or
        // setURLs stored.
        if (!clientSide){
            try {
                masterRM = AdminEngine.getInstance().getMasterRMUrl();
            } catch (NoRepositoryManagerException nrme) {
                logger.error(nrme);
                // Rethrown unchanged so callers can tell that no RM is available.
                throw nrme;
            } catch (XmlRpcException xre) {
                logger.error(xre);
                throw new IllegalStateException(xre.getMessage());
            }
        }


        try {
            xrcl = new XmlRpcClientLite(masterRM);
        } catch (MalformedURLException me) {
            logger.error(me);
            throw new RuntimeException("[A] should never happen.masterRM = " + masterRM);
        }
        return xrcl;
    }


    public XmlRpcClientLite getClient() throws NoRepositoryManagerException {
        XmlRpcClientLite xrcl = null;

        if (!clientSide){
            try {
                anyRM = AdminEngine.getInstance().getAnyRMUrl();
            } catch (NoRepositoryManagerException nrme) {
                logger.error(nrme);
                throw nrme;
            } catch (XmlRpcException xre) {
                logger.error(xre);
                throw new IllegalStateException(xre.getMessage());
            }
        } else if (anyRM == null) {
            // The fallback applies only on the client side and only when no URL was set.
            anyRM = "http://rm-host.example:2134/";
        }

        try {
            xrcl = new XmlRpcClientLite(anyRM);
        } catch (MalformedURLException me) {
            logger.error(me);
            throw new RuntimeException("[A] should never happen. anyRM = " + anyRM);
        }
        return xrcl;
    }

    /**
     * 실제 결과값은 result.elmentAt(0) 에 들어 있다. 따라서 이런식으로 사용하면 된다.
     * if ( QueryEngine.isUpdated(
     * 								QueryEngine.querySingleRM( sqlString, sVector )))
     *
     */
    public Vector querySingleRM(String sql, Vector args) throws CommunicationException, RepositoryException {
        Vector argument = new Vector(2);
        Vector result;
        XmlRpcClientLite xrcl = getMasterClient();

        try {
            argument.addElement(sql);
            argument.addElement(args);
            // The argument list is [sql, args].
            result = (Vector) xrcl.execute("RM.query", argument);
        } catch (RepositoryException re) {
        	// Code 9002 is logged only at debug level and other codes at error level; both are
        	// rethrown.
        	if (re.getCode() == 9002) {
        		logger.debug(re);
        	} else {
        		logger.error(re);
        	}
            throw re;
        } catch (XmlRpcException xre) {
            logger.error(xre);
            // Keeps the RPC error code; an I/O error message gets the master URL as a prefix.
            throw new CommunicationException(xre.getCode(),xre.getMessage());
        } catch (IOException ioe) {
            logger.error(ioe);
            throw new CommunicationException(masterRM + "," + ioe.getMessage());
        }

        return result;
    }

    /**
     * 실제 결과값은 result.elmentAt(0) 에 들어 있다. 따라서 이런식으로 사용하면 된다.
     * if ( QueryEngine.isUpdated(
     * 								QueryEngine.querySingleRM( sqlString, sVector )))
     * columns 는 select column 이름들 (즉, FOOBAR)
     */
    public Vector dynamicQuerySingleRM(String sql, Vector columns, Vector args) throws CommunicationException, RepositoryException {
        Vector argument = new Vector(3);
        Vector result;
        XmlRpcClientLite xrcl = getMasterClient();

        try {
            argument.addElement(sql);
            argument.addElement(columns);
            argument.addElement(args);
            // The three-element list is [sql, columns, args]; RPC errors lose their code here.
            result = (Vector) xrcl.execute("RM.query", argument);
        } catch (RepositoryException re) {
            logger.error(re);
            throw re;
        } catch (XmlRpcException xre) {
            logger.error(xre);
            throw new CommunicationException(xre.getMessage());
        } catch (IOException ioe) {
            logger.error(ioe);
            throw new CommunicationException(masterRM + "," + ioe.getMessage());
        }

        return result;
    }


    /**
     * 인자 없이 columns 만으로 실행하는 dynamic query (APIConnector.ExtendQuery).
     */
    public Vector ExtendQuerySingleRM(String sql, Vector columns) throws CommunicationException, RepositoryException {
        // Sends an empty args Vector.
        return dynamicQuerySingleRM(sql, columns, new Vector());
    }

    public Vector queryAnyRM(String sql, Vector args) throws CommunicationException, RepositoryException {
        Vector argument = new Vector(2);
        Vector result;
        // Targets any RM instead of the master.
        XmlRpcClientLite xrcl = getClient();

        try {
            argument.addElement(sql);
            argument.addElement(args);
            result = (Vector) xrcl.execute("RM.query", argument);
        } catch (RepositoryException re) {
        	if (re.getCode() == 9002) {
        		logger.debug(re);
        	} else {
        		logger.error(re);
        	}
            throw re;
        } catch (XmlRpcException xre) {
            logger.error(xre);
            throw new CommunicationException(xre.getMessage());
        } catch (IOException ioe) {
            logger.error(ioe);
            // Unlike the master path, the message carries no URL.
            throw new CommunicationException(ioe.getMessage());
        }
        return result;
    }


    public Vector queryAllRM(String sql, Vector args) throws CommunicationException, RepositoryException {
        // Delegates to a single query on the master RM.
        return querySingleRM(sql, args);
    }


    public Vector queryRMuser(String sql, Vector args, String userid) throws CommunicationException, RepositoryException {
        // userid is not forwarded; the call is the same as querySingleRM.
        return querySingleRM(sql, args);
    }

    public boolean isUpdated(Vector result) {
        // The first element of the first row is parsed as a count: [["3"]] gives true and [["0"]]
        // false. A non-numeric string throws NumberFormatException, and a non-String value throws
        // ClassCastException.
        int rows = Integer.parseInt((String) ((Vector) result.elementAt(0)).elementAt(0));
        if (rows > 0) {
            return true;
        }
        return false;
    }
}
