package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.nls.CookieManager;
import com.lordara.util.Base64Util;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * 유저 관리를 위한 클래스
 *
 */

public class NXUser extends NXSuperAPI {
	private static final SecureRandom random = new SecureRandom();

	public static final String DEFAULT_ATTRIBUTE_ID = "000000000000000000";

	private static NXAttributeTypeSet attributes = null;
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public NXUser(NXContext con) {
    	super(con);
	}

    /**
     * getID와 같다. cookie에 기록된 사용자 ID를 가져온다.
     * @param request
     * @return
     */
    public static String getNexessID(HttpServletRequest request) {
    	// This is an alias of getID and returns the same cookie value.
    	return getID(request);
    }

    /**
     * cookie에 기록된 사용자 ID(UID)를 가져온다.
     * @param request
     * @return
     */
    public static String getID(HttpServletRequest request) {
    	return CookieManager.getCookieValue("LordaraEamUID", request);
    }

    /**
     * cookie에 기록된 사용자 UIP를 가져온다.
     * @param request
     * @return
     */
    public static String getIP(HttpServletRequest request) {
    	return CookieManager.getCookieValue("LordaraEamUIP", request);
    }

    /**
     * cookie에 기록된 사용자의 TOA를 가져온다.
     * @param request
     * @return
     */
    public static int getTOA(HttpServletRequest request) {
		// If the cookie value is null or not a decimal integer, Integer.parseInt throws
		// NumberFormatException.
		return Integer.parseInt(CookieManager.getCookieValue("LordaraEamUTOA", request));
    }

	/**
	 * @return 속성타입리스트
	 */
	public NXAttributeTypeSet getAttributes() throws APIException {
		// The attribute type list is loaded once per class and then reused. Changes made in the
		// store after the first load are not seen until clearCache is called.
		if(attributes != null) return attributes;

		Vector argument = new Vector();
		argument.addElement("GET_ATTRIBUTE_AND_VALUE_FOR_API");
		argument.addElement(new ParameterVector());

		Vector ret = execute("APIConnector.query", argument);

		// This local shadows the static field of the same name, so the next line names the class
		// explicitly to fill the cache. The cache is shared by every NXUser instance, whatever
		// NXContext it was built with, until clearCache runs. Two first calls made at the same
		// time may each run the query; the last assignment stays.
		NXAttributeTypeSet attributes = NXAttributeTypeSet.make(ret);
		NXUser.attributes = attributes;
		return attributes;
	}

    /**
     * 계정정보를 import한다. password가 null이면 설정되지 않는다.
     * @param userid 사용자ID
     * @param enable 상태값
     * @param name 성명
     * @param email 이메일주소
     * @param passwd 패스워드
     * @param salt 비밀번호 해시용 salt
     * @param externalFieldSet VectorSet
     * @throws APIException
     */
    public void importUser(String userid, String enable, String name, String email, String passwd, String salt, NXExternalFieldSet externalFieldSet)
		throws APIException
    {
    	ParameterVector.parameterCheck("userid",userid);
    	ParameterVector.parameterCheck("name",name);
    	ParameterVector.parameterCheck("enable",enable);

		// The positional order userid, enable, name, email, passwd, salt must match the parameters
		// the import query expects. A null passwd is passed through as is.
		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement(passwd);
		pv.addElement(salt);

		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(con);

		// externalFieldSet must not be null, because it is dereferenced here. When it yields no
		// columns, the plain import query is used with six parameters. Otherwise the field vector
		// is appended as a seventh element and the extended query is chosen.
		Vector argVec = externalFieldSet.toVector(externalFieldMetaSet);
		String sql = null;
		if(argVec == null || argVec.size() == 0)
		{
			sql = "IMPORT_USER";
		}
		else
		{
			pv.addElement(argVec);
			sql = "IMPORT_USER_INCLUDE_EXTERNAL_FIELD";
		}

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	public void importUser(String userid, String enable, String name, String email, String passwd, NXExternalFieldSet externalFieldSet) throws APIException {
    	ParameterVector.parameterCheck("userid",userid);
    	ParameterVector.parameterCheck("name",name);
    	ParameterVector.parameterCheck("enable",enable);

		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement(passwd);
		// This overload differs from the one above only in generating a fresh random salt per user
		// instead of taking one from the caller.
		pv.addElement(makeSalt());

		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(con);

		Vector argVec = externalFieldSet.toVector(externalFieldMetaSet);
		String sql = null;
		if(argVec == null || argVec.size() == 0)
		{
			sql = "IMPORT_USER";
		}
		else
		{
			pv.addElement(argVec);
			sql = "IMPORT_USER_INCLUDE_EXTERNAL_FIELD";
		}

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}



	/**
	 * 입력된  userid의 계정이 db에 존재하는 지 체크한다.
	 */
	public boolean checkToExist(String userid) throws APIException
	{

    	ParameterVector.parameterCheck("userid",userid);

		String sql = "SEARCH_USER_BY_ID";

		ParameterVector pv = new ParameterVector();
		pv.add(userid);
		pv.add(Boolean.TRUE);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		try
		{
			// Any non-empty result counts as existing. Only EmptyResultException maps to false,
			// and every other APIException propagates.
			execute("APIConnector.query", argument);
		}
		catch (EmptyResultException ere)
		{
			return false;
		}
		return true;
	}



	/**
	 * @return NXUserInfo 객체(NXUser클래스 내부 객체)
	 */
	public NXUserInfo getUserInfo(String userid) throws APIException
	{
		// This check throws an APIException without a code, unlike the 2700 used elsewhere in this
		// class.
		if (userid == null)
			throw new APIException("userid should not be null");

		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);

		Vector argument = new Vector();
		argument.addElement("GET_USER_INFO");
		argument.addElement(pv);

		Vector info = execute("APIConnector.query", argument);

		NXUserInfo userInfo = new NXUserInfo(info);

		return userInfo;
	}

