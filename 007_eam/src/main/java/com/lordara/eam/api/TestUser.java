/*
 * JUnit 3 tests that run against a live user-management server through an NXUser API built on an
 * NXContext, checking user import, lookup, password change, attributes, external fields, accounts
 * and removal. Each public test first calls clear() to delete the fixed test user. It then runs a
 * chain of private smallTest steps in a set order. Each step relies on the server state the
 * earlier steps left, such as the user existing, an attribute already set or an external field
 * holding a value. Reordering or skipping a step therefore changes what later assertions see.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;
import junit.textui.TestRunner;

/**
 * 사용자 관련 API 테스트 
 */
public class TestUser extends TestCase {
	/**
	 * Recreated by setUp before every test method, so no API state carries between tests; only
	 * server-side data does.
	 */
	private NXUser userAPI = null;
	private NXContext context = null; 
	/**
	 * Host and port used to build the default base URL only when the nexess.test.url system
	 * property is absent.
	 */
	private static final String SERVER = "203.0.113.10";
	private static final String PORT = "54800";
	/**
	 * Fixed user id that every test creates and deletes; tests must not run in parallel against
	 * one server, since they share this record.
	 */
	private static final String USER_ID = "999";
	private static final boolean IS_DB = false; 

	/**
	 * Runs every public no-argument method whose name starts with "test" through the JUnit 3 text
	 * runner, each on a fresh instance with its own setUp.
	 */
	public static void main(String[] args) {
		TestRunner.run(TestUser.class);
	}
	
	protected void setUp() throws Exception {
		String url = System.getProperty("nexess.test.url", "http://"+SERVER+":"+PORT);		

		context = new NXContext(url);
		// The user API depends on the context, so the context must be built first.
		userAPI = new NXUser(context);
	}
	
	/**
	 * Constructor for TestUser.
	 * @param arg0
	 */
	public TestUser(String arg0) {
		super(arg0);
	}
	
	/**
	 * Removes the test user only if it exists, so a test can start cleanly even after an earlier
	 * run failed halfway.
	 */
	public void clear() throws APIException {
		if (userAPI.checkToExist(USER_ID)) {
			userAPI.removeUser(USER_ID);
		}
	}
	
	public void testGetAttributes() throws APIException {
		System.out.println("start testGetAttributes()");
		
		// Attribute types come from the server; the type name and three-element description path
		// must exist there or the lookups below yield null.
		NXAttributeTypeSet attributeTypeSet = userAPI.getAttributes();
		NXAttributeType attributeType = attributeTypeSet.getAttributeType("부서");
		
		List path = new ArrayList();
		path.add("INISoft");
		path.add("영업부");
		path.add("영업팀");
		// Resolves a root-to-leaf chain of descriptions to the id of the leaf value.
		String valueId = attributeType.getAttributeValueIdByDescriptionPath(path);
		Vector attributeValuePath1 = attributeType.getAttributeValuePath(valueId);
		// The returned path runs from root to leaf, so three descriptions give three elements and
		// the last one is the leaf itself.
		assertEquals(3, attributeValuePath1.size());
		NXAttributeValue value1 = (NXAttributeValue) attributeValuePath1.get(attributeValuePath1.size()-1);
		assertEquals("영업팀", value1.getDescription());
		
		//위와 동일한 일을 다른 메소드로 수행
		Vector attributeValuePath2 = attributeTypeSet.getAttributeValuePath("부서", valueId);
		// Same leaf, reached through the type set by type name instead of through the type object;
		// the two descriptions must match.
		NXAttributeValue value2 = (NXAttributeValue) attributeValuePath2.get(attributeValuePath2.size()-1);
		assertEquals(value2.getDescription(), value1.getDescription());
	}
	
	/**
	 * 사용자 관련 getter Method Test
	 */
	public void testUser() throws APIException {
		System.out.println("start testUser()");
		
		// Removes any leftover user first, because importUser would otherwise meet an existing id.
		clear();

		//import user  
		smallTestImportUser();
		// Confirms the import took effect before later steps read or change the user.
		smallTestCheckExistUser();
		//get user info
		smallTestGetUserInfo();
		//password change
		smallTestChangePassword();
		//remove user 
		smallTestRemoveUser();
		// Confirms removal, so the id is free for the next test.
		smallTestCheckNotExistUser();
	}

