/*
 * Extends the tree node type so that a slash-separated path can be resolved against the tree.
 * getParentNode splits the path with toArray and walks down from this node one token at a time,
 * taking the first child whose resource code path self value equals the token.
 */
package com.lordara.eam.api;

import java.util.StringTokenizer;

import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

/**
 * 
 * <p>Title: NXResourceTreeNode</p>
 *
 */
public class NXResourceTreeNode extends NXTreeNode
{
	
	static final Logger logger = Logger.getLogger(NXResourceTreeNode.class);
	
	public NXResourceTreeNode() {}

	public NXResourceTreeNode(Object userObject) {
		super(userObject);		
	}
	
	public NXResourceTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}

/***************************************************************************
 * getParentNode
 *
 * Arguments: 
 * 		String path
 *
 * return TreeNode - the deepest node reached by following the path tokens
 *
 *
 ***************************************************************************/
	public TreeNode getParentNode(String path) {
		// The log text names getNode although this method is getParentNode.
		logger.debug("NXTreeNode.getNode(path) : "+path);
		String[] nodeArray = toArray(path);

		NXResource nxr;
		NXResourceTreeNode temp;
		logger.debug("traverse start");
		// A token that matches no child leaves traverse where it is, and the next token is tried
		// at the same level. For "a/b/c" with no "b" under "a", "c" is looked up among the
		// children of "a".
		NXTreeNode traverse = this;
		for (int i = 0; i < nodeArray.length; i++) {
			logger.debug("loop-in");
			logger.debug("traverse : "+traverse);
			logger.debug("child count : "+traverse.getChildCount());
			for (int j = 0; j < traverse.getChildCount(); j++) {				
				// Each child must be an NXResourceTreeNode holding an NXResource user object, or
				// these casts throw ClassCastException.
				temp = (NXResourceTreeNode)traverse.getChildAt(j);
				nxr = (NXResource) temp.getUserObject();
				logger.debug("nodeArray[i] : "+nodeArray[i]);
				logger.debug("nxr.getCodePath().getSelfValue() : "+nxr.getCodePath().getSelfValue());
				
				if(nxr.getCodePath().getSelfValue().equals(nodeArray[i])) {					
					logger.debug("traverse end!!!");					
					traverse = temp;
					// The first matching child wins, so later children with the same self value
					// are never reached.
					break;					
				} 
			}
		}			
		// An empty or all-slash path gives no tokens, so the node itself is returned.
		return traverse;
	}


/***************************************************************************
 * toArray
 *
 * Arguments: 
 * 		String path
 *
 * return String[]
 *
 *
 ***************************************************************************/
	private String[] toArray(String path){
		// StringTokenizer drops empty tokens, so "/a//b/" yields just ["a", "b"].
		StringTokenizer st = new StringTokenizer(path, "/");
		String[] res = new String[st.countTokens()];

		for (int i = 0; i < res.length; i++)
			res[i] = st.nextToken();

		return res;
	}
}
