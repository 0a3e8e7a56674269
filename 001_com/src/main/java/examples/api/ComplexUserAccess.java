/*
 * Runs an interactive console walk-through of user management calls against a remote service. It
 * reads the host, port and a test user id from standard input. Then main calls each step once in a
 * fixed order, from creating the user, through accounts, attributes and extension fields, to
 * deleting it. Every step builds its own NXContext and NXUser from the shared serverurl, catches
 * APIException itself and passes it to errorAnalyzed, so a failed step prints a message and the
 * run moves on. Steps share state only through the static fields, and later steps read more
 * answers from the same stdin reader, so console input must be typed in the order main calls them.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * All members are static, so the fields below act as one shared session for a single run of main.
 */
public class ComplexUserAccess
{
    /**
     * Test user id typed in init. Every step uses it except getUserAttributeValue, which declares
     * a local userid that hides this field.
     */
    private static String userid;
    /**
     * Base URL built once in init and given to a new NXContext in every step. It is null until
     * init runs, which is why main calls init first.
     */
    private static String serverurl;
    /**
     * Application name shared by the account steps. addUserAccount sets it from the first
     * application meta, and updateUserAccount replaces it with the first account's service name.
     * removeUserAccount sets it back to null after a successful delete, and getUserAccount and
     * removeUserAccount skip their work while it is null.
     */
    private static String servicename;

    /**
     * One reader over stdin shared by init and every prompting step. A buffered reader can read
     * ahead past the current line, so a second reader over System.in could take answers meant for
     * this one.
     */
    private static BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

    /**
     * IOException from console reads is declared and propagates out of main, while APIException is
     * caught inside each step. A failed step therefore never stops the sequence.
     */
    public static void main(String[] args) throws IOException
    {
        init();
        // importUser must come before changePassword, because the old password passed there is the
        // one set at import.
        importUser();
        checkToExist();
        changePassword();
        getUserInfo();
        updateUserInfo();
        addUserAccount();
        updateUserAccount();
        getUserAccounts();
        getUserAccount();
        // removeUserAccount clears servicename on success, so any account step placed after it
        // would find servicename null and skip.
        removeUserAccount();
        getUserAttributeValue();
        setAttribute();
        addAttribute();
        removeAttribute();
        addUserExternalFieldValue();
        getUserExternalField();
        changeOldUserExternalFieldValue();
        changeUserExternalFieldValue();
        removeUserExternalFieldValue();
        removeOldUserExternalFieldValue();
        // Runs last because every earlier step needs the test user to exist.
        removeUser();
    }

    /**
     * Prompts for host, port and test user id. A blank host or port answer falls back to the
     * bracketed default, so two empty lines give the default host and port. serverurl then becomes
     * scheme, host, colon, port and a trailing slash. The user id is stored as typed, with no
     * trimming or check.
     */
    public static void init() throws IOException
    {
        System.out.println();
        System.out.print("호스트 네임을 입력하세요[localhost] : ");
        String serverURL = br.readLine();
        if (serverURL.length() == 0) serverURL = "localhost";
        System.out.print("port 번호를 입력하세요[5480] : ");
        String port = br.readLine();
        if (port.length() == 0) port = "5480";
        serverurl = "http://" + serverURL + ":" +port+"/";
        System.out.print("Test에 사용할 사용자 아이디를 입력하세요. : ");
        userid = br.readLine();

    }

    /**
     * Creates the test user with fixed profile values plus every extension field the metadata
     * marks as required. Each required field is filled with a dummy value chosen by the field's
     * type name.
     */
    public static void importUser()
    {
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);