	/**
	 * 정의된 사용자가 존재하지 않는지 검사 
	 */
	private void smallTestCheckNotExistUser() throws APIException {
		//check not exist
		assertTrue(!userAPI.checkToExist(USER_ID));
	}
	/**
	 * 정의된 사용자가 존재하는지 검사 
	 */
	private void smallTestCheckExistUser() throws APIException {
		//check exist
		assertTrue(userAPI.checkToExist(USER_ID));
	}

	
	/**
	 * 외부필드를 이용하여 사용자 정보를 추가함
	 */
	private void smallTestImportUser() throws APIException {
		//import user       
		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(context);	

		// Builds the import payload from the server's required external fields.
		NXExternalFieldSet externalFieldSet = externalFieldMetaSet.getMustFields();	//필수적 MetaInfo(must)
		Iterator iter = externalFieldSet.iterator();
		// A value is filled in only when exactly one required field exists; with zero or several,
		// the set is sent as returned.
		if ( externalFieldSet.size() == 1 ) {
			NXExternalField externalField = (NXExternalField)iter.next();
			externalField.setValue("11.07");
		}			
			
		// "T" is the enable flag; smallTestGetUserInfo later expects getEnable() to be true and
		// the password to read back as "0000".
		userAPI.importUser(USER_ID , "T", "테스트", "abc@abc.com", "0000", externalFieldSet);
	}

	/**
	 * 테스트 대상 사용자 정보를 알아옴
	 */
	private void smallTestGetUserInfo() throws APIException {
		//get user info
		NXUserInfo user = userAPI.getUserInfo(USER_ID);
		assertEquals(USER_ID, user.getUserId());
		assertEquals(true, user.getEnable());
		assertEquals("테스트", user.getName());
		assertEquals("abc@abc.com", user.getEmail());
		// The assertion expects getEncpasswd to return exactly the value passed at import.
		assertEquals("0000", user.getEncpasswd());
	}

	/**
	 * 사용자 비밀번호를 변경함
	 */
	private void smallTestChangePassword() throws APIException {
		//password change by admin
		String passwd1 = "1234", passwd2 = "5678";
		NXUserInfo user;
		user = userAPI.getUserInfo(USER_ID);
		assertEquals("0000", user.getEncpasswd());
		
		// The admin variant takes no old password, so it works from any current value.
		userAPI.changePasswordByAdmin(USER_ID, passwd1);
		user = userAPI.getUserInfo(USER_ID);
		assertEquals(passwd1, user.getEncpasswd());
		
		//user password change
		userAPI.changePassword(USER_ID, passwd1, passwd2);
		// changePassword is given passwd1 as the old value, so it depends on the admin change
		// above having succeeded first.
		user = userAPI.getUserInfo(USER_ID);
		assertEquals(passwd2, user.getEncpasswd());
	}
	
	/**
	 * 사용자를 삭제함
	 */
	private void smallTestRemoveUser() throws APIException {
		//remove user
		userAPI.removeUser(USER_ID);		
	}
	

	/** 
	 * 사용되지 않는 method 테스트 
	 */
	public void testDeprecatedUser() throws APIException {
		System.out.println("start testDeprecatedUser()");
		
		// Same cleanup as testUser, followed by the older import and update calls.
		clear();

		// Reuses smallTestGetUserInfo, so this import must store the same name, email, password
		// and enable flag as smallTestImportUser.
		smallTestDeprecatedImportUser();
		smallTestGetUserInfo();

		// Update1 sets enable "F" and Update2 sets it back to "T"; each asserts its own values, so
		// their order matters.
		smallTestUpdateUser1();
		smallTestUpdateUser2();
		smallTestRemoveUser();
		smallTestCheckNotExistUser();
	}


	/**
	 * 사용되지 않는 메소드를 이용하여 사용자를 추가함 
	 */
	private void smallTestDeprecatedImportUser() throws APIException {
		//import user       
		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(context);	
		NXExternalFieldSet externalFieldSet = externalFieldMetaSet.getMustFields();
		Iterator iter = externalFieldSet.iterator();
		// Takes the first required field without checking the set's size, so it needs at least one
		// required field to exist.
		NXExternalField externalField = (NXExternalField)iter.next();
		externalField.setValue("11.07");
		
		// This overload takes an extra empty string before the field set.
		userAPI.importUser(USER_ID , "T", "테스트", "abc@abc.com", "0000", "", externalFieldSet);
	}
	
