/*
 * Walks through the NXUser client API from the console, one step at a time, against a single
 * server. init reads the host, port and test user id from standard input and stores them in static
 * fields. main then runs the steps in a fixed order: create the user, read and update it, then
 * add, update, list, read and remove an external account, then remove the user, and last look up
 * attribute values. Every step builds its own NXContext and NXUser from serverurl, so init must
 * run first. Each step catches its own APIException and prints it through errorAnalyzed, so a
 * failure does not stop the steps after it.
 */
package examples.api;

import com.lordara.eam.api.NXAccount;
import com.lordara.eam.api.NXAccountSet;
import com.lordara.eam.api.NXApplicationMeta;
import com.lordara.eam.api.NXAttributeTypeSet;
import com.lordara.eam.api.NXAttributeValue;
import com.lordara.eam.api.NXContext;
import com.lordara.eam.api.NXExternalField;
import com.lordara.eam.api.NXExternalFieldMetaSet;
import com.lordara.eam.api.NXExternalFieldSet;
import com.lordara.eam.api.NXMetaInfo;
import com.lordara.eam.api.NXUser;
import com.lordara.eam.api.NXUserInfo;
import com.lordara.eam.base.APIException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * NXUser interface 사용 예시
 * 
 */
public class SimpleUserAccess {

	private static String serverurl;

	/**
	 * Test user id read by init and used by every step except getUserAttributeValue, which reads
	 * its own into a local variable.
	 */
	private static String userid;

	/**
	 * Application name that carries between the account steps. addUserAccount and
	 * updateUserAccount set it, getUserAccount and removeUserAccount skip their work while it is
	 * null, and removeUserAccount clears it after a successful delete.
	 */
	private static String servicename;

	/**
	 * Single reader over System.in, shared by init and getUserAttributeValue, so input that one
	 * reader has buffered is not lost to another reader.
	 */
	private static BufferedReader br;

	static {
		br = new BufferedReader(new InputStreamReader(System.in));
	}

	/**
	 * The order matters: the read and update steps need the user from importUser, and the account
	 * steps come before removeUser. getUserAttributeValue runs last and asks for a fresh user id,
	 * so it can query a user other than the one just deleted.
	 */
	public static void main(String[] args) throws IOException {

		SimpleUserAccess.init();
		SimpleUserAccess.importUser();
		SimpleUserAccess.getUserInfo();
		SimpleUserAccess.updateUserInfo();
		SimpleUserAccess.addUserAccount();
		SimpleUserAccess.updateUserAccount();
		SimpleUserAccess.getUserAccounts();
		SimpleUserAccess.getUserAccount();
		SimpleUserAccess.removeUserAccount();
		SimpleUserAccess.removeUser();
		SimpleUserAccess.getUserAttributeValue();
	}

	public static void init() throws IOException {

		System.out.println();
		System.out.print("호스트 네임을 입력하세요[localhost] : ");
		
		// 접근하려는 서버 & port를 넣어주세요
		String serverURL = br.readLine();
		// Pressing Enter alone gives an empty line, which takes the default shown in brackets in
		// the prompt; the port prompt works the same way.
		if (serverURL.length() == 0) {
			serverURL = "localhost";
		}
		System.out.print("port 번호를 입력하세요[5480] : ");
		String port = br.readLine();
		if (port.length() == 0) {
			port = "5480";
		}
		serverurl = "http://" + serverURL + ":" + port + "/";
		System.out.print("Test에 사용할 사용자 아이디를 입력하세요. : ");
		
		// 테스트에 사용할 추가 사용자의 아이디를 입력하세요
		userid = br.readLine();;
	}

