package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.nls.CookieManager;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>eAM 서비스 클라이언트에서 사용자에 대한 정보 및 아이덴티티를 관리하기 위한 API이다.</p> 
 * <p>생성된 {@link NXUserAPI} 인스턴스를 사용할 수 있는 메소드는 다음과 같다.</p>
 * <ul>
 * 	<li>{@link #removeUser(String userId) removeUser} : UID로 식별되는 사용자 아이덴티티 삭제</li>
 * 	<li>{@link #getUserInfo(String userId) getUserInfo} : UID로 식별되는 사용자 기본정보 반환</li>
 * 	<li>{@link #changePassword(String userId, String oldPassword, String newPassword) changePassword} : 사용자의 패스워드를 변경</li>
 * 	<li>{@link #changeUserInfo(String userId, String enable, String name, String email) changeUserInfo} : 사용자의 기본정보에 포함되어 있는 인자들의 값을 변경</li>
 * 	<li>{@link #getUserAttributes(String userId) getUserAttributes} : 사용자가 가지고 있는 특성 조회</li>
 * 	<li>{@link #addAttributeToUser(String userId, String attributeTypeDescription, String attributeValueDescriptionPathString) addAttributeToUser} : 사용자에게 특성을 추가</li>
 * 	<li>{@link #removeAttributeFromUser(String userId, String attributeTypeDescription, String attributeDescriptionPathString) removeAttributeFromUser} : 사용자에게서 특성을 제거</li>
 * </ul>
 * 
 * <p>이 뿐만 아니라 다음과 같은 정보를 반환하는 메소드도 있다. </p>
 * <ul>
 * 	<li>{@link #getID(HttpServletRequest request) getID} : 쿠키로부터 얻은 UID 반환</li>
 * 	<li>{@link #getIP(HttpServletRequest request) getIP} : 쿠키로부터 얻은 IP값 반환</li>
 *  <li>{@link #getTOA(HttpServletRequest request) getTOA} : 쿠키로부터 얻은 인증 수준 반환</li>
 * </ul>
 *
 */
public class NXUserAPI extends NXSuperAPI {


	/**
	 * <code>NXUserAPI</code> 의 생성자
	 * @param context {@link NXUserAPI} 를 생성할 {@link NXContext} 
	 * @see NXUserAPI
	 */
	public NXUserAPI(NXContext context) {
		super(context);
		// The context is kept in con, and the attribute and external-field API instances used
		// below are obtained from it.
		this.con = context;
	}

	/**
	 * eAM API 사용시, 쿠키값으로부터 UID를 얻는 메소드
	 * (JSP나 Servlet상에서 사용하기 위한 메소드)
	 * @param request 쿠키를 조회할 HTTP request 객체
	 * @return 쿠키로부터 얻은 UID
	 */
	public static String getID(HttpServletRequest request) {
		return CookieManager.getCookieValue("LordaraEamUID", request);
	}
	
	/**
	 * 쿠키에 저장된 IP를 얻어오는 메소드
	 * (JSP나 Servlet상에서 사용하기 위한 메소드)
	 * @param request 쿠키를 조회할 HTTP request 객체
	 * @return 쿠키로부터 얻은 IP
	 */
	public static String getIP(HttpServletRequest request) {
		return CookieManager.getCookieValue("LordaraEamUIP", request);
	}
	
	/**
	 * <p>쿠키에 저장되어 있는 인증 수준을 반환한다.</p>
	 * @param request 쿠키를 조회할 HTTP request 객체
	 * @return 쿠키로부터 얻은 인증 수준
	 */
	public static int getTOA(HttpServletRequest request) {
		// If the cookie is missing or not a decimal integer, Integer.parseInt throws
		// NumberFormatException.
		return Integer.parseInt(CookieManager.getCookieValue(
				"LordaraEamUTOA", request));
	}
	
	/**
	 * 사용자를 등록하는 메소드이다.
	 * 확장필드 값이 있을 경우에는 확장필드 값을 포함하여 등록한다.
	 *
	 * @param userId 등록할 사용자의 아이디
	 * @param enable 사용 허용여부
	 * @param name 사용자 명
	 * @param email 사용자 이메일 주소
	 * @param passwd 사용자 패스워드
	 * @param externalFieldSet 등록할 사용자가 가지고 있는 확장필드 정보
	 * @throws APIException 서비스 수행 중 오류가 발생한 경우
	 */
	public void addUser(String userId, String enable, String name, String email,
					    String passwd, NXExternalFieldSet externalFieldSet) throws APIException {
		
		// A blank userId is rejected here, before parameterCheck runs. The same guard opens most
		// methods of this class.
		if(userId == null || userId.trim().length() == 0) {
			throw new IllegalArgumentException("userId should not be null");
		}

		// Only userId, name and enable are checked by parameterCheck. Email and password go to the
		// statement unchecked.
		ParameterVector.parameterCheck("userId", userId);
		ParameterVector.parameterCheck("name", name);
		
		ParameterVector.parameterCheck("enable", enable);

		// The parameter order is userId, enable, name, email, passwd, salt, and it must match the
		// IMPORT_USER placeholders. When external fields are present, their vector is appended as
		// a seventh element and the _INCLUDE_EXTERNAL_FIELD statement is used instead.
		ParameterVector pv = new ParameterVector();
		pv.addElement(userId);
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement(passwd);
		pv.addElement(makeSalt());
		
		// Field values are ordered according to the current field metadata, so the vector lines up
		// with the metadata's columns. externalFieldSet must be non-null, because toVector is
		// called on it.
		NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI.getInstance(con);
		NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI.getExternalFieldMetaSet();
		Vector argVec = externalFieldSet.toVector(externalFieldMetaSet);
		String sql = null;
		// A null or empty vector means the user has no external fields to store, so the plain
		// import statement is used.
		if (argVec == null || argVec.size() == 0) {
			sql = "IMPORT_USER";
		} 
		else {
			pv.addElement(argVec);
			sql = "IMPORT_USER_INCLUDE_EXTERNAL_FIELD";
		}

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		execute("APIConnector.query", argument);

	}
	
	/**
	 * 주어진 아이디가 eAM에 등록되어 있는 아이디인지를
	 * 판별하여 존재여부를 리턴하는 메소드.
	 * 
	 * @param userId 조사할 아이디
	 * @return 조사할 아이디의 eAM 등록 여부
	 * @throws APIException 서비스 수행 중 오류가 발생한 경우
	 * */
	public boolean existUser(String userId) throws APIException {
		
		if(userId == null || userId.trim().length() == 0) {
			throw new IllegalArgumentException("userId should not be null");
		}

		ParameterVector.parameterCheck("userId", userId);
		
		String sql = "SEARCH_USER_BY_ID";

		ParameterVector pv = new ParameterVector();
		pv.add(userId);
		pv.add(Boolean.FALSE);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		// The query's rows are not read. Reaching the next line means at least one row came back,
		// and EmptyResultException is the only signal for "no such user". Any other APIException
		// still propagates, so a connection failure is never reported as false.
		try {
			execute("APIConnector.query", argument);
			return true;
		} catch (EmptyResultException ere) {
			//테이블에 데이타가 없을시 예외 발생
			return false;
		} 
	}

	
	/**
	 * <p>이 메소드는 eAM에 등록되어 있는 사용자의 기본정보를 조회하는 메소드이다.</p>
	 * 
	 * @param userId 기본정보를 확인할 사용자 아이디
	 * @return 조회된 사용자의 기본정보
	 * @throws APIException 서비스 수행 중 오류가 발생한 경우
	 */ 
	public NXUserInfo getUserInfo(String userId) throws APIException {
		
		if (userId==null || userId.trim().length()==0)
			throw new IllegalArgumentException("userId should not be null");

		ParameterVector pv = new ParameterVector();
		pv.addElement(userId);
		Vector argument = new Vector();
		argument.addElement("GET_USER_INFO");
		argument.addElement(pv);
		// An empty result propagates as EmptyResultException. Only the raw rows are passed to
		// NXUserInfo.
		Vector info = execute("APIConnector.query", argument);
		
		NXUserInfo userInfo = new NXUserInfo(info);

		return userInfo;
	}

	/**
	 * eAM 아이덴티티 서비스에 등록되어 있는 사용자의 기본 정보를 변경하는 메소드
	 * 
	 * @param userId 변경할 사용자의 아이디
	 * @param enable 변경할 사용 허용여부의 값
	 * @param name 변경할 사용자의 새 이름
	 * @param email 변경할 사용자의 새 이메일 주소 
	 * @throws APIException 사용자가 존재하지 않거나 서비스 수행 중 오류가 발생한 경우
	 */ 
	public void changeUserInfo(String userId, String enable, String name, String email) throws APIException {

		if (userId==null || userId.trim().length()==0)
			throw new IllegalArgumentException("userId should not be null");
		
		// A new SimpleDateFormat is built on each call because instances are not thread-safe. The
		// formatted current time is bound as the change timestamp.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		
		String sql = "UPDATE_USER_FOR_AT";

		Vector pv = new Vector();
	
		// The parameter order is enable, name, email, two empty strings, timestamp, and userId
		// last for the WHERE clause. It must match UPDATE_USER_FOR_AT.
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement("");
		pv.addElement("");
		pv.addElement(format.format(new Date()));
		pv.addElement(userId);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		Vector ret = execute("APIConnector.query", argument);
		
		// UPDATE_USER_FOR_AT returns a single row whose first column is the string "1" only when
		// exactly one user row was updated. Any other value means no user matched userId, which is
		// reported as APIException 2102 rather than as EmptyResultException.
		boolean result = ("1".equals((String)(((Vector)ret.get(0)).get(0))));
		
		if(!result)
			throw new APIException(2102, 
	        "userId [" + userId + "] is not exist!!");
	}

	/**
	 * eAM 아이덴티티 서비스에 등록되어 있는 사용자의 기본 정보를 변경하는 메소드
	 * 
	 * @param userId 변경할 사용자의 아이디
	 * @param enable 변경할 사용 허용여부의 값
	 * @param name 변경할 사용자의 새 이름
	 * @param email 변경할 사용자의 새 이메일 주소 
	 * @param passwd 사용되지 않는다
	 * @throws APIException 사용자가 존재하지 않거나 서비스 수행 중 오류가 발생한 경우
	 */ 
	public void changeUserInfo(String userId, String enable, String name, String email, String passwd) throws APIException {

		if (userId==null || userId.trim().length()==0)
			throw new IllegalArgumentException("userId should not be null");
		
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		
		String sql = "UPDATE_USER_FOR_AT";

		Vector pv = new Vector();
	
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement("");
		pv.addElement("");
		pv.addElement(format.format(new Date()));
		pv.addElement(userId);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		Vector ret = execute("APIConnector.query", argument);
		
		boolean result = ("1".equals((String)(((Vector)ret.get(0)).get(0))));
		
		if(!result)
			throw new APIException(2102, 
	        "userId [" + userId + "] is not exist!!");
	}

	
	/**
	 * 이 메소드는 eAM에 등록되어 있는 사용자의 기본 정보 중 하나의 필드 값을 변경하는 메소드이다.
	 * 아이디 필드(색인 0)는 변경할 수 없으며, 패스워드 필드(색인 4)는
	 * {@link #changePasswordByAdmin(String, String)} 을 통해 변경된다.
	 * 
	 * @param userId 변경할 사용자의 아이디
	 * @param fieldIndex 변경할 필드의 색인 값
	 * @param value 변경할 필드의 새 값
	 * @throws APIException 사용자가 존재하지 않거나 서비스 수행 중 오류가 발생한 경우
	 */ 
	public void changeUserInfo(String userId, int fieldIndex, String value) throws APIException {
		
		if (userId==null || userId.trim().length()==0)
			throw new IllegalArgumentException("userId should not be null");
		
		if (!checkFieldBeforeChangeUserInfo(fieldIndex, value))
			throw new IllegalArgumentException("Invalid field index["+fieldIndex+"]");
		
		// Index 0 is the user ID column, which this method never changes.
		if (fieldIndex==0)
			throw new IllegalArgumentException("Cannot Change UserID!!");
		
		// Index 4 is the password field. It is routed to changePasswordByAdmin so the value goes
		// through CHANGE_PASSWORD_BY_ADMIN rather than the generic field update.
		if (fieldIndex==4) {
			changePasswordByAdmin(userId, value);
			return;
		}
		
		// The column name comes from NXUserInfo's field table and is bound as the last parameter,
		// after value and userId.
		String fieldName = NXUserInfo.getFieldName(fieldIndex);
		
		String sql = "UPDATE_USER_FIELD";

		Vector pv = new Vector();
		
		pv.add(value);
		pv.add(userId);
		pv.add(fieldName);

		Vector argument = new Vector();
		
		argument.add(sql);
		argument.add(pv);

		Vector ret = execute("APIConnector.query", argument);
		boolean result = ("1".equals((String)(((Vector)ret.get(0)).get(0))));
		
		if(!result)
			throw new APIException(2102, 
	        "userId [" + userId + "] is not exist!!");
	}
	
	private boolean checkFieldBeforeChangeUserInfo(int fieldIndex, Object value) {
		// 필드별 검사는 하지 않으므로 항상 true를 반환한다.
		return true;
	}
	
	
	/**
	 * 이 메소드는 어드민 권한으로 사용자의 패스워드를 변경하는 메소드이다.
	 * 기존 패스워드는 확인하지 않는다.
	 * 
	 * @param userId 변경할 사용자의 아이디
	 * @param newPassword 변경할 사용자의 새 패스워드
	 * @throws APIException 서비스 수행 중 오류가 발생한 경우
	 */ 
	public void changePasswordByAdmin(String userId, String newPassword) throws APIException {

		if (userId==null || userId.trim().length()==0)
			throw new IllegalArgumentException("userId should not be null");
		
		String sql = "CHANGE_PASSWORD_BY_ADMIN";
		
		ParameterVector pv = new ParameterVector();
		// The new password is bound before userId. The old password is not sent at all.
		pv.addElement(newPassword);
		pv.addElement(userId);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		execute("APIConnector.query", argument);
	}

	/**
	 * 이 메소드는 eAM에 등록되어 있는 사용자의 패스워드를 변경하는 메소드이다.
	 * 현재 패스워드가 일치하지 않으면 오류코드 2202의 {@link APIException} 을 발생시킨다.
	 * 
	 * @param userId 패스워드를 변경할 사용자의 아이디
	 * @param oldPassword 현재 사용자의 패스워드
	 * @param newPassword 변경할 새 패스워드 
	 * @throws APIException 패스워드 변경에 실패한 경우
	 */
	public void changePassword(String userId, String oldPassword, String newPassword) throws APIException {
		if (userId==null || userId.trim().length()==0)
			throw new IllegalArgumentException("userId should not be null");
		
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		
		String sql = "CHANGE_PASSWORD";
		
		Vector pv = new Vector();
		
		// The parameter order is new password, old password, userId, timestamp. It must match
		// CHANGE_PASSWORD.
		pv.addElement(newPassword);
		pv.addElement(oldPassword);
		pv.addElement(userId);
		pv.addElement(format.format(new Date()));
		
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		Vector ret = execute("APIConnector.query", argument);
		
		// CHANGE_PASSWORD returns its outcome as a Boolean in the first column of the first row,
		// not as the "1" string used by the update statements. When it is false, an optional
		// second column carries an Integer reason code.
		Boolean result = ((Boolean)(((Vector)ret.get(0)).get(0)));
		
	
		if( !result ){
			// Only reason code 2202 is reported as a wrong old password. A false result with no
			// second column, or with any other code, becomes the generic APIException -1000.
			if(((Vector)ret.get(0)).size()>1 && (((Integer)(((Vector)ret.get(0)).get(1))).intValue() == 2202))
				throw new APIException(2202, 
			"Wrong Old Password! userId [" + userId + "]");
			else
				throw new APIException(-1000, 
			"Change Password Fail! userId [" + userId + "]");
		}
	}


	/**
	 * 이 메소드는 eAM 사용자 아이덴티티를 제거하는 메소드이다.
	 * 
	 * @param userId 제거할 사용자의 아이디
	 * @throws APIException 서비스 수행 중 오류가 발생한 경우
	 */ 
	public void removeUser(String userId) throws APIException {
		if (userId==null || userId.trim().length()==0)
			throw new IllegalArgumentException("userId should not be null");
		
		String sql = "REMOVE_USER";

		ParameterVector pv = new ParameterVector();
		pv.addElement(userId);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		execute("APIConnector.query", argument);
	}


	/**
	 * 이 메소드는 사용자에게 특성값을 부여하는 메소드이다.
	 * 이미 사용자에게 부여된 특성값을 제거하는 메소드는 {@link #removeAttributeFromUser(String userId, String attributeTypeDescription, String attributeDescriptionPathString) 
	 * removeAttributeFromUser}를 참조하자.
	 * 
	 * @param userId 특성을 부여할 사용자의 아이디
	 * @param attributeTypeDescription 특성 타입의 설명
	 * @param attributeValueDescriptionPathString 특성값의 경로 문자열
	 * @throws APIException 서비스 수행 중 오류가 발생한 경우
	 */
	public void addAttributeToUser(String userId, String attributeTypeDescription, String attributeValueDescriptionPathString) throws APIException 
	{
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
        
        NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(this.con);
        NXAttributeTypeSet attributeTypeSet = attributeAPI.getAllAttributes();
        
        // An unknown type description is reported as IllegalArgumentException before any query
        // runs.
        if(attributeTypeSet.containsType(attributeTypeDescription) == false) {
        	throw new IllegalArgumentException( "속성타입[" +
        			attributeTypeDescription + "]이 " + 
        			"존재하지 않습니다."
        	);
        }
        
        // The path string is resolved to a value ID on the client. Only that ID is stored against
        // the user.
        NXAttributeValue value = attributeTypeSet.getAttributeValue(attributeTypeDescription, attributeValueDescriptionPathString);
        String valueId = value.getID();
        
        ParameterVector pv = new ParameterVector();
        
        pv.addElement(valueId);
        pv.addElement(userId);
        
        String sql = "ADD_USER_ATTRIBUTES";
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자에게 부여된 특성들을 조회한다.
	 * 사용자가 특성값을 갖지 않거나 저장소에 없는 경우 {@link IllegalArgumentException}을 던진다.
	 * 
	 * @param userId 조회할 사용자의 아이디
	 * @return 특성 타입의 설명을 키로, 그 타입에 속하는 {@link NXAttributeValue} 의 리스트를 값으로 갖는 Map
	 * @throws APIException 서비스 수행 중 오류가 발생한 경우
	 */	
	public Map getUserAttributes(String userId) throws APIException  	{
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
		
		ParameterVector pv = new ParameterVector();
		pv.addElement(userId);
		
		String sql = "GET_USER_ATTRIBUTES";
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		Vector result = null;
		try {
			result = execute("APIConnector.query", argument);
		}catch(EmptyResultException ere) {
			if(existUser(userId)) {
				throw new IllegalArgumentException(
						"사용자[" + userId + "]는 속성값을 갖지 않습니다."
				);
			}else {
				throw new IllegalArgumentException(
						"사용자[" + userId + "]이 저장소에 들어 있지 않습니다."
				);
			}
		}
		
		Map attributeMap = packUserAttributes(result);
		return attributeMap;
			
	}

	/**
	 * Each row's first column is an attribute value ID. Values are grouped under their type's
	 * description, in row order. For example, rows v1 (type A), v2 (type B) and v3 (type A) give
	 * {A: [v1, v3], B: [v2]}. A value ID that no type in the set contains leaves type null here.
	 */
	private Map packUserAttributes(List valueIds) throws APIException {
		NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(this.con);
		NXAttributeTypeSet attributeTypeSet = attributeAPI.getAllAttributes();
		
		Map userAttributesMap = new HashMap();
		
		String valueId = null;
		NXAttributeType type = null;
		NXAttributePath valuePath = null;
		NXAttributeValue value = null;
		List valuesUnderSameType = null;
		for(Iterator valueIdsIt = valueIds.iterator();valueIdsIt.hasNext();) {
			valueId = (String)((Vector)valueIdsIt.next()).get(0);
			type = attributeTypeSet.getTypeContainsValueById(valueId);
			valuePath = type.getPath(valueId);
			value = type.getValue(valuePath);
			
			if(userAttributesMap.containsKey(type.getDescription())) {
				valuesUnderSameType = (List)userAttributesMap.get(type.getDescription());
				valuesUnderSameType.add(value);
			}else {
				valuesUnderSameType = new ArrayList();
				valuesUnderSameType.add(value);
				userAttributesMap.put(type.getDescription(), valuesUnderSameType);
			}
		}
		return userAttributesMap;
	}

	/**
	 * 사용자의 특성 중 원하는 타입에 속하는 특성값들을 조회한다.
	 * 조회할 특성 타입이 없거나, 사용자가 그 타입의 특성값을 갖지 않거나,
	 * 사용자가 저장소에 없는 경우 {@link IllegalArgumentException}을 던진다.
	 * 
	 * @param userId 사용자의 아이디
	 * @param attributeTypeDescription 조회할 특성 타입의 설명
	 * @return {@link NXAttributeValue} 의 리스트
	 * @throws APIException 특성 타입의 설명이 null 이거나 서비스 수행 중 오류가 발생한 경우
     * @throws IllegalArgumentException
	 */
    public List getUserAttributes(String userId, String attributeTypeDescription) throws APIException	{
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
        // A null description is reported as APIException 2700, while a non-null but unknown
        // description is reported as IllegalArgumentException.
        if(attributeTypeDescription == null) throw new APIException(
            2700, "attribute description is null");
        
        NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(this.con);
        NXAttributeTypeSet attributeTypeSet = attributeAPI.getAllAttributes();
        
        if(attributeTypeSet.containsType(attributeTypeDescription) == false) {
        	throw new IllegalArgumentException( "속성타입[" +
        			attributeTypeDescription + "]이 " + 
        			"존재하지 않습니다."
        	);
        }
        
        ParameterVector pv = new ParameterVector();
        
        pv.addElement(userId);
        pv.addElement(attributeTypeDescription);
        
        String sql = "GET_USER_ATTRIBUTE_VALUES";
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		List result = null;
		
		try {
			
			List info = execute("APIConnector.query", argument);
			
			result = new ArrayList();
			int n = info.size();
			for(int i=0;i<n;i++) {
				// Each row becomes one NXAttributeValue, in the order the rows were returned.
				result.add(new NXAttributeValue( (List)info.get(i) ));
			}
			
		} catch(EmptyResultException ere) {
			// As in the single-argument overload, an empty result is split into "no values of this
			// type" and "no such user" by calling existUser.
			if(existUser(userId)) {
				throw new IllegalArgumentException(
						"사용자[" + userId + "]는 속성[" + attributeTypeDescription + "]" + 
						"의 속성값을 갖지 않습니다."
				);
			}else {
				throw new IllegalArgumentException(
						"사용자[" + userId + "]이 저장소에 들어 있지 않습니다."
				);
			}
		}
		
		return result;
	}
	
	/**
	 * 사용자의 특성값을 변경한다. 기존 특성값을 제거한 뒤 새 특성값을 추가한다.
	 * @param userId 사용자의 아이디
	 * @param attributeTypeDescription 특성 타입의 설명
	 * @param oldValuePathString 제거할 특성값의 경로 문자열
	 * @param newValuePathString 추가할 특성값의 경로 문자열
	 * @throws APIException 서비스 수행 중 오류가 발생한 경우
	 */
	public void changeUserAttribute(String userId, String attributeTypeDescription, String oldValuePathString, String newValuePathString) throws APIException 
	{
		
		// Removal runs before the add. If the add throws, for example because the new path does
		// not resolve, the old value has already been removed and no restore step follows.
		removeAttributeFromUser(userId, attributeTypeDescription, oldValuePathString);
		addAttributeToUser(userId, attributeTypeDescription, newValuePathString);
	}

	/**
	 * 이 메소드는 사용자에게 부여되어 있는 특성을 삭제하는 메소드이다.
	 * 사용자에게 특성을 부여하는 메소드는 {@link #addAttributeToUser(String userId, String attributeTypeDescription, String attributeValueDescriptionPathString) 
	 * addAttributeToUser}를 참조하자.
	 * 
	 * @param userId 특성을 삭제할 사용자의 아이디
	 * @param attributeTypeDescription 특성 타입의 설명
	 * @param attributeDescriptionPathString 특성값의 경로 문자열
	 * @throws APIException 서비스 수행 중 오류가 발생한 경우
	 */
	public void removeAttributeFromUser(String userId, String attributeTypeDescription, String attributeDescriptionPathString) throws APIException 
    {
		if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
		
        NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(this.con);
        NXAttributeTypeSet attributeTypeSet = attributeAPI.getAllAttributes();
        
        if(attributeTypeSet.containsType(attributeTypeDescription) == false) {
        	throw new IllegalArgumentException( "속성타입[" +
        			attributeTypeDescription + "]이" +
        			" 존재하지 않습니다."
        	);
        }
        
        // The value is found through the type set, so a path that does not resolve fails here,
        // before any removal is sent.
        NXAttributeValue value = attributeTypeSet.getAttributeValue(attributeTypeDescription, attributeDescriptionPathString);

        ParameterVector pv = new ParameterVector();
        
        pv.addElement(value.getID());
        pv.addElement(userId);
        
        String sql = "REMOVE_USER_ATTRIBUTES";
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		execute("APIConnector.query", argument);
	}
	
    
    /**
     * 사용자의 확장필드에 값을 추가하는 메소드.
     * 단일값 필드에 이미 값이 있을 경우에는 {@link APIException} 을 발생시킨다.
     * @param userId 설정하고자 하는 사용자의 아이디
     * @param externalFieldName 설정하고자 하는 필드명
     * @param fieldValue 추가할 값
     * @throws APIException 서비스 수행 중 오류가 발생한 경우
     */
    public void addExternalFieldValueToUser(String userId, String externalFieldName, Object fieldValue) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI.getInstance(this.con);
    	NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI.getExternalFieldMetaSet();
    	NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
    	if(externalFieldMeta == null) {
    		throw new IllegalArgumentException(
    			"확장필드 [" + externalFieldName + "]이 존재하지 않습니다."
    		);
    	}
    	// The single-value rule is enforced here, on the client, only for fields whose metadata is
    	// not multi-valued. Multi-valued fields accept any number of additions.
    	if(!externalFieldMeta.getIsMulti()) {
    		NXExternalField externalField = null;
    		try {
    			externalField = getUserExternalField(userId, externalFieldName);
    		}
    		catch(EmptyResultException e) {
    			// No result means the field has no value yet.
    			externalField = new NXExternalField(externalFieldName, "");
    		}

    		// A missing row (EmptyResultException), a null field, and an empty-string value all
    		// count as "no value yet". Only a non-empty existing value blocks the insert with
    		// 2150.
    		if(externalField != null && !externalField.getValue().equals(""))
    			throw new APIException(2150,
    			"External Field[" + externalFieldName + "] already has value " +
    			"and is allowed sigle-value.");
    	}
    	
    	String type = externalFieldMeta.getType();
    	String sql = "";
    	ParameterVector pv = new ParameterVector();
    	// fieldValue must match the field's declared type. A String field needs a String and an
    	// Integer field needs an Integer, or the cast throws ClassCastException. Date values are
    	// passed through uncast.
    	if(type.equals("String")) {
    		sql = "INSERT_USERS_EXTERNAL_FIELD_STR";
    		pv.add((String)fieldValue);
    	}
		else if(type.equals("Date")) {
			sql = "INSERT_USERS_EXTERNAL_FIELD_DATE";
			pv.add(fieldValue);
		}
		else if(type.equals("Integer")) {
			sql = "INSERT_USERS_EXTERNAL_FIELD_STR";
			pv.add((Integer)fieldValue);
		}
    	pv.add(userId);
    	
    	// dynamicQuery takes the statement name, the column names and the bind values, in that
    	// order. The column here is the field's name as stored in its metadata, not the caller's
    	// spelling.
    	ParameterVector columns = new ParameterVector();
    	columns.add(externalFieldMeta.getName());
    	
    	Vector argument = new Vector();
    	argument.addElement(sql);
    	argument.addElement(columns);
    	argument.addElement(pv);
    	execute("APIConnector.dynamicQuery", argument);
    }
    

    /**
     * 모든 확장필드들에 대해 사용자가 가지고 있는 값을 반환한다.
     * @param userId 조회할 사용자 아이디
     * @return 확장 필드와 확장필드의 값을 가지고 있는 Set 자료구조를 반환한다.
     * @throws APIException 서비스 수행 중 오류가 발생한 경우
     */
    public NXExternalFieldSet getUserExternalFields(String userId) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI.getInstance(this.con);
    	NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI.getExternalFieldMetaSet();
    	// The column list comes from the field metadata, so every defined external field is
    	// requested.
    	Vector columns = externalFieldMetaSet.getColumns();
    	
    	String sql = "GET_EXTERNAL_FIELDS_USER_INFO";
    	ParameterVector pv = new ParameterVector();
    	pv.add(userId);
    	
    	Vector argument = new Vector();
    	argument.addElement(sql);
    	argument.addElement(columns);
    	argument.addElement(pv);
    	
    	Vector info = execute("APIConnector.dynamicQuery", argument);

    	// The raw rows are handed to NXExternalFieldSet.make. An empty result is not caught here
    	// and propagates as EmptyResultException.
    	return NXExternalFieldSet.make(info);
    }
    

    /**
     * 사용자가 가지고 있는 확장필드 값 중 주어진 필드명에 해당하는 것들만 반환한다.
     * 필드명은 대소문자를 구분하지 않고 비교한다.
     * @param userId 조회할 사용자의 아이디
     * @param externalFieldName 조회할 외부필드명
     * @return 해당 외부필드의 값들을 가진 Set 자료구조를 반환한다.
     */
    public NXExternalFieldSet getUserExternalFields(String userId, String externalFieldName) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI.getInstance(this.con);
    	NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI.getExternalFieldMetaSet();
    	Vector columns = externalFieldMetaSet.getColumns();
    	
    	String sql = "GET_EXTERNAL_FIELDS_USER_INFO";
    	ParameterVector pv = new ParameterVector();
    	pv.add(userId);
    	
    	Vector argument = new Vector();
    	argument.addElement(sql);
    	argument.addElement(columns);
    	argument.addElement(pv);
    	
    	Vector info = execute("APIConnector.dynamicQuery", argument);

    	Vector result = new Vector();
    	int n = info.size();
    	for(int i=0;i<n;i++) {
    		Vector fieldVec = (Vector)info.get(i);
    		String name = (String)fieldVec.get(0);
    		// All external-field rows for the user are fetched and filtered here, with the row's
    		// first column as the field name and a case-insensitive match. externalFieldName must
    		// therefore be non-null, or equalsIgnoreCase throws NullPointerException.
    		if(externalFieldName.equalsIgnoreCase(name)) {
    			result.add(fieldVec);
    		}
    	}
    	return NXExternalFieldSet.make(result);
    }
    

    /**
     * 사용자가 가지고 있는 특정 외부확장필드를 반환하기 위한 메소드이다. 값이 없을 경우
     * null 값을 반환한다.
     * @param userId 조회할 사용자의 아이디
     * @param externalFieldName 조회할 외부필드명
     * @return 해당 외부필드의 이름과 값을 가진 자료구조를 반환한다.
     */
    public NXExternalField getUserExternalField(String userId, String externalFieldName) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	ParameterVector.parameterCheck("userId", userId);
    	ParameterVector.parameterCheck("attribalueid", externalFieldName);
    	
    	NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI.getInstance(this.con);
    	NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI.getExternalFieldMetaSet();
    	
    	NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
    	if(externalFieldMeta == null) {
    		throw new IllegalArgumentException(
				"확장필드 [" + externalFieldName + "]이 존재하지 않습니다."
    		);
    	}
    	
    	Vector columns = new Vector();
    	columns.add(externalFieldName);
    	
    	String sql = "GET_EXTERNAL_FIELDS_USER_INFO";
    	ParameterVector pv = new ParameterVector();
    	pv.add(userId);
    	
    	Vector argument = new Vector();
    	argument.addElement(sql);
    	argument.addElement(columns);
    	argument.addElement(pv);
    	
    	Vector info = execute("APIConnector.dynamicQuery", argument);
    	
    	NXExternalFieldSet externalFieldSet = NXExternalFieldSet.make(info);
    	
    	Iterator iter = externalFieldSet.iterator();
    	// Only the first field in the set is returned. A query that yields rows but an empty set
    	// gives null, while a query with no rows throws EmptyResultException to the caller.
    	if(iter.hasNext())
    		return (NXExternalField)iter.next();
    	else
    		return null;
    }
    

    /**
     * 사용자의 외부 확장 필드 값을 변경하기 위한 메소드이다.
     * 다중값 필드에 값이 둘 이상 있을 경우에는 {@link APIException} 을 발생시킨다.
     * @param userId 조회할 사용자의 아이디
     * @param externalFieldName 변경할 외부필드명
     * @param fieldValue 새 값
     */
    public void changeUserExternalFieldValue(String userId, String externalFieldName, Object fieldValue) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI.getInstance(this.con);
    	NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI.getExternalFieldMetaSet();
    	
    	NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
    	if(externalFieldMeta == null) {
    		throw new IllegalArgumentException(
				"확장필드 [" + externalFieldName + "]이 존재하지 않습니다."
    		);
    	}
    	
    	// With more than one existing value, an update by field name alone could not target a
    	// single value, so 2151 is raised. The four-argument overload, which takes the old value,
    	// is the way to change one value of a multi-valued field.
    	if(externalFieldMeta.getIsMulti()) {
    		NXExternalFieldSet externalFieldSet = getUserExternalFields(userId, externalFieldName);
    		if(externalFieldSet.size() > 1)
    			throw new APIException(
				2151,
				"This user[" + userId + "] has multi value " +
				"in this field [" + externalFieldName + "] ");
    	}
    	
    	String sql = "";
    	ParameterVector pv = new ParameterVector();
    	String type = externalFieldMeta.getType();
    	if(type.equals("String")) {
    		sql = "UPDATE_USERS_EXTERNAL_FIELD_STR";
    		pv.add((String)fieldValue);
    	}
    	else if(type.equals("Date")) {
    		sql = "UPDATE_USERS_EXTERNAL_FIELD_DATE";
    		pv.add(fieldValue);
    	}
    	else if(type.equals("Integer")) {
    		sql = "UPDATE_USERS_EXTERNAL_FIELD_INTEGER";
    		pv.add((Integer)fieldValue);
    	}
    	pv.add(userId);
    	
    	ParameterVector columns = new ParameterVector();
    	columns.add(externalFieldMeta.getName());
    	
    	Vector argument = new Vector();
    	argument.addElement(sql);
    	argument.addElement(columns);
    	argument.addElement(pv);
    	execute("APIConnector.dynamicQuery", argument);
    }
    

    /**
     * 사용자가 자신이 가지고 있는 기존 확장 필드의 값을 변경할 시에 사용하는 메소드이다.
     * 이때, oldValue 파라미터는 현재 가지고 있는 사용자의 값과 동일해야 한다. 
     * 그렇지 않으면 {@link APIException} 을 발생시킨다.
     * @param userId 조회할 사용자의 아이디
     * @param externalFieldName 변경할 외부필드명
     * @param oldValue 기존 값
     * @param fieldValue 새 값
     */
    public void changeUserExternalFieldValue(String userId, String externalFieldName, Object oldValue, Object fieldValue) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI.getInstance(this.con);
    	NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI.getExternalFieldMetaSet();
    	
    	NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
    	if(externalFieldMeta == null) {
    		throw new IllegalArgumentException(
				"확장필드 [" + externalFieldName + "]이 존재하지 않습니다."
    		);
    	}
    	
    	NXExternalFieldSet externalFieldSet = getUserExternalFields(userId, externalFieldName);
    	// The old value must already be present, compared through NXExternalField equality on name
    	// and value. Otherwise the update is refused with a message-only APIException, before any
    	// statement runs.
    	if(!externalFieldSet.contains(new NXExternalField(externalFieldName, oldValue)))
    		throw new APIException("User[" + userId + "] is No field[" + 
    				externalFieldName + "] that has value [" + oldValue + "].");
    	
    	String sql = "";
    	ParameterVector pv = new ParameterVector();
    	String type = externalFieldMeta.getType();
    	
    	ParameterVector columns = new ParameterVector();
    	columns.add(externalFieldMeta.getName());
    	
    	// Unlike the other external-field writers, this one uses APIConnector.query. The column
    	// list travels inside the bind values, in the order userId, columns, old value, new value.
    	pv.add(userId);
    	pv.add(columns);
    	if(type.equals("String")) {
    		sql = "CHANGE_EXTERNAL_FIELD_VALUE_STR";
    		pv.add((String)oldValue);
    		pv.add((String)fieldValue);
    	}
    	else if(type.equals("Date")) {
    		sql = "CHANGE_EXTERNAL_FIELD_VALUE_DATE";
    		pv.add(oldValue);
    		pv.add(fieldValue);
    	}
    	else if(type.equals("Integer")) {
    		sql = "CHANGE_EXTERNAL_FIELD_VALUE_INT";
    		pv.add((Integer)oldValue);
    		pv.add((Integer)fieldValue);
    	}
    	
    	Vector argument = new Vector();
    	argument.addElement(sql);
    	argument.addElement(pv);
    	execute("APIConnector.query", argument);
    }
    

    /**
     * 사용자가 가지고 있는 외부확장필드의 값을 지운다.
     * @param userId 대상이 되는 사용자의 아이디
     * @param externalFieldName 대상 외부확장필드명
     */
    public void removeExternalFieldValueFromUser(String userId, String externalFieldName) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI.getInstance(this.con);
    	NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI.getExternalFieldMetaSet();
    	
    	NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
    	if(externalFieldMeta == null) {
    		throw new IllegalArgumentException(
				"확장필드 [" + externalFieldName + "]이 존재하지 않습니다."
    		);
    	}
    	
    	// This overload always uses the String form of the removal statement with an empty-string
    	// value, whatever type the field's metadata declares.
    	String sql = "REMOVE_USERS_EXTERNAL_FIELD_STR";
    	ParameterVector pv = new ParameterVector();
    	pv.add("");
    	pv.add(userId);
    	
    	ParameterVector columns = new ParameterVector();
    	columns.add(externalFieldMeta.getName());
    	
    	Vector argument = new Vector();
    	argument.addElement(sql);
    	argument.addElement(columns);
    	argument.addElement(pv);
    	execute("APIConnector.dynamicQuery", argument);
    }
    

    /**
     * 사용자가 가지고 있는 외부확장필드 값 중 주어진 값을 삭제한다.
     * 필드의 타입(String, Date, Integer)에 따라 삭제 쿼리가 선택된다.
     * @param userId 조회할 사용자의 아이디
     * @param externalFieldName 조회할 외부필드명
     * @param fieldValue 삭제될 외부확장필드의 값
     */
    public void removeExternalFieldValueFromUser(String userId, String externalFieldName, Object fieldValue) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI.getInstance(this.con);
    	NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI.getExternalFieldMetaSet();
    	
    	NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
    	if(externalFieldMeta == null) {
    		throw new IllegalArgumentException(
				"확장필드 [" + externalFieldName + "]이 존재하지 않습니다."
    		);
    	}
    	
    	String type = externalFieldMeta.getType();
    	String sql = "";
    	ParameterVector pv = new ParameterVector();
    	if(type.equals("String")) {
    		sql = "REMOVE_USERS_EXTERNAL_FIELD_STR";
    		pv.add((String)fieldValue);
    	}
		else if(type.equals("Date")) {
			sql = "REMOVE_USERS_EXTERNAL_FIELD_DATE";
			pv.add(fieldValue);
		}
		else if(type.equals("Integer")) {
			sql = "REMOVE_USERS_EXTERNAL_FIELD_INT";
			pv.add((Integer)fieldValue);
		}
    	pv.add(userId);
    	
    	ParameterVector columns = new ParameterVector();
    	columns.add(externalFieldMeta.getName());
    	
    	Vector argument = new Vector();
    	argument.addElement(sql);
    	argument.addElement(columns);
    	argument.addElement(pv);
    	execute("APIConnector.dynamicQuery", argument);
    }
    
    /**
     * 이 메소드는 eAM에 등록되어 있는 사용자에게 계정(Account)을 부여하는 메소드이다.
     * @param userId 조회할 사용자의 아이디
     * @param servicename 서비스 명
     * @param accountname 계정명
     * @param accountpasswd 계정 패스워드
     * @throws APIException 아이덴티티 서비스 시, 발생될 수 있는 예외는 {@link APIException} 예외를통해
     * 발생될 수 있다.
     */
    public void addAccountToUser(String userId, String servicename, String accountname, String accountpasswd) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	// servicename is checked, but the account name and password are passed unchecked.
    	ParameterVector.parameterCheck("userId", userId);
    	ParameterVector.parameterCheck("servicename", servicename);

    	String sql = "ADD_USER_ACCOUNT";
    	ParameterVector pv = new ParameterVector();
    	pv.addElement(userId);
    	pv.addElement(servicename);
    	pv.addElement(accountname);
    	pv.addElement(accountpasswd);
    	

    	Vector argument = new Vector();
    	argument.add(sql);
    	argument.add(pv);
    	execute("APIConnector.query", argument);
    }
    
    
    /**
     * 이 메소드는 eAM에 등록되어 있는 사용자의 계정(Account) 정보를 조회하는 메소드 이다.
     * 
     * @param userId 조회할 사용자의 아이디
     * @return Account Set를 반환한다.
     * @throws APIException 서비스 수행 중 오류가 발생한 경우
     */
    public NXAccountSet getUserAccounts(String userId) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	ParameterVector.parameterCheck("userId", userId);
    	
    	String sql = "GET_USER_ACCOUNT";
    	ParameterVector pv = new ParameterVector();
    	pv.addElement(userId);
    	

    	Vector argument = new Vector();
    	argument.add(sql);
    	argument.add(pv);
    	Vector ret = execute("APIConnector.query", argument);
    	
    	
    	// The raw rows are converted by NXAccountSet.make. An empty result is not caught here.
    	return NXAccountSet.make(ret);
    }
    

    /**
     * 사용자의 서비스에 해당되는 계정(Account)을 가져오기 위한 메소드이다.
     * 
     * @param userId 조회할 사용자의 아이디
     * @param servicename 조회할 service 명 
     * @return NXAccount instance
     * @throws APIException 계정이 없거나 서비스 수행 중 오류가 발생한 경우
     */
    public NXAccount getUserAccount(String userId, String servicename) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	ParameterVector.parameterCheck("userId", userId);
    	ParameterVector.parameterCheck("servicename", servicename);
    	
    	String sql = "GET_USER_ACCOUNT_BY_SERVICENAME";
    	ParameterVector pv = new ParameterVector();
    	pv.addElement(userId);
    	pv.addElement(servicename);

    	Vector argument = new Vector();
    	argument.add(sql);
    	argument.add(pv);
    	
		Vector ret = null;
		try {
			ret = execute("APIConnector.query", argument);
		} catch(EmptyResultException ere) {
			throw new APIException(2400,
			ere.getMessage());
		}
    	
    	// Only the first row is used, even if the service has several.
    	return new NXAccount((Vector)ret.get(0));
    }
    
    /**
     * 사용자의 서비스에 해당되는 계정(Account) 정보를 조회한다. 
     * 
     * @param userid 조회할 사용자의 아이디
     * @param servicename 조회할 service 명 
     * @return NXAccount instance
     * @throws APIException 계정이 없거나 서비스 수행 중 오류가 발생한 경우
     */
	public NXAccount getUserAccountNotLogin(String userid, String servicename) throws APIException {
    	// This method has no blank-ID check. Only parameterCheck guards the inputs.
    	ParameterVector.parameterCheck("userid", userid);
    	ParameterVector.parameterCheck("servicename", servicename);
    	String sql = "GET_USER_ACCOUNT_BY_SERVICENAME_NOT_LOGIN";
    	ParameterVector pv = new ParameterVector();
    	pv.addElement(userid);
    	pv.addElement(servicename);
    	Vector argument = new Vector();
    	argument.add(sql);
    	argument.add(pv);
    	
		Vector ret = null;
		try {
			ret = execute("APIConnector.query", argument);
		} catch(EmptyResultException ere) {
			throw new APIException(2400,
			ere.getMessage());
		}
    	
    	return new NXAccount((Vector)ret.get(0));
	}
    
    /**
     * 사용자의 서비스에 해당되는 SSO 계정(Account) 정보를 조회한다. 
     * 
     * @param userid 조회할 사용자의 아이디
     * @param servicename 조회할 service 명 
     * @return NXAccount instance
     * @throws APIException 계정이 없거나 서비스 수행 중 오류가 발생한 경우
     */
	public NXAccount getUserSSOAccount(String userid, String servicename) throws APIException {
    	ParameterVector.parameterCheck("userid", userid);
    	ParameterVector.parameterCheck("servicename", servicename);
    	// The lookup uses GET_SSO_ACCOUNT. Apart from that it behaves like getUserAccountNotLogin:
    	// an empty result becomes 2400 and the first row is returned.
    	String sql = "GET_SSO_ACCOUNT";
    	ParameterVector pv = new ParameterVector();
    	pv.addElement(userid);
    	pv.addElement(servicename);
    	Vector argument = new Vector();
    	argument.add(sql);
    	argument.add(pv);
    	
		Vector ret = null;
		try {
			ret = execute("APIConnector.query", argument);
		} catch(EmptyResultException ere) {
			throw new APIException(2400,
			ere.getMessage());
		}
    	
    	return new NXAccount((Vector)ret.get(0));
	}  
	
	/**
	 * Returns the raw rows of GET_IDENTITY_ALL_INFO unchanged. An empty result becomes
	 * APIException 2400.
	 */
	public Vector getUserAllInfo(String userid) throws APIException {
    	ParameterVector.parameterCheck("userid", userid);
    	String sql = "GET_IDENTITY_ALL_INFO";
    	ParameterVector pv = new ParameterVector();
    	pv.addElement(userid);
    	Vector argument = new Vector();
    	argument.add(sql);
    	argument.add(pv);
    	
		Vector ret = null;
		try {
			ret = execute("APIConnector.query", argument);
		} catch(EmptyResultException ere) {
			throw new APIException(2400,
			ere.getMessage());
		}
    	
    	return ret;
	} 

	/**
	 * 주어진 패스워드가 사용자의 패스워드와 일치하는지 확인한다.
	 * @param userId 확인할 사용자의 아이디
	 * @param password 확인할 패스워드
	 * @return 일치 여부
	 * @throws APIException 확인 중 오류가 발생한 경우
	 */
	public boolean isMatchPassword(String userId, String password) throws APIException {
		boolean isMatch = false;
		ParameterVector.parameterCheck("userId", userId);
		// This calls an engine method directly, not APIConnector.query. The ParameterVector itself
		// is the argument, with no statement-name wrapper.
		String sql = "AuthEngine.isMatchedPassword";
		ParameterVector argument = new ParameterVector();
		argument.addElement(userId);
		argument.addElement(password);
		
		Vector ret = null;
		try {
			ret = execute(sql, argument);
			// The reply is read as a Boolean in its first element. Any exception raised here,
			// including an APIException from execute or a ClassCastException, is rewrapped as
			// APIException 2400, so the original error code is not kept.
			isMatch = (Boolean)ret.elementAt(0);
			return isMatch;
		} catch(Exception ere) {
			throw new APIException(2400,
			ere.getMessage());
		}
	}
    

    /**
     * 이 메소드는 eAM에 등록되어 있는 사용자의 계정의 정보를 바꾸는 메소드 이다.
     * 
     * @param userId 조회할 사용자의 아이디
     * @param servicename 서비스 명 
     * @param accountname 변경할 계정명
     * @param accountpasswd 변경할 계정 패스워드
     * @throws APIException 서비스 수행 중 오류가 발생한 경우
     */
    public void changeUserAccount(String userId, String servicename, String accountname, String accountpasswd) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	ParameterVector.parameterCheck("userId", userId);
    	ParameterVector.parameterCheck("servicename", servicename);
    	
    	String sql = "UPDATE_USER_ACCOUNT";
    	ParameterVector pv = new ParameterVector();
    	// The new account name and password come first, and userId and servicename come last as
    	// the row keys.
    	pv.addElement(accountname);
    	pv.addElement(accountpasswd);
    	pv.addElement(userId);
    	pv.addElement(servicename);
    	
    	Vector argument = new Vector();
    	argument.add(sql);
    	argument.add(pv);
    	execute("APIConnector.query", argument);
    }
    
    /**
     * 이 메소드는 eAM에 등록되어 있는 사용자의 계정을 제거하는 메소드 이다.
     * 
     * @param userId 조회할 사용자의 아이디
     * @param servicename 조회할 service 명 
     * @throws APIException 서비스 수행 중 오류가 발생한 경우
     */
    public void removeAccountFromUser(String userId, String servicename) throws APIException {
    	if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
    	
    	ParameterVector.parameterCheck("userId", userId);
    	ParameterVector.parameterCheck("servicename", servicename);
    	
    	String sql = "REMOVE_USER_ACCOUNT";
    	ParameterVector pv = new ParameterVector();
    	// The user and the service together identify the account that is removed.
    	pv.addElement(userId);
    	pv.addElement(servicename);
    	
    	Vector argument = new Vector();
    	argument.add(sql);
    	argument.add(pv);
    	execute("APIConnector.query", argument);
    }
    
    /**
	 * 주어진 확장필드 값을 가진 사용자의 리스트를 반환한다.
	 * @param externalFieldName 확장필드명
	 * @param externalFieldValue 확장필드 값
	 * @return 해당 값을 가진 사용자의 리스트
	 * @throws APIException 서비스 수행 중 오류가 발생한 경우
	 */
	public NXUserInfo[] getUserListByExternalField(String externalFieldName, String externalFieldValue) throws APIException {

		String sql = "GET_USER_LIST_BY_EXTERNAL_FIELD";
		ParameterVector pv = new ParameterVector();
		// The bind order is value first, then field name. It must match the placeholders in
		// GET_USER_LIST_BY_EXTERNAL_FIELD.
		pv.addElement(externalFieldValue);
		pv.addElement(externalFieldName);
		ParameterVector columns = new ParameterVector();
		
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		Vector ret = execute("APIConnector.query", argument);
		
		ArrayList arrayList = new ArrayList();
		NXUserInfo[] nxUserInfoList = null;
		
		for ( int i = 0 ; i < ret.size() ; i++ ) {
			// Each row is wrapped as a user record. The second constructor argument differs from
			// the one used in getUserInfo.
			NXUserInfo userInfo = new NXUserInfo((Vector)ret.get(i),true);
			arrayList.add(userInfo);
		}
		nxUserInfoList = (NXUserInfo[])arrayList.toArray(new NXUserInfo[0]);
		
		return nxUserInfoList;
	}
	
    /**
	 * 주어진 확장필드 값을 가진 사용자의 아이디 리스트를 반환한다.
	 * 해당 사용자가 없으면 빈 리스트를 반환한다.
	 * @param externalFieldName 확장필드명
	 * @param externalFieldValue 확장필드 값
	 * @return 해당 값을 가진 사용자의 아이디 리스트
	 * @throws APIException 서비스 수행 중 오류가 발생한 경우
	 */
	public List getUserIdListByExternalField(String externalFieldName, String externalFieldValue) throws APIException {

		String sql = "GET_USER_LIST_BY_EXTERNAL_FIELD";
		ParameterVector pv = new ParameterVector();
		pv.addElement(externalFieldValue);
		pv.addElement(externalFieldName);
		ParameterVector columns = new ParameterVector();
		
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		Vector ret = null;
		
		try {
			// No matching users is turned into an empty list here. getUserListByExternalField,
			// which runs the same query, lets EmptyResultException propagate instead.
			ret = execute("APIConnector.query", argument);
			
		} catch(EmptyResultException ere) {
			ret = new Vector();

		}
		
		Vector vector = new Vector();
		
		for ( int i = 0 ; i < ret.size() ; i++ ) {
			// Each row's first column is taken as the user ID.
			vector.add(((Vector)ret.get(i)).get(0));
		}
		
		return vector;
	}
	
    /**
	 * 주어진 특성을 가진 사용자의 리스트를 반환한다.
	 * @param attributeType 특성 타입
	 * @param attributePath 특성값의 경로
	 * @return 해당 특성을 가진 사용자의 리스트
	 * @throws APIException 서비스 수행 중 오류가 발생한 경우
	 */
	public NXUserInfo[] getUserListByAttribute(String attributeType, String attributePath) throws APIException {

		NXAttributeAPI nxAttributeAPI = NXAttributeAPI.getInstance(this.con);
		NXAttributeTypeSet nxAttributeTypeSet = nxAttributeAPI.getAllAttributes();
		NXAttributeType nxAttributeType = nxAttributeTypeSet.getAttributeType(attributeType);
		// The path is resolved to a value ID on the client. Both the ID and the original path are
		// bound, in that order.
		NXAttributeValue nxAttributeValue = nxAttributeType.getValue(attributePath);
		String attributeId = null;
		
		attributeId = nxAttributeValue.getID();
		
		String sql = "GET_USER_LIST_BY_ATTRIBUTE";
		ParameterVector pv = new ParameterVector();
		pv.addElement(attributeId);
		pv.addElement(attributePath);
		ParameterVector columns = new ParameterVector();
		
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		Vector ret = execute("APIConnector.query", argument);
		ArrayList arrayList = new ArrayList();
		NXUserInfo[] nxUserInfoList = null;
		
		for ( int i = 0 ; i < ret.size() ; i++ ) {
			NXUserInfo userInfo = new NXUserInfo((Vector)ret.get(i),true);
			arrayList.add(userInfo);
		}
		nxUserInfoList = (NXUserInfo[])arrayList.toArray(new NXUserInfo[0]);
		
		return nxUserInfoList;
	}
	// LDAP 연동
	private String ldapConnectionUrl = null;
	private String ldapUserId = null;
	private String ldapPassword = null;
	public void initialize(String ldapConnectionString, String ldapUserId, String ldapPassword) throws APIException {
		// 아무 동작도 하지 않는다.
	}

	// Test Method
	public static void main(String[] args) {
		try {
			NXContext nxContext = new NXContext("http://eam-server.example:5480");
			NXUserAPI nxUserAPI = new NXUserAPI(nxContext);
			NXUserInfo[] nxUserInfoList = nxUserAPI.getUserListByAttribute("사용자","일반사용자");
			for ( int i = 0 ; i < nxUserInfoList.length ; i++ ) {
				NXUserInfo nxUserInfo = nxUserInfoList[i];
				System.out.println(nxUserInfo.getUserId());
				System.out.println(nxUserInfo.getName());
				System.out.println(nxUserInfo.getEmail());
				System.out.println(nxUserInfo.getEncpasswd() );
				System.out.println(nxUserInfo.getLastLoginAuthLevel() );
				System.out.println(nxUserInfo.getLastLoginIp() );
				System.out.println(nxUserInfo.getLastLoginTime() );
			}
			NXUserInfo nxUserInfo = nxUserAPI.getUserInfo("A0001");
			
			System.out.println(nxUserInfo.getUserId());
			System.out.println(nxUserInfo.getName());
			System.out.println(nxUserInfo.getEmail());
			System.out.println(nxUserInfo.getEncpasswd() );
			System.out.println(nxUserInfo.getLastLoginAuthLevel() );
			System.out.println(nxUserInfo.getLastLoginIp() );
			System.out.println(nxUserInfo.getLastLoginTime() );
		}
		catch(APIException e) {
			e.printStackTrace();

		}
	}

	public Properties getUserInfos(String userId) throws APIException {
		if (userId==null || userId.trim().length()==0)
    		throw new IllegalArgumentException("userId should not be null");
		
		ParameterVector pv = new ParameterVector();
		pv.add(userId);
		
		Vector argument = new Vector();
		argument.addElement("GET_USER_INFOS");
		argument.addElement(pv);
		Vector info = execute("APIConnector.query", argument);
		
		Properties prop = new Properties();
		Vector column_v = null;
		Enumeration enm = info.elements();
		String name = null;
		String value = null;
		
		// An empty result gives null, not an empty Properties. Each row is a name/value pair in
		// columns 0 and 1. Properties rejects null keys and values, so a null column throws
		// NullPointerException.
		if(info == null || info.size() == 0)
			return null;
		
		while(enm.hasMoreElements()) {
			column_v = (Vector)enm.nextElement();
			name = (String)column_v.elementAt(0);
			value = (String)column_v.elementAt(1);
			prop.setProperty(name, value);
		}

		return prop;
	}
	
	/**
	 * 18바이트 난수를 Base64로 인코딩한 salt 값을 만든다.
	 */
	private String makeSalt() {
		String ret = null;
		
		try {
			// 18 bytes is a multiple of 3, so the Base64 text is exactly 24 characters with no '='
			// padding (18 / 3 × 4 = 24). trim removes any surrounding whitespace from the encoded
			// text.
			byte[] salt = new byte[18];
			random.nextBytes(salt);
			ret = new String(Base64Util.encode(salt)).trim();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;		
	}
	
	/**
	 * salt 생성에 사용되는 난수 생성기
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * 변경 일시를 기록할 때 사용하는 날짜 포맷
	 */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
}