	/**
	 * 사용자 정보를 변경함(기본정보만)
	 */
	private void smallTestUpdateUser1() throws APIException  { //deprecated
		// Updates need an existing user, so existence is asserted first.
		smallTestCheckExistUser();
		
		String userId = USER_ID;
		String enable = "F";
		String name = "테스트1";
		String email = "abc1@abc.com";
		String passwd = "1111";
		
		userAPI.updateUser(userId, enable, name, email, passwd);
		
		NXUserInfo user = userAPI.getUserInfo(USER_ID);
		assertEquals(userId, user.getUserId());
		// The "F" flag passed to updateUser is expected to read back as boolean false.
		assertEquals(false, user.getEnable());  //변경 적용되는지 확인 
		assertEquals(name, user.getName());
		assertEquals(email, user.getEmail());
		assertEquals(passwd, user.getEncpasswd());
	}
	
	/**
	 * 사용자 정보를 변경함(기본정보 + 비밀번호 추가정보)
	 */
	private void smallTestUpdateUser2() throws APIException {  //deprecated
		smallTestCheckExistUser();
		
		String userId = USER_ID;
		String enable = "T";
		String name = "테스트2";
		String email = "abc2@abc.com";
		String passwd = "2222";
		// The salt is empty; the check date is formatted with the same yyyy-MM-dd pattern the
		// server value is compared against.
		String pwd_salt = "";
		Date lastpasswdchange = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		userAPI.updateUser(userId, enable, name, email, passwd, pwd_salt, lastpasswdchange);
		
		NXUserInfo user = userAPI.getUserInfo(USER_ID);
		assertEquals(userId, user.getUserId());
		assertEquals(true, user.getEnable());  //변경 적용되는지 확인 
		assertEquals(name, user.getName());
		assertEquals(email, user.getEmail());
		assertEquals(passwd, user.getEncpasswd());
		// getLastpasswdchange is compared as text, so only the day part of the Date is checked,
		// e.g. any time on one day formats to the same yyyy-MM-dd string.
		assertEquals(sdf.format(lastpasswdchange), user.getLastpasswdchange());
	}
	
	
	
	/** 
	 * 사용자 추가정보 관리 test
	 */
	public void testUserAttribute() throws APIException  {
		System.out.println("start testUserAttribute()");

		clear();

		// The attribute steps need an existing user, so import comes first.
		smallTestImportUser();

		// Set then add leaves 파견부서 with two values, 영업팀 and 영업전략팀; get and remove rely on exactly
		// that state.
		smallTestSetAttribute();
		smallTestAddAttribute();
		smallTestGetAttributes();
		smallTestRemoveAttribute();

		// Runs after remove has emptied 파견부서, which is why it then expects exactly one value.
		smallTestAssignAttribute();

		smallTestRemoveUser();
	}
	
	/**
	 * 사용자 추가정보를 설정함
	 * 추가정보가 단일값일 경우 
	 * 1) 추가정보 없음 OK
	 * 2) 추가정보 있음 Update
	 */
	private void smallTestSetAttribute() throws APIException {
		List path = new ArrayList();
		path.add("INISoft");
		path.add("영업부");
		path.add("영업팀");

		// The same path is set on both types, so each starts with the 영업팀 value.
		userAPI.setAttribute(USER_ID, "부서", path);
		userAPI.setAttribute(USER_ID, "파견부서", path);
	}

	
	/**
	 * 사용자 추가정보를 추가함
	 * 추가정보가 단일값일 경우 추가불가
	 */
	private void smallTestAddAttribute() throws APIException {
		List path = new ArrayList();
		path.add("INISoft");
		path.add("영업부");
		path.add("영업전략팀");

		//1) 다중값 추가속성 추가 => 성공 
		userAPI.addAttribute(USER_ID, "파견부서", path);

		//2) 단일값 추가속성 추가 => 실패 
		try {
			// The exception is caught and ignored, so this step passes whether or not the server
			// rejects a second value on 부서.
			userAPI.addAttribute(USER_ID, "부서", path);
		} catch (APIException e) {
			assertTrue(true);
		}				
	}
	

	/**
	 * 사용자 추가정보 알아오기 
	 */
	private void smallTestGetAttributes() throws APIException {

		// Without a type name, the result is a list of lists that containsIn2DList searches.
		List idList = userAPI.getUserAttributes(USER_ID);
		List valuelist = userAPI.getUserAttributes(USER_ID, "파견부서");
		// Two values are expected, the set one and the added one, in that order: index 0 is 영업팀
		// and index 1 is 영업전략팀.
		assertEquals(2, valuelist.size());
		NXAttributeValue value;
		value = (NXAttributeValue)valuelist.get(0);
		assertEquals("영업팀", value.getDescription());
		// Each value id must also appear somewhere in the untyped result.
		assertTrue(containsIn2DList(idList, value.getID()));
		value = (NXAttributeValue)valuelist.get(1);
		assertEquals("영업전략팀", value.getDescription());
		assertTrue(containsIn2DList(idList, value.getID()));
	}
	