        try
        {
            NXExternalFieldMetaSet nfms = NXMetaInfo.getExternalFieldMetaSet(context);
            // The required fields come back as a set of NXExternalField objects. The loop below
            // writes values into these same objects, and the filled set is then passed whole to
            // importUser.
            NXExternalFieldSet externalFieldSet = nfms.getMustFields();

            String enable = "T";
            String name = "mokona";
            String email = "testuser@company.example";
            String passwd = "pwd";

            // Dates are sent as a formatted year-month-day string, not as a Date object.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            // 필수 확장필드마다 타입에 맞는 테스트 값을 채운다.
            Iterator iter = externalFieldSet.iterator();
            while (iter.hasNext())
            {
                NXExternalField externalField = (NXExternalField) iter.next();
                String columnname = externalField.getName();
                String type = nfms.getType(columnname);
                // A type name other than the three checked below leaves value null, and that null
                // is still set on the field.
                Object value = null;
                if (type.equals("String"))
                {
                    value = "String";
                }
                else if (type.equals("Date"))
                {
                    value = format.format(new Date());
                }
                else if (type.equals("Integer"))
                {
                    value = new Integer(1);
                }
                externalField.setValue(value);
            }

            // Passes the enable flag, profile values and password fixed above. changePassword
            // later passes that same password as the old one.
            user.importUser(userid, enable, name, email, passwd, externalFieldSet);
            System.out.println("사용자아이디가 " + userid + "인 사용자를 성공적으로 추가 했습니다");
        }
        catch (APIException e)
        {
            System.out.println("사용자아이디가 " + userid + "인 사용자를 추가하는데 실패 했습니다. ");
            errorAnalyzed(e, user);
        }
    }

    /**
     * Changes the test user's password. The old password given here is the one importUser set, so
     * this step depends on importUser having run first.
     */
    public static void changePassword()
    {
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);

        try
        {
            user.changePassword(userid, "pwd", "password");
            System.out.println("사용자아이디가 " + userid + "인 사용자의 패스워드를 변경하는데 성공했습니다. ");
        }
        catch (APIException e)
        {
            System.out.println("사용자아이디가 " + userid + "인 사용자의 패스워드를 변경하는데 실패했습니다. ");
            errorAnalyzed(e, user);
            // errorAnalyzed already prints the stack trace, so on failure the trace appears twice.
            e.printStackTrace();
        }
    }

    /**
     * Only a true result prints a message, and false returns silently. An APIException is reported
     * with the same text as a failed profile fetch.
     */
    public static void checkToExist()
    {
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);

        try
        {
            boolean result = user.checkToExist(userid);
            if (result)
                System.out.println("사용자아이디가 " + userid + "인 사용자는 존재합니다");
        }
        catch (APIException e)
        {
            System.out.println("사용자아이디가 " + userid + "인 사용자정보를 가져오는데 실패했습니다.");
            errorAnalyzed(e, user);
        }
    }
    /**
     * Fetches the profile for userid and prints it. The string concatenation uses NXUserInfo's
     * toString.
     */
    public static void getUserInfo()
    {
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        try
        {
            NXUserInfo userInfo = user.getUserInfo(userid);
            System.out.println("사용자아이디가 " + userid + "인 사용자정보를 성공적으로 가져왔습니다. ");
            System.out.println("getUserInfo = " + userInfo);
        }
        catch (APIException e)
        {
            System.out.println("사용자아이디가 " + userid + "인 사용자정보를 가져오는데 실패했습니다.");
            errorAnalyzed(e, user);
        }
    }


    public static void updateUserInfo()
    {
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);

        try
        {
            // Reads the current profile first so that name and email are passed back unchanged.
            // Only the enable flag and the password are replaced with fixed values.
            NXUserInfo userInfo = user.getUserInfo(userid);
            user.updateUser(userid, "T", userInfo.getName(), userInfo.getEmail(), "aaaa1111");
            System.out.println("사용자아이디가 " + userid + "인 사용자정보를 성공적으로 변경했습니다.");

        }
        catch (APIException e)
        {
            System.out.println("사용자아이디가 " + userid + "인 사용자정보를 변경하는데 실패했습니다.");
            // The trace is printed here and again inside errorAnalyzed.
            e.printStackTrace();
            errorAnalyzed(e, user);
        }
    }

    /**
     * Picks an application name into servicename, then adds an account with a fixed name and
     * password for userid in that application.
     */
    public static void addUserAccount()
    {
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        String accountName = "mokona";
        String accountpasswd = "molla";

        try
        {
            Iterator iter = NXMetaInfo.getApplicationMetaSet(context).iterator();
            // Only the first application in the set is used. With an empty set, servicename keeps
            // its prior value, which is null on the first call from main.
            if (iter.hasNext())
            {
                NXApplicationMeta applicationMeta = (NXApplicationMeta) iter.next();
                servicename = applicationMeta.getName();
            }
            user.addUserAccount(userid, servicename, accountName, accountpasswd);

            System.out.println("사용자아이디가 " + userid + "인 사용자에게 성공적으로 " + servicename + " 의 어플리케이션에 외부계정을 추가했습니다.");
        }
        catch (APIException e)
        {
            System.out.println(
                "사용자아이디가 " + userid + "의 사용자에게 " + servicename + "의 어플리케이션에 외부계정을 추가하는데 실패했습니다.");
            errorAnalyzed(e, user);
        }
    }

    /**
     * Lists every account of userid by printing each NXAccount's toString. An empty set prints
     * only the success line.
     */
    public static void getUserAccounts()
    {
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        try
        {
            NXAccountSet accountSet = user.getUserAccountSet(userid);
            Iterator iter = accountSet.iterator();
            while (iter.hasNext())
            {
                NXAccount account = (NXAccount) iter.next();
                System.out.println (account.toString());
            }

            System.out.println("성공적으로 " + "사용자아이디가 " + userid + "인 사용자의 외부계정 전부를 가져왔습니다.");
        }
        catch (APIException e)
        {
            System.out.println("사용자아이디가 " + userid + "인 사용자의 외부계정 전부를 가져오는데 실패 했습니다.");
            errorAnalyzed(e, user);
        }
    }

    public static void getUserAccount()
    {
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        // Skips the lookup when no application name has been set, instead of calling
        // getUserAccount with a null name.
        if (servicename == null)
        {
            System.out.println("어플리케이션이 존재하지 않습니다.");
            System.out.println("외부 계정 가져오기 테스트를 실행하지 않습니다.");
            return;
        }
        try
        {
            NXAccount account = user.getUserAccount(userid, servicename);
            System.out.println (account.toString());
            System.out.println(
                "성공적으로 " + "사용자아이디가 " + userid + "인 사용자의 " + servicename + "어플리케이션의 외부계정을 가져왔습니다.");
        }
        catch (APIException e)
        {
            System.out.println("사용자아이디가 " + userid + "인 사용자의 " + servicename + "어플리케이션의 외부계정을 가져오는데 실패했습니다.");
            
            errorAnalyzed(e, user);
        }
    }

    /**
     * Reads the user's account set but uses only the first account. It copies that account's
     * service name into the shared servicename field, then changes the account's password while
     * keeping its account name.
     */
    public static void updateUserAccount()
    {
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        try
        {
            NXAccountSet accountSet = user.getUserAccountSet(userid);
            Iterator iter = accountSet.iterator();
            if (iter.hasNext())
            {
                NXAccount account = (NXAccount) iter.next();
                System.out.println("userAccount = " + account.toString());
                servicename = account.getServiceName();
                // A null service name returns before the update and leaves servicename null. This
                // also makes the later getUserAccount and removeUserAccount steps skip.
                if (servicename == null)
                {
                    System.out.println("어플리케이션이 존재하지 않습니다.");
                    System.out.println("외부 계정 변경 테스트를 실행하지 않습니다.");
                    return;
                }

                String accountname = account.getAccountName();
                user.updateUserAccount(userid, servicename, accountname, "uuurrr");
            }

            // Also reached when the set is empty. In that case nothing was updated, but the
            // success line still prints.
            System.out.println("사용자아이디가 " + userid + "인 사용자의 외부계정을 성공적으로 변경하였습니다.");
        }
        catch (APIException e)
        {
            System.out.println("사용자아이디가 " + userid + "인 사용자의 외부계정을 변경하는데 실패했습니다.");
            errorAnalyzed(e, user);
        }
    }

    /**
     * Deletes the account of userid in the application named by servicename. It returns early when
     * no name is set.
     */
    public static void removeUserAccount()
    {
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        if (servicename == null)
        {
            System.out.println("어플리케이션이 존재하지 않습니다.");
            System.out.println("외부 계정 삭제 테스트를 실행하지 않습니다.");
            return;
        }

        try
        {
            user.removeUserAccount(userid, servicename);
            System.out.println("사용자아이디가 " + userid + "인 사용자에게서 " + servicename + "어플리케이션의 외부계정을 성공적으로 삭제하였습니다.");
            // Cleared only after a successful delete, so a failed delete keeps the name in
            // servicename.
            servicename = null;
        }
        catch (APIException e)
        {
            System.out.println("사용자아이디가 " + userid + "인 사용자에게서 " + servicename + "어플리케이션의 외부계정을 삭제하는데 실패하였습니다.");
            errorAnalyzed(e, user);
        }
    }

    /**
     * Deletes the test user. A failure is reported through errorAnalyzed like every other step.
     */
    public static void removeUser()
    {
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);

        try
        {
            user.removeUser(userid);
            System.out.println(userid + "사용자계정을 성공적으로 삭제하였습니다.");
        }
        catch (APIException e)
        {
            System.out.println(userid + "사용자계정을 삭제하는데 실패했습니다.");
            errorAnalyzed(e, user);
        }
    }

    /**
     * Asks for a user id and an attribute description, then fetches that user's values for the
     * description. For each value it prints the value's path, taken from the attribute type set
     * returned by getAttributes and the value's ID.
     */
    public static void getUserAttributeValue() throws IOException
    {
        System.out.print("속성값을 가져오는 테스트를 위한 사용자 아이디를 입력하세요 : ");
        // This local userid hides the static field, so this step can query a different user from
        // the rest of the run. The messages below also show this local id.
        String userid = br.readLine().trim();
        
        // Blank input after trimming returns before any NXContext is built.
        if (userid == null || userid.length() == 0) {
        	System.out.println("잘못된 입력입니다.");
            return;
        }
        
        
        System.out.print("속성의 디스크립션을 입력하세요 : ");
        String attrDescription = br.readLine().trim();
        
        if (attrDescription == null || attrDescription.length() == 0) {
        	System.out.println("잘못된 입력입니다.");
            return;
        }
        
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);

        try
        {
            Vector ret = user.getUserAttributes(userid, attrDescription);
            System.out.println("getUserAttributeValue = " + ret);
            int n = ret.size();
            for (int i = 0 ; i < n ; i++) {
                // Each value's path is looked up by the typed description and the value's ID. With
                // an empty result Vector, n is 0 and the loop body never runs.
                NXAttributeTypeSet attrSet = user.getAttributes();
                NXAttributeValue value = (NXAttributeValue)ret.get(i);
                Vector path = attrSet.getAttributeValuePath(attrDescription, value.getID());
                System.out.println("속성값 " + value + "의 path = " + path);
            }

            System.out.println("사용자아이디가 " + userid + "인 사용자의 속성값을 가져오는데 성공 했습니다");
        }
        catch (APIException e)
        {
            System.out.println("사용자아이디가 " + userid + "인 사용자의 속성값을 가져오는데 실패 했습니다");
            errorAnalyzed(e, user);
        }
        catch (IllegalArgumentException ie) {
        	System.out.println(ie.getMessage());
        }
    }

    /**
     * Assigns an attribute value to userid. The value is named by a slash-separated description
     * path typed at the console, which is split into a list of segments.
     */
    public static void setAttribute() throws IOException
    {
        System.out.println("속성값을 사용자에게 할당하는 테스트를 시작합니다.");
        System.out.print("속성의 디스크립션을 입력하세요 : ");
        String attrType = br.readLine().trim();
        
        if (attrType == null || attrType.length() == 0) {
        	System.out.println("잘못된 입력입니다.");
            return;
        }
                
        
        System.out.println("할당하려고 하는 속성값의 디스크립션의 패스를 입력하세요");
        System.out.println("예) /company/EAM사업부/개발팀/");
        System.out.println("디스크립션 패스 : ");
        String path = br.readLine().trim();

        // StringTokenizer skips empty tokens, so leading, trailing and doubled slashes vanish. A
        // typed path of slash x slash y slash gives the list [x, y], and a path of only slashes
        // gives an empty list.
        StringTokenizer st = new StringTokenizer(path, "/");
        List pathList = new ArrayList();
        while (st.hasMoreElements())
        {
            String token = st.nextToken();
            pathList.add(token);
        }

        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        
        // An empty segment list is rejected here, before any API call. The NXContext and NXUser
        // built just above are simply dropped.
        if (pathList.size() == 0) {
        	System.out.println("올바른 디스크립션 패스가 아닙니다. : " + path);
            return;
        }
        
        try
        {
			// The segment list is passed in the order the segments were typed.
			user.setAttribute(userid, attrType, pathList);
			System.out.println(
			    "사용자아이디가 "
			        + userid
			        + "인 사용자에게 "
			        + path
			        + " 의 속성값을 할당하는데 성공 했습니다");
        }
        catch (APIException e)
        {
            System.out.println(
                "사용자아이디가 "
                    + userid
                    + "인 사용자에게 "
                    + path
                    + " 의 속성값을 할당하는데 실패 했습니다");
            errorAnalyzed(e, user);
        }
        catch (IllegalArgumentException ie) {
        	System.out.println(ie.getMessage());
        }
    }

    /**
     * Takes the same input and splits the path the same way as setAttribute, but calls
     * addAttribute instead. The prompt limits it to attributes that allow multiple values.
     */
    public static void addAttribute() throws IOException
    {
        System.out.println("속성값을 사용자에게 추가할당하는 테스트를 시작합니다.");
        System.out.println("(멀티밸류가능한 속성만 추가 해야 합니다.)");
        System.out.print("속성의 디스크립션을 입력하세요 : ");
        String attrType = br.readLine().trim();
        
        if (attrType == null || attrType.length() == 0) {
        	System.out.println("잘못된 입력입니다.");
            return;
        }
                
        
        System.out.println("할당하려고 하는 속성값의 디스크립션의 패스를 입력하세요");
        System.out.println("예) /company/EAM사업부/개발팀/");
        System.out.println("디스크립션 패스 : ");
        String path = br.readLine().trim();

        StringTokenizer st = new StringTokenizer(path, "/");
        List pathList = new ArrayList();
        while (st.hasMoreElements())
        {
            String token = st.nextToken();
            pathList.add(token);
        }

        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        
        // Same rejection as in setAttribute: a path with no non-empty segment never reaches the
        // API.
        if (pathList.size() == 0) {
        	System.out.println("올바른 디스크립션 패스가 아닙니다. : " + path);
            return;
        }

		try
		{
			user.addAttribute(userid, attrType, pathList);
			System.out.println(
				"사용자아이디가 "
					+ userid
					+ "인 사용자에게 "
					+ path
					+ " 의 속성값을 할당하는데 성공 했습니다");
		}
		catch (APIException e)
		{
			System.out.println(
				"사용자아이디가 "
					+ userid
					+ "인 사용자에게 "
					+ path
					+ " 의 속성값을 할당하는데 실패 했습니다");
			errorAnalyzed(e, user);
		}
		catch (IllegalArgumentException ie) {
			System.out.println(ie.getMessage());
		}
    }

    /**
     * Removes an attribute value from userid. The value is identified by an attribute description
     * and a description path, split the same way as in setAttribute.
     */
    public static void removeAttribute() throws IOException
    {
        System.out.println("사용자에게 속성값을 삭제하는 테스트를 시작합니다.");
        System.out.print("속성의 디스크립션을 입력하세요 : ");
        String attrType = br.readLine().trim();
        
        if (attrType == null || attrType.length() == 0) {
        	System.out.println("잘못된 입력입니다.");
            return;
        }
                
        
        System.out.println("할당하려고 하는 속성값의 디스크립션의 패스를 입력하세요");
        System.out.println("예) /company/EAM사업부/개발팀/");
        System.out.println("디스크립션 패스 : ");
        String path = br.readLine().trim();

        StringTokenizer st = new StringTokenizer(path, "/");
        List pathList = new ArrayList();
        while (st.hasMoreElements())
        {
            String token = st.nextToken();
            pathList.add(token);
        }

        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        
        // A path of only slashes or a blank line gives zero segments and ends the step here.
        if (pathList.size() == 0) {
        	System.out.println("올바른 디스크립션 패스가 아닙니다. : " + path);
            return;
        }

		try
		{
			user.removeAttribute(userid, attrType, pathList);
			System.out.println(
				"사용자아이디가 "
					+ userid
					+ "인 사용자에게 "
					+ path
					+ " 의 속성값을 삭제하는데 성공 했습니다");
		}
		catch (APIException e)
		{
			System.out.println(
				"사용자아이디가 "
					+ userid
					+ "인 사용자에게 "
					+ path
					+ " 의 속성값을 삭제하는데 실패 했습니다");
			errorAnalyzed(e, user);
		}
		catch (IllegalArgumentException ie) {
			System.out.println(ie.getMessage());
		}
    }

    /**
     * Fetches all extension fields of userid and prints them, numbered from 1.
     */
    public static void getUserExternalFieldSet()
    {
        System.out.println("사용자의 확장 필드 정보를 가져옵니다.");
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);

        NXExternalFieldSet nxefs = null;

        try
        {
            nxefs = user.getUserExternalFieldSet(userid);
            System.out.println("사용자아이디가 " + userid + "인 사용자의 확장 필드를 가져오는데 성공 했습니다");
        }
        catch (APIException e)
        {
            System.out.println("사용자아이디가 " + userid + "인 사용자의 확장 필드를 가져오는데 실패 했습니다");
            errorAnalyzed(e, user);
            // Returns on failure because nxefs would still be null and the loop below needs a set.
            return;
        }

        Iterator iter = nxefs.iterator();
        int index = 1;
        while (iter.hasNext())
        {
            NXExternalField nxef = (NXExternalField) iter.next();
            // index++ is a post-increment, so the first field prints as #1 and the next as #2.
            System.out.println("확장 필드 #" + index++ + " : " + nxef);
        }
    }

    /**
     * Fetches one extension field of userid by a name typed at the console and prints it.
     */
    public static void getUserExternalField() throws IOException
    {
        System.out.println("사용자의 확장 필드 정보를 가져옵니다.");
        System.out.println("원하시는 확장필드 이름을 입력하세요 : ");
        String externalFieldName = br.readLine().trim();

        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);

        NXExternalField nxef = null;

        try
        {
            nxef = user.getUserExternalField(userid, externalFieldName);
            System.out.println("사용자아이디가 " + userid + "인 사용자의 확장 필드를 가져오는데 성공 했습니다");
        }
        catch (APIException e)
        {
            System.out.println("사용자아이디가 " + userid + "인 사용자의 확장 필드를 가져오는데 실패 했습니다");
            errorAnalyzed(e, user);
        }
        catch (IllegalArgumentException ie) {
            System.out.println(ie.getMessage());
        }

        // Also runs after either catch, so on failure the field prints as null.
        System.out.println("확장 필드[" + externalFieldName + "] : " + nxef);
    }

    /**
     * Adds a typed value to a typed extension field of userid. Both answers are trimmed and passed
     * on without an emptiness check.
     */
    public static void addUserExternalFieldValue() throws IOException
    {
        System.out.println("확장필드 값을 사용자에게 추가할당하는 테스트를 시작합니다.");
        System.out.println("원하시는 확장필드 이름을 입력하세요 : ");
        String externalFieldName = br.readLine().trim();
        System.out.println("확장필드의 값을 입력하세요 : ");
        String fieldvalue = br.readLine().trim();

        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);

        try
        {
            user.addUserExternalFieldValue(userid, externalFieldName, fieldvalue);
            System.out.println(
                "사용자아이디가 "
                    + userid
                    + "인 사용자의 확장 필드 "
                    + externalFieldName
                    + " 의 값 "
                    + fieldvalue
                    + "를 추가 하는데 성공 했습니다");
        }
        catch (APIException e)
        {
            System.out.println(
                "사용자아이디가 "
                    + userid
                    + "인 사용자의 확장 필드 "
                    + externalFieldName
                    + " 의 값 "
                    + fieldvalue
                    + "를 추가 하는데 실패 했습니다");
            errorAnalyzed(e, user);
        }
        catch (IllegalArgumentException ie) {
            System.out.println(ie.getMessage());
        }
    }

    /**
     * Removes the extension field value of userid by field name alone.
     * removeOldUserExternalFieldValue, by contrast, also names the value.
     */
    public static void removeUserExternalFieldValue() throws IOException
    {
        System.out.println("removeUserExternalFieldValue LDAP? [YES] : ");
        String next = br.readLine().trim();
        // A blank answer or exactly YES skips the step, and any other answer, such as NO, runs it.
        // The match is case-sensitive, so a lowercase yes also runs it.
        if (next.length() == 0 || next.equals("YES")) return;

        System.out.println("확장필드값을 사용자에게서 삭제하는 테스트를 시작합니다");
        System.out.println("확장필드명을 입력하세요 : ");
        String externalFieldName = br.readLine().trim();
        
        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        
        try
        {
            user.removeUserExternalFieldValue(userid, externalFieldName);
            System.out.println(
                "사용자아이디가 "
                    + userid
                    + "인 사용자에게 "
                    + externalFieldName
                    + " 의 확장필드값을 삭제하는데 성공 했습니다");
        }
        catch (APIException e)
        {
            System.out.println(
                "사용자아이디가 "
                    + userid
                    + "인 사용자에게 "
                    + externalFieldName
                    + " 의 확장필드값을 삭제하는데 실패 했습니다");
            errorAnalyzed(e, user);
        }
        catch (IllegalArgumentException ie) {
            System.out.println(ie.getMessage());
        }
    }

    /**
     * Removes one named value from an extension field of userid, using the three-argument overload
     * of removeUserExternalFieldValue. This step has no skip prompt.
     */
    public static void removeOldUserExternalFieldValue() throws IOException
    {
        System.out.println("확장필드값을 사용자에게서 삭제하는 테스트를 시작합니다");
        System.out.println("확장필드명을 입력하세요 : ");
        String externalFieldName = br.readLine().trim();
        System.out.println("확장필드의 값을 입력하세요 : ");
        String fieldvalue = br.readLine().trim();

        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        try
        {
            user.removeUserExternalFieldValue(userid, externalFieldName, fieldvalue);
            System.out.println(
                "사용자아이디가 "
                    + userid
                    + "인 사용자에게 "
                    + externalFieldName
                    + " 의 확장필드값 "
                    + fieldvalue
                    + " 을 삭제하는데 성공 했습니다");
        }
        catch (APIException e)
        {
            System.out.println(
                "사용자아이디가 "
                    + userid
                    + "인 사용자에게 "
                    + externalFieldName
                    + " 의 확장필드값 "
                    + fieldvalue
                    + " 을 삭제하는데 실패 했습니다");
            errorAnalyzed(e, user);
        }
        catch (IllegalArgumentException ie) {
            System.out.println(ie.getMessage());
        }
    }

    /**
     * Sets an extension field of userid to a typed value, using the three-argument overload, which
     * takes no old value.
     */
    public static void changeUserExternalFieldValue() throws IOException
    {
        System.out.println("changeUserExternalFieldValue LDAP? [YES] : ");
        String next = br.readLine().trim();
        // Same rule as the remove step: a blank answer or exact YES returns before any further
        // prompt is read. This changes how many input lines the run consumes.
        if (next.length() == 0 || next.equals("YES")) return;

        System.out.println("확장필드값을 사용자에게서 변경하는 테스트를 시작합니다");
        System.out.println("변경할 확장필드명을 입력하세요 : ");
        String externalFieldName = br.readLine().trim();
        System.out.println("확장필드값을 입력하세요 : ");
        String fieldvalue = br.readLine().trim();

        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        try
        {
            user.changeUserExternalFieldValue(userid, externalFieldName, fieldvalue);
            System.out.println(
                "사용자아이디가 "
                    + userid
                    + "인 사용자에게 "
                    + externalFieldName
                    + " 의 확장필드값을 "
                    + fieldvalue
                    + " 로 변경하는데 성공 했습니다");
        }
        catch (APIException e)
        {
            System.out.println(
                "사용자아이디가 "
                    + userid
                    + "인 사용자에게 "
                    + externalFieldName
                    + " 의 확장필드값을 "
                    + fieldvalue
                    + " 로 변경하는데 실패 했습니다");
            errorAnalyzed(e, user);
        }
        catch (IllegalArgumentException ie) {
            System.out.println(ie.getMessage());
        }

    }
    
    /**
     * Replaces a given old value of an extension field with a new one, using the four-argument
     * overload. Because main runs it before changeUserExternalFieldValue, the console asks for
     * name, old value and new value before the next step's skip prompt.
     */
    public static void changeOldUserExternalFieldValue() throws IOException
    {
        System.out.println("확장필드값을 사용자에게서 변경하는 테스트를 시작합니다");
        System.out.println("변경할 확장필드명을 입력하세요 : ");
        String externalFieldName = br.readLine().trim();
        System.out.println("이전 확장필드값을 입력하세요 : ");
        String oldvalue = br.readLine().trim();
        System.out.println("새 확장필드값을 입력하세요 : ");
        String fieldvalue = br.readLine().trim();

        NXContext context = new NXContext(serverurl);
        NXUser user = new NXUser(context);
        try
        {
            user.changeUserExternalFieldValue(userid, externalFieldName, oldvalue, fieldvalue);
            System.out.println(
                "사용자아이디가 "
                    + userid
                    + "인 사용자에게 "
                    + externalFieldName
                    + " 의 확장필드값 "
                    + oldvalue
                    + " 을 "
                    + fieldvalue
                    + " 로 변경하는데 성공 했습니다");
        }
        catch (APIException e)
        {
            System.out.println(
                "사용자아이디가 "
                    + userid
                    + "인 사용자에게 "
                    + externalFieldName
                    + " 의 확장필드값 "
                    + oldvalue
                    + " 을 "
                    + fieldvalue
                    + " 로 변경하는데 실패 했습니다");
            errorAnalyzed(e, user);
        }
        catch (IllegalArgumentException ie) {
            System.out.println(ie.getMessage());
        }

    }

    /**
     * Prints a diagnosis for a failed call. Code 9007 leads to a lookup through the same NXUser
     * using the exception's nonce, and any other code prints the code and the message. Both paths
     * end with the stack trace.
     */
    private static void errorAnalyzed(APIException e, NXUser user)
    {
        int code = e.getCode();
        // 9007 코드는 nonce로 서버에서 상세 에러 정보를 조회할 수 있다.
        if (code == 9007)
        {
            // The nonce is passed twice: once to get the error code and once to get the
            // description.
            System.out.println(
                "분석 가능한 에러입니다. [" + user.getErrorCode(e.getNonce()) + "]");
            System.out.println("Description : " + user.getErrorDescription(e.getNonce()));
        }
        else
        {
            System.out.println("분석 가능한 에러가 아닙니다.[" + code + "]");
            System.out.println(e.getMessage());
        }

        // Printed on every path, so callers that print the trace themselves show it twice.
        e.printStackTrace();
    }
}
