/*
 * Manages attribute types and their values on the server through APIConnector.query calls, each
 * sent as a query name plus a ParameterVector of arguments. All attribute types are fetched once
 * into a static cache shared by every instance. Each change method validates against that cache,
 * sends its query, and then clears this cache and NXUser's, so the next read fetches again. Values
 * are addressed by NXAttributePath; tree types keep a parent link per value, while partition types
 * hold only single-level values.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;

import java.util.Vector;

public class NXAttributeAPI extends NXSuperAPI {

	/**
	 * Parent ID reported for values of partition types; it is placed in the returned value but not
	 * sent to the server.
	 */
	public static final String PARTITION_ROOT = "999999999999999999";	
    private static NXAttributeAPI singleton = null;
	private NXContext currContext = null;
    
	private static NXAttributeTypeSet attributes = null;
	
	private NXAttributeAPI(NXContext context) {
		super(context);
		currContext = context;
	}

	/**
	 * One shared instance is kept and replaced whenever a context not equal to the current one is
	 * passed, so alternating contexts rebuild it each time; the attribute cache is static and
	 * survives the swap.
	 */
	public static NXAttributeAPI getInstance(NXContext context) {
		if( singleton == null || !context.equals(singleton.currContext) )
			singleton = new NXAttributeAPI(context);
		return singleton;
	}	

	/**
	 * Returns the cached set when there is one; otherwise it queries every type with its values,
	 * drops the default type rows and caches the result until clearCache runs.
	 */
	public NXAttributeTypeSet getAllAttributes()
		throws APIException{

		// 캐시 적용
		if (attributes != null) return attributes;

		Vector argument = new Vector();
		argument.addElement("GET_ATTRIBUTE_AND_VALUE_FOR_API");
		argument.addElement(new ParameterVector());
	
		Vector ret = execute("APIConnector.query", argument);
		Vector filteredRet = filterDefaultAttributeType(ret);
		NXAttributeTypeSet freshAttributes = NXAttributeTypeSet.make(filteredRet);
		attributes = freshAttributes;
		return freshAttributes;
	}
	
	//
	//  - Abandon default attribute type.
	//
	private Vector filterDefaultAttributeType(Vector info) {
		// The first entry of each row is the type ID; rows that match the fixed default ID are
		// left out, and the other rows keep their order.
		Vector filteredInfo = new Vector();
		Vector typeVector = null;
		String id = null;
		int size = info.size();
		for (int i=0;i<size;i++){
			typeVector = (Vector)info.get(i);
			id = (String)typeVector.get(0);
			if (!id.equals("000000000000000000"))
				filteredInfo.add(typeVector);
		}
		return filteredInfo;
	}


	// Attribute Value Management Methods --------------------------------------
	/**
	 *  속성값을 추가한다.
	 *  @param typeDescription 
	 *	@param descriptionPath
	 *	@exception APIException
	 */	
	public NXAttributeValue addAttributeValue(
			String typeDescription, NXAttributePath descriptionPath)
		throws APIException{

		// Validation runs before any query, so a duplicate or misplaced path throws
		// IllegalArgumentException and nothing is sent.
		checkToAddAttributeValue(typeDescription, descriptionPath);

		NXAttributeTypeSet typeSet = getAllAttributes();
		NXAttributeType type = typeSet.getAttributeType(typeDescription);
		String sql = null;
		String parentId = null;
		String valueDescription = descriptionPath.getSelf();
		
		ParameterVector pv = new ParameterVector();
		// Example: adding /Dept/Sales to a tree type looks up the ID of /Dept as the parent and
		// sends the type ID, Sales and that parent ID; a partition type sends only the type ID and
		// the description.
		if (type.isTree()) {
			sql = "ADD_ATTRIBUTE_VALUE_TREE";
			parentId = type.getValue(descriptionPath.getParentPath()).getID();
			pv.addElement(type.getID());
			pv.addElement(valueDescription);
			pv.addElement(parentId);
		} else {
			sql = "ADD_ATTRIBUTE_VALUE_PARTITION";
			parentId = PARTITION_ROOT;
			pv.addElement(type.getID());
			pv.addElement(valueDescription);
		}

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		Vector ret = execute("APIConnector.query", argument);
		// The reply is a one-cell table holding the new value's ID.
		String newValueId = (String)ParameterVector.unpackSingleElementTable(ret);
		// Both caches are cleared so the new value shows up on the next getAllAttributes call.
		clearCache();
		NXUser.clearCache();
		return new NXAttributeValue(newValueId, valueDescription, parentId);
	}
	
	public NXAttributeValue addAttributeValue(
			String typeDescription, String descriptionPathString)
		throws APIException{
		return addAttributeValue(typeDescription
			, new NXAttributePath(descriptionPathString));
	}

	/**
	 * The path must not exist yet. For a tree type it must be at least two levels deep and its
	 * parent path must exist, so roots cannot be added here. For a partition type it must be
	 * exactly one level deep.
	 */
	private void checkToAddAttributeValue(
			String typeDescription, NXAttributePath descriptionPath)
		throws APIException{
	
		NXAttributeTypeSet typeSet = getAllAttributes();
		NXAttributeType type = typeSet.getAttributeType(typeDescription);
		
		if (type.containsValue(descriptionPath)) 
			throw new IllegalArgumentException(
				"Can't add!! Attribute Value[" + descriptionPath + "] already exist!!");		
		
		if (type.isTree()) {
			if (descriptionPath.getDepth() <= 1)
				throw new IllegalArgumentException(
					"Can't add Root Value[" + descriptionPath + "]!! Use addAttributeValueRoot().");
			
			String parentPathString = descriptionPath.getParentPath();
			if (!type.containsValue(parentPathString))
				throw new IllegalArgumentException(
					"Can't add!! Parent Attribute Value[" + parentPathString 
							+ "] doesn't exist!!");
		} else {
			if (descriptionPath.getDepth() > 1)
				throw new IllegalArgumentException(
					"Can't add Hierarchical value["	+ descriptionPath 
						+ "] to Partition Type!!");
		}
	}

    /**
     *  속성값의 설명을 변경한다.
     *  @param typeDescription 
     *  @param oldDescriptionPath
     *  @param newDescription
     * 	@exception APIException
     */
	public void changeAttributeValueDescription(
				String typeDescription,
				NXAttributePath oldDescriptionPath,
				String newDescription)
		throws APIException{

		// Both the type and the old path are checked first, so a missing one fails with
		// IllegalArgumentException before any query is sent.
		NXAttributeTypeSet attributeTypeSet = getAllAttributes();

		if(!attributeTypeSet.containsType(typeDescription))
			throw new IllegalArgumentException(
				"Attribute Type[" + typeDescription + "] doesn't exist!!");
		
		if (!attributeTypeSet.containsValue(typeDescription, oldDescriptionPath))
			throw new IllegalArgumentException(
				"Attribute Path[" + oldDescriptionPath + "] doesn't exist!!");

		NXAttributeType type = attributeTypeSet.getAttributeType(typeDescription);
		NXAttributeValue oldValue = type.getValue(oldDescriptionPath);

		String typeId = type.getID();
		String oldValueId = oldValue.getID();

		String sql = "UPDATE_ATTRIBUTE_VALUE_MAIN";
		ParameterVector pv = new ParameterVector();
		// The parameters are positional, in the order new description, value ID, type ID.
		pv.add(newDescription);
		pv.add(oldValueId);
		pv.add(typeId);
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		execute("APIConnector.query", argument);

		clearCache();
		NXUser.clearCache();
	}

    public void changeAttributeValueDescription(
            String typeDescription,
            String oldDescriptionPathString,
			String newDescription)
        throws APIException{
		changeAttributeValueDescription(typeDescription
				, new NXAttributePath(oldDescriptionPathString)
				, newDescription);
	}


    /**
     *  속성값을 제거한다.
     *  @param typeDescription 
     *  @param descriptionPath
     * 	@exception APIException
     */
    public boolean removeAttributeValue(
    		String typeDescription, NXAttributePath descriptionPath)
		throws APIException{

		checkToRemoveAttributeValue(typeDescription, descriptionPath);
		
		NXAttributeTypeSet typeSet = getAllAttributes();
		NXAttributeType type = typeSet.getAttributeType(typeDescription);
		NXAttributeValue value = type.getValue(descriptionPath);
			
		String sql = null;
			
		ParameterVector pv = new ParameterVector();

		sql = "REMOVE_ATTRIBUTE_VALUE";
		pv.addElement(type.getID());
		pv.addElement(value.getID());
		

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
			
		Vector ret = execute("APIConnector.query", argument);
		
		// Caches are cleared before the reply is unpacked, so they are already empty even if the
		// reply is not a one-cell Boolean table.
		clearCache();
		NXUser.clearCache();
		return ((Boolean)ParameterVector.unpackSingleElementTable(ret)).booleanValue();
    }

    public boolean removeAttributeValue(String typeDescription, String descriptionPathString)
            throws APIException{
		return removeAttributeValue(typeDescription, new NXAttributePath(descriptionPathString));
    }
    
    
	/**
	 * Removal needs an existing value, and for tree types a value with no children, so a subtree
	 * has to be removed from the bottom up.
	 */
	private void checkToRemoveAttributeValue(
		String typeDescription, NXAttributePath descriptionPath)
	throws APIException{
		NXAttributeTypeSet typeSet = getAllAttributes();
		NXAttributeType type = typeSet.getAttributeType(typeDescription);
		if (!type.containsValue(descriptionPath))
			throw new IllegalArgumentException(
					"Can't delete!! Attribute Value[" + descriptionPath + "] doesn't exist!!");		
		
		if (type.isTree() && (type.getSons(descriptionPath).size() > 0))
			throw new IllegalArgumentException(
				"Can't delete!! Attribute Value[" + descriptionPath + "] has children!!");
	}
	
	/**
	 * 속성 캐시를 비운다.
	 */
	public static void clearCache() {
		// Clears the shared cache for every instance and context.
		attributes = null;
	}

}