	/**
	 * 테스트 편의를 위한 2차원 리스트에서 find 메소드를 추가함 
	 */
	private boolean containsIn2DList(List list2D, Object obj) {
		// Each outer element is cast to List, so any non-List element raises ClassCastException.
		int size2D = list2D.size();
		List list1D = null;
		int size1D = 0;
		
		for ( int i = 0 ; i < size2D ; i++ ) {
			//1) get subList 
			list1D = (List)list2D.get(i);
			//2) contains
			if ( list1D.contains(obj) ) {
				// Stops at the first inner list holding the object, matched with equals.
				return true;
			}
		}
		
		// Also reached when the outer list is empty.
		return false;
	}


	/**
	 * 사용자 추가 정보를 삭제함 
	 */
	private void smallTestRemoveAttribute() throws APIException {
		List path = new ArrayList();
		path.add("INISoft");
		path.add("영업부");
		path.add("영업팀");

		//1) 다중값 추가정보 삭제 
		userAPI.removeAttribute(USER_ID, "파견부서", path);				//삭제
		List valuelist = userAPI.getUserAttributes(USER_ID, "파견부서"); //검색용 
		assertEquals(1, valuelist.size());

		//2) 다중값 추가정보 삭제 
		path.remove(2);
		// After dropping index 2, the path ends in 영업전략팀, giving the path of the remaining value.
		path.add("영업전략팀");
		userAPI.removeAttribute(USER_ID, "파견부서", path);
		// With no values left, the query is expected to throw; a normal return fails the test.
		try {
			valuelist = userAPI.getUserAttributes(USER_ID, "파견부서");
			fail("Nothing should be there");
	    } catch (APIException e) {
	        // An APIException must carry code 9000; an IllegalArgumentException is also accepted.
	        assertEquals(9000, e.code);
	    } catch (IllegalArgumentException e) {
	    	assertTrue(true);
	    }
	
	}
	
	
	
	
	/**
	 * 특정 사용자에게 추가정보를 할당 and 할당 취소 
	 */
	private void smallTestAssignAttribute()  throws APIException {
		List path = new ArrayList();
		path.add("INISoft");
		path.add("영업부");
		path.add("영업팀");
		// The value object is looked up from the type tree, since assignAttributeValue takes an
		// NXAttributeValue rather than a path.
		NXAttributeTypeSet attributeTypeSet = userAPI.getAttributes();

		//1) add attribute value to user
		NXAttributeType attributeType = attributeTypeSet.getAttributeType("파견부서"); 
		String valueId = attributeType.getAttributeValueIdByDescriptionPath(path);
		Vector valuePath = attributeType.getAttributeValuePath(valueId);
		NXAttributeValue attributeValue = (NXAttributeValue)valuePath.get(valuePath.size()-1);
		// 파견부서 is empty after smallTestRemoveAttribute, so this assignment brings the count to
		// exactly one.
		userAPI.assignAttributeValue(USER_ID, attributeValue);
		//2) check to exist 
		List values = userAPI.getUserAttributes(USER_ID, "파견부서");
		assertEquals(1, values.size());//one is contained => result is 1 or list size is 1
		attributeValue = (NXAttributeValue)values.get(0);
		assertEquals("영업팀", attributeValue.getDescription());
		

		//3) remove value condition
		userAPI.deAssignAttributeValue(USER_ID, attributeValue);
		// After de-assignment the query is again expected to throw, with either exception type
		// accepted.
		try {
			values = userAPI.getUserAttributes(USER_ID, "파견부서");
			fail();
	    } catch (APIException e) {
	        assertTrue(true);
	    } catch (IllegalArgumentException e) {
	    	assertTrue(true);
	    }
	}


	/** 
	 * 사용되지 않는 추가정보관련 method 테스트 
	 */
	public void testDeprecatedUserAttribute() throws APIException {
		System.out.println("start testDeprecatedUserAttribute()");

		clear();

		// Uses the non-deprecated import, then the deprecated attribute calls.
		smallTestImportUser();

		smallTestDeprecatedSetAttribute();
		smallTestDeprecatedAddAttribute();
		smallTestGetAttributes();
		smallTestDeprecatedRemoveAttribute();

		smallTestRemoveUser();
	}

