/*
 * Tree node whose getParentNode resolves a slash-separated path against its descendants. For each
 * segment it steps down to the first child whose resource code path self value matches, and it
 * returns the deepest node reached.
 */
package com.lordara.eam.api;

import java.util.StringTokenizer;

import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

public class NXResourceTreeNode extends NXTreeNode
{
	final static Logger logger = Logger.getLogger(NXResourceTreeNode.class);
	
	public NXResourceTreeNode()
	{
		super();
	}
	
	public NXResourceTreeNode( Object userObject ) 
	{	
		super( userObject );
	}

	public NXResourceTreeNode( Object userObject, boolean allowsChildren )
	{
		super( userObject, allowsChildren );
	}
	
	public TreeNode getParentNode(String path)
	{
		logger.debug("NXTreeNode.getNode(path) : " + path);
		// StringTokenizer drops empty segments, so "/a//b/" becomes ["a","b"]; an empty path gives
		// no tokens and the loop returns this node itself.
		String[] nodeArray = this.toArray(path);
		logger.debug("traverse start");
		NXTreeNode traverse = this;
		for(int i=0;i<nodeArray.length;i++)
		{	
			logger.debug("loop-in");
			logger.debug("traverse : " + traverse);
			logger.debug("child count : " + traverse.getChildCount());
			// If no child matches, traverse stays where it is, so the next segment is tried
			// against the same children and unmatched segments are skipped, not reported.
			for(int j=0;j<traverse.getChildCount();j++)
			{	
				// Every child is assumed to be an NXResourceTreeNode holding an NXResource, or the
				// casts throw ClassCastException.
				NXResourceTreeNode temp = (NXResourceTreeNode) traverse.getChildAt(j);
				NXResource nxr = (NXResource) temp.getUserObject();
				logger.debug("nodeArray[i] : " + nodeArray[i]);
				logger.debug("nxr.getCodePath().getSelfValue() : " + nxr.getCodePath().getSelfValue());
				if( nxr.getCodePath().getSelfValue().equals(nodeArray[i]))
				{
					logger.debug("traverse end!!!");
					traverse = temp;
					break;
				}
			}
		}

		return traverse;
	}

	private String[] toArray(String path)
	{
		StringTokenizer st = new StringTokenizer(path, "/");
		String[] res = new String[st.countTokens()];
		for(int i=0;i<res.length;i++)
			res[i] = st.nextToken();
		return res;
	}
}
