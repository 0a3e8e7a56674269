package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.ParameterVector;

import java.util.Vector;

/**
 * 외부 필드와 관련된 메타정보를 관리하는 class이다.
 */
public class NXExternalFieldMetaAPI extends NXSuperAPI {
	private static NXExternalFieldMetaAPI singleton = null;
	private NXContext currContext	= null;	
	
	//프로세스당 하나의 set만을 유지한다.
	private static NXExternalFieldMetaSet externalFieldMetaSet =null;

	private NXExternalFieldMetaAPI(NXContext context) {
		super(context);
		currContext = context;
	}
	
	/**
	 * NXExternalFieldMetaAPI 객체를 반환한다.
	 * <b>(주의) 이 api를 사용하는 단위는 context당 하나의 api만을 사용한다.(싱글톤객체이며 컨텍스트가 바뀌면 객체를 새로생성한다.)</b>
	 * @param context - 인증된 API Context
	 * @return - NXExternalFieldMetaAPI 객체 (singleton)
	 */	
	public static NXExternalFieldMetaAPI getInstance(NXContext context) {
		if (singleton == null || !context.equals(singleton.currContext)) {
			singleton = new NXExternalFieldMetaAPI(context);
		}
		
		return singleton;
	}

	/**
	 * 외부 필드에 대한 메타정보를 리턴한다. 
	 * @return 외부 필드 셋 
	 * @throws APIException
	 */
	public NXExternalFieldMetaSet getExternalFieldMetaSet() throws APIException {
		if(externalFieldMetaSet != null && externalFieldMetaSet.getColumns().size() != 0)
		{
			return externalFieldMetaSet;
		}
				
		String sql = "GET_EXTERNAL_FIELDS_INFO";
		String queryName = "APIConnector.query";
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(ParameterVector.nullVector());
		Vector info = execute(queryName, argument);
		externalFieldMetaSet	=	NXExternalFieldMetaSet.make(info);
		return externalFieldMetaSet; 
	}		

}