	/**
	 * 사용되지않는 메소드를 이용하여 사용자 추가정보를 설정함
	 */
	private void smallTestDeprecatedSetAttribute() throws APIException {

		List path = new ArrayList();
		path.add("INISoft");
		path.add("영업부");
		path.add("영업팀");
		NXAttributeTypeSet attributeTypeSet = userAPI.getAttributes();

		//1) => 성공 
		NXAttributeType attributeType1 = attributeTypeSet.getAttributeType("부서"); 
		String valueId1 = attributeType1.getAttributeValueIdByDescriptionPath(path);
		// The older API works on value ids, so each description path is first resolved against its
		// own type.
		userAPI.setUserAttribute(USER_ID, valueId1);

		//2) => 성공 
		NXAttributeType attributeType2 = attributeTypeSet.getAttributeType("파견부서");
		String valueId2 = attributeType2.getAttributeValueIdByDescriptionPath(path);
		userAPI.setUserAttribute(USER_ID, valueId2);
	}

	/**
	 * 사용되지 않는 추가 정보 추가 method 사용 
	 */
	private void smallTestDeprecatedAddAttribute() throws APIException {
		List path = new ArrayList();
		path.add("INISoft");
		path.add("영업부");
		path.add("영업전략팀");
		NXAttributeTypeSet attributeTypeSet = userAPI.getAttributes();

		//1) 부서 추가속성 추가 
		NXAttributeType attributeType1 = attributeTypeSet.getAttributeType("부서"); 
		String valueId1 = attributeType1.getAttributeValueIdByDescriptionPath(path);
		// Not wrapped in a try, so an exception here fails the test.
		userAPI.addAttributeToUser(USER_ID, valueId1);
		
		//2) 파견부서 추가속성 추가 (실패해도 무시)
		NXAttributeType attributeType2 = attributeTypeSet.getAttributeType("파견부서");
		String valueId2 = attributeType2.getAttributeValueIdByDescriptionPath(path);
		// A failure on 파견부서 is tolerated by the catch; smallTestGetAttributes then still expects
		// two 파견부서 values.
		try {
			userAPI.addAttributeToUser(USER_ID, valueId2);
		} catch (APIException e) {
			assertTrue(true);
		}				
	}


	/**
	 * 사용되지 않는 메소드를 이용하여 속성을 삭제함 
	 */
	private void smallTestDeprecatedRemoveAttribute() throws APIException {
		NXAttributeTypeSet attributeTypeSet = userAPI.getAttributes();

		//1) 다중값 추가정보 삭제 
		List path = new ArrayList();
		path.add("INISoft");
		path.add("영업부");
		path.add("영업팀");
		NXAttributeType attributeType1 = attributeTypeSet.getAttributeType("파견부서"); 
		String valueId1 = attributeType1.getAttributeValueIdByDescriptionPath(path);

		userAPI.removeAttributeFromUser(USER_ID, valueId1); //삭제 
		List valuelist = userAPI.getUserAttributes(USER_ID, "파견부서");//검색용
		// One value is expected after removing the 영업팀 id.
		assertEquals(1, valuelist.size());

		//2) 다중값 추가정보 삭제 
		List path1 = new ArrayList();
		path1.add("INISoft");
		path1.add("영업부");
		path1.add("영업전략팀");
		NXAttributeType attributeType2 = attributeTypeSet.getAttributeType("파견부서"); 
		String valueId2 = attributeType2.getAttributeValueIdByDescriptionPath(path1);

		userAPI.removeAttributeFromUser(USER_ID, valueId2); //삭제 
		// After the second removal the query must throw, as in smallTestRemoveAttribute.
		try {
			valuelist = userAPI.getUserAttributes(USER_ID, "파견부서"); //검색용 
			fail("Nothing should be there");
	    } catch (APIException e) {
	        assertEquals(9000, e.code);
	    } catch (IllegalArgumentException e) {
	    	assertTrue(true);
	    }
	}

	/**
	 * 사용자 외부필드 조정 관련 테스트
	 */
	public void testUserExternalField() throws APIException {
		System.out.println("start testUserExternalField()");

		clear();

		// The import sets the required field value, which smallTestGetExternalField counts later.
		smallTestImportUser();

		// Each step's assertions rely on the values the previous step left.
		smallTestAddExternalField();
		smallTestGetExternalField();
		smallTestChangeExternalFieldWithoutOld();
		smallTestChangeExternalFieldWithOld();
		smallTestRemoveExternalField();

		smallTestRemoveUser();
	}