	/**
	 *	계정정보를 설정한다. 암호는 설정할수 없다.
	 */
	public void updateUser(String userid, String enable, String name, String email, String passwd, String salt, java.util.Date lastChange)
		throws APIException
	{
		if (userid == null)
			throw new APIException("userid should not be null");

		// A new SimpleDateFormat is made per call because instances are not thread-safe. The
		// pattern gives 19 characters on a 24-hour clock. lastChange must not be null.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);

		String sql = "UPDATE_USER_FOR_API";
		Vector pv = new Vector();

		// The parameter order must match UPDATE_USER_FOR_API: the three user fields, two empty
		// strings, the formatted timestamp, and userid last. The passwd and salt arguments are not
		// placed in this vector.
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement("");
		pv.addElement("");
		pv.addElement(format.format(lastChange));
		pv.addElement(userid);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 *	계정정보를 설정한다. 암호는 설정할수 없다.
	 */
	public void updateUser(String userid, String enable, String name, String email, String passwd)
		throws APIException
	{
		if (userid == null)
			throw new APIException("userid should not be null");

		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);

		String sql = "UPDATE_USER_FOR_AT";
		Vector pv = new Vector();

		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement("");
		pv.addElement("");
		// Same layout as the other overload, but the timestamp is the current time and the query
		// is UPDATE_USER_FOR_AT.
		pv.addElement(format.format(new java.util.Date()));
		pv.addElement(userid);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 입력된 패스워드로 사용자 패스워드를 변경한다.
	 */
	public void changePasswordByAdmin(String userid, String newPassword) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "userid should not be null");

		String sql = "CHANGE_PASSWORD_BY_ADMIN";

		ParameterVector pv = new ParameterVector();
		pv.addElement(newPassword);
		pv.addElement(userid);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * @param userId 계정
	 * @param oldPassword 이전 password (평문)
	 * @param newPassword 새로운 password (평문)
	 */
	public void changePassword(String userId, String oldPassword, String newPassword)
		throws APIException
	{
		if (userId == null)
			throw new APIException(2700, "user ID is null");

		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);

		String sql = "CHANGE_PASSWORD";

		Vector pv = new Vector();
		// New password comes before old, then userId, then the current time. Swapping the first
		// two would send the passwords to the query in the wrong roles.
		pv.addElement(newPassword);		// new password
		pv.addElement(oldPassword);		// old password
		pv.addElement(userId);
		pv.addElement(format.format(new java.util.Date()));

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	public void removeUser(String userid) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		String sql = "REMOVE_USER";

		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 	사용자의 모든 속성값을 지우고,
	 * 	아래 인자의 속성값을 설정한다.
	 * @param userid
	 * @param value
	 * @throws APIException
	 */
	public void setUserAttribute(String userid, String value) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		ParameterVector pv = new ParameterVector();

		pv.addElement(value);
		pv.addElement(userid);

		String sql = "SET_USER_ATTRIBUTES";
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자의 경우 속성 타입이 단일치 속성 타입일 경우에는 해당 속성 타입내의 값을 모두 지우고,다중치 속성 타입일 경우에는 존재하지 않을때에만 추가한다.
	 *
	 * @param userid
	 * @param attrType
	 * @param path
	 * @throws APIException
	 * @throws IllegalArgumentException 해당하는 속성타입이 존재하지 않을 경우
	 */
	public void setAttribute(String userid, String attrType, List path) throws APIException {
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		NXAttributeTypeSet attributeTypeSet = getAttributes();
		NXAttributeType attributeType = attributeTypeSet.getAttributeType(attrType);
		// An unknown attribute type name is reported as IllegalArgumentException, not
		// APIException.
		if (attributeType == null) {
			throw new IllegalArgumentException("속성타입["+attrType+"]이 존재하지 않습니다.");
		}

		String value = attributeType.getAttributeValueIdByDescriptionPath(path);

		// SET_USER_ATTRIBUTES is used here, while addAttribute goes through ADD_USER_ATTRIBUTES.
		// Per the Javadoc, set clears the user's existing values first.
		setUserAttribute(userid, value);
	}

	/**
	 * 인자의 속성값을 설정한다.
	 * @param userid
	 * @param value
	 * @throws APIException
	 */
	public void addAttributeToUser(String userid, String value) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		ParameterVector pv = new ParameterVector();

		pv.addElement(value);
		pv.addElement(userid);

