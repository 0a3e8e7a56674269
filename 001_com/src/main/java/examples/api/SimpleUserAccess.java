/*
 * Interactive console driver that walks one test user through the user-management API against a
 * server chosen at startup. `init` reads host, port and a user id into static fields, then `main`
 * runs fixed steps: import, read and update the user, then add, update, list, read and remove an
 * external account, remove the user, and finally query attribute values. Each step builds its own
 * `NXContext` and `NXUser` from `serverurl`. Each step catches its own `APIException` and passes
 * it to `errorAnalyzed`, so one failing step does not stop the later ones.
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

public class SimpleUserAccess {
	/**
	 * Set only by `init`; every step builds its `NXContext` from it, so `init` must run before any
	 * other step.
	 */
	private static String serverurl;
	private static String userid;
	/**
	 * Shared application name for the account steps: `addUserAccount` sets it, `updateUserAccount`
	 * overwrites it and `removeUserAccount` clears it after a successful delete.
	 */
	private static String servicename;

	/**
	 * One reader over `System.in`, shared by `init` and `getUserAttributeValue`, so both read
	 * lines from the same buffer.
	 */
	private static BufferedReader br =
			new BufferedReader(new InputStreamReader(System.in));

	/**
	 * The order is needed because later steps rely on earlier ones: the account steps need the
	 * imported user, and `getUserAccount`/`removeUserAccount` need `servicename`. An `IOException`
	 * from reading input is not caught and ends the run.
	 */
	public static void main(String args[]) throws IOException {

		// 서버 주소와 테스트에 사용할 사용자 아이디를 입력받는다.
	    init();

		// 새로운 사용자를 추가한다.
	    importUser();
	    
		// 사용자 정보를 가져온다.
		getUserInfo();
			
		// 사용자 정보를 수정한다.
		updateUserInfo();

		// 사용자에게 외부계정을 추가한다.
		addUserAccount();

		// 사용자의 외부계정을 수정한다.
		updateUserAccount();

		// 사용자의 외부 계정 list를 읽어온다.
		getUserAccounts();

		// 사용자의 1개의 외부 계정을 읽어온다.
		getUserAccount();

		// 사용자의 외부 계정을 삭제한다.
		removeUserAccount();

		// 사용자를 삭제한다.
		removeUser();

		// 사용자의 attribute 값을 가져오는 Method를 테스트 한다.
		getUserAttributeValue();
	}

	public static void init() throws IOException {

		System.out.println();
		System.out.print("호스트 네임을 입력하세요[localhost] : ");
		String serverURL = br.readLine();
		// An empty line selects the default shown in brackets; the port below works the same way.
		if (serverURL.length() == 0) {
			serverURL = "localhost";
		}

		System.out.print("port 번호를 입력하세요[5480] : ");
		String port = br.readLine();
		if (port.length() == 0) {
			port = "5480";
		}

		serverurl = "http://"+serverURL+":"+port+"/";

		System.out.print("Test에 사용할 사용자 아이디를 입력하세요. : ");
		userid = br.readLine();
	}

	public static void importUser() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);

		try {
		    /** 사용자의 필드 정보를 신청서 양식에 따라 추가 가능하다. */
		    NXExternalFieldMetaSet nfms = NXMetaInfo.getExternalFieldMetaSet(context);

		    /** 신청서에서 필수로 설정한 필드 정보를 추가한다. */
		    NXExternalFieldSet externalFieldSet = nfms.getMustFields();

			String enable = "T";
			String name = "testuser";
			String email = "testuser@mail.example";
			String passwd = "pwd";
			String salt = "";

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

			// Each required field gets a placeholder chosen by its declared type: "String" gets
			// the literal "String", "Date" gets today formatted as yyyy-MM-dd, "Integer" gets 1,
			// and any other type is set to null.
			Iterator iter = externalFieldSet.iterator();
			while (iter.hasNext()) {
				NXExternalField externalField = (NXExternalField)iter.next();
				String columnname = externalField.getName();
				String type = nfms.getType(columnname);

				Object value = null;
				if (type.equals("String")) {
					value = "String";
				}
				else if (type.equals("Date")) {
					value = format.format(new Date());
				}
				else if (type.equals("Integer")) {
					value = new Integer(1);
				}

				externalField.setValue(value);
			}

			/** 입력받은 사용자 아이디로 사용자를 추가한다. */
			user.importUser(userid, enable, name, email, passwd, salt, externalFieldSet);
			// Reached only if `importUser` returns without throwing.
			System.out.println("사용자아이디가 "+userid+"인 사용자를 성공적으로 추가 했습니다");
		} catch (APIException e) {
			System.err.println("사용자아이디가 "+userid+"인 사용자를 추가하는데 실패 했습니다. ");
			errorAnalyzed(e, user);
		}
	}

	public static void getUserInfo() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);

		try {
			/** 입력받은 사용자 아이디의 사용자 정보를 가져온다. */
			NXUserInfo userInfo = user.getUserInfo(userid);

			System.out.println("사용자아이디가 "+userid+"인 사용자정보를 성공적으로 가져왔습니다. ");
			System.out.println("getUserInfo = " + userInfo);

		} catch (APIException e) {
			System.err.println("사용자아이디가 "+userid+"인 사용자정보를 가져오는데 실패했습니다.");
			errorAnalyzed(e, user);
		}
	}

	public static void updateUserInfo() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);

		try {
			// 사용자 정보를 가져온다.
			NXUserInfo userInfo = user.getUserInfo(userid);

		    /** useYn, name, email, passwd, salt, date */
			user.updateUser(userid, "T", userInfo.getName(), userInfo.getEmail(), "aaaa1111", "", new Date());

		    System.out.println("사용자아이디가 "+userid+"인 사용자정보를 성공적으로 변경했습니다.");
		} catch (APIException e) {
			System.err.println("사용자아이디가 "+userid+"인 사용자정보를 변경하는데 실패했습니다.");
			errorAnalyzed(e, user);
		}
	}

	public static void addUserAccount() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);

		String accountName = "testuser";
		String accountpasswd = "molla";

		try {
			/** 존재하는 응용 프로그램 리스트를 조회한다. */
			Iterator iter = NXMetaInfo.getApplicationMetaSet(context).iterator();
			if (iter.hasNext()) {
				NXApplicationMeta applicationMeta = (NXApplicationMeta)iter.next();
				servicename = applicationMeta.getName();
			}

			user.addUserAccount(userid, servicename, accountName, accountpasswd);
			System.out.println("사용자아이디가 "+userid+"인 사용자에게 성공적으로 " +servicename+" 의 어플리케이션에 외부계정을 추가했습니다.");
		} catch (APIException e) {
			System.err.println("사용자아이디가 "+userid+"의 사용자에게 "+servicename+"의 어플리케이션에 외부계정을 추가하는데 실패했습니다.");
			errorAnalyzed(e, user);
		}
	}

	public static void getUserAccounts() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);

		try {
			// Prints every external account of the user through `toString`; an empty set prints
			// only the success line.
			NXAccountSet accountSet = user.getUserAccountSet(userid);

			Iterator iter = accountSet.iterator();
			while (iter.hasNext()) {
				NXAccount account = (NXAccount)iter.next();
				System.out.println(account.toString());
			}

			System.out.println("성공적으로 사용자아이디가 "+userid+"인 사용자의 외부계정 전부를 가져왔습니다.");
		} catch (APIException e) {
			System.err.println("사용자아이디가 "+userid+"인 사용자의 외부계정 전부를 가져오는데 실패 했습니다.");
			errorAnalyzed(e, user);
		}
	}

	public static void getUserAccount() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);

		// Null here means no application was found earlier or the account was already removed, so
		// the lookup is skipped.
		if (servicename == null) {
			System.err.println("어플리케이션이 존재하지 않습니다.");
			System.err.println("외부 계정 가져오기 테스트를 실행하지 않습니다.");
			return;
		}

		try {
			NXAccount account = user.getUserAccount(userid, servicename);
			System.out.println(account.toString());
			System.out.println("성공적으로 사용자아이디가 "+userid+"인 사용자의 "+servicename+"어플리케이션의 외부계정을 가져왔습니다.");
		} catch (APIException e) {
			System.err.println("사용자아이디가 "+userid+"인 사용자의 "+servicename+"어플리케이션의 외부계정을 가져오는데 실패했습니다.");
			errorAnalyzed(e, user);
		}
	}

	public static void updateUserAccount() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);

		try {
			// Only the first account is changed, and its service name replaces `servicename`, so
			// the later get and remove steps target that account. With no accounts nothing is
			// updated, but the success line still prints.
			NXAccountSet accountSet = user.getUserAccountSet(userid);

			Iterator iter = accountSet.iterator();
			if (iter.hasNext()) {
				NXAccount account = (NXAccount)iter.next();
				System.out.println("userAccount = "+account.toString());

				servicename = account.getServiceName();
				// Returning here skips the update and the success message.
				if (servicename == null) {
					System.err.println("어플리케이션이 존재하지 않습니다.");
					System.err.println("외부 계정 변경 테스트를 실행하지 않습니다.");
					return;
				}

				String accountname = account.getAccountName();

				user.updateUserAccount(userid, servicename, accountname, "uuurrr");
			}

			System.out.println("사용자아이디가 "+userid+"인 사용자의 외부계정을 성공적으로 변경하였습니다.");
		} catch (APIException e) {
			System.err.println("사용자아이디가 "+userid+"인 사용자의 외부계정을 변경하는데 실패했습니다.");
			errorAnalyzed(e, user);
		}
	}

	public static void removeUserAccount() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);

		if (servicename == null) {
			System.err.println("어플리케이션이 존재하지 않습니다.");
			System.err.println("외부 계정 삭제 테스트를 실행하지 않습니다.");
			return;
		}

		try {
			user.removeUserAccount(userid, servicename);
			System.out.println("사용자아이디가 "+userid+"인 사용자에게서 "+servicename+"어플리케이션의 외부계정을 성공적으로 삭제하였습니다.");

			// Cleared only after a successful delete, so `getUserAccount` and `removeUserAccount`
			// later skip instead of targeting the removed account.
			servicename = null;
		} catch (APIException e) {
			System.err.println("사용자아이디가 "+userid+"인 사용자에게서 "+servicename+"어플리케이션의 외부계정을 삭제하는데 실패하였습니다.");
			errorAnalyzed(e, user);
		}
	}

	public static void removeUser() {

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);

		try {
			// Runs after the account steps, so the accounts are removed before the user itself.
			user.removeUser(userid);
			System.out.println(userid+"사용자계정을 성공적으로 삭제하였습니다.");
		} catch (APIException e) {
			System.err.println(userid+"사용자계정을 삭제하는데 실패했습니다.");
			errorAnalyzed(e, user);
		}
	}

	public static void getUserAttributeValue() throws IOException {

		System.out.print("속성값을 가져오는 테스트를 위한 사용자 아이디를 입력하세요 : ");
		// A local `userid` is read here instead of the field, since the test user was removed by
		// the previous step; input is trimmed before the emptiness check.
		String userid = br.readLine().trim();
		if (userid == null || userid.length() == 0) {
			System.err.println("잘못된 입력입니다.");
			return;
		}

		System.out.print("속성의 디스크립션을 입력하세요 : ");
		String attrDescription = br.readLine().trim();
		if (attrDescription == null || attrDescription.length() == 0) {
			System.err.println("잘못된 입력입니다.");
			return;
		}

		NXContext context = new NXContext(serverurl);
		NXUser user = new NXUser(context);

		try {
			// Each element is treated as an `NXAttributeValue` in the loop below.
			Vector ret = user.getUserAttributes(userid, attrDescription);

			// Results and paths are printed to standard error, not standard output.
			System.err.println("getUserAttributeValue = " + ret);

			int n = ret.size();
			for (int i = 0; i < n; i++) {
				/** 속성의 트리 path를 가져온다. */
				NXAttributeTypeSet attrSet = user.getAttributes();
				NXAttributeValue value = (NXAttributeValue)ret.get(i);

				Vector path = attrSet.getAttributeValuePath(attrDescription, value.getID());
				System.err.println("속성값 " + value + "의 path = " + path);
			}

		} catch (APIException e) {
			/** 일반적인 error 발생 처리 함수 */
			errorAnalyzed(e, user);
		}
	}

	/** 일반적인 error 발생 처리 함수 */
	private static void errorAnalyzed(APIException e, NXUser user) {
		// Code 9007 marks an error the server can explain: its nonce is passed back through `user`
		// to fetch the detailed code and description. Any other code prints the raw code and the
		// exception message.
		int code = e.getCode();
		if (code == 9007) {
			System.err.println("분석 가능한 에러입니다. ["+user.getErrorCode(e.getNonce())+"]");
			System.err.println("Description : "+user.getErrorDescription(e.getNonce()));
		}
		else {
			System.err.println("분석 가능한 에러가 아닙니다.["+code+"]");
			System.err.println(e.getMessage());
		}
	}
}