	/**
	 * 사용자를 추가하는 테스트
	 */
	public static void importUser() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);
		try {
			// Only the mandatory external fields from this metadata are filled in and sent with
			// the new user.
			NXExternalFieldMetaSet nfms = NXMetaInfo.getExternalFieldMetaSet(context);
			// 전체 mandatory field 들만 get
			NXExternalFieldSet externalFieldSet = nfms.getMustFields();
			String enable = "T";
			String name = "mokona";
			String email = "testuser@mail.example";
			String passwd = "pwd";
			String salt = "";

			// 외부계정 필드 설정 부분
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// Each mandatory field gets a placeholder that depends on its declared type. "String"
			// gets the literal "String", "Date" gets today's date as yyyy-MM-dd, and "Integer"
			// gets 1; any other type leaves the value null.
			Iterator iter = externalFieldSet.iterator();
			while (iter.hasNext()) {
				NXExternalField externalField = (NXExternalField) iter.next();

				String columnname = externalField.getName();
				String type = nfms.getType(columnname);

				Object value = null;
				if (type.equals("String")) {
					value = "String";
				} else if (type.equals("Date")) {
					value = format.format(new Date());
				} else if (type.equals("Integer")) {
					value = new Integer(1);
				}
				// The value is set on the field object inside externalFieldSet, and that same set
				// is passed to importUser.
				externalField.setValue(value);
			}

			// 사용자 아이디를 가진 사용자를 추가한다.
			user.importUser(userid, enable, name, email, passwd, salt, externalFieldSet);
			System.out.println("사용자아이디가 " + userid
					+ "인 사용자를 성공적으로 추가 했습니다");

		} catch (APIException e) {
			System.err.println("사용자아이디가 " + userid
					+ "인 사용자를 추가하는데 실패 했습니다. ");
			errorAnalyzed(e, user);
		}
	}

	/**
	 * 사용자 정보를 가져오는 테스트
	 */
	public static void getUserInfo() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);
		try {
			// 사용자 아이디를 가진 사용자의 정보를 가져옵니다
			NXUserInfo userInfo = user.getUserInfo(userid);
			System.out.println("사용자아이디가 " + userid
					+ "인 사용자정보를 성공적으로 가져왔습니다. ");
			System.out.println("getUserInfo = " + userInfo);
		} catch (APIException e) {
			System.err.println("사용자아이디가 " + userid
					+ "인 사용자정보를 가져오는데 실패했습니다.");
			errorAnalyzed(e, user);
		}
	}

	/**
	 * 사용자 정보를 업데이트 하는 테스트
	 */
	public static void updateUserInfo() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);
		try {
			// 사용자 아이디를 가진 사용자의 정보를 가져옵니다
			NXUserInfo userInfo = user.getUserInfo(userid);
			// 약간의 변경을 가하여 업데이트하기
			String enable = "T";
			// Keeps the name and email read from the server, sets enable to "T", and replaces the
			// password with a fixed value, an empty salt and the current time.
			user.updateUser(userid, enable, userInfo.getName(), userInfo
					.getEmail(), "aaaa1111", "", new Date());

			System.out.println("사용자아이디가 " + userid
					+ "인 사용자정보를 성공적으로 변경했습니다.");
		} catch (APIException e) {
			System.err.println("사용자아이디가 " + userid
					+ "인 사용자정보를 변경하는데 실패했습니다.");
			errorAnalyzed(e, user);
		}
	}

	/**
	 * 외부계정을 추가하는 테스트
	 */
	public static void addUserAccount() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);
		// 추가할 외부계정아이디 & 패스워드
		String accountName = "mokona";
		String accountpasswd = "molla";

		try {
			// Only the first application in the metadata set is used. If the set is empty,
			// servicename keeps its earlier value, which is null on a first run, and
			// addUserAccount is still called with it.
			Iterator iter = NXMetaInfo.getApplicationMetaSet(context).iterator();
			// 등록한 외부계정의 업무 어플리케이션 이름 get
			if (iter.hasNext()) {
				NXApplicationMeta applicationMeta = (NXApplicationMeta) iter.next();
				servicename = applicationMeta.getName();
			}
			// 해당 사용자 아이디를 가진 사용자에게 외부계정을 추가합니다
			user.addUserAccount(userid, servicename, accountName,
					accountpasswd);

			System.out.println("사용자아이디가 " + userid
					+ "인 사용자에게 성공적으로 " + servicename
					+ " 의 어플리케이션에 외부계정을 추가했습니다.");
		} catch (APIException e) {
			System.err.println("사용자아이디가 " + userid
					+ "의 사용자에게 " + servicename
					+ "의 어플리케이션에 외부계정을 추가하는데 실패했습니다.");
			errorAnalyzed(e, user);
		}
	}

	/**
	 * 사용자의 외부계정을 다 가져오는 테스트
	 */
	public static void getUserAccounts() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);
		try {
			// 사용자 아이디를 가진 사용자의 외부계정 전부를 가져옵니다
			NXAccountSet accountSet = user.getUserAccountSet(userid);
			// Prints each account through its toString; with no accounts, only the success line
			// appears.
			Iterator iter = accountSet.iterator();
			while (iter.hasNext()) {
				NXAccount account = (NXAccount) iter.next();
				System.out.println(account.toString());
			}
			System.out.println("성공적으로 사용자아이디가 " + userid
					+ "인 사용자의 외부계정 전부를 가져왔습니다.");
		} catch (APIException e) {
			System.err.println("사용자아이디가 " + userid
					+ "인 사용자의 외부계정 전부를 가져오는데 실패 했습니다.");
			errorAnalyzed(e, user);
		}
	}

	/**
	 * 사용자의 외부계정 중 한서비스의 계정을 가져오는 테스트
	 */
	public static void getUserAccount() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);
		// 테스트하기 위한 어플리케이션 이름을 설정해야 실행된다.
		if (servicename == null) {
			System.err.println("어플리케이션이 존재하지 않습니다.");
			System.err.println("외부 계정 가져오기 테스트를 실행하지 않습니다.");
			return;
		}
		try {
			// 해당 사용자 아이디를 가진 사용자의 어플리케이션의 외부계정을 가져옵니다.
			NXAccount account = user.getUserAccount(userid, servicename);
			System.out.println(account.toString());
			System.out.println("성공적으로 사용자아이디가 " + userid
					+ "인 사용자의 " + servicename + "어플리케이션의 외부계정을 가져왔습니다.");
		} catch (APIException e) {
			System.err.println("사용자아이디가 " + userid
					+ "인 사용자의 " + servicename + "어플리케이션의 외부계정을 가져오는데 실패했습니다.");
			errorAnalyzed(e, user);
		}
	}

	/**
	 * 사용자의 외부계정을 변경하는 테스트
	 */
	public static void updateUserAccount() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);
		try {
			// 해당 사용자 아이디를 가진 사용자의 외부계정 전부를 가져옵니다
			NXAccountSet accountSet = user.getUserAccountSet(userid);
			Iterator iter = accountSet.iterator();
			// 외부 계정들 중 하나를 변경한다.
			// 업데이트할 사용자 계정을 지정한다.
			if (iter.hasNext()) {
				NXAccount account = (NXAccount) iter.next();
				System.out.println("userAccount = " + account.toString());
				servicename = account.getServiceName();
				if (servicename == null) {
					System.err.println("어플리케이션이 존재하지 않습니다.");
					System.err.println("외부 계정 변경 테스트를 실행하지 않습니다.");
					return;
				}
				String accountname = account.getAccountName();
				// Keeps the existing account name and sets only a new fixed password.
				user.updateUserAccount(userid, servicename, accountname,
						"uuurrr");
			}
			System.out.println("사용자아이디가 " + userid
					+ "인 사용자의 외부계정을 성공적으로 변경하였습니다.");
		} catch (APIException e) {
			System.err.println("사용자아이디가 " + userid
					+ "인 사용자의 외부계정을 변경하는데 실패했습니다.");
			errorAnalyzed(e, user);
		}
	}

	/**
	 * 사용자의 어플리케이션 외부계정을 삭제하는 테스트
	 */
	public static void removeUserAccount() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);
		// 테스트하기 위한 어플리케이션 이름을 설정해야 실행된다.
		if (servicename == null) {
			System.err.println("어플리케이션이 존재하지 않습니다.");
			System.err.println("외부 계정 삭제 테스트를 실행하지 않습니다.");
			return;
		}
		try {
			// 해당 사용자 아이디를 가진 사용자의 어플리케이션 외부계정을 삭제합니다.
			user.removeUserAccount(userid, servicename);
			System.out.println("사용자아이디가 " + userid + "인 사용자에게서 "
					+ servicename + "어플리케이션의 외부계정을 성공적으로 삭제하였습니다.");
			// Cleared only on success, so later steps treat the account as gone; after a failure
			// the name stays set.
			servicename = null;
		} catch (APIException e) {
			System.err.println("사용자아이디가 " + userid + "인 사용자에게서 "
					+ servicename + "어플리케이션의 외부계정을 삭제하는데 실패하였습니다.");
			errorAnalyzed(e, user);
		}
	}

	/**
	 * 사용자를 삭제하는 테스트
	 */
	public static void removeUser() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);
		try {
			// 사용자 아이디를 가진 사용자를 삭제한다.
			user.removeUser(userid);
			System.out.println(userid + "사용자계정을 성공적으로 삭제하였습니다.");
		} catch (APIException e) {
			System.err.println(userid + "사용자계정을 삭제하는데 실패했습니다.");
			errorAnalyzed(e, user);
		}
	}

	/**
	 * 사용자의 속성을 가져오는 테스트
	 */
	public static void getUserAttributeValue() throws IOException {
		
		// 사용자의 특정 속성을 얻어오기 위해서는 우선 사용자 아이디를 입력해야 합니다.
		System.out.print("속성값을 가져오는 테스트를 위한 사용자 아이디를 입력하세요 : ");
		// Input that is empty or only whitespace is rejected. This local userid hides the static
		// field, so this step can query a different user from the other steps.
		String userid = br.readLine().trim();
		
		if(userid == null || userid.length() == 0) {
			System.err.println("잘못된 입력입니다.");
			return;
		}

		// 사용자의 특정 속성의 디스크립션을 입력해야 합니다.
		System.out.print("속성의 디스크립션을 입력하세요 : ");
		String attrDescription = br.readLine().trim();
		
		if(attrDescription  == null || attrDescription.length() == 0) {
			System.err.println("잘못된 입력입니다.");
			return;
		}

		// 아이디로 사용자를 알아오기 위한 NXContext를 생성합니다.
		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);
		try {
			// 사용자의 속성값을 가져옵니다.
			Vector ret = user.getUserAttributes(userid, attrDescription);

			System.err.println("getUserAttributeValue = " + ret);
			int n = ret.size();
			// For each value, looks up its path by its ID under the same description in the user's
			// attribute type set, then prints the path to standard error.
			for (int i = 0; i < n; i++) {
				NXAttributeTypeSet attrSet = user.getAttributes();
				
				NXAttributeValue value = (NXAttributeValue) ret.get(i);
				Vector path = attrSet.getAttributeValuePath(attrDescription, value.getID());
				System.err.println("속성값 " + value + "의 path = " + path);
			}
		} catch (APIException e) {
			// Unlike the other steps, no failure line is printed before the analysis.
			errorAnalyzed(e, user);
		}
	}

	/**
	 * API Exception 분석
	 * 
	 * @param e
	 *            APIException
	 * 
	 * @param user
	 *            NXUser
	 */
	private static void errorAnalyzed(APIException e, NXUser user) {

		// Code 9007 is the only case where more detail is asked of the server, using the
		// exception's nonce for both the error code and its description. Any other code prints
		// just the code and the exception message.
		int code = e.getCode();
		if (code == 9007) {

			System.err.println("분석 가능한 에러입니다. ["
					+ user.getErrorCode(e.getNonce()) + "]");
			System.err.println("Description : "
					+ user.getErrorDescription(e.getNonce()));
		} else {
			System.err.println("분석 가능한 에러가 아닙니다.[" + code + "]");
			System.err.println(e.getMessage());
		}
	}
}
