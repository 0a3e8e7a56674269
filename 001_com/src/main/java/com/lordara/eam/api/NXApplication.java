/*
 * Holds one user's application as a set of NXResourceSet elements and derives new sets from it.
 * make builds an instance from a raw Vector reply. The constraintCheck overloads return a new
 * instance that holds each set's permitted resources. The lookup methods scan the sets in
 * iteration order and return the first match, and toTree turns the sets into a tree rooted at this
 * object's label. A static helper asks the server over XML-RPC for a service name and base URL.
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

public class NXApplication extends NXSet{
	private String userID;
	private String applicationID;

	public String getUserID() {
		return userID;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}
	
	public NXApplication(Collection c) {
		super(c);
	}

	/**
	 * Each element that is itself a Vector becomes one NXResourceSet, and any other element is
	 * skipped, so a reply with no Vector elements gives an empty application.
	 */
	static NXApplication make(Vector aVec){
		Vector res = new Vector();
		for(int i = 0; i < aVec.size(); i++){
			Object o = aVec.get(i);
			if(o instanceof Vector)
				res.add(NXResourceSet.make((Vector)o));
		}
		return new NXApplication(res);
	}
	
	/**
	 * The result is a fresh instance built only from the filtered sets, so its userID and
	 * applicationID stay null unless the caller sets them again; the request overload behaves the
	 * same way.
	 */
	public NXApplication constraintCheck(String userIP, int toa){
		Vector res = new Vector();
		Iterator appIter = this.iterator();
		while (appIter.hasNext()) {
			NXResourceSet rs = (NXResourceSet) appIter.next();
			res.add(rs.getPermittedResources(userIP, toa));
		}
		return new NXApplication(res);
	}
	
	public NXApplication constraintCheck(HttpServletRequest request){
		Vector res = new Vector();
		Iterator appIter = this.iterator();
		while (appIter.hasNext()) {
			NXResourceSet rs = (NXResourceSet) appIter.next();
			res.add(rs.getPermittedResources(request));
		}
		return new NXApplication(res);
	}
	
	public NXResourceSet getNXResourceSetByType(String anActionTypeID){
		Iterator appIter = this.iterator();
		while (appIter.hasNext()) {
			NXResourceSet rs = (NXResourceSet) appIter.next();
			String actionTypeID = rs.getActionTypeID();
			if (actionTypeID.equals(anActionTypeID)){
				return rs;
			}
		}
		return null;
	}
	
	/**
	 * Asks each set in turn and stops at the first non-null hit, so if two sets hold the same code
	 * path the one iterated first wins; the description-path lookup below follows the same rule.
	 */
	public NXResource findNXResourceByCodePath(String resourcePath){
		Iterator appIter = this.iterator();
		while(appIter.hasNext()){
			NXResourceSet rs = (NXResourceSet)appIter.next();
			NXResource res = rs.findNXResourceByCodePath(resourcePath);
			if(res != null)
				return res;
		}
		return null;
	}
	
	public NXResource findNXResourceByDescriptionPath(String resourcePath){
		Iterator appIter = this.iterator();
		while(appIter.hasNext()){
			NXResourceSet rs = (NXResourceSet)appIter.next();
			NXResource res = rs.findNXResourceByDescriptionPath(resourcePath);
			if(res != null)
				return res;
		}
		return null;
	}
	
	public NXTreeModel toTreeModel() throws APIException {
		return new NXTreeModel(toTree());
	}
	/**
	 * Sets whose own toTree gives null are left out, and each other set is appended as the next
	 * child of the root. If no set yields a node, APIException 2520 is thrown instead of returning
	 * an empty root.
	 */
	protected NXTreeNode toTree() throws APIException{
		NXTreeNode root = new NXTreeNode(this.toString());
		Iterator rsIter = this.iterator();
		NXTreeNode aNode = null;
		NXResourceSet rSet = null;
		// 트리를 만들 수 있는 resourceSet 만 tree 에 추가
		boolean rightTree = false;
		while(rsIter.hasNext()){
			rSet = (NXResourceSet)rsIter.next();
			aNode = rSet.toTree();
			if (aNode == null) continue;
			root.insert(aNode, root.getChildCount());
			rightTree = true;
		}
		if (rightTree == false)
			throw new APIException(2520,"\uba54\ub274 \ud0c0\uc785\uc774 \uc544\ub2cc \uc5b4\ud50c\ub9ac\ucf00\uc774\uc158\uc740 \ud2b8\ub9ac\ub85c \ub9cc\ub4e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
		return root;
	}
	
	/**
	 * Used as the root label in toTree; a null field prints as the text null.
	 */
	public String toString() {
		return userID+"의 "+applicationID;
	}

	public String printAll() {
		StringBuffer sb = new StringBuffer();
		// resource set by type
		Iterator setIter = this.iterator();
		while(setIter.hasNext()) {
			NXResourceSet o = (NXResourceSet) setIter.next();
			sb.append(o.printAll());
			sb.append("\n");
		}
		return sb.toString();
	}

    /**
     * Sends url as the single parameter of PDE.getServiceNameAndBaseURL to the context's server
     * URL and returns the reply Vector as is. I/O failures become APIException 2700, while an
     * XmlRpcException keeps its own code and message.
     */
    public static Vector getServiceNameAndBaseURL(String url, NXContext con) throws APIException {
		XmlRpcClientLite xrc = null;
        try
        {
            xrc = new XmlRpcClientLite(con.getServerURL());
        }
        catch(MalformedURLException me)
        {
            System.out.println(me.toString());
        }

		ParameterVector pv = new ParameterVector();
		pv.add(url);
		Vector result = null;
		try
        {
            result = (Vector)xrc.execute("PDE.getServiceNameAndBaseURL", pv);
        }
        catch(IOException ioe)
        {
			throw new APIException(2700, ioe.getMessage());
        }
        catch(XmlRpcException xre)
        {
			throw new APIException(xre.getCode(), xre.getMessage());
        }
		return result;
	}
}
