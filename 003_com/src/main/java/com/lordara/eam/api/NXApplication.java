/*
 * Holds an ordered collection of NXResourceSet elements for one user and application, built from
 * nested vectors by make. The constraintCheck overloads and the lookup and tree methods each walk
 * the sets in iteration order and delegate per set. Derived applications are built with the
 * collection constructor alone, so they do not carry userID or applicationID.
 * getServiceNameAndBaseURL is a static remote call over XML-RPC that uses the context's server
 * URL.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * A set of 
 * {@link com.lordara.eam.api.NXResourceSet}s
 * 
 * @see NXResourceSet
 * @see NXSet
 */
public class NXApplication extends NXSet {
    private String userID;
    private String applicationID;
    /**
     * @return Returns the userID.
     */
    public String getUserID() {
        return userID;
    }
    /**
     * @return Returns the applicationID.
     */
    public String getApplicationID() {
        return applicationID;
    }
    /**
     * @param userID
     *            The userID to set.
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }
    /**
     * @param applicationID
     *            The applicationID to set.
     */
    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }
    public NXApplication(Collection c) {
        super(c);
    }
    
    /**
     * Only elements that are themselves Vectors become resource sets and others are silently
     * dropped, so an input of [Vector, String, Vector] yields an application with two sets.
     */
    public static NXApplication make(Vector aVec) {
        Vector res = new Vector();

        /* 현재는 aVec에 들어가는 element는 ResourceSet 이 되어야 한다.
         */
        for (int i = 0; i < aVec.size(); i++) {
            Object o = aVec.get(i);
            if (o instanceof Vector) {
                res.add(NXResourceSet.make((Vector) o));
            }
        }
        return new NXApplication(res);
    }
    /**
     * 인자로 주어진 사용자IP와 TOA에 따라, 각 액션타입별로 접근가능한 자원리스트
     * (NXResourceSet)를 반환한다. 반환된 객체는 새로운 NXApplication 객체이나 엘리먼트인
     * NXResourceSet의 수는 변화가 없다.<br>
     * 예) ResourceSet1 -> Resource1, Resource2, Resource3 일 경우 <br>
     * PermittedResources -> ResourceSet1 -> Resource1
     * 
     * @param userIP
     *            접근을 요청한 사용자의 IP address.
     * @param toa
     *            인증방식을 나타내는 Type Of Authentication.
     * @return 제한된 자원들로 구성된 이 Application 객체의 사본.
     */
    public NXApplication constraintCheck(String userIP, int toa) {
        // Each set contributes exactly one filtered set in the same position, so the result keeps
        // the original set count even when a set permits nothing.
        Vector res = new Vector();
        for (Iterator appIter = this.iterator(); appIter.hasNext();) {
            NXResourceSet rs = (NXResourceSet) appIter.next();
            res.add(rs.getPermittedResources(userIP, toa));
        }
        // The new object gets no userID or applicationID, so toString on it prints "null의 null".
        return new NXApplication(res);
    }
    public NXApplication constraintCheck(HttpServletRequest request) {
        // Same per-set filtering as the IP and TOA overload, but each set reads its constraints
        // from the servlet request.
        Vector res = new Vector();
        for (Iterator appIter = this.iterator(); appIter.hasNext();) {
            NXResourceSet rs = (NXResourceSet) appIter.next();
            res.add(rs.getPermittedResources(request));
        }
        return new NXApplication(res);
    }
    
    /**
     * Returns the first set in iteration order whose action type ID equals the argument, or null
     * when none matches.
     */
    public NXResourceSet getNXResourceSetByType(String anActionTypeID) {
        for (Iterator appIter = this.iterator(); appIter.hasNext();) {
            NXResourceSet rs = (NXResourceSet) appIter.next();
            String actionTypeID = rs.getActionTypeID();
            if (actionTypeID.equals(anActionTypeID)) {
                return rs;
            }
        }
        return null;
    }
    
    /**
     * Sets are searched in iteration order and the first non-null hit wins, so an equal code path
     * in a later set is never returned.
     */
    public NXResource findNXResourceByCodePath(String resourcePath) {
        for (Iterator appIter = this.iterator(); appIter.hasNext();) {
            NXResourceSet rs = (NXResourceSet) appIter.next();
            NXResource res = rs.findNXResourceByCodePath(resourcePath);
            if(res != null) {
                return res;
            }
        }
        return null;
    }
    
    /**
     * Same first-hit search as the code path lookup, but matching on the description path.
     */
    public NXResource findNXResourceByDescriptionPath(String resourcePath) {
        for (Iterator appIter = this.iterator(); appIter.hasNext();) {
            NXResourceSet rs = (NXResourceSet) appIter.next();
            NXResource res = rs.findNXResourceByDescriptionPath(resourcePath);
            if(res != null) {
                return res;
            }
        }
        return null;
    }
    
    public NXTreeModel toTreeModel() throws APIException {
        return new NXTreeModel(this.toTree());
    }
    protected NXTreeNode toTree() throws APIException {
        // The root label comes from toString, so it reads userID, "의 ", then applicationID.
        NXTreeNode root = new NXTreeNode(this.toString());
        // 트리 노드를 만들 수 있는 ResourceSet만 tree에 추가한다.
        boolean rightTree = false;
        for (Iterator rsIter = this.iterator(); rsIter.hasNext();) {
            NXResourceSet rSet = (NXResourceSet) rsIter.next();
            NXTreeNode aNode = rSet.toTree();
            if(aNode == null) {
                continue;
            }
            // Inserting at the current child count appends, so tree children keep the order of the
            // sets.
            root.insert(aNode, root.getChildCount());
            rightTree = true;
        }
        // Fails with code 2520 when no set produced a node, including when the application is
        // empty.
        if(!rightTree) {
            throw new APIException(2520, "메뉴 타입이 아닌 어플리케이션은 트리로 만들 수 없습니다.");
        }
        return root;
    }

    
    public String toString() {
        return this.userID + "의 " + this.applicationID;
    }
    
    /**
     * Each set's printAll output is followed by a newline, so an empty application returns an
     * empty string.
     */
    public String printAll() {
        StringBuffer sb = new StringBuffer();
        for (Iterator setIter = iterator(); setIter.hasNext();){
            NXResourceSet o = (NXResourceSet) setIter.next();
            sb.append(o.printAll());
            sb.append("\n");
        }
        return sb.toString();
    }
    public static Vector getServiceNameAndBaseURL(String url, NXContext con) 
            throws APIException {
        XmlRpcClientLite xrc = null;
        try {
            xrc = new XmlRpcClientLite(con.getServerURL());
        } catch (MalformedURLException me) {
            System.out.println(me.toString());
        }
        ParameterVector pv = new ParameterVector();
        // The given URL is the only parameter sent to PDE.getServiceNameAndBaseURL.
        pv.add(url);
        Vector result = null;
        try {
            result = (Vector) xrc.execute("PDE.getServiceNameAndBaseURL", pv);
        } catch (IOException ioe) {
            // Transport failures are reported as APIException code 2700 carrying the I/O message.
            throw new APIException(2700, ioe
                    .getMessage());
        } catch (XmlRpcException xre) {
            // XML-RPC faults keep the server's own code and message.
            throw new APIException(xre.getCode(), xre.getMessage());
        }
        return result;
    }
}