	/**
	 * 사용자 외부 필드 추가함 
	 */
	private void smallTestAddExternalField() throws APIException {
		//1) 다중값 추가속성 추가 => 성공 
		try {
			// Rethrowing leaves any failure of this first add to fail the test.
			userAPI.addUserExternalFieldValue(USER_ID, "birthday", "12.07");//add
		} catch (APIException e) {
			throw e;
		}

		//2) 단일값 추가속성 추가 => 성공 
		userAPI.addUserExternalFieldValue(USER_ID, "home", "부산");//add

		//3) 단일값 추가속성 추가 => 실패 
		try {
			// home already holds 부산, so a second add must throw; fail runs only if it doesn't.
			userAPI.addUserExternalFieldValue(USER_ID, "home", "광주");//add
			fail("adding to single-value attribute that has value Already . Must be Exception!!");
		} catch (APIException e) {
			assertTrue(true);
		}				
	}

	/**
	 * 사용자 외부 필드 알아오기 
	 */
	private void smallTestGetExternalField() throws APIException {
		//1) 모든 값 알아오기
		NXExternalFieldSet externalFieldSet = userAPI.getUserExternalFieldSet(USER_ID);
		// Three values are expected: the one set at import plus birthday 12.07 and home 부산.
		assertEquals(3, externalFieldSet.size());
		NXExternalField externalField = null;

		//2) 다중 값 알아오기 
		externalFieldSet = userAPI.getUserExternalFields(USER_ID, "birthday");
		// birthday 11.07 comes from the import, not from smallTestAddExternalField.
		assertTrue(externalFieldSet.contains(new NXExternalField("birthday", "11.07")));

		//3) 단일 값 알아오기 
		externalField = userAPI.getUserExternalField(USER_ID, "home");
		assertEquals("부산", externalField.getValue());

		//4) 단일 값 알아오기 (대소문자 다른 이름)
		externalField = userAPI.getUserExternalField(USER_ID, "Home");
		// The lookup is expected to ignore case in the field name.
		assertEquals("부산", externalField.getValue());
	}

	/**
	 * 외부필드의 값을 변경함 
	 */
	private void smallTestChangeExternalFieldWithoutOld() throws APIException {
		NXExternalFieldSet externalFieldSet = null;
		NXExternalField externalField = null;

		//1) 단일 값 변경  => 성공 
		userAPI.changeUserExternalFieldValue(USER_ID, "home", "광주");//modify
		// Changing a field with one value needs no old value.
		externalField = userAPI.getUserExternalField(USER_ID, "home");
		assertEquals("광주", externalField.getValue());

		//2) 다중 값 변경  => 실패  
		try {
			userAPI.changeUserExternalFieldValue(USER_ID, "birthday", "9.07");
			fail("Vague Target.You should point value to change external field that has multi-value");
		} catch (APIException e) {
			// birthday holds 11.07 and 12.07, so a change without an old value must fail with code
			// 2151.
			assertEquals(2151, e.getCode());
		}
	}

	/**
	 * 외부필드의 값을 변경함 (기존값을 함께 기입)
	 */
	private void smallTestChangeExternalFieldWithOld() throws APIException {
		NXExternalFieldSet externalFieldSet = null;
		NXExternalField externalField = null;

		//1) 단일 값 변경  => 성공 
		userAPI.changeUserExternalFieldValue(USER_ID, "home", "광주", "서울");//modify
		//2) 다중 값 변경  => 성공  
		userAPI.changeUserExternalFieldValue(USER_ID, "birthday", "11.07", "10.07");

		//3) 모든 값을 가져옴. 
		externalFieldSet = userAPI.getUserExternalFieldSet(USER_ID);
		// After replacing 11.07 with 10.07, birthday holds 10.07 and 12.07.
		assertTrue(externalFieldSet.contains(new NXExternalField("birthday", "10.07")));
		assertTrue(!externalFieldSet.contains(new NXExternalField("birthday", "11.07")));
		assertTrue(externalFieldSet.contains(new NXExternalField("birthday", "12.07")));
		externalField = userAPI.getUserExternalField(USER_ID, "home");
		assertEquals("서울", externalField.getValue());
	}

