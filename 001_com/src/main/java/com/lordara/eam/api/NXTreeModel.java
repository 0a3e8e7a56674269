/*
 * Implements Swing's TreeModel by forwarding each interface call to a DefaultTreeModel built
 * around the given root, and adds an in-place sort of the tree. The sort casts getRoot() to
 * NXTreeNode and leaves the ordering to that node's recursiveSort.
 */
package com.lordara.eam.api;

import java.util.Comparator;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class NXTreeModel implements TreeModel
{
	final static Logger logger = Logger.getLogger(NXTreeModel.class);
	
	/**
	 * Owns the nodes and the listener list. Listeners registered through this class are the ones
	 * DefaultTreeModel keeps.
	 */
	private DefaultTreeModel defaultTreeModel;
	
	public NXTreeModel( TreeNode root )
	{
		defaultTreeModel = new DefaultTreeModel( root );
	}
	
	public Object getChild( Object parent, int index )
	{
		return defaultTreeModel.getChild( parent, index );
	}
	
	public int getChildCount( Object parent )
	{
		return defaultTreeModel.getChildCount( parent );
	}
	
	public int getIndexOfChild( Object parent, Object child )
	{
		return defaultTreeModel.getIndexOfChild( parent, child );
	}
	
	public Object getRoot()
	{
		return defaultTreeModel.getRoot();
	}
	
	public boolean isLeaf( Object node )
	{
		return defaultTreeModel.isLeaf( node );
	}
	
	public void addTreeModelListener( TreeModelListener l )
	{
		defaultTreeModel.addTreeModelListener( l );
	}
	
	public void removeTreeModelListener( TreeModelListener l )
	{
		defaultTreeModel.removeTreeModelListener( l ); 
	}
	
	public void valueForPathChanged( TreePath path, Object newValue )
	{
		defaultTreeModel.valueForPathChanged( path, newValue );
	}
	
	/**
	 * Reorders the existing nodes in place and returns this, so calls can chain. A root that is
	 * not an NXTreeNode throws ClassCastException.
	 */
	public NXTreeModel sort( Comparator aComparator )
	{
		logger.debug("\n\nNXTreeModel Sort Started!!!\n");
		NXTreeNode root = (NXTreeNode)getRoot();
		root.recursiveSort(aComparator);
		logger.debug("NXTreeModel Sort Ended!!!");
		return this;
	}
}
