/*
 * Sorts resource tree nodes. compare takes each node's user object as a resource and compares the
 * self values of either its code path or its description path, depending on the rule fixed at
 * construction. With any other rule, every pair compares equal, so the existing order is kept.
 */
package examples.api;

import com.lordara.eam.api.NXResource;
import com.lordara.eam.api.NXResourceTreeNode;

import java.util.Comparator;

/**
 * This is an example class about how to use <code>Comparator</code>.
 */
public class DefaultResourceComparator implements Comparator {
	public final static int CODE = 1;
	public final static int DESCRIPTION = 2;

	private int sortRule;
	
	public DefaultResourceComparator(int sortRule) {
		this.sortRule = sortRule;
	}
	
    public int compare(Object o1, Object o2) {
        NXResourceTreeNode nxrtn1 = (NXResourceTreeNode)o1;
        NXResourceTreeNode nxrtn2 = (NXResourceTreeNode)o2;
        
        NXResource nxr1 = (NXResource) nxrtn1.getUserObject();
        NXResource nxr2 = (NXResource) nxrtn2.getUserObject();
        
        if(this.sortRule == CODE)
            return nxr1.getCodePath().getSelfValue().compareTo(
                    nxr2.getCodePath().getSelfValue());
        else if(sortRule == DESCRIPTION)
            return nxr1.getDescriptionPath().getSelfValue().compareTo(
                    nxr2.getDescriptionPath().getSelfValue());
        else
            return 0;
    }
    
    /**
     * Any instance of this class counts as equal, whatever its sort rule.
     */
    public boolean equals(Object obj) {
        if(obj instanceof DefaultResourceComparator)
            return true;
        else
            return false;
    }
}
