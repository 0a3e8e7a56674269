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
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * 사용자(회원) 정보와 관련한 API Class<br>
 * 사용자(회원) 정보와 관련된 API는 본 Class를 통해 제공된다.
 */
 public class NXUser extends NXSuperAPI
{
	/** The Constant DEFAULT_ATTRIBUTE_ID. */
	public final static String DEFAULT_ATTRIBUTE_ID="000000000000000000";
	
	/**
	 * Shared by every NXUser instance, whatever its context. It is filled on the first
	 * getAttributes call and kept until clearCache sets it back to null, so attribute types
	 * changed on the server are not seen until then.
	 */
	private static NXAttributeTypeSet attributes=null;
	private static final String DATE_FORMAT="yyyy-MM-dd HH:mm:ss";

	/**
	 * 사용자(회원) 정보와 관련된 API를 사용하기 위한 Constructor
	 * @param con API Connector
	 */
  public NXUser(NXContext con)
  {
    super(con);
  }

	/**
	 * NexessID를 얻어온다.
	 * @param request HttpServletRequest
	 * @return NexessID
	 */
	static public String getNexessID(HttpServletRequest request)
	{
		return getID(request);
	}

	/**
	 * ID를 얻어온다. ID는 NexessID와 동일하다.
	 * @param request HttpServletRequest
	 * @return ID
	 */
	static public String getID(HttpServletRequest request)
	{
		return CookieManager.getCookieValue(SECode.USER_ID, request);
	}

	/**
	 * IP주소를 얻어온다.
	 * @param request HttpServletRequest
	 * @return IP주소
	 */
	static public String getIP(HttpServletRequest request)
	{
		return CookieManager.getCookieValue(SECode.USER_IP, request);
	}

	/**
	 * 접속 AuthenticationType을 얻어온다.
	 * @param request HttpServletRequest
	 * @return 접속 AuthenticationType
	 */
	static public int getTOA(HttpServletRequest request)
	{
		// A cookie value that is not a decimal integer makes parseInt throw NumberFormatException,
		// which is unchecked and not declared.
		return Integer.parseInt((CookieManager.getCookieValue(SECode.USER_TOA, request)));
	}

	/**
	 * 전체 속성정보를 담은 집합을 얻어온다.
	 * @return 전체 속성정보를 담은 집합을 얻어온다.
	 * @throws APIException 예외처리
	 */
	public NXAttributeTypeSet getAttributes() throws APIException
	{
		// "this.attributes" is the static cache, so a set fetched through any instance is returned
		// here.
		if (this.attributes!=null)
			return this.attributes;

		Vector argument = new Vector();
		argument.addElement("GET_ATTRIBUTE_AND_VALUE_FOR_API");
		argument.addElement(new ParameterVector());

		Vector ret = execute("APIConnector.query", argument);
		// The local variable shadows the static field. The assignment below is what fills the
		// shared cache.
		NXAttributeTypeSet attributes = NXAttributeTypeSet.make(ret);
		this.attributes=attributes;

		return attributes;
	}

	/**
	 * 사용자(회원) 가져오기. 암호가 암호화 되어 DB에 저장되어 있을 경우에 사용한다.
	 * @param userid 사용자 ID
	 * @param enable 활성화 여부 값(Y, N, L)
	 * @param name 이름
	 * @param email 이메일
	 * @param passwd 암호화된 암호
	 * @param salt 암호화시 사용된 salt
	 * @param externalFieldSet 확장필드 집합
	 * @throws APIException 예외처리
	 */
  public void importUser(String userid, String enable, String name, String email, String passwd, String salt, NXExternalFieldSet externalFieldSet) throws APIException
  {
    ParameterVector.parameterCheck("userid", userid);
    ParameterVector.parameterCheck("name", name);
    ParameterVector.parameterCheck("enable", enable);

    ParameterVector pv = new ParameterVector();
    // The element order is positional and must match the placeholders of the named query: userid,
    // enable, name, email, passwd, salt, then optionally the external field vector.
    pv.addElement(userid);
    pv.addElement(enable);
    pv.addElement(name);
    pv.addElement(email);
    pv.addElement(passwd);
    pv.addElement(salt);

    NXExternalFieldMetaSet externalFieldMetaSet= NXMetaInfo.getExternalFieldMetaSet(con);
    Vector argVec= externalFieldSet.toVector(externalFieldMetaSet);

    String sql=null;
    // External field values are appended only when there are any. Their presence also switches the
    // query to the variant that expects the extra element, so the two must change together.
    if (argVec!=null && argVec.size()!=0)
    {
      pv.addElement(argVec);
      sql = "IMPORT_USER_INCLUDE_EXTERNAL_FIELD";
    }
    else
    	sql = "IMPORT_USER";

    Vector argument = new Vector();
    argument.addElement(sql);
    argument.addElement(pv);

    execute("APIConnector.query", argument);
  }

	/**
	 * 사용자(회원) 가져오기. 암호가 암호화되지 않고 DB에 저장되어 있을 경우에 사용한다.
	 * @param userid 사용자 ID
	 * @param enable 활성화 여부 값(Y, N, L)
	 * @param name 이름
	 * @param email 이메일
	 * @param passwd 암호화된 암호
	 * @param externalFieldSet 확장필드 집합
	 * @throws APIException 예외처리
	 */
	public void importUser(String userid, String enable, String name, String email, String passwd, NXExternalFieldSet externalFieldSet) throws APIException
	{
		ParameterVector.parameterCheck("userid", userid);
		ParameterVector.parameterCheck("name", name);
		ParameterVector.parameterCheck("enable", enable);

		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement(passwd);
		// Unlike the overload that takes a salt, this one generates a fresh salt for each imported
		// user.
		pv.addElement(this.makeSalt());

    NXExternalFieldMetaSet externalFieldMetaSet= NXMetaInfo.getExternalFieldMetaSet(con);
    Vector argVec= externalFieldSet.toVector(externalFieldMetaSet);

    String sql=null;
    if (argVec!=null && argVec.size()!=0)
    {
      pv.addElement(argVec);
      sql = "IMPORT_USER_INCLUDE_EXTERNAL_FIELD";
    }
    else
    	sql = "IMPORT_USER";

		Vector argument = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}
	
