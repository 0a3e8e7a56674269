package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.TreeModel;

/**
 * 시스템의 부가정보에 대한 처리를 제공하는 class이다.<br>
 * 외부 필드, application의 메타정보와 속성 타입 등을 제공한다.<br>
 * 읽어온 정보는 static 필드에 보관되어 이후 호출에서 재사용된다.
 */
public class NXMetaInfo extends NXSuperAPI{

	private static NXAttributeTypeSet attributeTypeSet;
	

	private static NXExternalFieldMetaSet externalFieldMetaSet;

	private static NXApplicationMetaSet applicationMetaSet;
	
	private static NXMetaInfo metaInfo;
	
	
    /**
    * NXMetaInfo의 생성자
    * 
    * @param con - 인증된 API Context
    */
    public NXMetaInfo(NXContext con) {
    		super(con);
    }
    
    private static NXMetaInfo getInstance(NXContext con) {
    	if(metaInfo == null)
    		metaInfo = new NXMetaInfo(con);
    		
    	return metaInfo ;
    }
	

	/**
	 * 외부 필드에 대한 메타정보를 리턴한다. 이 method는 static method이다.
	 * 
	 * @param context 인증된 API Context
	 * @return 외부 필드 셋
	 * @throws APIException
	 */
	public static NXExternalFieldMetaSet getExternalFieldMetaSet(NXContext context) throws APIException {
		metaInfo	=	getInstance(context);
		if(externalFieldMetaSet != null) return externalFieldMetaSet;
						
		String sql = "GET_EXTERNAL_FIELDS_INFO";
		String queryName = "APIConnector.query";
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(ParameterVector.nullVector());
		Vector info = metaInfo.execute(queryName, argument);
		externalFieldMetaSet	=	NXExternalFieldMetaSet.make(info);
		return externalFieldMetaSet;
	}
	

	/**
	 * application에 대한 메타정보를 리턴한다. 이 method는 static method이다.
	 * 
	 * @param context 인증된 API Context
	 * @return application의 메타정보를 가지는 NXApplicationMetaSet
	 * @throws APIException
	 */
	public static NXApplicationMetaSet getApplicationMetaSet(NXContext context) throws APIException {
		metaInfo	=	getInstance(context);
		if(applicationMetaSet != null) return applicationMetaSet;
		
		String sql = "GET_APPLICATION_INFO";
		String queryName = "APIConnector.query";
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(ParameterVector.nullVector());
		Vector info = metaInfo.execute(queryName, argument);
		applicationMetaSet	=	NXApplicationMetaSet.make(info);
		return applicationMetaSet;
	}	
	
	
	////////////////////////////////////////////////////////////////////////////////
	//
	//
	//	ATTRIBUTE를 관련 METHOD
	//
	//
	//
	///////////////////////////////////////////////////////////////////////////////	
	
	/**
	 * 속성의 타입 셋을 리턴한다. 이 method는 static method이다.
	 * 
	 * @param context 인증된 API Context
	 * @return 속성의 타입 셋
	 * @throws APIException
	 */
	public static NXAttributeTypeSet getAttributeTypeSet(NXContext context) throws APIException {
		NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
		return attributeAPI.getAllAttributes();
	}
	
	
	/**
	 * 속성의 타입을 리턴한다. 이 method는 static method이다.
	 * 
	 * @param context 인증된 API Context
	 * @param description 속성에 대한 이름
	 * @return 속성의 타입
	 * @throws APIException
	 */
	public static NXAttributeType getAttributeType(NXContext context, String description) throws APIException {
		metaInfo	=	getInstance(context);
		if(attributeTypeSet == null)
			attributeTypeSet = getAttributeTypeSet(context);
		
		return attributeTypeSet.getAttributeType(description);
	}
	
	
	/**
	 * 하나의 속성에 대한 값을 리턴한다. 이 method는 static method이다.
	 * 이 메소드는 Tree 타입 Attribute에만 사용된다.
	 * valuePath는 "/"로 구분된 각 레벨의 속성값 이름이며, 루트부터 차례로 찾아 내려간다.<br>
	 * 
	 * @param attributeType 찾고자 하는 속성값이 속한 속성 타입
	 * @param valuePath "/"로 구분된 속성값의 경로
	 * @return 하나의 속성값
	 * @throws APIException
	 */
	public static NXAttributeValue getAttributeValue(NXAttributeType attributeType, String valuePath) throws APIException {
		TreeModel treeModel = attributeType.getTreeModel();
		NXTreeNode treeNode = (NXTreeNode)treeModel.getRoot();
		
		StringTokenizer st = new StringTokenizer(valuePath, "/");
		
		while(st.hasMoreTokens()) {
			String attValueDescription = st.nextToken();
			Enumeration children = treeNode.children();
			while(children.hasMoreElements()) {
				NXTreeNode childTreeNode = (NXTreeNode)children.nextElement();
				NXAttributeValue av = (NXAttributeValue)childTreeNode.getUserObject();
				if(attValueDescription.equals(av.getDescription())) {
					treeNode = childTreeNode;
					break;
				}	
			}			
		}
		return (NXAttributeValue)treeNode.getUserObject();
	}		
	
}