		String sql = "ADD_USER_ATTRIBUTES";
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * @param userid 사용자 id
	 * @param attrType String
	 * @param path List path
	 * @throws APIException
	 * @throws IllegalArgumentException 해당하는 속성타입이 존재하지 않을 경우
	 */
	public void addAttribute(String userid, String attrType, List path) throws APIException {
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		NXAttributeTypeSet attributeTypeSet = getAttributes();
		NXAttributeType attributeType = attributeTypeSet.getAttributeType(attrType);
		if (attributeType == null) {
			throw new IllegalArgumentException("속성타입["+attrType+"]이 존재하지 않습니다.");
		}

		String value = attributeType.getAttributeValueIdByDescriptionPath(path);

		// The same path resolution as setAttribute, but the value is added without clearing the
		// others.
		addAttributeToUser(userid, value);
	}

	public void removeAttributeFromUser(String userid, String value) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		ParameterVector pv = new ParameterVector();

		pv.addElement(value);
		pv.addElement(userid);

		String sql = "REMOVE_USER_ATTRIBUTES";
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * @param userid 사용자 id
	 * @param attrType String
	 * @param path List path
	 * @throws APIException
	 * @throws IllegalArgumentException 해당하는 속성타입이 존재하지 않을 경우
	 */
	public void removeAttribute(String userid, String attrType, List path) throws APIException {
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		NXAttributeTypeSet attributeTypeSet = getAttributes();
		NXAttributeType attributeType = attributeTypeSet.getAttributeType(attrType);
		if (attributeType == null) {
			throw new IllegalArgumentException("속성타입["+attrType+"]이 존재하지 않습니다.");
		}

		String value = attributeType.getAttributeValueIdByDescriptionPath(path);

		// The description path is resolved to a value id before the removal query is run.
		removeAttributeFromUser(userid, value);
	}

	/**
	 * @param userid 계정
	 * @return 사용자의 속성값 값 리스트
	 */
	public Vector getUserAttributes(String userid) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);

		String sql = "GET_USER_ATTRIBUTES";
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		try {
			Vector ret = execute("APIConnector.query", argument);
			return ret;
		} catch (EmptyResultException ere) {
			// The extra existence query only chooses which message to log. The original
			// EmptyResultException is always rethrown, so callers still see an empty result either
			// way.
			if (checkToExist(userid))
				System.err.println("사용자["+userid+"]에 아무런 속성 값이 없습니다.");
			else
				System.err.println("사용자["+userid+"]이 저장소에 들어 있지 않습니다.");
			throw ere;
		}
	}

	/**
	 * 사용자의 속성 타입 description 별 속성값 리스트를 구한다.
	 *
	 * @param userid 사용자 ID
	 * @param attrdescription 속성타입 description
	 * @return 담겨져 있는 객체는 NXAttributeValue
	 * @throws IllegalArgumentException 해당하는 userid 가 없거나, 속성타입이 없거나, 속성값이 없을 경우
	 * @throws APIException
	 */
	public Vector getUserAttributes(String userid, String attrdescription) throws APIException {
		if (userid == null)
			throw new APIException(2700, "user ID is null");
		if (attrdescription == null)
			throw new APIException(2700, "attribute description is null");

		NXAttributeTypeSet attributeTypeSet = getAttributes();
		NXAttributeType attributeType = attributeTypeSet.getAttributeType(attrdescription);
		if (attributeType == null) {
			throw new IllegalArgumentException("속성타입["+attrdescription+"]이 존재하지 않습니다.");
		}

		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);

		String sql = "GET_ATTRIBUTE_VALUES_BY_ID";
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		try {
			Vector info = execute("APIConnector.query", argument);

			Vector ret = new Vector();
			// This reads the static cache rather than the local attributeTypeSet. It relies on
			// getAttributes at the top of this method having just filled that cache. A clearCache
			// call from another thread in between would leave it null here.
			NXAttributeType attType = attributes.getAttributeType(attrdescription);

			// Each row's first column is a value id. The ids are resolved against the requested
			// type only, and ids from other types give null and are dropped. A user who has values
			// only in other types therefore gets an empty Vector, not an exception.
			for(int i=0, n=info.size(); i<n; i++) {
				String valueid = (String) ((Vector)info.get(i)).get(0);
				NXAttributeValue attributeValue = attType.getNXAttributeValueById(valueid);
				if (attributeValue != null)
					ret.add(attributeValue);
			}

			return ret;
		} catch (EmptyResultException ere) {
			if (checkToExist(userid))
				throw new IllegalArgumentException("사용자["+userid+"]는 속성["+attrdescription+"]의 속성값을 갖지 않습니다.");
			else
				throw new IllegalArgumentException("사용자["+userid+"]이 저장소에 들어 있지 않습니다.");
		}
	}

	/**
	 * 사용자의 모든 외부필드 정보를 가져온다.
	 * @param userid
	 * @return NXExternalFieldSet {NXExternalField, NXExternalField, ,,,,}
	 * @throws APIException
	 */
	public NXExternalFieldSet getUserExternalFieldSet(String userid) throws APIException {
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(con);
		Vector columns = externalFieldMetaSet.getColumns();

		String sql = "GET_EXTERNAL_FIELDS_USER_INFO";
		ParameterVector pv = new ParameterVector();
		pv.add(userid);

		Vector argument = new Vector();
		argument.addElement(sql);
		// dynamicQuery takes three arguments: the query name, the column list and the parameters.
		// The columns come from the configured external field metadata.
		argument.addElement(columns);
		argument.addElement(pv);

		Vector info = execute("APIConnector.dynamicQuery", argument);

		return NXExternalFieldSet.make(info);
	}

	/**
	 * 사용자의 외부필드에 외부필드이름이 지정된 외부필드(외부필드변수+외부필드값) 객체를 가져온다.
	 * @param userid
	 * @param externalFieldName
	 * @return externalFieldSet [[필드명][값] , [필드명][값], ,,,,]
	 * @throws APIException
	 */
	public NXExternalFieldSet getUserExternalFields(String userid, String externalFieldName) throws APIException {
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(con);
		Vector columns = externalFieldMetaSet.getColumns();

		String sql = "GET_EXTERNAL_FIELDS_USER_INFO";
		ParameterVector pv = new ParameterVector();
		pv.add(userid);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		Vector info = execute("APIConnector.dynamicQuery", argument);

		Vector result = new Vector();

		// This fetches every external field of the user and keeps the rows whose first element
		// matches the name, ignoring case. externalFieldName must not be null, or equalsIgnoreCase
		// throws NullPointerException.
		for(int i=0, n=info.size(); i<n; i++) {
			Vector fieldVec = (Vector) info.get(i);
			String name = (String) fieldVec.get(0);

			if(externalFieldName.equalsIgnoreCase(name))
				result.add(fieldVec);
		}

		return NXExternalFieldSet.make(result);
	}

	/**
	 * 사용자의 외부필드에 외부필드이름이 지정된 외부필드(외부필드변수+외부필드값) 객체를 가져온다.
	 * @param userid
	 * @param externalFieldName
	 * @return externalField [필드명][값]
	 * @throws APIException
	 */
	public NXExternalField getUserExternalField(String userid, String externalFieldName) throws APIException {
		ParameterVector.parameterCheck("userid",userid);
		ParameterVector.parameterCheck("attribalueid",externalFieldName);

		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(con);
		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
		if (externalFieldMeta == null) {
			throw new IllegalArgumentException("확장필드 ["+externalFieldName+"]이 존재하지 않습니다.");
		}

		// Only the one requested column is queried. The first field in the result is returned, or
		// null if the set is empty. An EmptyResultException from the query propagates to the
		// caller, and addUserExternalFieldValue relies on that.
		Vector columns = new Vector();
		columns.add(externalFieldName);

		String sql = "GET_EXTERNAL_FIELDS_USER_INFO";
		ParameterVector pv = new ParameterVector();
		pv.add(userid);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		Vector info = execute("APIConnector.dynamicQuery", argument);

		NXExternalFieldSet externalFieldSet = NXExternalFieldSet.make(info);

		Iterator iter = externalFieldSet.iterator();
		if (iter.hasNext()) {
			return (NXExternalField) iter.next();
		}
		else {
			return null;
		}
	}

