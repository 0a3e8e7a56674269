package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.ParameterVector;

import java.util.Vector;

/** 
 * 기본으로 제공하는 기능들에 대한 API.
 */
public class  NXNOBasicAPI extends NXSuperAPI {
	private final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	
	/**
	 * 생성자
	 * @param context 인증 정보를 포함하는 NXContext
	 */
	public NXNOBasicAPI(NXContext context) {

		super(context);

		con = context;

	}	
	
	/**
	 * Daisin에 존재하는 유효한 등급인지 여부를 판단한다.
	 * @param grade : 판단할 등급 이름(,가 여러개 들어가지 않은 순수한 이름).<br>
	 * @return boolean : 해당 등급이 유효한지 여부(true or false)
	 */
	public boolean daisinExistGrade(String grade) throws APIException {		
		
		if( grade == null || grade.trim().length() == 0) throw new IllegalArgumentException("grade should not be null");
		
		ParameterVector.parameterCheck("grade", grade);
		
		String sql = "DAISHIN_IS_EXIST_GRADE";
		
		ParameterVector pv = new ParameterVector();
		
		pv.add(grade); //insert value

		Vector argument = new Vector();

		argument.addElement(sql);

		argument.addElement(pv);
				
		try{
			execute("APIConnector.query", argument);
		} 
		catch (EmptyResultException ere) {
			return false;
		}

		
        return true;

	}

	
}
