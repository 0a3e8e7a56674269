package com.lordara.eam.api;

import com.lordara.eam.base.APIException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.nls.CookieManager;
import com.lordara.eam.smartenforcer.SECode;
import com.lordara.eam.xmlrpc.Base64;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * NXUser 관련된 API를 제공하는 class로 사용자 정보의 추가, 수정, 삭제 및 사용자정보, 사용자의 속성, 기타 사용자의 속성을 조회하 기능을
 * 제공한다.<br/>
 *
 * 이 class는 스레드에 안전(thread safe)하지 않음으로 매 스레드에서 공유를 통한 사용은 권장하지 않으며 스레드마다 새로운 인스턴스를 생성하여 사용하길
 * 바란다.<br/>
 * <br/>
 *
 * <h3>사용자 추가 API - addUser()</h3> NXUserAPI.addUser() API는 솔트 생성에 SecureRandom을 사용한다.<br/>
 * <br/>
 *
 * <h3>사용자 속성 추가 API - addAttributeToUser()</h3> 사용자 속성 추가 API는 속성타입의 명칭과
 * 속성가의 명칭이 포함된 문자열을 입력해야 한다. 즉, 속성타입의 명칭이 사용자, livetime에 속성 정보가 2009년이면 <br/>
 * <br/>
 * addAttributeToUser( 사용자가입자 ID, "사용자", "livetime.2009"); <br/>
 * 가 된다.
 *
 *
 */
public class NXUserAPI extends NXSuperAPI {
	/**
	 * Timestamp pattern sent with user updates and password changes. Every field is zero-padded,
	 * so a formatted value is always 4+1+2+1+2+1+2+1+2+1+2 = 19 characters.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private String ldapConnectionUrl = null;
	private String ldapUserId = null;
	private String ldapPassword = null;

	/**
	 * 지원하지 않는 기능으로 아무 작업도 하지 않는다.
	 */
	public void initialize(String ldapConnectionString, String ldapUserId,
			String ldapPassword) throws APIException {
	}

	/**
	 * 생성자
	 * 
	 * @param con
	 */
	public NXUserAPI(NXContext con) {
		super(con);
		this.con = con;
	}

	public static String getID(HttpServletRequest req) {
		return CookieManager.getCookieValue(SECode.USER_ID, req);
	}

	public static String getIP(HttpServletRequest req) {
		return CookieManager.getCookieValue(SECode.USER_IP, req);
	}

	public static int getTOA(HttpServletRequest req) {
		// Integer.parseInt throws NumberFormatException when the cookie value is null or is not a
		// decimal integer.
		return Integer.parseInt(CookieManager.getCookieValue(SECode.USER_TOA,
				req));
	}

	public Vector authenticateByPassword(String userid, String password, String IP) throws APIException {

		String sql = "AuthEngine.authenticateByPassword";
		String encPassword = null;

		try {
			// The password is SEED-encrypted before it is sent. Any encryption failure is rethrown
			// as an APIException carrying only the message.
			encPassword = CookieManager.encryptWithSEED(password);
		} catch (Exception e) {
			throw new APIException(e.getMessage());
		}

		Vector ret = null;

		ParameterVector argument = new ParameterVector();
		argument.addElement(userid);
		argument.addElement(encPassword);
		argument.addElement(IP);

		// Every failure, including an empty result, is rewrapped as a plain APIException with only
		// the message, so the original exception type and code are not passed on.
		try {
			ret = execute(sql, argument);
		} catch (Exception ere) {
			throw new APIException(ere.getMessage());
		}

		return ret;
	}

	/**
	 * 사용자 아이디, 사용여부, 성명, 이메일 정보를 가지는 사용자 정보를 추가하는 API. AuthTrack에 자동 생성된 솔트로 추가한다.<br/>
	 * 솔트는 SecureRandom으로 생성한다.<br/>
	 * <br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param enable
	 *            사용여부
	 * @param name
	 *            성명
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 *
	 * @exception APIException
	 */
	public void addUser(String userId, String enable, String name,
			String email, String passwd, NXExternalFieldSet externalFieldSet)
			throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");
		ParameterVector.parameterCheck("userId", userId);
		ParameterVector.parameterCheck("name", name);
		ParameterVector.parameterCheck("enable", enable);

		ParameterVector pv = new ParameterVector();
		pv.addElement(userId);
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement(passwd);
		// This is the same 24-character salt that the external-salt overload checks for.
		pv.addElement(makeSalt()); /* Generate a random salt */
		
		NXExternalFieldMetaAPI ememAPI = NXExternalFieldMetaAPI.getInstance(con);
		NXExternalFieldMetaSet externalFieldMetaSet = ememAPI
				.getExternalFieldMetaSet();
		// externalFieldSet must not be null, because it is dereferenced here.
		Vector argVec = externalFieldSet.toVector(externalFieldMetaSet);
		String sql = null;
		// A null or empty external-field vector falls back to the plain import. Otherwise the
		// vector is appended as a seventh parameter and the statement that also writes external
		// fields is used.
		if (argVec == null || argVec.size() == 0) {
			sql = "IMPORT_USER";
		} else {
			pv.addElement(argVec);
			sql = "IMPORT_USER_INCLUDE_EXTERNAL_FIELD";
		}

		// APIConnector.query takes a two-element vector: the statement name, then its positional
		// parameters, whose order must match the statement.
		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	public void addUser(String userId, String enable, String name,
			String email, String passwd) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");
		ParameterVector.parameterCheck("userId", userId);
		ParameterVector.parameterCheck("name", name);
		ParameterVector.parameterCheck("enable", enable);

		ParameterVector pv = new ParameterVector();
		pv.addElement(userId);
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement(passwd);
		pv.addElement(makeSalt()); /* Generate a random salt */

		String sql = "IMPORT_USER";

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자 아이디를 가진 사용자가 등록되어 있는지 여부를 반환(boolean)하는 API.
	 *
	 * @param userId
	 *            사용자 ID
	 *
	 * @return 사용자 정보가 존재하면 true, 그렇지 않으면 false
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있음.
	 * @exception APIException
	 */
	public boolean existUser(String userId) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");
		ParameterVector.parameterCheck("userId", userId);

		boolean result = false;