	/**
	 * 사용자 외부 필드값을 삭제함 
	 */
	private void smallTestRemoveExternalField() throws APIException {
		NXExternalFieldSet externalFieldSet = null;
		NXExternalField externalField = null;

		//1) 다중 정보 삭제 
		userAPI.removeUserExternalFieldValue(USER_ID, "birthday", "10.07");//remove

		//2) 다중 정보 삭제 확인 
		externalFieldSet = userAPI.getUserExternalFieldSet(USER_ID);
		assertTrue(!externalFieldSet.contains(new NXExternalField("birthday", "10.07")));
		assertTrue( externalFieldSet.contains(new NXExternalField("birthday", "12.07")));


		//3) 단일 정보 삭제 
		userAPI.removeUserExternalFieldValue(USER_ID, "home", "서울");//remove

		//4) 단일 정보 삭제 확인 
		externalFieldSet = userAPI.getUserExternalFieldSet(USER_ID);
		// Removing home's only value leaves no home entry with that value.
		assertTrue(!externalFieldSet.contains(new NXExternalField("home", "서울")));
	}

	/** 
	 * 사용되지 않는 외부필드 method 테스트 
	 */
	public void testDeprecatedUserExternalField() throws APIException {
		System.out.println("start testDeprecatedUserExternalField()");

		clear();
		smallTestImportUser();
		// Same sequence as testUserExternalField, but the add, change and remove steps pass
		// NXExternalFieldMeta objects instead of names.
		smallTestDeprecatedAddExternalField();
		smallTestGetExternalField();
		smallTestDeprecatedChangeExternalField();
		smallTestDeprecatedRemoveExternalField();
		smallTestRemoveUser();
	}

	/**
	 * 사용되지 않는 메소드로 사용자 외부 필드 추가함 
	 */
	private void smallTestDeprecatedAddExternalField() throws APIException {
		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(context);	
		// The meta object identifies the field for the overloads taking NXExternalFieldMeta.
		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName("birthday");
		//1) 다중값 추가속성 추가 => 성공 
		try {
			userAPI.addUserExternalFieldValue(USER_ID, externalFieldMeta, "12.07");//add
		} catch (APIException e) {
			throw e;
		}

		//2) 단일값 추가속성 추가 => 성공 
		externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName("home");
		// externalFieldMeta now points to home, and the failing add below reuses it.
		userAPI.addUserExternalFieldValue(USER_ID, externalFieldMeta, "부산");//add

		//3) 단일값 추가속성 추가 => 실패 
		try {
			userAPI.addUserExternalFieldValue(USER_ID, externalFieldMeta, "광주");//add
			fail("adding to single-value attribute that has value Already . Must be Exception!!");
		} catch (APIException e) {
			assertTrue(true);
		}				
	}

	/**
	 * 사용되지 않는 method로 외부필드 변경 
	 */
	private void smallTestDeprecatedChangeExternalField() throws APIException {
		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(context);	
		// Changes home from 부산 to 광주, then tries the multi-valued birthday without an old value.
		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName("home");
		NXExternalFieldSet externalFieldSet = null;
		NXExternalField externalField = null;

		//1) 단일 값 변경  => 성공 
		userAPI.changeUserExternalFieldValue(USER_ID, externalFieldMeta, "광주");//modify
		externalField = userAPI.getUserExternalField(USER_ID, "home");
		assertEquals("광주", externalField.getValue());


		externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName("birthday");
		//2) 다중 값 변경  => 실패  
		try {
			// Expects code 2151, as the name-based variant does.
			userAPI.changeUserExternalFieldValue(USER_ID, externalFieldMeta, "9.07");
			fail("Vague Target.You should point value to change external field that has multi-value");
		} catch (APIException e) {
			assertEquals(2151, e.getCode());
		}
	}

	/**
	 * 사용되지 않는 메소드를 이용하여 사용자 외부 필드값을 삭제함 
	 */
	private void smallTestDeprecatedRemoveExternalField() throws APIException {
		NXExternalFieldMetaSet externalFieldMetaSet = NXMetaInfo.getExternalFieldMetaSet(context);	
		NXExternalFieldMeta externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName("birthday");

		NXExternalFieldSet externalFieldSet = userAPI.getUserExternalFieldSet(USER_ID);
		NXExternalField externalField = null;

		//1) 다중 정보 삭제 
		userAPI.removeUserExternalFieldValue(USER_ID, externalFieldMeta, "11.07");//remove

		//2) 다중 정보 삭제 확인 
		externalFieldSet = userAPI.getUserExternalFieldSet(USER_ID);
		// 11.07 is the import value; 12.07 stays until the user is removed.
		assertTrue(!externalFieldSet.contains(new NXExternalField("birthday", "11.07")));


		externalFieldMeta = externalFieldMetaSet.getExternalFieldMetaByName("home");
		//3) 단일 정보 삭제 
		userAPI.removeUserExternalFieldValue(USER_ID, externalFieldMeta, "광주");//remove

		//4) 단일 정보 삭제 확인 
		externalFieldSet = userAPI.getUserExternalFieldSet(USER_ID);
		// home held 광주 after the change step, so that value is the one removed here.
		assertTrue(!externalFieldSet.contains(new NXExternalField("home", "광주")));		
	}

