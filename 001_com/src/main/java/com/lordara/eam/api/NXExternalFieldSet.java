package com.lordara.eam.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 외부 필드의 이름과 값을 가지고 있는 NXExternalField 객체의 Collection. 
 * 
 *
 */
public class NXExternalFieldSet extends NXSet {

    private NXExternalFieldSet(Collection c) {

        super(c);

    }
    
    /**
     * Each element of info must be a Vector with the name String at index 0 and the value at index
     * 1. Later entries are ignored and shorter rows throw.
     */
    protected static NXExternalFieldSet make(Vector info) {
    	Vector fields = new Vector();
    	Vector fieldVec = null;
    	String name = null;
    	Object value = null;
    	int n = info.size();
		
		for (int i = 0; i < n; i++) {
			fieldVec = (Vector)info.get(i);
			name 	= (String)fieldVec.get(0);
			value 	= fieldVec.get(1);
			fields.add(new NXExternalField(name, value));
		}

    	return new NXExternalFieldSet(fields);
    }    

	/**
	 * Builds one [name, type, value] row per field, in iteration order, and looks up the type in
	 * the meta set by field name.
	 */
	protected Vector toVector(NXExternalFieldMetaSet externalFieldMetaSet) {
		Vector ret = new Vector();
		Vector row = null;
		
		Iterator iter = iterator();
    	NXExternalField field = null;
    	String fieldname = null;
    	String fieldtype = null;
    	Object fieldValue = null;
		while(iter.hasNext()) {
			field = (NXExternalField)iter.next();
			fieldname = field.getName();
			fieldtype = externalFieldMetaSet.getType(fieldname);			
			fieldValue = field.getValue();
			row = new Vector();
			row.add(fieldname);
			row.add(fieldtype);
			row.add(fieldValue);
			ret.add(row);
		}
		System.err.println(ret);
		return ret;
	}

	/**
	 * 지정된 이름을 가진 필드를 NXExternalFieldSet로 리턴한다.
	 * 지정된 이름의 필드가 존재하지 않는 경우 길이 0인 NXExternalFieldSet이 리턴된다.
	 * @param fieldName 필드의 이름
	 * @return 해당하는 필드가 있는 NXExternalFieldSet
	 */   	
	public NXExternalFieldSet getExternalFields(String fieldName) {
   		NXExternalField field = null;
   		List sameNameList = new ArrayList();
	   	Iterator iter = iterator();
	    while(iter.hasNext()) {
	    	field = (NXExternalField) iter.next();
	    	// The match ignores case, so every differently cased spelling is kept. A null
	    	// fieldName matches nothing and yields an empty set.
	    	if(field.getName().equalsIgnoreCase(fieldName)) {
	    		sameNameList.add(field);
	    	}
	    }
	    return new NXExternalFieldSet((Collection)sameNameList);
   	}

	/**
	 * 지정된 이름을 가진 필드를 NXExternalField로 리턴한다.
	 * 지정된 이름의 필드가 존재하지 않는 경우 IllegalArgumentException이 발생한다.
	 * @param fieldName 필드의 이름
	 * @return 해당하는 필드
	 */	
	public NXExternalField getExternalField(String fieldName) {
   		NXExternalField field = null;
   		List sameNameList = new ArrayList();
	   	Iterator iter = iterator();
	    while(iter.hasNext()) {
	    	field = (NXExternalField) iter.next();
	    	// Only the first case-insensitive match is returned, even when later fields share the
	    	// name.
	    	if(field.getName().equalsIgnoreCase(fieldName)) {
	    		return field;
	    	}
	    }
	    throw new IllegalArgumentException("Invalid field Name!!");
	    
	    
	}
}
