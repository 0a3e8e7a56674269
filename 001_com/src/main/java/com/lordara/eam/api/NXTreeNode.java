/*
 * Mutable Swing tree node backed by a Vector of children, a parent link and a user object. insert
 * links the child back to this node through setParent, and removeFromParent delegates to the
 * parent's remove. recursiveSort reorders the children with a comparator and then repeats on each
 * subtree.
 */
package com.lordara.eam.api;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;

public class NXTreeNode implements MutableTreeNode
{
	final static Logger logger = Logger.getLogger(NXTreeModel.class);
	
	private Vector children;
	private Object userObject;
	private MutableTreeNode parent; 
	boolean allowsChildren;
	
	public NXTreeNode()
	{
		children = new Vector();
		// With the no-argument constructor the user object is a fresh placeholder, so
		// getUserObject does not return null.
		userObject = new Object();
		allowsChildren = true;
	}
	
	public NXTreeNode(Object userObject)
	{
		children = new Vector();	
		this.userObject = userObject;
		allowsChildren = true;
	}
	
	public NXTreeNode(Object userObject, boolean allowsChildren)
	{
		children = new Vector();		
		this.userObject = userObject;
		this.allowsChildren = allowsChildren;
	}

	public Enumeration children()
	{
		if(children.size()==0)
		{
			return new Enumeration(){

				public boolean hasMoreElements()
				{
					return false;
				}
				
				public Object nextElement()
				{
					throw new NoSuchElementException("No Children!");
				}
			};
		}
		else
			return children.elements();
	}

	public boolean getAllowsChildren()
	{
		return allowsChildren;
	}

	public TreeNode getChildAt(int childIndex)
	{
		return (TreeNode)children.get( childIndex );
	}

	public int getChildCount()
	{
		return children.size();
	}

	public TreeNode getParent()
	{
		return parent;
	}
	
	public boolean isLeaf()
	{
		// Leaf status depends only on having no children; allowsChildren is not consulted.
		if(children.size() == 0)
			return true;
		else
			return false;
	}
	
	public int getIndex( TreeNode node )
	{
		
		if(node == null)
			throw new IllegalArgumentException("parameter node is null");
		
		// Returns -1 when node is not a direct child; Vector.indexOf compares with equals, which
		// is identity unless a subclass overrides it.
		return children.indexOf( node );
	}
	
	public void insert( MutableTreeNode child, int index)
	{
		// index must lie in 0..size or Vector throws ArrayIndexOutOfBoundsException; in that case
		// the child's parent is never set.
		children.add( index, child );
		child.setParent( this );
	}
	
	public void remove( int index )
	{
		children.remove( index );
	}
	
	public void remove( MutableTreeNode node )
	{
		if( node == null)
			throw new IllegalArgumentException("parameter node is null");
		else
			children.remove( node );
	}
	
	public void removeFromParent()
	{
		if(parent != null)
			parent.remove( this );
	}
	
	public void setParent( MutableTreeNode newParent )
	{
		this.parent = newParent;
	} 
	
	public void setUserObject( Object object )
	{
		userObject = object;
	}
	
	public Object getUserObject()
	{
		return userObject;
	}
	
	protected void recursiveSort( Comparator aComparator )
	{
		if(isLeaf())
		{
			logger.debug("this node[" + getUserObject() + "] is leaf");
			return;
		}
		else
		{
			logger.debug("recursive sort before : ");		
			for(int i=0;i<children.size();i++)
			{
				logger.debug( ((NXTreeNode)children.get(i) ).getUserObject());
			}
			// Collections.sort is stable, so children the comparator ranks equal keep their order;
			// every child must be an NXTreeNode for the logging casts and the recursion.
			Collections.sort( children, aComparator );
			logger.debug("recursive sort after : ");			
			for(int i=0;i<children.size();i++)
			{
				logger.debug( ((NXTreeNode)children.get(i) ).getUserObject());
			}

			// Each child's subtree is sorted only after this level is in order, going depth first.
			for(int i=0;i<children.size();i++)
			{
				NXTreeNode nxtn = (NXTreeNode)children.get(i);
				nxtn.recursiveSort(aComparator);		
			}
		}
	}
	
	
}