	/**
	 * 사용자(회원) 존재 확인
	 * @param userid 사용자 ID
	 * @return 사용자의 존재 여부
	 * @throws APIException 예외처리
	 */
	public boolean checkToExist(String userid) throws APIException
	{
		ParameterVector.parameterCheck("userid", userid);

		String sql="SEARCH_USER_BY_ID";
		
		ParameterVector pv=new ParameterVector();
		pv.add(userid);
		pv.add(new Boolean(true));
		
		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		try
		{
			// Existence is signalled only by the query returning without EmptyResultException. The
			// rows themselves are ignored. Other APIExceptions propagate.
			execute("APIConnector.query",argument);
			return true;
		}
		catch (EmptyResultException ere)
		{
			return false;
		}
	}

	/**
	 * 사용자(회원) 정보를  가져온다.
	 * @param userid 사용자 ID
	 * @return userInfo 사용자 정보
	 * @throws APIException 예외처리
	 */
	public NXUserInfo getUserInfo(String userid) throws APIException
	{
		if (userid==null)
			throw new APIException("userid should not be null");
			
		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);

		Vector argument=new Vector();
		argument.addElement("GET_USER_INFO");
		argument.addElement(pv);

		Vector info=execute("APIConnector.query", argument);
		
		NXUserInfo userInfo=new NXUserInfo(info);
		return userInfo;
	}

	/**
	 * 사용자(회원) 정보를 변경한다.
	 * @param userid 사용자 ID
	 * @param enable 활성화 여부 값(Y, N, L)
	 * @param name 이름
	 * @param email 이메일
	 * @param passwd 암호화된 암호
	 * @param lastChange 마지막 정보 변경 시간
	 * @throws APIException 예외처리
	 */
	public void updateUser(String userid, String enable, String name, String email, String passwd, String salt, Date lastChange) throws APIException
	{
		if (userid==null)
			throw new APIException("userid should not be null");
			
		// A new SimpleDateFormat is built on each call because instances are not thread-safe. The
		// pattern gives a 19-character timestamp.
		SimpleDateFormat format=new SimpleDateFormat(NXUser.DATE_FORMAT);

		String sql="UPDATE_USER_FOR_API";

		Vector pv=new Vector();
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement("");
		pv.addElement("");
		pv.addElement(format.format(lastChange));
		// The user ID goes last, after the new values, to match the placeholder order of the
		// update query.
		pv.addElement(userid);

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		execute("APIConnector.query",argument);
	}
	
	/**
	 * 사용자(회원) 정보를 변경한다.
	 * @param userid 사용자 ID
	 * @param enable 활성화 여부 값(Y, N, L)
	 * @param name 이름
	 * @param email 이메일
	 * @param passwd 암호화된 암호
	 * @throws APIException 예외처리
	 */
	public void updateUser(String userid, String enable, String name, String email, String passwd) throws APIException
	{
		if (userid==null)
			throw new APIException("userid should not be null");
			
		SimpleDateFormat format=new SimpleDateFormat(NXUser.DATE_FORMAT);

		String sql="UPDATE_USER_FOR_AT";

		Vector pv=new Vector();
		pv.addElement(enable);
		pv.addElement(name);
		pv.addElement(email);
		pv.addElement("");
		pv.addElement("");
		// The last-change time is always the current server time here.
		pv.addElement(format.format(new Date()));
		pv.addElement(userid);

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		execute("APIConnector.query",argument);
	}
	
	/**
	 * 사용자(회원)의 비밀번호를 변경한다.
	 * @param userid 사용자 ID
	 * @param newPassword 새로운 비밀번호
	 * @throws APIException 예외처리
	 */
	public void changePasswordByAdmin(String userid, String newPassword) throws APIException
	{
		if (userid==null)
			throw new APIException(2700, "userid should not be null");

		String sql="CHANGE_PASSWORD_BY_ADMIN";
		ParameterVector pv=new ParameterVector();
		// New password first, then the user ID, to match the query's placeholders. The old
		// password is not required in this variant.
		pv.addElement(newPassword);
		pv.addElement(userid);

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query",argument);
	}

	/**
	 * 사용자(회원) 본인이 직접 비밀번호를 변경한다.
	 *
	 * @param userId 사용자 ID
	 * @param oldPassword 기존 비밀번호
	 * @param newPassword 변경할 신규 비밀번호
	 * @throws APIException 예외처리
	 */
	public void changePassword(String userId, String oldPassword, String newPassword) throws APIException
	{
		if (userId == null)
			throw new APIException(2700, "user ID is null");

		SimpleDateFormat format = new SimpleDateFormat(NXUser.DATE_FORMAT);

		String sql = "CHANGE_PASSWORD";

		Vector pv = new Vector();
		// The order is new password, old password, user ID, then the change time. The order is
		// positional for the query.
		pv.addElement(newPassword);
		pv.addElement(oldPassword);
		pv.addElement(userId);
		pv.addElement(format.format(new Date()));
		
		Vector argument  = new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자(회원) 삭제
	 * @param userid 사용자 ID
	 * @throws APIException 예외처리
	 */
	public void removeUser(String userid) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		String sql="REMOVE_USER";

		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자(회원)의 속성 값을 설정한다. 원래 설정된 속성 값은 삭제되고 재설정 된다.
	 * @param userid 사용자 ID
	 * @param value 속성값 ID
	 * @throws APIException 예외처리
	 */
	public void setUserAttribute(String userid, String value) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		ParameterVector pv = new ParameterVector();
		// The value ID comes before the user ID. The same order is used by the add and remove
		// attribute calls.
		pv.addElement(value);
		pv.addElement(userid);
	
		String sql="SET_USER_ATTRIBUTES";
	
		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
	
		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자(회원)의 속성 값을 설정한다. 원래 설정된 속성 값은 삭제되고 재설정 된다.
	 * @param userid 사용자 ID
	 * @param attrType 속성타입 ID 또는 이름
	 * @param path 속성값의 설명
	 * @throws APIException 예외처리
	 */
	public void setAttribute(String userid, String attrType, List path) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		// attrType is resolved through the cached type set, and then the description path is
		// resolved to a single value ID. An unknown type throws IllegalArgumentException, which is
		// unchecked and not an APIException.
		NXAttributeTypeSet attributeTypeSet=this.getAttributes();
		NXAttributeType attributeType=attributeTypeSet.getAttributeType(attrType);
		if (attributeType==null)
			throw new IllegalArgumentException("속성타입["+attrType+"]이 존재하지 않습니다.");
		String value=attributeType.getAttributeValueIdByDescriptionPath(path);

		ParameterVector pv = new ParameterVector();
		pv.addElement(value);
		pv.addElement(userid);
		
		String sql="SET_USER_ATTRIBUTES";

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자(회원)의 속성 값을 추가한다.
	 * @param userid 사용자 ID
	 * @param value 속성값 ID
	 * @throws APIException 예외처리
	 */
	public void addAttributeToUser(String userid, String value) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		ParameterVector pv = new ParameterVector();
		pv.addElement(value);
		pv.addElement(userid);

		String sql="ADD_USER_ATTRIBUTES";

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자(회원)의 속성 값을 추가한다.
	 * @param userid 사용자 ID
	 * @param attrType 속성타입 ID 또는 이름
	 * @param path 속성값의 설명
	 * @throws APIException 예외처리
	 */
	public void addAttribute(String userid, String attrType, List path) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		// Same resolution as setAttribute, but the value is added alongside the existing ones
		// rather than replacing them.
		NXAttributeTypeSet attributeTypeSet=this.getAttributes();
		NXAttributeType attributeType=attributeTypeSet.getAttributeType(attrType);
		if (attributeType==null)
			throw new IllegalArgumentException("속성타입["+attrType+"]이 존재하지 않습니다.");
		String value=attributeType.getAttributeValueIdByDescriptionPath(path);

		ParameterVector pv = new ParameterVector();
		pv.addElement(value);
		pv.addElement(userid);

		String sql="ADD_USER_ATTRIBUTES";

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자(회원)의 속성 값을 삭제한다.
	 * @param userid 사용자 ID
	 * @param value 속성값 ID
	 * @throws APIException 예외처리
	 */
	public void removeAttributeFromUser(String userid, String value) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		ParameterVector pv = new ParameterVector();
		pv.addElement(value);
		pv.addElement(userid);

		String sql="REMOVE_USER_ATTRIBUTES";

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자(회원)의 속성 값을 삭제한다.
	 * @param userid 사용자 ID
	 * @param attrType 속성타입 ID 또는 이름
	 * @param path 속성값의 설명
	 * @throws APIException 예외처리
	 */
	public void removeAttribute(String userid, String attrType, List path) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		// Resolves the path to a value ID the same way as addAttribute and removes only that
		// value.
		NXAttributeTypeSet attributeTypeSet=this.getAttributes();
		NXAttributeType attributeType=attributeTypeSet.getAttributeType(attrType);
		if (attributeType==null)
			throw new IllegalArgumentException("속성타입["+attrType+"]이 존재하지 않습니다.");
		String value=attributeType.getAttributeValueIdByDescriptionPath(path);

		ParameterVector pv = new ParameterVector();
		pv.addElement(value);
		pv.addElement(userid);

		String sql="REMOVE_USER_ATTRIBUTES";

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		execute("APIConnector.query", argument);
	}

	/**
	 * 사용자(회원)의 속성들을 가져온다.
	 * @param userid 사용자 ID
	 * @return vector(ArrayList)
	 * @throws APIException 예외처리
	 */
	public Vector getUserAttributes(String userid) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);

		String sql="GET_USER_ATTRIBUTES";
	
		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		try
		{
			Vector ret=execute("APIConnector.query", argument);
			return ret;
		}
		catch (EmptyResultException ere)
		{
			// A second query tells "user has no attributes" apart from "user does not exist", but
			// only for the log line on stderr. The original EmptyResultException is rethrown
			// either way, and the existence check can itself throw.
			if (this.checkToExist(userid))
				System.err.println("사용자["+userid+"]에 아무런 속성 값이 없습니다.");
			else
				System.err.println("사용자["+userid+"]이 저장소에 들어 있지 않습니다.");
				
			throw ere;
		}
	}
	
	/**
	 * 사용자(회원)의 해당 속성 값들을 가져온다.
	 * @param userid 사용자 ID
	 * @param attrdescription 속성타입 이름
	 * @return vector(ArrayList)
	 * @throws APIException 예외처리
	 */
	public Vector getUserAttributes(String userid, String attrdescription) throws APIException
	{
		if (userid == null)
			throw new APIException(2700, "user ID is null");

		if (attrdescription == null)
			throw new APIException(2700, "attribute description is null");

		NXAttributeTypeSet attributeTypeSet=this.getAttributes();
		NXAttributeType attributeType=attributeTypeSet.getAttributeType(attrdescription);
		if (attributeType==null)
			throw new IllegalArgumentException("속성타입["+attrdescription+"]이 존재하지 않습니다.");
		
		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);

		String sql="GET_ATTRIBUTE_VALUES_BY_ID";

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);

		try
		{
			// The query returns every attribute value of the user, not only those of the requested
			// type. Each row's first column is a value ID, and IDs the type does not know are
			// dropped, so the result holds only this type's values.
			Vector info=execute("APIConnector.query", argument);

			Vector ret=new Vector();
	    // Reads the static cache directly. It relies on the getAttributes call above having filled
	    // it in the same call.
	    NXAttributeType attType=attributes.getAttributeType(attrdescription);

	    int n=info.size();
	    for (int i=0;i<n;i++)
	    {
	      String valueid=(String)((Vector)info.get(i)).get(0);

	      NXAttributeValue attributeValue=attType.getNXAttributeValueById(valueid);
	      if (attributeValue!=null)
	      	ret.add(attributeValue);
	    }

			return ret;
		}
		catch (EmptyResultException ere)
		{
			// An empty result is turned into IllegalArgumentException, not EmptyResultException.
			// The existence check only picks which message is used.
			if (this.checkToExist(userid))
				throw new IllegalArgumentException("사용자["+userid+"]는 속성["+attrdescription+"]의 속성값을 갖지 않습니다.");
			else
				throw new IllegalArgumentException("사용자["+userid+"]이 저장소에 들어 있지 않습니다.");
		}
	}

	/**
	 * 특정 사용자로 부터 확장필드값들을 갖는 ExternalFieldSet객체를 리턴
	 * @param userid 사용자 ID
	 * @return NXExternalFieldSet
	 * @throws APIException 예외처리
	 */
  public NXExternalFieldSet getUserExternalFieldSet(String userid) throws APIException
  {
    if (userid == null)
      throw new APIException(2700, "user ID is null");

    NXExternalFieldMetaSet externalFieldMetaSet= NXMetaInfo.getExternalFieldMetaSet(con);
    Vector columns = externalFieldMetaSet.getColumns();

    String sql="GET_EXTERNAL_FIELDS_USER_INFO";

    ParameterVector pv=new ParameterVector();
    pv.add(userid);

    Vector argument=new Vector();
    argument.addElement(sql);
    argument.addElement(columns);
    argument.addElement(pv);

    // dynamicQuery takes three arguments: the query name, the column list to select, and the
    // parameters. The columns come from the field metadata so that every defined external field is
    // read.
    Vector info=execute("APIConnector.dynamicQuery", argument);

    return NXExternalFieldSet.make(info);
  }

	/**
	 * 특정 사용자로 부터 특정 확장필드값들을 갖는 ExternalFieldSet객체를 리턴
	 * @param userid 사용자 ID
	 * @param externalFieldName 확장필드이름
	 * @return NXExternalFieldSet
	 * @throws APIException 예외처리
	 */
	public NXExternalFieldSet getUserExternalFields(String userid, String externalFieldName) throws APIException
	{
    if (userid == null)
      throw new APIException(2700, "user ID is null");

    NXExternalFieldMetaSet externalFieldMetaSet= NXMetaInfo.getExternalFieldMetaSet(con);
    Vector columns = externalFieldMetaSet.getColumns();

		String sql="GET_EXTERNAL_FIELDS_USER_INFO";
	  
		ParameterVector pv=new ParameterVector();
		pv.add(userid);
	  
		Vector argument=new Vector();
		argument.addElement(sql);
    argument.addElement(columns);
		argument.addElement(pv);

    Vector info=execute("APIConnector.dynamicQuery", argument);

		Vector result=new Vector();

		int n=info.size();
		for (int i=0;i<n;i++)
		{
			Vector fieldVec = (Vector)info.get(i);
      // Rows are matched on their first column, the field name, ignoring case. An
      // externalFieldName that matches no row gives an empty set.
      String name=(String)fieldVec.get(0);

      if (externalFieldName.equalsIgnoreCase(name))
        result.add(fieldVec);
		}

		return NXExternalFieldSet.make(result);
	} 
	
	/**
	 * 특정 사용자로 부터 특정 확장필드값을 리턴
	 * @param userid 사용자 ID
	 * @param externalFieldName 확장필드 이름
	 * @return NXExternalField
	 * @throws APIException 예외처리
	 */
	public NXExternalField getUserExternalField(String userid, String externalFieldName) throws APIException
	{
		ParameterVector.parameterCheck("userid", userid);
		ParameterVector.parameterCheck("attribalueid", externalFieldName);
		    
		NXExternalFieldMetaSet externalFieldMetaSet= NXMetaInfo.getExternalFieldMetaSet(con);
		// The name is checked against the field metadata before querying, so an unknown field
		// fails with IllegalArgumentException instead of a query error.
		NXExternalFieldMeta externalFieldMeta= externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
		if (externalFieldMeta==null)
			throw new IllegalArgumentException("확장필드 ["+externalFieldName+"]이 존재하지 않습니다.");

		// Only the one requested column is fetched.
		Vector columns=new Vector();
		columns.add(externalFieldName);
		    
		String sql="GET_EXTERNAL_FIELDS_USER_INFO";
		      
		ParameterVector pv=new ParameterVector();
		pv.add(userid);
		      
		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);
		      
		Vector info=execute("APIConnector.dynamicQuery", argument);
		      
		NXExternalFieldSet externalFieldSet=NXExternalFieldSet.make(info);

		Iterator iter = externalFieldSet.iterator();
		// Only the first field is returned. If the set is empty the result is null, while an empty
		// query result propagates as EmptyResultException.
		if (iter.hasNext())
		  return (NXExternalField)iter.next();

		return null;
	}
	
	/**
	 * 사용자(회원)의 확장필드값을 추가한다.
	 * @param userid UserId
	 * @param externalFieldMeta 확장필드 메타 정보
	 * @param fieldValue 설정할 확장필드 value
	 * @throws APIException 예외처리
	 */
  public void addUserExternalFieldValue(String userid, NXExternalFieldMeta externalFieldMeta, Object fieldValue) throws APIException
  {
    if (userid == null)
      throw new APIException(2700, "user ID is null");

    String externalFieldName=externalFieldMeta.getName();
    // A single-valued field accepts a new value only while it is empty. A missing row
    // (EmptyResultException) and a stored empty string both count as empty; any other stored value
    // makes the call fail with code 2150.
    if (!externalFieldMeta.getIsMulti())
    {
      NXExternalField externalField=null;
      try
      {
        // getUserExternalField returns null when the query yields no field. That case passes the
        // check below just like an empty value.
        externalField=this.getUserExternalField(userid, externalFieldName);
      }
      catch (EmptyResultException e)
      {
        externalField=new NXExternalField(externalFieldName, "");
      }

      if (externalField != null && !externalField.getValue().equals(""))
        throw new APIException(2150, "External Field[" + externalFieldName +"] already has value and is allowed sigle-value.");
    }

    String type=externalFieldMeta.getType();

    String sql="";
    
    ParameterVector pv=new ParameterVector();
    // The value is cast to match the declared field type. A value of the wrong class throws
    // ClassCastException before anything is sent.
    if (type.equals("String"))
    {
      sql="INSERT_USERS_EXTERNAL_FIELD_STR";
      pv.add((String)fieldValue);
    }
    else if (type.equals("Date"))
    {
      sql="INSERT_USERS_EXTERNAL_FIELD_DATE";
      pv.add(fieldValue);
    }
    else if (type.equals("Integer"))
    {
      sql="INSERT_USERS_EXTERNAL_FIELD_STR";
      pv.add((Integer)fieldValue);
    }

    // The user ID always follows the value in the parameter list.
    pv.add(userid);

    ParameterVector columns= new ParameterVector();
    columns.add(externalFieldMeta.getName());

    Vector argument=new Vector();
    argument.addElement(sql);
    argument.addElement(columns);
    argument.addElement(pv);

    execute("APIConnector.dynamicQuery",argument);
  }

	/**
	 * 사용자(회원)의 확장필드값을 추가한다.
	 * @param userid UserId
	 * @param externalFieldName 확장필드 이름
	 * @param fieldValue 설정할 확장필드 value
	 * @throws APIException 예외처리
	 */
	public void addUserExternalFieldValue(String userid, String externalFieldName, Object fieldValue) throws APIException
	{
    if (userid == null)
      throw new APIException(2700, "user ID is null");

		NXExternalFieldMetaSet externalFieldMetaSet= NXMetaInfo.getExternalFieldMetaSet(con);
		NXExternalFieldMeta externalFieldMeta= externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
		if (externalFieldMeta==null)
			throw new IllegalArgumentException("확장필드 ["+externalFieldName+"]이 존재하지 않습니다.");

    // Same single-value rule as the NXExternalFieldMeta overload. A missing row or an empty stored
    // value lets the add proceed.
    if (!externalFieldMeta.getIsMulti())
    {
    	NXExternalField externalField=null;
    	try
			{
    		externalField=this.getUserExternalField(userid, externalFieldName);
			}
    	catch (EmptyResultException e)
			{
    		externalField=new NXExternalField(externalFieldName, "");
			}

    	if (externalField != null && !externalField.getValue().equals(""))
        throw new APIException(2150, "External Field[" + externalFieldName +"] already has value and is allowed sigle-value.");
    }

    String type=externalFieldMeta.getType();

    String sql="";
    
    ParameterVector pv=new ParameterVector();
    if (type.equals("String"))
    {
      sql="INSERT_USERS_EXTERNAL_FIELD_STR";
      pv.add((String)fieldValue);
    }
    else if (type.equals("Date"))
    {
      sql="INSERT_USERS_EXTERNAL_FIELD_DATE";
      pv.add(fieldValue);
    }
    else if (type.equals("Integer"))
    {
      sql="INSERT_USERS_EXTERNAL_FIELD_STR";
      pv.add((Integer)fieldValue);
    }

    pv.add(userid);

    ParameterVector columns= new ParameterVector();
    columns.add(externalFieldMeta.getName());

    Vector argument=new Vector();
    argument.addElement(sql);
    argument.addElement(columns);
    argument.addElement(pv);

    execute("APIConnector.dynamicQuery",argument);
	}

	/**
	 * 사용자(회원)의 확장필드값을 삭제한다.
	 * @param userid UserId
	 * @param externalFieldMeta 확장필드 메타 정보
	 * @param value 삭제할 확장필드값
	 * @throws APIException 예외처리
	 */

  public void removeUserExternalFieldValue(String userid,NXExternalFieldMeta externalFieldMeta, Object value) throws APIException
  {
    if (userid == null)
      throw new APIException(2700, "user ID is null");

    String sql="REMOVE_USERS_EXTERNAL_FIELD_STR";

    ParameterVector pv=new ParameterVector();
    pv.add(value);
    pv.add(userid);

    ParameterVector columns= new ParameterVector();
    columns.add(externalFieldMeta.getName());

    Vector argument=new Vector();
    argument.addElement(sql);
    argument.addElement(columns);
    argument.addElement(pv);

    execute("APIConnector.dynamicQuery",argument);
  }

	/**
	 * 사용자(회원)의 특정 확장필드값을 삭제한다.
	 * @param userid UserId
	 * @param externalFieldName 확장필드 이름
	 * @throws APIException 예외처리
	 */
	public void removeUserExternalFieldValue(String userid,String externalFieldName) throws APIException
	{
    if (userid == null)
      throw new APIException(2700, "user ID is null");

		NXExternalFieldMetaSet externalFieldMetaSet= NXMetaInfo.getExternalFieldMetaSet(con);
		NXExternalFieldMeta externalFieldMeta= externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
		if (externalFieldMeta==null)
			throw new IllegalArgumentException("확장필드 ["+externalFieldName+"]이 존재하지 않습니다.");

		String sql="REMOVE_USERS_EXTERNAL_FIELD_STR";
		
		ParameterVector pv=new ParameterVector();
		// An empty string is passed as the value argument, and the user ID follows it.
		pv.add("");
		pv.add(userid);

		ParameterVector columns= new ParameterVector();
		columns.add(externalFieldMeta.getName());

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		execute("APIConnector.dynamicQuery",argument);
	}

	/**
	 * 사용자(회원)의 확장필드값을 삭제한다.
	 * @param userid UserId
	 * @param externalFieldName 확장필드 이름
	 * @param fieldValue 삭제할 확장필드 value
	 * @throws APIException 예외처리
	 */
	public void removeUserExternalFieldValue(String userid,String externalFieldName, Object fieldValue) throws APIException
	{
    if (userid == null)
      throw new APIException(2700, "user ID is null");

		NXExternalFieldMetaSet externalFieldMetaSet= NXMetaInfo.getExternalFieldMetaSet(con);
		NXExternalFieldMeta externalFieldMeta= externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);

		if (externalFieldMeta==null)
			throw new IllegalArgumentException("확장필드 ["+externalFieldName+"]이 존재하지 않습니다.");

		String type=externalFieldMeta.getType();

    String sql="";
		
		ParameterVector pv=new ParameterVector();
		// The remove query is chosen by the declared field type, and fieldValue must be of the
		// matching class.
		if (type.equals("String"))
		{
			sql="REMOVE_USERS_EXTERNAL_FIELD_STR";
			pv.add((String)fieldValue);
		}
    else if (type.equals("Date"))
    {
      sql="REMOVE_USERS_EXTERNAL_FIELD_DATE";
      pv.add(fieldValue);
    }
    else if (type.equals("Integer"))
    {
      sql="REMOVE_USERS_EXTERNAL_FIELD_INT";
      pv.add((Integer)fieldValue);
    }

    pv.add(userid);

		ParameterVector columns= new ParameterVector();
		columns.add(externalFieldMeta.getName());

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(columns);
		argument.addElement(pv);

		execute("APIConnector.dynamicQuery",argument);
	}
	
	/**
	 * 사용자(회원)의 확장필드값을 수정/ 여러값을 가진 multiType확장필드는
	 * 수정할 수 없다.
	 * @param userid UserId
	 * @param externalFieldMeta 확장필드 메타 정보
	 * @param fieldValue 설정할 확장필드 value
	 * @throws APIException 예외처리
	 */
  public void changeUserExternalFieldValue(String userid, NXExternalFieldMeta externalFieldMeta, Object fieldValue) throws APIException
  {
    if (userid == null)
      throw new APIException(2700, "user ID is null");

    String externalFieldName=externalFieldMeta.getName();
    // Single-valued fields skip the count check and go straight to the update.
    if (externalFieldMeta.getIsMulti())
    {
      NXExternalFieldSet externalFieldSet= this.getUserExternalFields(userid, externalFieldName);

      // A multi-valued field can only be changed while the user holds at most one value in it.
      // With two or more values there is no single row to update, so the call is rejected with
      // code 2150's sibling, 2151.
      if (externalFieldSet.size() >1)
        throw new APIException(2151,"This user[" + userid +"] has multi value " + "in this field [" + externalFieldName +"] ");
    }

    String sql="";

    ParameterVector pv=new ParameterVector();
    String type=externalFieldMeta.getType();

    // The update query is chosen by the declared field type, and fieldValue must be of the
    // matching class.
    if (type.equals("String"))
    {
      sql="UPDATE_USERS_EXTERNAL_FIELD_STR";
      pv.add((String)fieldValue);
    }
    else if (type.equals("Date"))
    {
      sql="UPDATE_USERS_EXTERNAL_FIELD_DATE";
      pv.add(fieldValue);
    }
    else if (type.equals("Integer"))
    {
      sql="UPDATE_USERS_EXTERNAL_FIELD_INTEGER";
      pv.add((Integer)fieldValue);
    }

    pv.add(userid);

    ParameterVector columns= new ParameterVector();
    columns.add(externalFieldMeta.getName());

    Vector argument=new Vector();
    argument.addElement(sql);
    argument.addElement(columns);
    argument.addElement(pv);

    execute("APIConnector.dynamicQuery",argument);
  }
  
	/**
	 * 사용자(회원)의 확장필드값을 수정/ 여러값을 가진 multiType확장필드는
	 * 수정할 수 없다.
	 * @param userid UserId
	 * @param externalFieldName 확장필드 이름
	 * @param fieldValue 설정할 확장필드 value
	 * @throws APIException 예외처리
	 */
  public void changeUserExternalFieldValue(String userid, String externalFieldName, Object fieldValue) throws APIException
  {
    if (userid == null)
      throw new APIException(2700, "user ID is null");

    NXExternalFieldMetaSet externalFieldMetaSet= NXMetaInfo.getExternalFieldMetaSet(con);
    NXExternalFieldMeta externalFieldMeta= externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
    if (externalFieldMeta==null)
			throw new IllegalArgumentException("확장필드 ["+externalFieldName+"]이 존재하지 않습니다.");

    if (externalFieldMeta.getIsMulti())
    {
      NXExternalFieldSet externalFieldSet= this.getUserExternalFields(userid, externalFieldName);

      if (externalFieldSet.size() >1)
        throw new APIException(2151,"This user[" + userid +"] has multi value " + "in this field [" + externalFieldName +"] ");
    }

    String sql="";

    ParameterVector pv=new ParameterVector();
    String type=externalFieldMeta.getType();

    if (type.equals("String"))
    {
      sql="UPDATE_USERS_EXTERNAL_FIELD_STR";
      pv.add((String)fieldValue);
    }
    else if (type.equals("Date"))
    {
      sql="UPDATE_USERS_EXTERNAL_FIELD_DATE";
      pv.add(fieldValue);
    }
    else if (type.equals("Integer"))
    {
      sql="UPDATE_USERS_EXTERNAL_FIELD_INTEGER";
      pv.add((Integer)fieldValue);
    }

    pv.add(userid);

    ParameterVector columns= new ParameterVector();
    columns.add(externalFieldMeta.getName());

    Vector argument=new Vector();
    argument.addElement(sql);
    argument.addElement(columns);
    argument.addElement(pv);

    execute("APIConnector.dynamicQuery",argument);
  }
	
	/**
	 * 사용자(회원)의 확장필드값 중 기존 값(oldValue)을 새 값으로 변경한다.
	 * 기존 값을 갖지 않으면 예외가 발생한다.
	 * @param userid UserId
	 * @param externalFieldName 확장필드 이름
	 * @param oldValue 수정할 확장필드 oldvalue
	 * @param fieldValue 설정할 확장필드 value
	 * @throws APIException 예외처리
	 */
	public void changeUserExternalFieldValue(String userid, String externalFieldName, Object oldValue, Object fieldValue) throws APIException
	{
    if (userid == null)
      throw new APIException(2700, "user ID is null");

		NXExternalFieldMetaSet externalFieldMetaSet= NXMetaInfo.getExternalFieldMetaSet(con);
		NXExternalFieldMeta externalFieldMeta= externalFieldMetaSet.getExternalFieldMetaByName(externalFieldName);
		if (externalFieldMeta==null)
			throw new IllegalArgumentException("확장필드 ["+externalFieldName+"]이 존재하지 않습니다.");

		NXExternalFieldSet externalFieldSet= this.getUserExternalFields(userid, externalFieldName);
		// The old value must already be among the user's values for this field, or the call stops
		// here with APIException. The check relies on NXExternalField equality between the stored
		// field and a new field built from the name and oldValue.
		if (!externalFieldSet.contains(new NXExternalField(externalFieldName, oldValue)))
			throw new APIException("User[" + userid +"] is No field[" + externalFieldName + "] that has value [" + oldValue +"].");
		
		String sql="";
		
		ParameterVector pv=new ParameterVector();
		String type=externalFieldMeta.getType();

		ParameterVector columns= new ParameterVector();
		columns.add(externalFieldMeta.getName());

		pv.add(userid);
		// The column list is nested inside the parameter vector here, not passed as its own
		// argument, because this change goes through APIConnector.query rather than dynamicQuery.
		// The order is user ID, column list, old value, then new value.
		pv.add(columns);
		
		if (type.equals("String"))
		{
			sql="CHANGE_EXTERNAL_FIELD_VALUE_STR";
			pv.add((String)oldValue);
			pv.add((String)fieldValue);
		}
    else if (type.equals("Date"))
    {
      sql="CHANGE_EXTERNAL_FIELD_VALUE_DATE";
      pv.add(oldValue);
      pv.add(fieldValue);
    }
    else if (type.equals("Integer"))
    {
      sql="CHANGE_EXTERNAL_FIELD_VALUE_INT";
      pv.add((Integer)oldValue);
      pv.add((Integer)fieldValue);
    }

		Vector argument=new Vector();
		argument.addElement(sql);
		argument.addElement(pv);
		
		execute("APIConnector.query",argument);
	}
	
	/**
	 * 서비스 계정을 추가한다.
	 * @param userid 추가할 계정의userid
	 * @param servicename 추가될 account에 등록될 service명.
	 * @param accountname 계정명
	 * @param accountpasswd 계정비밀번호
	 * @throws APIException 예외처리
	 */
	public void addUserAccount(String userid, String servicename, String accountname, String accountpasswd) throws APIException
	{
		ParameterVector.parameterCheck("userid",userid);
		ParameterVector.parameterCheck("servicename",servicename);

		String sql="ADD_USER_ACCOUNT";
		
		ParameterVector pv=new ParameterVector();
		pv.addElement(userid);
		pv.addElement(servicename);
		pv.addElement(accountname);
		pv.addElement(accountpasswd);

		Vector argument=new Vector();
		argument.add(sql);
		argument.add(pv);

		execute("APIConnector.query",argument);
	}

	/**
	 * 서비스 계정을 수정한다.
	 * @param userid 수정할 계정의userid
	 * @param servicename 수정될 servicename
	 * @param accountname 수정될 계정명
	 * @param accountpasswd 수정될 계정 비밀번호
	 * @throws APIException 예외처리
	 */
	public void updateUserAccount(String userid, String servicename, String accountname, String accountpasswd) throws APIException
	{
		ParameterVector.parameterCheck("userid",userid);
		ParameterVector.parameterCheck("servicename", servicename);

		String sql="UPDATE_USER_ACCOUNT";

		ParameterVector pv=new ParameterVector();
		// Account name and password come first and userid and servicename last, unlike
		// addUserAccount, because the last two select the row to update.
		pv.addElement(accountname);
		pv.addElement(accountpasswd);
		pv.addElement(userid);
		pv.addElement(servicename);

		Vector argument=new Vector();
		argument.add(sql);
		argument.add(pv);
		
		execute("APIConnector.query",argument);		
	}
	
	/**
	 * 서비스 계정을 삭제한다.
	 * @param userid 삭제할 계정의 userid
	 * @param servicename 삭제될 servicename
	 * @throws APIException 예외처리
	 */
	public void removeUserAccount(String userid, String servicename) throws APIException
	{
		ParameterVector.parameterCheck("userid",userid);
		ParameterVector.parameterCheck("servicename",servicename);

		String sql="REMOVE_USER_ACCOUNT";

		ParameterVector pv=new ParameterVector();
		pv.addElement(userid);
		pv.addElement(servicename);

		Vector argument=new Vector();
		argument.add(sql);
		argument.add(pv);

		execute("APIConnector.query",argument);
	}
	
	/**
	 * 사용자의 서비스 계정 집합을 가져온다.
	 * @param userid 검색할 계정의userid
	 * @return 해당 사용자의 Account Set
	 * @throws APIException 예외처리
	 */
	public NXAccountSet getUserAccountSet(String userid) throws APIException
	{
		ParameterVector.parameterCheck("userid",userid);

		String sql="GET_USER_ACCOUNT";

		ParameterVector pv=new ParameterVector();
		pv.addElement(userid);

		Vector argument=new Vector();
		argument.add(sql);
		argument.add(pv);
		
		Vector ret=execute("APIConnector.query",argument);
		return NXAccountSet.make(ret);
	}
	
	/**
	 * UserId, servicename으로 계정을 가져온다.
	 * @param userid 검색할 계정의userid
	 * @param servicename 검색될 servicename
	 * @return NXAccount
	 * @throws APIException 예외처리
	 */
	public NXAccount getUserAccount(String userid, String servicename) throws APIException
	{
		ParameterVector.parameterCheck("userid",userid);
		ParameterVector.parameterCheck("servicename",servicename);

		String sql="GET_USER_ACCOUNT_BY_SERVICENAME";

		ParameterVector pv=new ParameterVector();
		pv.addElement(userid);
		pv.addElement(servicename);

		Vector argument=new Vector();
		argument.add(sql);
		argument.add(pv);

		Vector ret=null;
		try
		{
			ret=execute("APIConnector.query",argument);
		}catch (EmptyResultException ere)
		{
			// An empty result becomes APIException code 2400 so that callers see a checked API
			// error. When several rows come back, only the first is used.
			throw new APIException(2400, ere.getMessage());
		}

		return new NXAccount((Vector)ret.get(0));
	}

  public void assignAttributeValue(String userid, NXAttributeValue av) throws APIException
  {
    ParameterVector.parameterCheck("userid", userid);
    ParameterVector.parameterCheck("attribalueid", av.getID());

    // Same query as addAttributeToUser, but the ID is taken from the NXAttributeValue and both
    // arguments go through parameterCheck.
    String sql="ADD_USER_ATTRIBUTES";
    ParameterVector pv = new ParameterVector();
    pv.addElement(av.getID());
    pv.addElement(userid);

    Vector argument=new Vector();
    argument.add(sql);
    argument.add(pv);

    execute("APIConnector.query",argument);
  }

  public void deAssignAttributeValue(String userid, NXAttributeValue av) throws APIException
  {
    ParameterVector.parameterCheck("userid", userid);
    ParameterVector.parameterCheck("attribalueid", av.getID());

    // Same query as removeAttributeFromUser, with the ID taken from the NXAttributeValue.
    String sql="REMOVE_USER_ATTRIBUTES";

    ParameterVector pv = new ParameterVector();
    pv.addElement(av.getID());
    pv.addElement(userid);

    Vector argument=new Vector();
    argument.add(sql);
    argument.add(pv);

    execute("APIConnector.query",argument);
  }

	/**
	 * 18 random bytes encode to exactly 24 Base64 characters with no '=' padding, because 18 is a
	 * multiple of 3. Example: 18 / 3 = 6 groups, 6 * 4 = 24 characters.
	 */
	private String makeSalt()
  {
    String ret = "";
    try {
      byte[] salt = new byte[18];
      // The generator is looked up by algorithm name and provider name. If either is not
      // installed, the exception is only printed and the method falls through to return an empty
      // string.
      SecureRandom random = SecureRandom.getInstance("FIPS186-2Appendix3", "Lordara");
      random.nextBytes(salt);

      ret =new String(Base64.encode(salt));

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (NoSuchProviderException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return ret.trim();
  }

  /**
   * 캐시된 속성정보를 비운다.
   */
  public static void clearCache()
  {
    // The next getAttributes call on any instance fetches the type set again.
    NXUser.attributes=null;
  }

	public NXAccount getUserAccountNotLogin(String userid, String servicename) throws APIException
	{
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
		try 
		{
			ret = execute("APIConnector.query", argument);
		}
		catch (EmptyResultException ere)
		{
			// Same mapping as getUserAccount: an empty result becomes code 2400 and only the first
			// row is used.
			throw new APIException(2400, ere.getMessage());
		}
		
		return new NXAccount((Vector)ret.get(0));
	}    
	    
	public NXAccount getUserSSOAccount(String userid, String servicename) throws APIException
	{
		ParameterVector.parameterCheck("userid", userid);
		ParameterVector.parameterCheck("servicename", servicename);
		
		String sql = "GET_SSO_ACCOUNT";
		
		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);
		pv.addElement(servicename);
		
		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);
		
		Vector ret = null;
		try 
		{
			ret = execute("APIConnector.query", argument);
		}
		catch (EmptyResultException ere)
		{
			// An empty result becomes code 2400. The account is built from the first row only.
			throw new APIException(2400, ere.getMessage());
		}
		
		return new NXAccount((Vector)ret.get(0));
	}    
	
	public Vector getUserAllInfo(String userid) throws APIException
	{
		ParameterVector.parameterCheck("userid",userid);
		String sql = "GET_IDENTITY_ALL_INFO";
		ParameterVector pv = new ParameterVector();
		pv.addElement(userid);
		Vector argument = new Vector();
		argument.add(sql);
		argument.add(pv);
		Vector ret = null;
		try 
		{
			ret = execute("APIConnector.query", argument);
		} 
		catch (EmptyResultException ere)
		{
			// An empty result becomes code 2400. Otherwise the raw rows are returned unconverted.
			throw new APIException(2400, ere.getMessage());
		}
		return ret;
	}
	
	/**
	 * This calls the remote method AuthEngine.isMatchedPassword directly, not through
	 * APIConnector.query. The first element of the reply is read as a Boolean.
	 */
	public boolean isMatchPassword(String userId, String password)
		throws APIException
	{
        boolean isMatch = false;
        
		ParameterVector.parameterCheck("userId",userId);
		
		String sql = "AuthEngine.isMatchedPassword";
		ParameterVector argument = new ParameterVector();
		argument.addElement(userId);
		argument.addElement(password);
		
		Vector ret = null;
		try
		{
			ret = execute(sql, argument);
			isMatch = ((Boolean) ret.elementAt(0)).booleanValue();
			
			return isMatch;
		}
		catch (Exception ere)
		{
			throw new APIException(2400, ere.getMessage());
		}
	}
}