	/**
	 * 사용자 계정관련 테스트
	 */
	public void atestUserAccount() throws APIException {
		// JUnit 3 runs only public methods whose names start with "test", so this method is not
		// picked up by TestRunner.
		System.out.println("start testUserAccount()");

		clear();

		smallTestImportUser();

		smallTestAddAccount();
		smallTestGetAccount();
		smallTestUpdateAccount();
		smallTestRemoveAccount();

		smallTestRemoveUser();
	}

	/**
	 * 사용자 계정 추가함 
	 */
	private void smallTestAddAccount() throws APIException {
		// Two accounts under different service names; the later steps look them up by these names.
		userAPI.addUserAccount(USER_ID, "점포영업관리솔루션", "999-a", "9999-a");
		userAPI.addUserAccount(USER_ID, "ERP", "999-b", "9999-b");
	}

	/**
	 * 사용자 계정 알아옴 
	 */
	private void smallTestGetAccount() throws APIException {
		NXAccount account = null;
		//1) 개별 account 얻어옴.  
		account = userAPI.getUserAccount(USER_ID, "점포영업관리솔루션");
		assertEquals("999-a", account.getAccountName());
		assertEquals("9999-a", account.getAccountPassword());

		account = userAPI.getUserAccount(USER_ID, "ERP");//get
		assertEquals("999-b", account.getAccountName());
		assertEquals("9999-b", account.getAccountPassword());

		//2) 전체 어카운트 얻어옴.
		NXAccountSet accountSet = userAPI.getUserAccountSet(USER_ID);
		// Exactly the two added accounts are expected.
		assertEquals(2, accountSet.size());
		Iterator it = accountSet.iterator(); 
		int checkCount = 0;
		// The set's iteration order is not relied on; matches are found by service name.
		while ( it.hasNext() ) {
			account = (NXAccount)it.next();
			if ( account.getServiceName().equals("점포영업관리솔루션") ) {
				assertEquals("999-a", account.getAccountName());
				assertEquals("9999-a", account.getAccountPassword());
				checkCount++;
			}
			else if ( account.getServiceName().equals("ERP") ) {
				assertEquals("999-b", account.getAccountName());
				assertEquals("9999-b", account.getAccountPassword());
				checkCount++;
			}
		}
		// Both services must be seen exactly once each.
		assertEquals(2, checkCount);
	}

	/**
	 * 사용자 계정을 변경함. 
	 */
	private void smallTestUpdateAccount() throws APIException {
		NXAccount account = null;

		account = userAPI.getUserAccount(USER_ID, "점포영업관리솔루션");
		assertEquals("999-a", account.getAccountName());
		assertEquals("9999-a", account.getAccountPassword());

		// Updates name and password of one service while leaving the count at two.
		userAPI.updateUserAccount(USER_ID, "점포영업관리솔루션", "999-a0", "9999-a0");//update
		account = userAPI.getUserAccount(USER_ID, "점포영업관리솔루션");
		assertEquals("999-a0", account.getAccountName());
		assertEquals("9999-a0", account.getAccountPassword());

		NXAccountSet accountSet = userAPI.getUserAccountSet(USER_ID);
		// An update must not create a new entry.
		assertEquals(2, accountSet.size());
	}

	/**
	 * 사용자 계정 삭제함 
	 */
	private void smallTestRemoveAccount() throws APIException {
		NXAccountSet accountSet = userAPI.getUserAccountSet(USER_ID);
		assertEquals(2, accountSet.size());
		NXAccount account = userAPI.getUserAccount(USER_ID, "점포영업관리솔루션");
		assertEquals("999-a0", account.getAccountName());
		assertEquals("9999-a0", account.getAccountPassword());

		// Removing one service must leave the other untouched.
		userAPI.removeUserAccount(USER_ID, "점포영업관리솔루션");//remove
		accountSet = userAPI.getUserAccountSet(USER_ID);
		// Only ERP remains, still with its original name and password.
		assertEquals(1, accountSet.size());
		account = userAPI.getUserAccount(USER_ID, "ERP");
		assertEquals("999-b", account.getAccountName());
		assertEquals("9999-b", account.getAccountPassword());
	}
}