        String sql = "SEARCH_USER_BY_ID";
		ParameterVector pv = new ParameterVector();
		pv.add(userId);
		pv.add(Boolean.FALSE);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		// Existence is decided only by whether the query throws EmptyResultException. Any returned
		// row counts as found, and other failures propagate instead of returning false.
		try {
			execute("APIConnector.query", argument);
			result = true;
		} catch (EmptyResultException ere) {
			result = false;
		}
		return result;
	}

	/**
	 *
	 * 사용자 아이디, 사용여부, 성명, 이메일 정보를 가지는 사용자 정보를 반환하는 API.<br/>
	 * 결과값은 NXUserInfo 오브젝트이다.<br/>
	 * NXUserInfo에서 제공하는 사용자 정보는 사용자 아이디, 사용여부, 성명, 이메일 등이 있으며 그 외의 특성정보는 되돌려주지
	 * 않는다. 사용자 특성정보를 조회하는 방법은 사용자 특성정보를 참조하여야 한다.<br/>
	 *
	 * @param userId
	 *            userId 사용자 아이디
	 *
	 * @return userInfo 사용자 아이디, 사용여부, 성명, 이메일 정보를 가지는 사용자 정보
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 *
	 * @see com.lordara.eam.api.NXUserInfo
	 */
	public NXUserInfo getUserInfo(String userId) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		ParameterVector pv = new ParameterVector();
		pv.addElement(userId);

		String sql = "GET_USER_INFO";

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		Vector info = (Vector) execute("APIConnector.query", argument);

		NXUserInfo userInfo = new NXUserInfo(info);

		return userInfo;
	}

	/**
	 *
	 * 사용자 아이디, 사용여부, 성명, 이메일 정보를 기반으로 사용자 정보를 갱신한다.<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param enable
	 *            사용여부
	 * @param name
	 *            성명
	 * @param email
	 *            이메일 정보
	 *
	 *
	 * @exception APIException
	 *                AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 */
	public void changeUserInfo(String userId, String enable, String name,
			String email) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		// SimpleDateFormat is not thread-safe, so each call builds its own instance instead of
		// sharing one.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

		String sql = "UPDATE_USER_FOR_AT";

		// The positional order must match the statement: enable, name, email, two empty strings,
		// the update timestamp, and userId last.
		Vector pv = new Vector();
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement("");
		pv.addElement("");
		pv.addElement(sdf.format(new java.util.Date()));
		pv.addElement(userId);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		Vector ret = (Vector) execute("APIConnector.query", argument);

		// The statement reports its outcome as a string in the first cell of the first row.
		// Anything other than "1" is treated as no such user and raised as 2102.
		String str = (String) ((Vector) ret.get(0)).get(0);
		boolean result = "1".equals(str);
		if (!result) {
			throw new APIException(2102, "userId [" + userId + "] is not exist!!");
		}

	}

	public boolean agentAccessHistory(String userId, String userIP,
			String serviceName, String AgentType, String result)
			throws APIException {

		boolean resultflag = false;

		ParameterVector.parameterCheck("userId", userId);

		String sql = "AuthEngine.agentAccessHistory";

		ParameterVector argument = new ParameterVector();
		argument.addElement(userId);
		argument.addElement(userIP);
		argument.addElement(serviceName);
		argument.addElement(AgentType);
		argument.addElement(result);

		Vector ret;
		try {
			ret = execute(sql, argument);
			// The first element of the result is read as a Boolean. An empty or differently typed
			// result, like any other failure, is rewrapped as a plain APIException.
			resultflag = ((Boolean) ret.elementAt(0)).booleanValue();
		} catch (Exception ere) {
			throw new APIException(ere.getMessage());
		}
		return resultflag;
	}

	/**
	 *
	 * 사용자 아이디, 사용여부, 성명, 이메일 정보를 기반으로 사용자 정보를 갱신한다.<br/>
	 * 비밀번호 인자는 사용되지 않는다.<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param enable
	 *            사용여부
	 * @param name
	 *            성명
	 * @param email
	 *            이메일 정보
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 *
	 * @exception APIException
	 */
	public void changeUserInfo(String userId, String enable, String name,
			String email, String passwd) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

		String sql = "UPDATE_USER_FOR_AT";

		Vector pv = new Vector();
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement("");
		pv.addElement("");
		pv.addElement(sdf.format(new java.util.Date()));
		pv.addElement(userId);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		Vector ret = (Vector) execute("APIConnector.query", argument);

		// Same rule as the four-argument overload: only "1" in the first cell counts as success,
		// and anything else is raised as 2102.
		String str = (String) ((Vector) ret.get(0)).get(0);
		boolean result = "1".equals(str);
		if (!result) {
			throw new APIException(2102, "userId [" + userId + "] is not exist!!");
		}

	}

	/**
	 *
	 * 사용자 정보중 지정한 필드에 해당하는 값을 갱신한다.<br/>
	 * 사용자의 아이디(필드 0)는 수정할 수 없으며 IllegalArgumentException이 발생한다.
	 * 비밀번호(필드 4)인 경우 changePasswordByAdmin()으로 갱신한다.<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param fieldIndex
	 *            필드값
	 * @param value
	 *            갱신할 값
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있는 예외.
	 *
	 *
	 * @exception APIException
	 */
	public void changeUserInfo(String userId, int fieldIndex, String value)
			throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		if (!checkFieldBeforeChangeUserInfo(fieldIndex, value))
			throw new IllegalArgumentException("Invalid field index["
					+ fieldIndex + "]");

		// 0: 사용자 ID 필드, 4: 비밀번호 필드
		if (fieldIndex == 0)
			throw new IllegalArgumentException("Cannot Change UserID!!");
		else if (fieldIndex == 4) {
			// Field 4 is routed to changePasswordByAdmin and the method returns, so the generic
			// field update never writes the password column.
			changePasswordByAdmin(userId, value);
			return;
		}

		// Any other index is mapped to a column name by NXUserInfo. The bound order is value,
		// userId, then that column name.
		String fieldName = NXUserInfo.getFieldName(fieldIndex);

		String sql = "UPDATE_USER_FIELD";

		Vector pv = new Vector();
		pv.add(value);
		pv.add(userId);
		pv.add(fieldName);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		Vector ret = (Vector) execute("APIConnector.query", argument);
		// Only "1" in the first cell of the first row counts as success; anything else is raised
		// as 2102.
		String str = (String) ((Vector) ret.get(0)).get(0);
		boolean result = "1".equals(str);
		if (!result) {
			throw new APIException(2102, "userId [" + userId + "] is not exist!!");
		}

	}

	private boolean checkFieldBeforeChangeUserInfo(int fieldIndex, Object value) {
		return true;
	}

	/**
	 *
	 * 사용자의 패스워드를 관리자 권한으로 갱신한다.<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param newPassword
	 *            새로운 패스워드
	 *
	 * @exception APIException
	 *                AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 */
	public void changePasswordByAdmin(String userId, String newPassword)
			throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		String sql = "CHANGE_PASSWORD_BY_ADMIN";

		ParameterVector pv = new ParameterVector();
		pv.addElement(newPassword);
		pv.addElement(userId);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 *
	 * 사용자의 패스워드를 갱신한다.<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param newPassword
	 *            새로운 패스워드
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 */
	public void changePasswordBySelf(String userId, String newPassword)
			throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

		String sql = "CHANGE_PASSWORD_SELF";

		Vector pv = new Vector();
		// The new password is bound twice because the statement takes it in two positions, ahead
		// of userId and the change timestamp.
		pv.addElement(newPassword);
		pv.addElement(newPassword);
		pv.addElement(userId);
		pv.addElement(sdf.format(new java.util.Date()));

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		Vector ret = (Vector) execute("APIConnector.query", argument);

		// The first row starts with a Boolean success flag. On failure, an optional second cell
		// carries an Integer code. Code 2202 is raised as a wrong-old-password error, and every
		// other failure is raised as -1000.
		Boolean result = (Boolean) ((Vector) ret.get(0)).get(0);
		if (!result.booleanValue()) {
			if (((Vector) ret.get(0)).size() > 1
					&& ((Integer) ((Vector) ret.get(0)).get(1)).intValue() == 2202)
				throw new APIException(2202, "Wrong Old Password! userId ["
						+ userId + "]");
			else
				throw new APIException(-1000, "Change Password Fail! userId ["
						+ userId + "]");
		}

	}

	/**
	 *
	 * 이전 패스워드를 확인하여 사용자의 패스워드를 갱신한다.<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param oldPassword
	 *            예전 패스워드
	 * @param newPassword
	 *            새로운 패스워드
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 */
	public void changePassword(String userId, String oldPassword,
			String newPassword) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

		String sql = "CHANGE_PASSWORD";

		Vector pv = new Vector();
		// The order must match the statement: new password, old password, userId, then the change
		// timestamp.
		pv.addElement(newPassword);
		pv.addElement(oldPassword);
		pv.addElement(userId);
		pv.addElement(sdf.format(new java.util.Date()));

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		Vector ret = (Vector) execute("APIConnector.query", argument);

		// The result has the same shape as in changePasswordBySelf: a Boolean flag first and an
		// optional Integer code second. Code 2202 becomes a wrong-old-password error and anything
		// else becomes -1000.
		Boolean result = (Boolean) ((Vector) ret.get(0)).get(0);
		if (!result.booleanValue()) {
			if (((Vector) ret.get(0)).size() > 1
					&& ((Integer) ((Vector) ret.get(0)).get(1)).intValue() == 2202)
				throw new APIException(2202, "Wrong Old Password! userId ["
						+ userId + "]");
			else
				throw new APIException(-1000, "Change Password Fail! userId ["
						+ userId + "]");
		}
	}

	/**
	 *
	 * 사용자 아이디에 매핑된 정보를 삭제한다. <br/>
	 *
	 * @param userId
	 *            사용자 ID
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 */
	public void removeUser(String userId) throws APIException {
		if (userId == null || userId.trim().length() == 0)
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
	 *
	 * 사용자 가입자명에 속성정보를 추가한다. <br/>
	 * 속성타입의 명칭과 속성값의 패스 정보를 입력해야 한다.<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param attributeTypeDescription
	 *            속성타입명
	 * @param attributeValueDescriptionPathString
	 *            속성값 패스 정보<br/>
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 *
	 * @see com.lordara.eam.api.NXAttributePath
	 */
	public void addAttributeToUser(String userId,
			String attributeTypeDescription,
			String attributeValueDescriptionPathString) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		// 0. 속성 타입명이 유효한지의 여부를 먼저 검사.
		NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(con);
		NXAttributeTypeSet attributeTypeSet = attributeAPI.getAllAttributes();

		// The type is checked first, so an unknown type name yields IllegalArgumentException
		// before the value path is resolved.
		if (!attributeTypeSet.containsType(attributeTypeDescription)) {
			throw new IllegalArgumentException("속성타입["
					+ attributeTypeDescription + "]이 " + "존재하지 않습니다.");
		}

		// 1. 속성값 패스로 속성값 아이디르 구하기.
		NXAttributeValue value = attributeTypeSet.getAttributeValue(
				attributeTypeDescription, attributeValueDescriptionPathString);
		String valueId = value.getID();

		// 2. 속성값 id를 이용해서 속성 추가하기.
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
	 *
	 * 사용자 가입자명에 대한 속성정보들을 속성분류명 별로 담은 맵(HashMap클래스)을 반환한다. <br/>
	 * 반환되는 Map은 다음과 같은 규칙을 가진다.<br/>
	 * 키는 속성분류명 <br/>
	 * 값은 해당 속성분류명 내에 있는 모든 속성들을 담은 Collection<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @return Map 속성 정보를 가지는 Map객체<br/>
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 *
	 * @see com.lordara.eam.api.NXAttributeValue
	 */
	public Map getUserAttributes(String userId) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		ParameterVector pv = new ParameterVector();
		pv.addElement(userId);

		String sql = "GET_USER_ATTRIBUTES";

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		Vector result = null;
		Map attributeMap = null;

		// An empty result can mean the user is missing or the user has no attributes, so existUser
		// runs a second query to choose the message. Both cases surface as
		// IllegalArgumentException, not APIException.
		try {
			result = (Vector) execute("APIConnector.query", argument);
		} catch (EmptyResultException ere) {
			if (existUser(userId))
				throw new IllegalArgumentException("사용자[" + userId
						+ "]는 속성값을 갖지 않습니다.");
			else
				throw new IllegalArgumentException("사용자[" + userId
						+ "]이 저장소에 들어 있지 않습니다.");
		}
		attributeMap = packUserAttributes(result);

		return attributeMap;
	}

	/**
	 * Groups the returned value ids by the description of the attribute type that owns each id.
	 * Each row's first column is a value id. Within a list, values keep row order; HashMap gives
	 * no order across types. An empty input yields an empty map.
	 */
	private Map packUserAttributes(List valueIds) throws APIException {
		NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(con);
		NXAttributeTypeSet attributeTypeSet = attributeAPI.getAllAttributes();

		Map userAttributesMap = new HashMap();

		String valueId = null;
		NXAttributeType type = null;
		NXAttributePath valuePath = null;
		NXAttributeValue value = null;

		List valuesUnderSameType = null;
		for (Iterator valueIdsIt = valueIds.iterator(); valueIdsIt.hasNext();) {
			valueId = (String) ((Vector) valueIdsIt.next()).get(0);

			// Each id is expected to belong to a type in the current attribute set, because the
			// returned type is used without a null check.
			type = attributeTypeSet.getTypeContainsValueById(valueId);
			valuePath = type.getPath(valueId);
			value = type.getValue(valuePath);

			if (userAttributesMap.containsKey(type.getDescription())) {
				valuesUnderSameType = (List) userAttributesMap.get(type
						.getDescription());
				valuesUnderSameType.add(value);
			} else {
				valuesUnderSameType = new ArrayList();
				valuesUnderSameType.add(value);
				userAttributesMap.put(type.getDescription(), valuesUnderSameType);
			}
		}

		return userAttributesMap;
	}

	/**
	 *
	 * 사용자 가입자명에 대한 속성정보들의 속성분류명에 해당하는 속성값들을 반환한다. <br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param attributeTypeDescription
	 *            사용자가 가지고 있는 속성 분류명<br/>
	 * @return List 속성 분류명에 해당하는 속성 값들을 가지는 List 객체<br/>
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 */
	public List getUserAttributes(String userId, String attributeTypeDescription)
			throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		// A null type description is rejected with APIException 2700, unlike the other argument
		// checks, which throw IllegalArgumentException.
		if (attributeTypeDescription == null)
			throw new APIException(2700, "attribute description is null");

		NXAttributeTypeSet attributeTypeSet = NXAttributeAPI.getInstance(con)
				.getAllAttributes();
		if (!attributeTypeSet.containsType(attributeTypeDescription)) {
			throw new IllegalArgumentException("속성타입["
					+ attributeTypeDescription + "]이 " + "존재하지 않습니다.");
		}

		ParameterVector pv = new ParameterVector();
		pv.addElement(userId);
		pv.addElement(attributeTypeDescription);

		String sql = "GET_USER_ATTRIBUTE_VALUES";

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		try {
			List info = (List) execute("APIConnector.query", argument);
			List result = new ArrayList();

			// Each row becomes one NXAttributeValue, in row order.
			for (int i = 0, n = info.size(); i < n; i++)
				result.add(new NXAttributeValue((List) info.get(i)));

			return result;
		} catch (EmptyResultException ere) {
			// EmptyResultException ere는 사용자의 속성값 및 속성의 존재 유무에 대해 알 수 없으므로
			// 한번 더 쿼리 실행을 해서 어떤 종류의 오류인지 판단한다.
			if (existUser(userId))
				throw new IllegalArgumentException("사용자[" + userId
						+ "]는 속성[" + attributeTypeDescription
						+ "]의 속성값을 갖지 않습니다.");
			else
				throw new IllegalArgumentException("사용자[" + userId
						+ "]이 저장소에 들어 있지 않습니다.");
		}
	}

	/**
	 *
	 * 사용자 가입자명에 이미 할당된 속성정보를 수정한다. <br/>
	 * 속성타입의 명칭과 이전 속성값의 정보, 그리고, 새로운 패스 데이터를 문자열로 입력해야 한다.<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param attributeTypeDescription
	 *            속성타입명칭
	 * @param oldValuePathString
	 *            수정 대상이 되는 이전 속성값의 패스
	 * @param newValuePathString
	 *            새로운 속성값의 패스
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 *
	 * @see com.lordara.eam.api.NXAttributePath
	 */
	public void changeUserAttribute(String userId,
			String attributeTypeDescription, String oldValuePathString,
			String newValuePathString) throws APIException {
		// Removal and addition run as two separate queries, in this order. If the add fails, for
		// example because the new path does not resolve, the old value has already been removed
		// and stays removed.
		removeAttributeFromUser(userId, attributeTypeDescription,
				oldValuePathString);
		addAttributeToUser(userId, attributeTypeDescription, newValuePathString);
	}

	/**
	 *
	 * 사용자 가입자명에 할당된 속성정보를 무효화 시킨다. <br/>
	 * 속성타입의 명칭과 속성값의 패스 정보를 문자열로 입력해야 한다.<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param attributeTypeDescription
	 *            속성타입명
	 * @param attributeDescriptionPathString
	 *            무효화 대상이 되는 속성값
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 *
	 * @see com.lordara.eam.api.NXAttributePath
	 */
	public void removeAttributeFromUser(String userId,
			String attributeTypeDescription,
			String attributeDescriptionPathString) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		// 0. 속성 타입명이 유효한지의 여부를 먼저 검사.
		NXAttributeTypeSet attributeTypeSet = NXAttributeAPI.getInstance(con)
				.getAllAttributes();

		if (!attributeTypeSet.containsType(attributeTypeDescription)) {
			throw new IllegalArgumentException("속성타입["
					+ attributeTypeDescription + "]이" + " 존재하지 않습니다.");
		}

		// 1. 속성값 id 구하기
		NXAttributeValue value = attributeTypeSet.getAttributeValue(
				attributeTypeDescription, attributeDescriptionPathString);

		// 2. 속성값 삭제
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
	 * @param userId
	 *            사용자 ID
	 * @param externalFieldName
	 *            확장필드명
	 * @param fieldValue
	 *            확장필드값
	 * @throws APIException
	 */
	public void addExternalFieldValueToUser(String userId,
			String externalFieldName, Object fieldValue) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		// 0. 확장필드명이 유효한지의 여부를 먼저 검사.
		NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI
				.getInstance(con);
		NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI
				.getExternalFieldMetaSet();

		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet
				.getExternalFieldMetaByName(externalFieldName);

		if (externalFieldMeta == null) {
			throw new IllegalArgumentException("확장필드 [" + externalFieldName
					+ "]이 존재하지 않습니다.");
		}

		// Only single-valued fields are guarded. A missing row counts as a blank value and a null
		// field also passes, so the add goes ahead unless a non-empty value is already stored,
		// which raises 2150.
		if (!externalFieldMeta.getIsMulti()) {
			NXExternalField externalField = null;

			try {
				externalField = getUserExternalField(userId, externalFieldName);
			} catch (EmptyResultException e) {
				externalField = new NXExternalField(externalFieldName, "");
			}

			if (externalField != null && !externalField.getValue().equals("")) {
				throw new APIException(2150, "External Field["
						+ externalFieldName
						+ "] already has value and is allowed sigle-value.");
			}
		}
		String type = externalFieldMeta.getType();

		String sql = "";
		ParameterVector pv = new ParameterVector();

		// String and Integer values are cast to the field's declared type, so a value of another
		// runtime class fails with ClassCastException before any query runs.
		if (type.equals("String")) {
			sql = "INSERT_USERS_EXTERNAL_FIELD_STR";
			pv.add((String) fieldValue);
		} else if (type.equals("Date")) {
			sql = "INSERT_USERS_EXTERNAL_FIELD_DATE";
			pv.add(fieldValue);
		} else if (type.equals("Integer")) {
			sql = "INSERT_USERS_EXTERNAL_FIELD_STR";
			pv.add((Integer) fieldValue);
		}
		pv.add(userId);

		// dynamicQuery takes the statement name, the column list and the parameter list, in that
		// order. The column list names the one external field being written.
		ParameterVector columns = new ParameterVector();
		columns.add(externalFieldMeta.getName());

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		execute("APIConnector.dynamicQuery", argument);
	}

	public NXExternalFieldSet getUserExternalFields(String userId)
			throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI
				.getInstance(con);
		NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI
				.getExternalFieldMetaSet();
		Vector columns = externalFieldMetaSet.getColumns();

		String sql = "GET_EXTERNAL_FIELDS_USER_INFO";

		ParameterVector pv = new ParameterVector();
		pv.add(userId);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		Vector info = (Vector) execute("APIConnector.dynamicQuery", argument);

		return NXExternalFieldSet.make(info);
	}

	public NXExternalFieldSet getUserExternalFields(String userId,
			String externalFieldName) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI
				.getInstance(con);
		NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI
				.getExternalFieldMetaSet();

		Vector columns = externalFieldMetaSet.getColumns();

		String sql = "GET_EXTERNAL_FIELDS_USER_INFO";

		ParameterVector pv = new ParameterVector();
		pv.add(userId);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		Vector info = (Vector) execute("APIConnector.dynamicQuery", argument);
		Vector result = new Vector();
		// Rows are filtered by their first column, the field name, compared case-insensitively.
		// When nothing matches, an empty set is built instead of an exception being thrown.
		for (int i = 0, n = info.size(); i < n; i++) {
			Vector fieldVec = (Vector) info.get(i);
			String name = (String) fieldVec.get(0);
			if (externalFieldName.equalsIgnoreCase(name)) {
				result.add(fieldVec);
			}
		}

		return NXExternalFieldSet.make(result);
	}

	public NXExternalField getUserExternalField(String userId,
			String externalFieldName) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");
		ParameterVector.parameterCheck("userId", userId);
		ParameterVector.parameterCheck("attribalueid", externalFieldName);

		// 0. 확장필드명이 유효한지의 여부를 먼저 검사.
		NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI
				.getInstance(con);
		NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI
				.getExternalFieldMetaSet();

		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet
				.getExternalFieldMetaByName(externalFieldName);

		if (externalFieldMeta == null) {
			throw new IllegalArgumentException("확장필드 [" + externalFieldName
					+ "]이 존재하지 않습니다.");
		}

		Vector columns = new Vector();
		columns.add(externalFieldName);

		/* 사용자ID로 해당 사용자의 확장필드값을 조회하는 Statement */
		String sql = "GET_EXTERNAL_FIELDS_USER_INFO";

		ParameterVector pv = new ParameterVector();
		pv.add(userId);

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		Vector info = (Vector) execute("APIConnector.dynamicQuery", argument);
		NXExternalFieldSet externalFieldSet = NXExternalFieldSet.make(info);
		// Only the first field in the set is returned, or null when the set is empty. An empty
		// query result instead comes out of execute as an exception, which
		// addExternalFieldValueToUser catches as EmptyResultException.
		Iterator iter = externalFieldSet.iterator();
		if (iter.hasNext()) {
			return (NXExternalField) iter.next();
		}
		return null;
	}

	/**
	 * @param userId
	 *            사용자 ID
	 * @param externalFieldName
	 *            확장필드명
	 * @param fieldValue
	 *            확장필드값
	 * @throws APIException
	 */
	public void changeUserExternalFieldValue(String userId,
			String externalFieldName, Object fieldValue) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI
				.getInstance(con);
		NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI
				.getExternalFieldMetaSet();

		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet
				.getExternalFieldMetaByName(externalFieldName);

		if (externalFieldMeta == null) {
			throw new IllegalArgumentException("확장필드 [" + externalFieldName
					+ "]이 존재하지 않습니다.");
		}

		// A multi-valued field can be updated this way only while the user holds at most one value
		// for it. With more, the value to replace cannot be chosen, so 2151 is raised. The
		// overload that takes an old value covers that case.
		if (externalFieldMeta.getIsMulti()) {
			NXExternalFieldSet externalFieldSet = getUserExternalFields(userId,
					externalFieldName);
			if (externalFieldSet.size() > 1) {
				throw new APIException(2151, "This user[" + userId + "] "
						+ "has multi value " + "in this field ["
						+ externalFieldName + "] ");
			}
		}

		String sql = "";
		ParameterVector pv = new ParameterVector();
		String type = externalFieldMeta.getType();
		if (type.equals("String")) {
			sql = "UPDATE_USERS_EXTERNAL_FIELD_STR";
			pv.add((String) fieldValue);
		} else if (type.equals("Date")) {
			sql = "UPDATE_USERS_EXTERNAL_FIELD_DATE";
			pv.add(fieldValue);
		} else if (type.equals("Integer")) {
			sql = "UPDATE_USERS_EXTERNAL_FIELD_INTEGER";
			pv.add((Integer) fieldValue);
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

	public void changeUserExternalFieldValue(String userId,
			String externalFieldName, Object oldValue, Object fieldValue)
			throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI
				.getInstance(con);
		NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI
				.getExternalFieldMetaSet();

		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet
				.getExternalFieldMetaByName(externalFieldName);

		if (externalFieldMeta == null) {
			throw new IllegalArgumentException("확장필드 [" + externalFieldName
					+ "]이 존재하지 않습니다.");
		}

		NXExternalFieldSet externalFieldSet = getUserExternalFields(userId,
				externalFieldName);
		// The old value must be among the user's values for this field. Otherwise an APIException
		// without a code is raised and nothing is changed.
		if (!externalFieldSet.contains(new NXExternalField(externalFieldName,
				oldValue))) {
			throw new APIException("User[" + userId + "] is No field["
					+ externalFieldName + "] that has value [" + oldValue + "].");
		}

		String sql = "";
		ParameterVector pv = new ParameterVector();
		String type = externalFieldMeta.getType();

		// Unlike the other external-field writes, this one goes through APIConnector.query, with
		// the column list nested inside the parameters. The order is userId, columns, old value,
		// new value.
		ParameterVector columns = new ParameterVector();
		columns.add(externalFieldMeta.getName());
		pv.add(userId);
		pv.add(columns);

		if (type.equals("String")) {
			sql = "CHANGE_EXTERNAL_FIELD_VALUE_STR";
			pv.add((String) oldValue);
			pv.add((String) fieldValue);
		} else if (type.equals("Date")) {
			sql = "CHANGE_EXTERNAL_FIELD_VALUE_DATE";
			pv.add(oldValue);
			pv.add(fieldValue);
		} else if (type.equals("Integer")) {
			sql = "CHANGE_EXTERNAL_FIELD_VALUE_INT";
			pv.add((Integer) oldValue);
			pv.add((Integer) fieldValue);
		}

		Vector argument = new Vector();

		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * @param userId
	 *            사용자 ID
	 * @param externalFieldName
	 *            확장필드명
	 * @throws APIException
	 */
	public void removeExternalFieldValueFromUser(String userId,
			String externalFieldName) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		// 0. 확장필드명이 유효한지의 여부를 먼저 검사.
		NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI
				.getInstance(con);
		NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI
				.getExternalFieldMetaSet();

		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet
				.getExternalFieldMetaByName(externalFieldName);

		if (externalFieldMeta == null) {
			throw new IllegalArgumentException("확장필드 [" + externalFieldName
					+ "]이 존재하지 않습니다.");
		}

		// Clearing uses the String statement with an empty string as the value, whatever the
		// field's declared type.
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

	public void removeExternalFieldValueFromUser(String userId,
			String externalFieldName, Object fieldValue) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");

		// 0. 확장필드명이 유효한지의 여부를 먼저 검사.
		NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI
				.getInstance(con);
		NXExternalFieldMetaSet externalFieldMetaSet = externalFieldMetaAPI
				.getExternalFieldMetaSet();

		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet
				.getExternalFieldMetaByName(externalFieldName);

		if (externalFieldMeta == null) {
			throw new IllegalArgumentException("확장필드 [" + externalFieldName
					+ "]이 존재하지 않습니다.");
		}

		String type = externalFieldMeta.getType();

		String sql = "";
		ParameterVector pv = new ParameterVector();

		if (type.equals("String")) {
			sql = "REMOVE_USERS_EXTERNAL_FIELD_STR";
			pv.add((String) fieldValue);
		} else if (type.equals("Date")) {
			sql = "REMOVE_USERS_EXTERNAL_FIELD_DATE";
			pv.add(fieldValue);
		} else if (type.equals("Integer")) {
			sql = "REMOVE_USERS_EXTERNAL_FIELD_INT";
			pv.add((Integer) fieldValue);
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
	 *
	 * 사용자 가입자명에 계정정보를 추가한다. <br/>
	 * 서비스명, 계정명, 계정암호 정보를 문자열로 입력해야 한다.<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param servicename
	 *            서비스 명
	 * @param accountname
	 *            계정명
	 * @param accountpasswd
	 *            계정암호
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 *
	 * @see com.lordara.eam.api.NXAccount
	 */
	public void addAccountToUser(String userId, String servicename,
			String accountname, String accountpasswd) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");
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
	 *
	 * 사용자 가입자명에 해당하는 계정정보들을 반환한다.<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 *
	 *
	 * @return NXAccountSet 계정들을 가진 NXAccountSet
	 *
	 * @see NXAccountSet
	 */
	public NXAccountSet getUserAccounts(String userId) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");
		ParameterVector.parameterCheck("userId", userId);

		/* 사용자ID 와 일치하는 계정정보(아이디/암호)를 반환하는 Statement */
		String sql = "GET_USER_ACCOUNT";

		ParameterVector pv = new ParameterVector();
		pv.addElement(userId);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		Vector ret = execute("APIConnector.query", argument);

		return NXAccountSet.make(ret);
	}

	/**
	 *
	 * 사용자 가입자명에 대한 서비스명으로 계정정보를 반환한다. 계정정보가 없을 시 APIException(2400)을 던진다.<br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param servicename
	 *            서비스 명
	 *
	 * @return NXAccount 계정정보 객체 (NXAccount)
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 */
	public NXAccount getUserAccount(String userId, String servicename)
			throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");
		ParameterVector.parameterCheck("userId", userId);
		ParameterVector.parameterCheck("servicename", servicename);

		/* 서비스에 해당하는 사용자 계정정보를 얻기위한 SQL */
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
		} catch (EmptyResultException ere) {
			// An empty result becomes APIException 2400. When several rows come back, only the
			// first is used.
			throw new APIException(2400, ere.getMessage());
		}

		return new NXAccount((Vector) ret.get(0));
	}

	/**
	 * 서비스명 홈페이지에 해당하는 계정이 존재하는지 검사한다.
	 * 
	 * @param userId
	 * @param servicename
	 * @param userIp
	 * @return int 서비스 명과 홈페이지에 해당하는 계정 개수
	 * @throws APIException
	 */
	public int auditNoAccountSystem(String userId, String servicename, String userIp) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");
		ParameterVector.parameterCheck("userId", userId);
		ParameterVector.parameterCheck("servicename", servicename);

		String sql = "GET_USER_NO_ACCOUNT_SYSTEM";

		ParameterVector pv = new ParameterVector();
		pv.addElement(userId);
		pv.addElement(servicename);
		pv.addElement(userIp);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		Vector ret = null;

		try {
			ret = execute("APIConnector.query", argument);
		} catch (EmptyResultException ere) {
			throw new APIException(2400, ere.getMessage());
		}
		// The count is read directly from the first element as an Integer, not from a nested row
		// vector as in the other queries. An empty result is reported as 2400.
		int cnt = ((Integer) ret.elementAt(0)).intValue();
		return cnt;
	}

	/**
	 *
	 * 사용자 가입자명에 대한 서비스명으로 계정정보를 변경한다. <br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param servicename
	 *            서비스 명
	 * @param accountname
	 *            신규계정명
	 * @param accountpasswd
	 *            신규계정암호
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 */
	public void changeUserAccount(String userId, String servicename,
			String accountname, String accountpasswd) throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");
		ParameterVector.parameterCheck("userId", userId);
		ParameterVector.parameterCheck("servicename", servicename);

		String sql = "UPDATE_USER_ACCOUNT";

		ParameterVector pv = new ParameterVector();
		// The bound order is the new account name, the new password, then userId and service name.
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
	 *
	 * 사용자 가입자명에 대한 서비스명으로 계정정보를 제거한다. <br/>
	 *
	 * @param userId
	 *            사용자 ID
	 * @param servicename
	 *            서비스 명
	 *
	 * @throws APIException
	 *             AuthTrack의 작업 수행과 관련된 예외에 대한 정보를 담고 있다.
	 */
	public void removeAccountFromUser(String userId, String servicename)
			throws APIException {
		if (userId == null || userId.trim().length() == 0)
			throw new IllegalArgumentException("userId should not be null");
		ParameterVector.parameterCheck("userId", userId);
		ParameterVector.parameterCheck("servicename", servicename);

		String sql = "REMOVE_USER_ACCOUNT";

		ParameterVector pv = new ParameterVector();
		pv.addElement(userId);
		pv.addElement(servicename);

		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);

		execute("APIConnector.query", argument);
	}

	public NXUserInfo[] getUserListByExternalField(String externalFieldName,
			String externalFieldValue) throws APIException {
		/* 확장필드 값으로 사용자 리스트를 얻기 위한 Statement */
		String sql = "GET_USER_LIST_BY_EXTERNAL_FIELD";

		// The value is bound first and the field name second, the reverse of the method's
		// parameter order.
		ParameterVector pv = new ParameterVector();
		pv.addElement(externalFieldValue);
		pv.addElement(externalFieldName);

		ParameterVector columns = new ParameterVector();

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		Vector ret = (Vector) execute("APIConnector.query", argument);
		ArrayList arrayList = new ArrayList();
		NXUserInfo[] nxUserInfoList = null;

		for (int i = 0; i < ret.size(); i++) {
			NXUserInfo userInfo = new NXUserInfo((Vector) ret.get(i), true);
			arrayList.add(userInfo);
		}

		nxUserInfoList = (NXUserInfo[]) arrayList.toArray(new NXUserInfo[0]);
		return nxUserInfoList;
	}

	/**
	 * 주어진 확장필드명과 확장 필드값을 가지는 사용자의 userId 목록을 리스트로 반환한다.
	 * 검색된 사용자가 없으면 길이가 0인 리스트를 반환한다.
	 * @param externalFieldName
	 * @param externalFieldValue
	 * @return
	 * @throws APIException
	 */
	public List getUserIdListByExternalField(String externalFieldName, String externalFieldValue)
		throws APIException 
	{
		
		/* 확장필드 값으로 사용자 리스트를 얻기 위한 Statement */
		String sql = "GET_USER_LIST_BY_EXTERNAL_FIELD";

		ParameterVector pv = new ParameterVector();
		// As in getUserListByExternalField, the value is bound first and the field name second.
		pv.addElement(externalFieldValue);
		pv.addElement(externalFieldName);

		ParameterVector columns = new ParameterVector();

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		// An empty result becomes an empty list. This method therefore returns a zero-length list
		// where getUserListByExternalField lets EmptyResultException through.
		Vector ret = null;
		try {
			ret = execute("APIConnector.query", argument);
		} catch (EmptyResultException e) {
			ret = new Vector();
		}
		
		Vector vector = new Vector();
		for (int i = 0; i < ret.size(); i++) {
			//사용자가 Vector의 Vector로 넘어오므로  0번째 즉 첫번째 값 (USER_ID)을 취한다.
			vector.add(((Vector) ret.get(i)).get(0));
		}

		return vector;
	}


	public NXUserInfo[] getUserListByAttribute(String attributeType,
			String attributePath) throws APIException {
		NXAttributeAPI nxAttributeAPI = NXAttributeAPI.getInstance(con);
		NXAttributeTypeSet nxAttributeTypeSet = nxAttributeAPI
				.getAllAttributes();
		NXAttributeType nxAttributeType = nxAttributeTypeSet
				.getAttributeType(attributeType);
		NXAttributeValue nxAttributeValue = nxAttributeType
				.getValue(attributePath);

		String attributeId = null;
		attributeId = nxAttributeValue.getID();
		// 속성값으로 사용자 리스트를 얻기 위한 Statement
		String sql = "GET_USER_LIST_BY_ATTRIBUTE";

		ParameterVector pv = new ParameterVector();
		// Both the resolved value id and the raw path string are bound, in that order.
		pv.addElement(attributeId);
		pv.addElement(attributePath);

		ParameterVector columns = new ParameterVector();

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		Vector ret = (Vector) execute("APIConnector.query", argument);
		ArrayList arrayList = new ArrayList();
		NXUserInfo[] nxUserInfoList = null;

		for (int i = 0; i < ret.size(); i++) {
			NXUserInfo userInfo = new NXUserInfo((Vector) ret.get(i), true);
			arrayList.add(userInfo);
		}

		nxUserInfoList = (NXUserInfo[]) arrayList.toArray(new NXUserInfo[0]);
		return nxUserInfoList;
	}

	public static void main(String[] args) {
		try {
			NXContext nxContext = new NXContext("http://sso-server.example:5480");
			NXUserAPI nxUserAPI = new NXUserAPI(nxContext);
			NXUserInfo[] nxUserInfoList = nxUserAPI.getUserListByAttribute("사용자",
					"일반사용자");
			for (int i = 0; i < nxUserInfoList.length; i++) {
				NXUserInfo nxUserInfo = nxUserInfoList[i];
				System.out.println(nxUserInfo.getUserId());
				System.out.println(nxUserInfo.getName());
				System.out.println(nxUserInfo.getEmail());
				System.out.println(nxUserInfo.getEncpasswd());
				System.out.println(nxUserInfo.getLastLoginAuthLevel());
				System.out.println(nxUserInfo.getLastLoginIp());
				System.out.println(nxUserInfo.getLastLoginTime());
			}

			NXUserInfo nxUserInfo = nxUserAPI.getUserInfo("A0001");
			System.out.println(nxUserInfo.getUserId());
			System.out.println(nxUserInfo.getName());
			System.out.println(nxUserInfo.getEmail());
			System.out.println(nxUserInfo.getEncpasswd());
			System.out.println(nxUserInfo.getLastLoginAuthLevel());
			System.out.println(nxUserInfo.getLastLoginIp());
			System.out.println(nxUserInfo.getLastLoginTime());

		} catch (APIException e) {
			e.printStackTrace();
		}
	}

	private String makeSalt() {
		String ret = "";
		try {
			// Eighteen bytes is a multiple of three, so Base64 gives exactly 18 / 3 * 4 = 24
			// characters with no '=' padding. The external-salt overload of addUser requires this
			// same 24-character length.
			byte[] salt = new byte[18];
			java.security.SecureRandom random;
			random = java.security.SecureRandom.getInstance("FIPS186-2Appendix3",
					"Lordara");
			random.nextBytes(salt);
			ret = new String(Base64.encode(salt));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Trimming keeps only the encoded characters, so surrounding whitespace never reaches the
		// stored salt.
		return ret.trim();
	}

	public NXAccount getUserAccountNotLogin(String userid, String servicename)
			throws APIException {
		ParameterVector.parameterCheck("userid", userid);
		ParameterVector.parameterCheck("servicename", servicename);

		/* 서비스에 해당하는 사용자 계정정보를 얻기위한 SQL */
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
		} catch (EmptyResultException ere) {
			// An empty result becomes APIException 2400, and only the first row is used.
			throw new APIException(2400, ere.getMessage());
		}

		return new NXAccount((Vector) ret.get(0));
	}

	public NXAccount getUserSSOAccount(String userid, String servicename)
			throws APIException {
		ParameterVector.parameterCheck("userid", userid);
		ParameterVector.parameterCheck("servicename", servicename);

		// 서비스에 해당하는 SSO 계정정보를 얻기위한 SQL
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
		} catch (EmptyResultException ere) {
			// An empty result becomes APIException 2400, and only the first row is used.
			throw new APIException(2400, ere.getMessage());
		}

		return new NXAccount((Vector) ret.get(0));
	}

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
		} catch (EmptyResultException ere) {
			// An empty result becomes APIException 2400. Otherwise the raw result vector is
			// returned as it came back.
			throw new APIException(2400, ere.getMessage());
		}
		return ret;
	}


	public boolean isMatchPassword(String userId, String password) throws APIException
    {

        boolean isMatch = false;

        ParameterVector.parameterCheck("userId", userId);

        // Unlike authenticateByPassword, this method sends the password as given, with no SEED
        // encryption.
        String sql = "AuthEngine.isMatchedPassword";

        ParameterVector argument = new ParameterVector();
        argument.addElement(userId);
        argument.addElement(password);

        Vector ret = null;
        try
        {
            // The first element must be a Boolean. A missing or differently typed result, like any
            // other failure, becomes APIException 2400.
            ret = execute(sql, argument);
            isMatch = ((Boolean)ret.elementAt(0)).booleanValue();
        }
        catch(Exception ere)
        {
            throw new APIException(2400, ere.getMessage());
        }
        return isMatch;
    }

    public Properties getUserInfos(String userId) throws APIException
    {
        if(userId == null || userId.trim().length() == 0)
            throw new IllegalArgumentException("userId should not be null");

        ParameterVector pv = new ParameterVector();
        pv.add(userId);

        String sql = "GET_USER_INFOS";

        Vector argument = new Vector();
        argument.addElement(sql);
        argument.addElement(pv);

        Vector info = (Vector)execute("APIConnector.query", argument);
        Properties prop = new Properties();
        Vector column_v = null;
        Enumeration enm = info.elements();

        String name = null;
        String value = null;

        // An empty result returns null instead of an empty Properties.
        if(info == null || info.size() == 0)
            return null;

        while(enm.hasMoreElements())
        {
            column_v = (Vector)enm.nextElement();

            name = (String)column_v.elementAt(0);
            value = (String)column_v.elementAt(1);
            // Each row is a name and value pair. A later row with the same name overwrites an
            // earlier one, and a null name or value makes setProperty throw NullPointerException.
            prop.setProperty(name, value);
        }

        return prop;
    }

    public void addUser(String userId, String enable, String name, String email, String passwd, String externalInputSalt)
            throws APIException
    {
        if(userId == null || userId.trim().length() == 0)
            throw new IllegalArgumentException("userId should not be null");
        if(externalInputSalt == null || externalInputSalt.trim().length() == 0)
            throw new IllegalArgumentException("externalInputSalt should not be null");
        // The salt must match what makeSalt produces: 18 random bytes encode to 24 Base64
        // characters. A salt of any other trimmed length is rejected before any query runs.
        if(externalInputSalt.trim().length() != 24)
            throw new IllegalArgumentException("The length of externalInputSalt is wrong");
        ParameterVector.parameterCheck("userId", userId);
        ParameterVector.parameterCheck("name", name);
        ParameterVector.parameterCheck("enable", enable);
        ParameterVector pv = new ParameterVector();
        pv.addElement(userId);
        pv.addElement(enable);
        pv.addElement(name);
        pv.addElement(email);
        pv.addElement(passwd);
        pv.addElement(externalInputSalt);
        String sql = "IMPORT_USER";
        Vector argument = new Vector();
        argument.addElement(sql);
        argument.addElement(pv);
        execute("APIConnector.query", argument);
    }

    public boolean setAccessHistory(String app, String mac, String ip, String id,
			String toa, String result, String desc) throws APIException {
    	
		boolean isMatch = false;

		String sql = "AuthEngine" + "." + "setAccessHistory";

		ParameterVector argument = new ParameterVector();

		argument.addElement(app);
		argument.addElement(mac);
		argument.addElement(ip);
		argument.addElement(id);
		argument.addElement(toa);
		argument.addElement(result);
		argument.addElement(desc);

		Vector ret = null;

		try {
			ret = execute(sql, argument);
			// The first element is read as a Boolean. Any failure, including an empty or
			// differently typed result, becomes APIException 2400.
			isMatch = ((Boolean) ret.elementAt(0)).booleanValue();
		} catch (Exception ere) {
			throw new APIException(2400, ere.getMessage());
		}

		return isMatch;
	}
}