/**
	 * 사용자에게 외부필드변수 추가가능하다.
	 *
	 * 1) externalFieldMeta의 isMulti 자질이 false 인 경우 => 단일치(multiValue number = 1) 추가 가능만 하다
	 * user_extendedfields_[String,Date] 에 {필드명 값} 1개만 있음.
	 * 그러나, isMulti 가 true이면 multiValue number 수(n개) 만큼 추가 가능할 수 있다.
	 *
	 * 2) user_extendedfields_[String,Date] 에 {필드명 값}이 없으면 추가(single form)
	 *
	 * @param userid 사용자 아이디
	 * @param externalFieldMeta 추가하고자하는 외부필드변수 메타
	 * @param fieldValue 추가하고자하는 외부필드변수 값
	 * @throws APIException
	 */
	public void addUserExternalFieldValue(String userid, NXExternalFieldMeta externalFieldMeta, Object fieldValue) throws APIException {
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		// This overload trusts the given meta and does not check that the field is registered in
		// the metadata set.
		String externalFieldName = externalFieldMeta.getName();

		// Single-valued fields get at most one value. An EmptyResultException from the lookup
		// means the user has no row for this field yet, so it is treated as empty. A null return
		// also allows the insert. Only a non-empty existing value rejects it, with code 2150.
		if(!externalFieldMeta.getIsMulti()) {
			NXExternalField externalField = null;
			try {
				externalField = getUserExternalField(userid, externalFieldName);
			}
			catch(EmptyResultException e) { // 처음에 할당되는 외부필드
				externalField = new NXExternalField(externalFieldName, "");
			}
			if(externalField != null && !externalField.getValue().equals("")) { // 단일치(multiValueNumber=1) 필드가 이미 값을 가진 상태면 추가불가능함.
				throw new APIException(2150, "External Field["+externalFieldName+"] already has value and is allowed sigle-value.");
			}
		}

		String type = externalFieldMeta.getType();
		String sql = "";

		ParameterVector pv = new ParameterVector();

		// fieldValue must match the declared type. String and Integer are cast, so a value of
		// another class throws ClassCastException before any query runs. Date values are passed
		// through without a cast.
		if(type.equals("String")) {
			sql = "INSERT_USERS_EXTERNAL_FIELD_STR";
			pv.add((String) fieldValue);
		} else if (type.equals("Date")) {
			sql = "INSERT_USERS_EXTERNAL_FIELD_DATE";
			pv.add(fieldValue);
		} else if (type.equals("Integer")) {
			sql = "INSERT_USERS_EXTERNAL_FIELD_STR";
			pv.add((Integer) fieldValue);
		}
		pv.add(userid);

		ParameterVector columns = new ParameterVector();
		columns.add(externalFieldMeta.getName());

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		execute("APIConnector.dynamicQuery", argument);
	}

	/**
	 * 사용자에게 외부필드변수 추가가능하다.
	 *
	 * 1) externalFieldMeta의 isMulti 자질이 false 인 경우 => 단일치(multiValue number = 1) 추가 가능만 하다
	 * user_extendedfields_[String,Date] 에 {필드명 값} 1개만 있음.
	 * 그러나, isMulti 가 true이면 multiValue number 수(n개) 만큼 추가 가능할 수 있다.
	 *
	 * 2) user_extendedfields_[String,Date] 에 {필드명 값}이 없으면 추가(single form)
	 *
	 * @param userid 사용자 아이디
	 * @param externalFieldName 추가하고자 하는 외부필드변수명
	 * @param fieldValue 추가하고자하는 외부필드변수 값
	 * @throws APIException
	 */
	public void addUserExternalFieldValue(String userid, String externalFieldName, Object fieldValue) throws APIException {
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		// 지정된 외부필드 검색.
		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(con);
		// The field must be registered in the external field metadata. Otherwise
		// IllegalArgumentException is thrown before any query.
		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
		if (externalFieldMeta == null) {
			throw new IllegalArgumentException("확장필드 ["+externalFieldName+"]이 존재하지 않습니다.");
		}

		if(!externalFieldMeta.getIsMulti()) {
			NXExternalField externalField = null;
			try {
				externalField = getUserExternalField(userid, externalFieldName);
			}
			catch(EmptyResultException e) { // 처음에 할당되는 외부필드
				externalField = new NXExternalField(externalFieldName, "");
			}
			if(externalField != null && !externalField.getValue().equals("")) { // 단일치(multiValueNumber=1) 필드가 이미 값을 가진 상태면 추가불가능함.
				throw new APIException(2150, "External Field["+externalFieldName+"] already has value and is allowed sigle-value.");
			}
		}

		String type = externalFieldMeta.getType();
		String sql = "";

		ParameterVector pv = new ParameterVector();

		if(type.equals("String")) {
			sql = "INSERT_USERS_EXTERNAL_FIELD_STR";
			pv.add((String) fieldValue);
		} else if (type.equals("Date")) {
			sql = "INSERT_USERS_EXTERNAL_FIELD_DATE";
			pv.add(fieldValue);
		} else if (type.equals("Integer")) {
			sql = "INSERT_USERS_EXTERNAL_FIELD_STR";
			pv.add((Integer) fieldValue);
		}
		pv.add(userid);

		ParameterVector columns = new ParameterVector();
		columns.add(externalFieldMeta.getName());

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		execute("APIConnector.dynamicQuery", argument);
	}

	/**
	 * 사용자가 가진 외부필드변수 제거가능하다.
	 *
	 * @param userid 사용자 아이디
	 * @param externalFieldMeta 제거하고자하는 외부필드변수 메타
	 * @param value 제거하고자하는 외부필드변수 값
	 * @throws APIException
	 */
	public void removeUserExternalFieldValue(String userid, NXExternalFieldMeta externalFieldMeta, Object value) throws APIException {
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		String sql = "REMOVE_USERS_EXTERNAL_FIELD_STR";

		ParameterVector pv = new ParameterVector();
		// The value is sent to the string removal query for every field type.
		pv.add(value);
		pv.add(userid);

		ParameterVector columns = new ParameterVector();
		columns.add(externalFieldMeta.getName());

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		execute("APIConnector.dynamicQuery", argument);
	}

	/**
	 * 사용자가 가진 외부필드변수 제거가능하다.
	 *
	 * 외부필드명을 인자로 하여 이 필드값을 제거 가능하다(외부필드 값 모두 제거).
	 *
	 * @param userid 사용자 아이디
	 * @param externalFieldName 제거하고자 하는 외부필드변수명
	 * @throws APIException
	 */
	public void removeUserExternalFieldValue(String userid, String externalFieldName) throws APIException {
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		// 지정된 외부필드 검색.
		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(con);
		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
		if (externalFieldMeta == null) {
			throw new IllegalArgumentException("확장필드 ["+externalFieldName+"]이 존재하지 않습니다.");
		}

		String sql = "REMOVE_USERS_EXTERNAL_FIELD_STR";

		ParameterVector pv = new ParameterVector();
		// An empty string is sent in the value position together with userid.
		pv.add("");
		pv.add(userid);

		ParameterVector columns = new ParameterVector();
		columns.add(externalFieldMeta.getName());

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		execute("APIConnector.dynamicQuery", argument);
	}

	/**
	 * 사용자가 가진 외부필드변수 제거가능하다.
	 *
	 * @param userid 사용자 아이디
	 * @param externalFieldName 제거하고자하는 외부필드변수명
	 * @param fieldValue 제거하고자하는 외부필드변수의 구체적인 값
	 * @throws APIException
	 */
	public void removeUserExternalFieldValue(String userid, String externalFieldName, Object fieldValue) throws APIException {
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		// 지정된 외부필드 검색.
		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(con);
		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
		if (externalFieldMeta == null) {
			throw new IllegalArgumentException("확장필드 ["+externalFieldName+"]이 존재하지 않습니다.");
		}

		String type = externalFieldMeta.getType();
		String sql = "";

		ParameterVector pv = new ParameterVector();

		// The removal query is chosen by the declared field type. String and Integer values are
		// cast and throw ClassCastException on a mismatch.
		if(type.equals("String")) {
			sql = "REMOVE_USERS_EXTERNAL_FIELD_STR";
			pv.add((String) fieldValue);
		} else if (type.equals("Date")) {
			sql = "REMOVE_USERS_EXTERNAL_FIELD_DATE";
			pv.add(fieldValue);
		} else if (type.equals("Integer")) {
			sql = "REMOVE_USERS_EXTERNAL_FIELD_INT";
			pv.add((Integer) fieldValue);
		}
		pv.add(userid);

		ParameterVector columns = new ParameterVector();
		columns.add(externalFieldMeta.getName());

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		execute("APIConnector.dynamicQuery", argument);
	}

	/**
	 * 사용자의 외부필드값을 변경한다.
	 * single tree form인 경우.<br>
	 * (반드시 1) single tree form(multiValueNumber=0)이면서 2) user_extendedfields_[String,Date] 에 {필드명 값}이 있을 때만 변경 가능)
	 *
	 * @param userid 사용자 아이디
	 * @param externalFieldMeta 변경하려는 외부필드변수 메타
	 * @param fieldValue 변경하려는 외부필드변수 값
	 * @throws APIException
	 */
	public void changeUserExternalFieldValue(String userid, NXExternalFieldMeta externalFieldMeta, Object fieldValue)
			throws APIException {
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		String externalFieldName = externalFieldMeta.getName();

		// A multi-valued field may be updated only while it holds at most one value for this user.
		// With two or more, the update could not tell which value to change, so APIException 2151
		// is thrown. Single-valued fields skip this check.
		if(externalFieldMeta.getIsMulti()) { // 다중치 필드는 값이 하나 이하일 때만 갱신 가능하다.
			NXExternalFieldSet externalFieldSet = this.getUserExternalFields(userid, externalFieldName);

			if(externalFieldSet.size() > 1) {
				throw new APIException(2151, "This user["+userid+"] has multi value " +
						"in this field ["+externalFieldName+"] ");
			}
		}

		String sql = "";
		ParameterVector pv = new ParameterVector();

		String type = externalFieldMeta.getType();

		if(type.equals("String")) {
			sql = "UPDATE_USERS_EXTERNAL_FIELD_STR";
			pv.add((String) fieldValue);
		} else if (type.equals("Date")) {
			sql = "UPDATE_USERS_EXTERNAL_FIELD_DATE";
			pv.add(fieldValue);
		} else if (type.equals("Integer")) {
			sql = "UPDATE_USERS_EXTERNAL_FIELD_INTEGER";
			pv.add((Integer)fieldValue);
		}

		pv.add(userid);

		ParameterVector columns = new ParameterVector();
		columns.add(externalFieldMeta.getName());

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		execute("APIConnector.dynamicQuery", argument);
	}

	/**
	 * 사용자의 외부필드값을 변경한다.
	 * single tree form인 경우.<br>
	 * (반드시 1) single tree form(multiValueNumber=0)이면서 2) user_extendedfields_[String,Date] 에 {필드명 값}이 있을 때만 변경 가능)
	 *
	 * @param userid 사용자 아이디
	 * @param externalFieldName 변경하려는 외부필드변수명
	 * @param fieldValue 변경하려는 외부필드변수 값
	 * @throws APIException
	 */
	public void changeUserExternalFieldValue(String userid, String externalFieldName, Object fieldValue)
		throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(con);
		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
		if (externalFieldMeta == null) {
			throw new IllegalArgumentException("확장필드 ["+externalFieldName+"]이 존재하지 않습니다.");
		}

		if(externalFieldMeta.getIsMulti()) { // 다중치 필드는 값이 하나 이하일 때만 갱신 가능하다.
			NXExternalFieldSet externalFieldSet = this.getUserExternalFields(userid, externalFieldName);

			if(externalFieldSet.size() > 1) {
				throw new APIException(2151, "This user["+userid+"] has multi value " +
						"in this field ["+externalFieldName+"] ");
			}
		}

		String sql = "";
		ParameterVector pv = new ParameterVector();

		String type = externalFieldMeta.getType();

		if(type.equals("String")) {
			sql = "UPDATE_USERS_EXTERNAL_FIELD_STR";
			pv.add((String) fieldValue);
		} else if (type.equals("Date")) {
			sql = "UPDATE_USERS_EXTERNAL_FIELD_DATE";
			pv.add(fieldValue);
		} else if (type.equals("Integer")) {
			sql = "UPDATE_USERS_EXTERNAL_FIELD_INTEGER";
			pv.add((Integer)fieldValue);
		}

		pv.add(userid);

		ParameterVector columns = new ParameterVector();
		columns.add(externalFieldMeta.getName());

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		execute("APIConnector.dynamicQuery", argument);
	}

    /**
     * 사용자의 외부필드 값을 변경한다.
     * single tree form인 경우. <br>
     * (multitree 형태로 다중치까지 존재 가능하나, 명시된 old value는 반드시 존재하는 값만 작동한다)
     *
     * @param userid 사용자 아이디
     * @param externalFieldName 외부필드변수명
     * @param oldValue 변경하려는 기존 외부필드변수 값
     * @param fieldValue 변경하려는 새로운 외부필드변수 값
     * @throws APIException
     */
    public void changeUserExternalFieldValue(String userid, String externalFieldName, Object oldValue, Object fieldValue)
            throws APIException
    {
        if (userid == null)
            throw new APIException(2700, "user ID is null");

        NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(con);
        NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
        if (externalFieldMeta == null) {
            throw new IllegalArgumentException("확장필드 ["+externalFieldName+"]이 존재하지 않습니다.");
        }

        // The old value must already be one of this user's values for the field. The check builds
        // a field from the name and oldValue and tests membership in the filtered set. If it is
        // missing, an APIException without a code is thrown before any update runs.
        NXExternalFieldSet externalFieldSet = this.getUserExternalFields(userid, externalFieldName);
        if(!externalFieldSet.contains(new NXExternalField(externalFieldName, oldValue)))
            throw new APIException("User["+userid+"] is No field["+externalFieldName+"] that has value ["+oldValue+"].");

        String sql = "";
        ParameterVector pv = new ParameterVector();

        String type = externalFieldMeta.getType();

        ParameterVector columns = new ParameterVector();
        columns.add(externalFieldMeta.getName());

		// This query takes a different layout from the other external field writes: userid, then
		// the nested column list, then the old value, then the new value. It goes through
		// APIConnector.query, not dynamicQuery, so the columns travel inside pv instead of as a
		// separate argument.
		pv.add(userid);
		pv.add(columns);

        if(type.equals("String")) {
            sql = "CHANGE_EXTERNAL_FIELD_VALUE_STR";
            pv.add((String)oldValue);
            pv.add((String)fieldValue);
        } else if (type.equals("Date")) {
            sql = "CHANGE_EXTERNAL_FIELD_VALUE_DATE";
            pv.add(oldValue);
            pv.add(fieldValue);
        } else if (type.equals("Integer")) {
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
	 * 사용자에게 에카운터 계정을 할당한다.
	 * @param userid
	 * @param servicename 서비스  ## 주의! 서비스는 에카운터에서 등록한 서비스명이 동일해야 한다.
	 * @param accountname 계정명
	 * @param accountpasswd 계정암호
	 * @throws APIException
	 */
	public void addUserAccount(String userid, String servicename, String accountname, String accountpasswd) throws APIException {
		ParameterVector.parameterCheck("userid",userid);
		ParameterVector.parameterCheck("servicename",servicename);

		String sql = "ADD_USER_ACCOUNT";
		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);
		pv.addElement(servicename);
		pv.addElement(accountname);
		pv.addElement(accountpasswd);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자의 에카운터 계정을 수정한다.
	 * @param userid 사용자아이디
	 * @param servicename 서비스명
	 * @param accountname 계정명
	 * @param accountpasswd 계정암호
	 * @throws APIException
	 */
	public void updateUserAccount(String userid, String servicename, String accountname, String accountpasswd) throws APIException {
		ParameterVector.parameterCheck("userid",userid);
		ParameterVector.parameterCheck("servicename",servicename);

		String sql = "UPDATE_USER_ACCOUNT";
		ParameterVector pv = new ParameterVector();
		// The order differs from addUserAccount. The account name and password come first, and
		// userid and servicename come last.
		pv.addElement(accountname);
		pv.addElement(accountpasswd);
		pv.addElement(userid);
		pv.addElement(servicename);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자의 에카운터 계정을 삭제한다.
	 * @param userid 사용자아이디
	 * @param servicename 서비스명
	 * @throws APIException
	 */
	public void removeUserAccount(String userid, String servicename) throws APIException {
		ParameterVector.parameterCheck("userid",userid);
		ParameterVector.parameterCheck("servicename",servicename);

		String sql = "REMOVE_USER_ACCOUNT";
		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);
		pv.addElement(servicename);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자의 에카운터 계정 리스트를 가져온다.
	 * @param userid
	 * @throws APIException
	 */
	public NXAccountSet getUserAccountSet(String userid) throws APIException {
		ParameterVector.parameterCheck("userid",userid);

		String sql = "GET_USER_ACCOUNT";

		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		Vector ret = execute("APIConnector.query", argument);

		return NXAccountSet.make(ret);
	}

	/**
	 * 사용자의 에카운터 계정 정보를 가져온다.
	 * @param userid 사용자아이디
	 * @param servicename 서비스명
	 * @throws APIException
	 */
	public NXAccount getUserAccount(String userid, String servicename) throws APIException {
		ParameterVector.parameterCheck("userid",userid);
		ParameterVector.parameterCheck("servicename",servicename);

		String sql = "GET_USER_ACCOUNT_BY_SERVICENAME";

		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);
		pv.addElement(servicename);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		Vector ret = null;
		try{
			// An empty result becomes APIException 2400. Otherwise only the first row is turned
			// into an NXAccount, and any further rows are ignored.
			ret = execute("APIConnector.query", argument);
		}catch(EmptyResultException ere){
			// Callers of this method see code 2400, never EmptyResultException, when no account
			// matches.
			throw new APIException(2400, ere.getMessage());
		}
		return new NXAccount((Vector)ret.get(0));
	}

	/**
	 * <AttributeType1>
	 * -value1
	 * -value2
	 * <AttributeType2>
	 * -value3
	 * <AttributeType3>
	 * -value4
	 * -value5
	 * AVSet를 인자로 받아서 NXUser에 AttributeType1> value1을 할당한다는 것과 같아요.
	 *
	 *
	 * @param userid
	 * @param av
	 * @throws APIException
	 */
	public void assignAttributeValue(String userid, NXAttributeValue av) throws APIException
	{
		ParameterVector.parameterCheck("userid",userid);
		// av must not be null, since getID is called on it before the check.
		ParameterVector.parameterCheck("attribalueid",av.getID());

		String sql = "ADD_USER_ATTRIBUTES";
		ParameterVector pv = new ParameterVector();
		pv.addElement(av.getID());
		pv.addElement(userid);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자에게 할당된 속성값을 해제한다.
	 * @param userid
	 * @param av
	 * @throws APIException
	 */
	public void deAssignAttributeValue(String userid, NXAttributeValue av) throws APIException
	{
		ParameterVector.parameterCheck("userid",userid);
		ParameterVector.parameterCheck("attribalueid",av.getID());

		String sql = "REMOVE_USER_ATTRIBUTES";
		ParameterVector pv = new ParameterVector();
		pv.addElement(av.getID());
		pv.addElement(userid);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		execute("APIConnector.query", argument);
	}

	private String makeSalt()
	{
		String ret = null;
		byte[] salt;
		try {
			// 18 bytes fall into 6 groups of 3, so the Base64 text is exactly 24 characters with
			// no '=' padding. If encoding throws IOException, the trace is printed and null is
			// returned, so importUser would then send a null salt.
			salt = new byte[18];
			random.nextBytes(salt);
			ret = new String(Base64Util.encode(salt)).trim();
		} catch (IOException e) { e.printStackTrace(); }

		return ret;
	}

    /**
     * 사용자의 계정 정보를 모두 가져오는 API.
     * @param userid 계정 아이디
     * @return
     * @throws APIException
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
            // An empty result is reported as APIException 2400 instead of EmptyResultException.
            ret = execute("APIConnector.query", argument);
            return ret;
        } catch(EmptyResultException ere) {
            throw new APIException(2400, ere.getMessage());
        }
    }

    /**
     * 사용자 패스워드와 입력패스워드 일치 여부를 체크하는 API.
     *
     * @param userId 계정아이디
     * @param password 입력 패스워드
     * @return true이면 패스워드가 일치함.
     * @throws APIException
     */
    public boolean isMatchPassword(String userId, String password) throws APIException {
        boolean isMatch = false;

        ParameterVector.parameterCheck("userId", userId);

        String sql = "AuthEngine.isMatchedPassword";

        ParameterVector argument = new ParameterVector();
        argument.addElement(userId);
        argument.addElement(password);

        Vector ret = null;

        try {
            // This calls AuthEngine.isMatchedPassword directly with a flat parameter vector, not
            // through APIConnector.query. The first element of the result must be a Boolean. Any
            // exception, including a ClassCastException or an empty result, is rethrown as
            // APIException 2400 with its message.
            ret = execute(sql, argument);

            isMatch = ((Boolean) ret.elementAt(0)).booleanValue();

            return isMatch;
        } catch(Exception ere) {
            throw new APIException(2400, ere.getMessage());
        }
    }

	/**
	 * 서비스명으로 사용자의 계정 정보를 가져온다.
	 * @param userid
	 * @param servicename
	 * @return
	 * @throws APIException
	 */
	public NXAccount getUserAccountNotLogin(String userid, String servicename) throws APIException {
		ParameterVector.parameterCheck("userid",userid);
		ParameterVector.parameterCheck("servicename",servicename);

		String sql = "GET_USER_ACCOUNT_BY_SERVICENAME_NOT_LOGIN";

		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);
		pv.addElement(servicename);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		Vector ret = null;
		try{
			// Same handling as getUserAccount, but using the query that does not require a login.
			ret = execute("APIConnector.query", argument);
		}catch(EmptyResultException ere){
			throw new APIException(2400, ere.getMessage());
		}
		return new NXAccount((Vector)ret.get(0));
	}

	/**
	 * 사용자의 SSO 계정 정보를 가져온다.
	 * @param userid
	 * @param servicename
	 * @return
	 * @throws APIException
	 */
	public NXAccount getUserSSOAccount(String userid, String servicename) throws APIException {
		ParameterVector.parameterCheck("userid",userid);
		ParameterVector.parameterCheck("servicename",servicename);

		String sql = "GET_SSO_ACCOUNT";

		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);
		pv.addElement(servicename);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		Vector ret = null;
		try{
			// An empty result becomes APIException 2400, and only the first row is used.
			ret = execute("APIConnector.query", argument);
		}catch(EmptyResultException ere){
			throw new APIException(2400, ere.getMessage());
		}
		return new NXAccount((Vector)ret.get(0));
	}

	public static void clearCache() {
		// The next getAttributes call on any instance reloads the attribute types from the store.
		attributes = null;
	}

}
