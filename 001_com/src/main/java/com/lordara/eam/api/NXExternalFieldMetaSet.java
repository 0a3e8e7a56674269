package com.lordara.eam.api;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * 외부 필드의 메타정보를 가지고 있는 NXExternalFieldMeta 객체의 Collection. 
 *
 */
public class NXExternalFieldMetaSet extends NXSet{
	
    private NXExternalFieldMetaSet(Collection c) {

        super(c);

    }
    
    static NXExternalFieldMetaSet make(Vector info) {
    	Vector fields = new Vector();
    
    	int n = info.size();
		
		for (int i = 0; i < n; i++) {
			Vector metaVec = (Vector)info.get(i);
			fields.add(new NXExternalFieldMeta(metaVec));
		}

    	return new NXExternalFieldMetaSet(fields);
    }

	Vector getColumns() {
		Vector columns = new Vector();

		Iterator iter = iterator();
    
		while (iter.hasNext()) {
			NXExternalFieldMeta externalFieldMeta = (NXExternalFieldMeta)iter.next();
			String columnName = externalFieldMeta.getName();
			columns.add(columnName);
		}
    
    	return columns;
	}

	/**
	 * 지정된 위치에 있는 NXExternalFieldMeta를 리턴한다.
	 *  
	 * @param index 위치
	 * @return index에 해당하는 NXExternalFieldMeta
	 */	
	public NXExternalFieldMeta get(int index) {
        Iterator iter = iterator();

        int i = 0;

        while (i < index && iter.hasNext()) {

            iter.next();
            i++;

        }

        return (NXExternalFieldMeta)iter.next();
    }       

	/**
	 * 지정된 이름을 가진 NXExternalFieldMeta를 리턴한다.
	 * 찾고자 하는 이름을 가진 NXExternalFieldMeta가 존재하지 않을 경우 null이 리턴된다. 
	 * @param name 해당 NXExternalFieldMeta의 이름
	 * @return name에 해당하는 NXExternalFieldMeta
	 */	
	public NXExternalFieldMeta getExternalFieldMetaByName(String name) {
        Iterator iter = iterator();

        int i = 0;

        while (iter.hasNext()) {
        	NXExternalFieldMeta externalFieldMeta = (NXExternalFieldMeta)iter.next();
        	if ( name.equalsIgnoreCase(externalFieldMeta.getName())) {
        		return externalFieldMeta;
        	}
        }
        return null;
    }

	/**
	 * 필수입력 항목들을 NXExternalFieldSet형태로 리턴한다.
	 * @return 필수항목들을 나타내는 NXExternalFieldSet
	 */
    public NXExternalFieldSet getMustFields() {
    	Vector mustVec		=	new Vector();
    	Vector fieldVec 	= 	null;
    	NXExternalFieldMeta fieldMeta = null; 
    	
    	Iterator iter = iterator();

        while (iter.hasNext()) {
        	fieldMeta = (NXExternalFieldMeta)iter.next();
        	
        	if (!fieldMeta.getIsMust()) 
        		continue;
        	else {
        		fieldVec = new Vector();
        		fieldVec.add(fieldMeta.getName());
        		fieldVec.add(new Object());
        		mustVec.add(fieldVec);
        	}        		
        }
        
        NXExternalFieldSet ret = NXExternalFieldSet.make(mustVec);
        return ret;
    }
    
	/**
	 * 모든 항목들을 NXExternalFieldSet형태로 리턴한다.
	 * @return 모든항목들을 나타내는 NXExternalFieldSet
	 */    
    public NXExternalFieldSet getAllFields() {
    	Vector mustVec		=	new Vector();
    	Vector fieldVec 	= 	null;    	
    	NXExternalFieldMeta fieldMeta = null; 
    	
    	Iterator iter = iterator();

        while (iter.hasNext()) {   	
        	fieldMeta = (NXExternalFieldMeta)iter.next();
       		fieldVec = new Vector();
        	fieldVec.add(fieldMeta.getName());
       		fieldVec.add(new Object());
       		mustVec.add(fieldVec);
        }
        
        NXExternalFieldSet ret = NXExternalFieldSet.make(mustVec);
        return ret;  
    }

	/**
	 * 지정된 이름을 가진 필드의 타입을 리턴한다.
	 * 지정된 이름의 필드가 존재하지 않는 경우 null이 리턴된다.
	 * @param fieldname 필드의 이름
	 * @return 해당하는 필드의 타입
	 */   
    public String getType(String fieldname) {
    	Iterator iter = iterator();

        int i = 0;

        while (iter.hasNext()) {
        	NXExternalFieldMeta externalFieldMeta = (NXExternalFieldMeta)iter.next();
        	if ( fieldname.equals(externalFieldMeta.getName())) {
        		return externalFieldMeta.getType();
        	}
        }
        return null;

    }
    

}
