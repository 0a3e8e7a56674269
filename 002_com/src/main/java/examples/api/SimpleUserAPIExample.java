/*
 * Drives an interactive console walkthrough of a user-management client. It asks for a server and
 * test parameters, then creates one test user, reads its data back, changes it and deletes it.
 * main builds the object and calls run, which calls init and then add, get, getOneByOne, change
 * and remove in that fixed order. All steps share instance fields: the NXContext and NXUserAPI
 * built once in initServer, the console reader, and the names and values typed in, which later
 * steps reuse and test for null to decide whether to skip a test. Most API calls catch
 * APIException and IllegalArgumentException, print the trace and go on to the next step.
 */
package examples.api;

import com.lordara.eam.api.NXAccount;
import com.lordara.eam.api.NXAccountSet;
import com.lordara.eam.api.NXAttributeAPI;
import com.lordara.eam.api.NXAttributePath;
import com.lordara.eam.api.NXAttributeTypeSet;
import com.lordara.eam.api.NXAttributeValue;
import com.lordara.eam.api.NXContext;
import com.lordara.eam.api.NXExternalField;
import com.lordara.eam.api.NXExternalFieldMetaAPI;
import com.lordara.eam.api.NXExternalFieldMetaSet;
import com.lordara.eam.api.NXExternalFieldSet;
import com.lordara.eam.api.NXUserAPI;
import com.lordara.eam.api.NXUserInfo;
import com.lordara.eam.base.APIException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * NXContext와 NXUserAPI를 이용한 사용자 정보 조회 및 설정
 */
public class SimpleUserAPIExample {
    /**
     * Console reader shared by every prompt. Each read takes a whole line, so the user must press
     * Enter to answer or to advance.
     */
    private BufferedReader br = new BufferedReader(new InputStreamReader(
            System.in));
    /**
     * Scratch holder for the latest answer. Each prompt overwrites it and then checks whether it
     * is blank before copying it into a field.
     */
    private String readLine = null;

    // 테스트에 필요한 정보들
    private String server = null;
    private String port = null;
    private String SERVER_URL = null;

    /**
     * Identifier of the single test user that every user API call in the class targets. It
     * defaults to "999" in initServer and can be replaced at prompt 0.3.
     */
    private String USER_ID = null;

    /**
     * These names stay null when their prompt is answered with a blank line. The later add, get,
     * change and remove steps test them for null and print a skip message instead of calling the
     * API.
     */
    private String MUST_EXTERNALFIELD_NAME = null;
    private String MAY_EXTERNALFIELD_NAME = null;

    /**
     * Holds the value typed in step 1.3 and the replacement typed in step 3.2. The replacement is
     * also the value that remove passes when it deletes the field value.
     */
    private String MAY_EXTERNALFIELD_VALUE = null;
    private String CHANGE_MAY_EXTERNALFIELD_VALUE = null;

    /**
     * Null when left blank, which makes the single-value field tests and the account tests skip.
     * The service name is used to add, read, change and remove the user's account.
     */
    private String SINGLE_EXTERNALFIELD_NAME = null;
    private String SERVICE_NAME = null;

    /**
     * Tree and partition attribute names and values are read during add. CHANGE_TREE_ATT_VALUE is
     * read during change, replaces TREE_ATT_VALUE on the server, and is the value remove later
     * deletes.
     */
    private String TREE_ATT_NAME = null;
    private String PART_ATT_NAME = null;
    private String TREE_ATT_VALUE = null;
    private String PART_ATT_VALUE = null;
    private String CHANGE_TREE_ATT_VALUE = null;

    /**
     * Both are created once in initServer, and every user call goes through userAPI. initServer
     * must therefore run before clear or any test step.
     */
    private NXContext context = null;
    private NXUserAPI userAPI = null;

    /**
     * Assigns a reader over System.in, so every prompt in the class reads the console line by
     * line.
     */
    private SimpleUserAPIExample() {
        br = new BufferedReader(new InputStreamReader(System.in));
    }

    /**
     * 테스트에 필요한 준비된 사항을 입력시킨다.
     * 
     * @throws IOException
     */
    private void init() throws IOException {
        // initServer runs first because initPreCondition calls clear, which needs the userAPI that
        // initServer creates.
        System.out.println("0. 테스트에 필요한 초기정보를 설정합니다.");
        initServer();
        initPreCondition();

    }

    private void initServer() throws IOException {
        // Defaults shown in brackets at each prompt. A blank answer keeps them.
        server = "localhost";
        port = "5480";
        USER_ID = "999";
        System.out.println();
        System.out.print("0.1. 호스트 네임을 입력하세요[" + server + "] : ");
        // The answer is trimmed, so an input of only spaces counts as blank and keeps the default
        // host.
        readLine = br.readLine().trim();
        if (readLine.length() != 0) {
            server = readLine;
        }

        System.out.print("0.2. port 번호를 입력하세요[" + port + "] : ");
        readLine = br.readLine().trim();
        if (readLine.length() != 0) {
            port = readLine;
        }

        // 접속할 server를 설정한다.

        SERVER_URL = "http://" + server + ":" + port;

        System.out.println("서버[" + SERVER_URL + "]를 사용합니다.");

        // context initialize
        context = new NXContext(SERVER_URL);
        userAPI = new NXUserAPI(context);
    }

    /**
     * 테스트에 필요한 준비된 사항을 선언한다.
     * 
     * @throws IOException
     */
    private void initPreCondition() throws IOException {
        // The user id is settled before clear runs, so the existence check and any deletion target
        // the id that the tests will use.
        System.out.print("0.3. Test에 사용할 사용자 아이디를 입력하세요[" + USER_ID + "] : ");
        readLine = br.readLine().trim();
        if (readLine.length() != 0) {
            USER_ID = readLine;
        }

        // Clears any leftover user with this id before the field names are asked for, so add
        // starts from a user that does not exist yet.
        clear();
        System.out
                .print("0.4. Test에 사용될 notnull(must)인 확장필드의 이름을 입력하세요 [없으면 엔터] (테스트는 String타입의 확장필드만 진행 합니다) : ");
        readLine = br.readLine().trim();
        if (readLine.length() != 0) {
            // Only String-typed fields are tested, as the prompt states. The name must match a
            // required field returned by getMustFields in add.
            MUST_EXTERNALFIELD_NAME = readLine;
        }

        System.out
                .print("0.5. Test에 사용될 null(may)인 확장필드의 이름을 입력하세요 [없으면 엔터] (테스트는 String타입의 확장필드만 진행 합니다) : ");
        readLine = br.readLine().trim();
        if (readLine.length() != 0) {
            MAY_EXTERNALFIELD_NAME = readLine;
        }

        System.out
                .print("0.6. Test에 사용될 SingleValue인 확장필드의 이름을 입력하세요 [없으면 엔터] (테스트는 String타입의 확장필드만 진행 합니다,  LDAP일경우만 입력해주세요) : ");
        readLine = br.readLine().trim();
        if (readLine.length() != 0) {
            // The prompt marks this as meant only for LDAP directories. Leaving it blank skips
            // steps 1.4, 2.7 and nothing else.
            SINGLE_EXTERNALFIELD_NAME = readLine;
        }

        System.out
                .print("0.7. Test에 사용될 어플리케이션의 서비스이름을 입력하세요 [없으면 엔터]  : ");
        readLine = br.readLine().trim();
        if (readLine.length() != 0) {
            // A blank answer leaves SERVICE_NAME null, which skips every account step in add, get,
            // getOneByOne, change and remove.
            SERVICE_NAME = readLine;
        }
    }

    /**
     * The order matters. add creates what get and getOneByOne read, change replaces values, and
     * remove deletes using the replaced values, so reordering the steps makes later calls target
     * data that is not there.
     */
    private void run() throws IOException {
        // 테스트에 필요한 parameter등을 parsing 한다.
        init();

        // 테스트 한다.
        add();
        get();
        getOneByOne();
        change();
        remove();
    }

    /**
     * 혹시 같은 아이디로 등록된 사용자가 있는지 확인한다.
     * 
     * @throws IOException
     */
    private void clear() throws IOException {
        try {
            // Checks whether the id is already registered on the server, so the test user can be
            // created fresh in add.
            if (userAPI.existUser(USER_ID)) {
                System.out.println("테스트에 사용할 ID[" + USER_ID + "]가 이미 존재합니다.");

                System.out.print("삭제하시겠습니까? (y/N) ");

                readLine = br.readLine().trim();
                // Only "y" or "Y" continues. Any other answer, including a blank line, ends the
                // process with exit status 0 before anything is deleted.
                if (!readLine.equalsIgnoreCase("Y")) {
                    System.out.println("테스트를 중지합니다.");
                    System.exit(0);
                }

                userAPI.removeUser(USER_ID);
            }
        } catch (APIException e) {
            // A failed check or delete is only reported, and setup goes on, so add may then try to
            // register an id that already exists.
            System.err.println("테스트에 사용하는 User를 Clear하는데 실패했습니다.");
            e.printStackTrace();
        } catch (IllegalArgumentException ie) {
            System.err.println("테스트에 사용하는 User를 Clear하는데 실패했습니다.");
            ie.printStackTrace();
        }
    }

    /**
     * 사용자 추가 등 설정을 한다.
     * 
     * @throws IOException
     */
    private void add() throws IOException {
        System.out.println("\n1. 사용자를 추가합니다.");
        String userId = USER_ID;
        // Fixed profile for the new user. enable is passed as the string "T", and externalValue is
        // used only for the required field named at prompt 0.5.
        String enable = "T";
        String name = "홍길동";
        String email = "user@mail.example";
        String encPasswd = "1111";
        String externalValue = "1979-11-07";

        // 확장필드의 Meta 정보를 가져온다.
        NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI
                .getInstance(context);

        NXExternalFieldMetaSet externalFieldMetaSet = null;
        try {
            // Reads the metadata of all extension fields from the server. getMustFields below
            // picks out the required ones.
            externalFieldMetaSet = externalFieldMetaAPI
                    .getExternalFieldMetaSet();
        } catch (APIException e) {
            System.err.println("확장필드의 Meta 정보들을 가져오는데 실패 했습니다.");
            e.printStackTrace();
        } catch (IllegalArgumentException ie) {
            System.err.println("확장필드의 Meta 정보들을 가져오는데 실패 했습니다.");
            ie.printStackTrace();
        }
        // The required fields go into addUser together with the basic profile, so mandatory fields
        // are supplied when the user is first registered.
        NXExternalFieldSet externalFieldSet = externalFieldMetaSet
                .getMustFields(); // get notnull(must) external Fields

        // 테스트에 입력받은 external field중 must type의것이 있으면 최초 기본정보를 입력할때
        // 입력한다.
        if (MUST_EXTERNALFIELD_NAME != null) {
            // Looks up the named field inside the required set and sets its value before that same
            // set is passed to addUser.
            NXExternalField externalField = externalFieldSet
                    .getExternalField(MUST_EXTERNALFIELD_NAME);

            externalField.setValue(externalValue);
        }

        System.out.println("1.1. 사용자를 추가하고 기본정보와 필수 확장필드를 입력합니다.");

        try {
            // Registers the user with id, enable flag, name, email, password and the required
            // extension fields in one call.
            userAPI
                    .addUser(userId, enable, name, email, encPasswd, externalFieldSet);
            System.out.println("성공했습니다.");

        } catch (APIException e) {
            System.err.println("사용자를 추가하는데 실패하여여 나머지 테스트를 진행 할 수 없습니다.");
            e.printStackTrace();
            // On failure the whole sequence starts again through run, beginning with the prompts
            // in init. The process exits once that nested run returns.
            run();
            System.exit(0);
        } catch (IllegalArgumentException ie) {
            System.err.println("사용자를 추가하하는데 실패하여 나머지 테스트를 진행 할 수 없습니다.");
            ie.printStackTrace();
            run();
            System.exit(0);
        }
        waitForNextStep();

        // 추가된 사용자에게 Tree타입의 Attribute를 지정한다.
        System.out.println("1.2. 사용자에게 Attribute를 할당합니다.");

        System.out.print("테스트할 트리속성을 입력합니다[ex: 부서] : ");

        // Both tree inputs are read even when the user just presses Enter. The values are stored
        // in fields for the later get, change and remove steps.
        TREE_ATT_NAME = br.readLine().trim();

        System.out.print("할당할 " + TREE_ATT_NAME
                + "의 속성값을 입력합니다[ex: /ExampleCorp/영업부/영업팀 ] : ");

        TREE_ATT_VALUE = br.readLine().trim();

        // The tree attribute is assigned only when both the name and the value are non-empty. For
        // example, a name with a blank value skips the call and prints the skip message.
        if ((TREE_ATT_NAME.length() != 0) && (TREE_ATT_VALUE.length() != 0)) {
            try {
                userAPI.addAttributeToUser(USER_ID, TREE_ATT_NAME,
                        TREE_ATT_VALUE);
                System.out.println("트리타입의 Attribute를 할당하는데 성공했습니다.");
            } catch (APIException e) {
                System.err.println("트리타입의 Attribute를 할당하는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("트리타입의 Attribute를 할당하는데 실패했습니다.");
                ie.printStackTrace();
            }
        } else {
            System.out.println("입력받은 트리타입의 속성 또는 속성값 이 없어서"
                    + "트리타입의 Attribute를 할당하는 테스트를 생략합니다.");
        }

        System.out.print("테스트할 파티션속성을 입력합니다[ex: 직급] : ");

        PART_ATT_NAME = br.readLine().trim();

        System.out.print("할당할 " + PART_ATT_NAME + "의 속성값을 입력합니다[ex: 사원] : ");

        PART_ATT_VALUE = br.readLine().trim();

        // Same check as for the tree attribute, but a blank name or value skips silently without a
        // message.
        if ((PART_ATT_NAME.length() != 0) && (PART_ATT_VALUE.length() != 0)) {
            try {
                userAPI.addAttributeToUser(USER_ID, PART_ATT_NAME,
                        PART_ATT_VALUE);
                System.out.println("파티션타입의 Attribute를 할당하는데 성공했습니다.");
            } catch (APIException e) {
                System.err.println("파티션 타입의 Attribute를 할당하는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("파티션 타입의 Attribute를 할당하는데 실패했습니다.");
                ie.printStackTrace();
            }
        }

        waitForNextStep();

        // non-mandatory 확장필드값을 추가하는 부분
        if (MAY_EXTERNALFIELD_NAME == null) {
            System.out.println("입력받은 null(May) 타입( " + MAY_EXTERNALFIELD_NAME
                    + " )의 확장필드의 이름이 없어 "
                    + "사용자에게 확장필드 를 할당하는 테스트는  생략합니다.");
        } else {
            System.out.println("1.3. 사용자에게 확장필드를 할당합니다.");

            System.out.print("확장필드값을 입력해주세요 : ");
            // The value typed here is stored in a field but only sent once, in this call. Step 3.2
            // later replaces it with a new value.
            MAY_EXTERNALFIELD_VALUE = br.readLine().trim();
            try {
                userAPI.addExternalFieldValueToUser(USER_ID,
                        MAY_EXTERNALFIELD_NAME, MAY_EXTERNALFIELD_VALUE);
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("ExternalField를 할당하는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("ExternalField를 할당하는데 실패했습니다.");
                ie.printStackTrace();
            }
        }
        waitForNextStep();

        // SingleValue타입의 확장필드값을 추가하는 부분

        if (SINGLE_EXTERNALFIELD_NAME == null) {
            System.out.println("입력받은 SingleValue 타입의 확장필드의 이름이 없어"
                    + " 사용자에게 SingleVlaue의 확장필드 를 "
                    + "할당하는 테스트는  생략합니다.");
        } else {
            System.out.println("1.4. 사용자에게 SingleValue타입( "
                    + SINGLE_EXTERNALFIELD_NAME + " )의 확장필드를 할당합니다.");
            try {
                // Assigns a fixed value to the single-value field, so no input is needed for this
                // step.
                userAPI.addExternalFieldValueToUser(USER_ID,
                        SINGLE_EXTERNALFIELD_NAME, "싱글");
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("SingleValiueExternalField를 할당하는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("SingleValiueExternalField를 할당하는데 실패했습니다.");
                ie.printStackTrace();
            }
        }

        waitForNextStep();

        // account정보를 추가하는 부분
        if (SERVICE_NAME == null) {
            System.out
                    .println("입력받은 어플리케이션의 서비스네임이 없으므로 외부계정 할당 테스트는 생략합니다");
        } else {
            System.out.println("1.4. 사용자에게 외부계정을 할당합니다.");
            try {
                // The account name is derived from the user id. For example, user "999" gets
                // account "9991" under the given service, with a fixed password.
                userAPI.addAccountToUser(USER_ID, SERVICE_NAME, USER_ID + "1",
                        "1111");
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("외부계정을 할당하는데 실패했습니다.");
                e.printStackTrace();


            } catch (IllegalArgumentException ie) {
                System.err.println("외부계정을 할당하는데 실패했습니다.");
                ie.printStackTrace();
            }
        }

        waitForNextStep();
    }

    /**
     * 사용자의 정보를 가져온다.
     * 
     * @throws IOException
     */
    private void get() throws IOException {
        // 사용자의 정보를 가져온다.
        System.out.println("2. 사용자의 정보를 가져옵니다.");

        // 최초 가입시에 입력했던 정보들을 가져온다.
        System.out.println("2.1. 사용자의 기본정보를 가져옵니다.");

        NXUserInfo userInfo = null;
        try {
            // Fetches the basic profile stored by addUser. The result is printed through its
            // string form after the try block.
            userInfo = userAPI.getUserInfo(USER_ID);
            System.out.println("성공했습니다.");
        } catch (APIException e) {
            System.err.println("사용자 기본정보를 가져오는데 실패했습니다.");
            e.printStackTrace();
        } catch (IllegalArgumentException ie) {
            System.err.println("사용자 기본정보를 가져오는데 실패했습니다.");
            ie.printStackTrace();
        }

        System.out.println("사용자 기본정보 = [" + userInfo + "]");

        waitForNextStep();

        // 사용자의 할당된 Attribute정보를 가져온다.
        System.out.println("2.2. 사용자에게 할당된 Attribute들을 가져옵니다.");

        Map userAttributeMap = null;
        try {
            // Returns a map from attribute type name to a List of NXAttributeValue. The loops
            // below cast keys and entries to those types.
            userAttributeMap = userAPI.getUserAttributes(USER_ID);
            System.out.println("성공했습니다.");
        } catch (APIException e) {
            System.err.println("사용자에게 할당된 Attribute들을 가져오는데 실패했습니다.");
            e.printStackTrace();
        } catch (IllegalArgumentException ie) {
            System.err.println("사용자에게 할당된 Attribute들을 가져오는데 실패했습니다.");
            ie.printStackTrace();
        }

        Iterator typeNameIter = userAttributeMap.keySet().iterator();
        while (typeNameIter.hasNext()) {
            String typeName = (String) typeNameIter.next();

            List valueList = (List) userAttributeMap.get(typeName);
            // Prints one line per assigned value, so a type holding two values prints two lines
            // under the same type name.
            for (int i = 0; i < valueList.size(); i++) {
                NXAttributeValue value = (NXAttributeValue) valueList.get(i);
                System.out.println("[" + typeName + "] = [" + value + "]");
            }
        }

        waitForNextStep();

        // 사용자의 할당된 Attribute정보를 가져온다.
        System.out.println("2.2.1. 사용자에게 할당된 Attribute들의 Path를 출력합니다.");

        // Attribute 전체정보를 가져와서 ID로 AttributePath를 검색한다.
        NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
        NXAttributeTypeSet attributeTypeSet = null;
        try {
            // Loads the full attribute catalogue from the server, so each assigned value can be
            // turned into its path in the loop below.
            attributeTypeSet = attributeAPI.getAllAttributes();
        } catch (APIException e) {
            System.err.println("전체 Attribute들을 가져오는데 실패했습니다.");
            e.printStackTrace();
        } catch (IllegalArgumentException ie) {
            System.err.println("전체 Attribute들을 가져오는데 실패했습니다.");
            ie.printStackTrace();
        }

        typeNameIter = userAttributeMap.keySet().iterator();
        while (typeNameIter.hasNext()) {
            String typeName = (String) typeNameIter.next();

            List valueList = (List) userAttributeMap.get(typeName);
            for (int i = 0; i < valueList.size(); i++) {
                NXAttributeValue value = (NXAttributeValue) valueList.get(i);
                // Resolves the path of an assigned value by type name and value ID. For example, a
                // tree value under a department type prints its full path instead of the bare
                // value.
                NXAttributePath path = attributeTypeSet.getAttributePath(
                        typeName, value.getID());
                System.out.println("[" + typeName + "] = [" + path + "]");
            }
        }

        waitForNextStep();

        // 사용자의 확장필드 정보를 가져온다.
        System.out.println("2.3. 사용자에게 할당된 확장필드들을 가져옵니다.");

        NXExternalFieldSet externalFieldSet = null;
        try {
            externalFieldSet = userAPI.getUserExternalFields(USER_ID);
            System.out.println("성공했습니다.");
        } catch (APIException e) {
            System.err.println("사용자에게 할당된 External Field들을 가져오는데 실패했습니다.");
            e.printStackTrace();
        } catch (IllegalArgumentException ie) {
            System.err.println("사용자에게 할당된 External Field들을 가져오는데 실패했습니다.");
            ie.printStackTrace();
        }

        // A null result means no extension fields are assigned, and a message is printed instead
        // of iterating.
        if (externalFieldSet != null) {
            Iterator fieldsIter = externalFieldSet.iterator();
            NXExternalField field = null;

            while (fieldsIter.hasNext()) {
                field = (NXExternalField) fieldsIter.next();
                System.out.println("[" + field.getName() + "] = ["
                        + field.getValue() + "]");
            }
        } else {
            System.out.println("사용자에게 할당된 External Field가 하나도 없습니다.");
        }

        waitForNextStep();

        // AccountSet정보를 가져온다.
        System.out.println("2.4. 사용자에게 할당된 외부계정들을 가져옵니다.");

        NXAccountSet accounts = null;
        try {
            accounts = userAPI.getUserAccounts(USER_ID);
            System.out.println("성공했습니다.");
        } catch (APIException e) {
            System.err.println("사용자에게 할당된 외부계정들을 가져오는데 실패했습니다.");
            e.printStackTrace();
        } catch (IllegalArgumentException ie) {
            System.err.println("사용자에게 할당된 외부계정들을 가져오는데 실패했습니다.");
            ie.printStackTrace();
        }

        // Lists every account assigned to the user as service name, account name and password.
        Iterator accountsIter = accounts.iterator();
        NXAccount account = null;

        while (accountsIter.hasNext()) {
            account = (NXAccount) accountsIter.next();
            System.out.println("[" + account.getServiceName() + "], ["
                    + account.getAccountName() + "], ["
                    + account.getAccountPassword() + "]");
        }

        waitForNextStep();
    }

    /**
     * 사용자의 정보를 가져온다. getOneByOne에는 하나씩 가져오는 테스트를 진행한다.
     * 
     * @throws IOException
     */
    private void getOneByOne() throws IOException {
        // Reads back only the values of one attribute type, unlike step 2.2, which fetches every
        // type at once.
        if (PART_ATT_NAME == null) {
            System.out
                    .println("입력받은 파티션 타입의 AttributeName이 없어"
                            + "사용자에게 할당된  파티션타입의 Attribute를 가져오는 테스트를 생략합니다.");
        } else {
            System.out.println("2.5. 사용자에게 할당된 파티션타입( " + PART_ATT_NAME
                    + " )의 Attribute를 가져옵니다.");

            List values = null;
            try {
                // Passing the type name as a second argument narrows the result to a List of that
                // type's values.
                values = userAPI.getUserAttributes(USER_ID, PART_ATT_NAME);
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("사용자에게 할당된 파티션타입의 Attribute를 가져오는데 "
                        + " 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("사용자에게 할당된 파티션타입의 Attribute를 가져오는데"
                        + "실패했습니다.");
                ie.printStackTrace();
            }

            Iterator valuesIter = values.iterator();
            NXAttributeValue value = null;
            while (valuesIter.hasNext()) {
                value = (NXAttributeValue) valuesIter.next();
                System.out.println("[" + PART_ATT_NAME + "] = [" + value + "]");
            }

        }

        waitForNextStep();

        if (TREE_ATT_NAME == null) {
            System.out
                    .println("입력받은 트리 타입의 AttributeName이 없어"
                            + "사용자에게 할당된  트리타입의 Attribute를 가져오는 테스트를 생략합니다.");
        } else {
            System.out.println("2.5. 사용자에게 할당된 트리타입( " + TREE_ATT_NAME
                    + " )의 Attribute를 가져옵니다.");

            List values = null;
            try {
                values = userAPI.getUserAttributes(USER_ID, TREE_ATT_NAME);
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("사용자에게 할당된 트리타입의 Attribute를 가져오는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("사용자에게 할당된 트리타입의 Attribute를 가져오는데 실패했습니다.");
                ie.printStackTrace();
            }

            Iterator valuesIter = values.iterator();
            NXAttributeValue value = null;
            while (valuesIter.hasNext()) {
                value = (NXAttributeValue) valuesIter.next();
                System.out.println("[" + TREE_ATT_NAME + "] = [" + value + "]");
            }

        }

        waitForNextStep();

        if (MAY_EXTERNALFIELD_NAME == null) {
            System.out.println("입력받은 null(May) 타입의 확장필드의 이름이 없어 사용자에게 할당된"
                    + " 확장필드 가져오는 테스트는  생략합니다.");
        } else {
            System.out.println("2.6. 사용자에게 할당된 null(May) 타입( "
                    + MAY_EXTERNALFIELD_NAME
                    + " )의 확장필드를 하나 가져옵니다.");

            NXExternalFieldSet fields = null;
            try {
                // Fetches extension fields filtered by one name. The result is still a set and is
                // iterated like the full set in step 2.3.
                fields = userAPI.getUserExternalFields(USER_ID,
                        MAY_EXTERNALFIELD_NAME);
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("사용자에게 할당된 External Field를 가져오는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("사용자에게 할당된 External Field를 가져오는데 실패했습니다.");
                ie.printStackTrace();
            }

            Iterator fieldsIter = fields.iterator();
            NXExternalField field = null;

            while (fieldsIter.hasNext()) {
                field = (NXExternalField) fieldsIter.next();
                System.out.println("[" + field.getName() + "] = ["
                        + field.getValue() + "]");
            }
        }


        waitForNextStep();

        // SingleValue의 확장필드를 가져온다.
        if (SINGLE_EXTERNALFIELD_NAME == null) {
            System.out
                    .println("입력받은 Single-Value인 확장필드 이름이 없어 Single-Value일 경우" +
                            " 가져오는 테스트는 생략합니다.");
        } else {
            System.out.println("2.7. 사용자에게 할당된 확장필드 "
                    + SINGLE_EXTERNALFIELD_NAME
                    + "가 Single-value일 경우에 가져오는 예입니다.");

            NXExternalField field = null;
            try {
                // For a single-value field the API returns one NXExternalField directly rather
                // than a set.
                field = userAPI.getUserExternalField(USER_ID,
                        SINGLE_EXTERNALFIELD_NAME);
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("사용자에게 할당된 External Field를 가져오는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("사용자에게 할당된 External Field를 가져오는데 실패했습니다.");
                ie.printStackTrace();
            }

            System.out.println("[" + field.getName() + "] = ["
                    + field.getValue() + "]");
        }

        waitForNextStep();

        
        if (SERVICE_NAME == null) {
            System.out
                    .println("입력받은 어플리케이션의 서비스네임이 없으므로 외부계정 가져오기 테스트는 생략합니다");
        } else {
            System.out.println("2.6. 사용자에게 할당된 외부계정를 하나 가져옵니다.");

            NXAccount account = null;
            try {
                // Looks up the one account the user holds for this service name.
                account = userAPI.getUserAccount(USER_ID, SERVICE_NAME);
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("사용자에게 할당된 External Field를 가져오는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("사용자에게 할당된 External Field를 가져오는데 실패했습니다.");
                ie.printStackTrace();
            }

            System.out.println("[" + account.getServiceName() + "], ["
                    + account.getAccountName() + "], ["
                    + account.getAccountPassword() + "]");
        }

        waitForNextStep();
    }

    /**
     * 사용자의 정보를 변경가능한 것 부터 해서 변경한다.
     * 
     * @throws IOException
     */
    private void change() throws IOException {
        // 사용자의 정보를 변경한다.
        System.out.println("3. 사용자의 정보를 변경합니다.");

        System.out.println("3.1. 사용자 기본정보중에서 한 필드(name)만 수정합니다.");

        NXUserInfo newUserInfo = null;
        try {
            // 2 : name 필드
            userAPI.changeUserInfo(USER_ID, 2, "전우치");
            newUserInfo = userAPI.getUserInfo(USER_ID);
            System.out.println("성공했습니다.");
        } catch (APIException e) {
            System.err.println("사용자 기본정보중에서 한 필드(name)만 수정하는데 실패했습니다.");
            e.printStackTrace();
        } catch (IllegalArgumentException ie) {
            System.err.println("사용자 기본정보중에서 한 필드(name)만 수정하는데 실패했습니다.");
            ie.printStackTrace();
        }

        System.out.println("사용자 기본정보 = [" + newUserInfo + "]");

        waitForNextStep();

        // The tree change needs both the attribute name and its original value, because
        // changeUserAttribute replaces that specific value.
        if ((TREE_ATT_NAME == null)
                || (TREE_ATT_VALUE == null)) {
            System.out
                    .println("입력받은 트리타입의 속성 또는 속성값 이 없어서"
                            + "트리타입의 Attribute를 수정하는 테스트를 생략합니다.");
        } else {
            System.out.println("3.1. 사용자에게 할당된 트리타입( " + TREE_ATT_NAME
                    + ") 의 Attribute를 수정합니다.");

            System.out.print("변경할 트리타입의 속성값을 입력하세요  [ex:/ExampleCorp/영업부/영업전략팀] : ");

            // changeAttributeValue을 위한 값을 정의한다.
            CHANGE_TREE_ATT_VALUE = br.readLine().trim();

            List values = null;
            try {
                // Replaces TREE_ATT_VALUE with CHANGE_TREE_ATT_VALUE for the given attribute, then
                // re-reads the type's values to show the outcome.
                userAPI.changeUserAttribute(USER_ID,
                        TREE_ATT_NAME, TREE_ATT_VALUE, CHANGE_TREE_ATT_VALUE);
                values = userAPI.getUserAttributes(USER_ID,
                        TREE_ATT_NAME);
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("트리타입의 Attribute를 수정하는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("트리타입의 Attribute를 수정하는데 실패했습니다.");
                ie.printStackTrace();
            }
            System.out.println("[" + TREE_ATT_NAME + "] = ["
                    + values + "]");
        }

        waitForNextStep();

        // This step runs only when the extension field name is known and the tree change above has
        // read a new value.
        if ((MAY_EXTERNALFIELD_NAME == null)
                || (CHANGE_TREE_ATT_VALUE == null)) {
            System.out
                    .println("입력받은 null(May) 타입의 확장필드의 이름이 없거나"
                            + " 변경한 값이 없어 사용자에게 할당된 확장필드를 "
                            + " 수정하는 테스트는  생략합니다.");
        } else {
            System.out.println("3.2. 사용자에게 할당된 확장필드를 수정합니다.");

            NXExternalField newField = null;

            System.out.print("입력받은 null(May) 타입( " + MAY_EXTERNALFIELD_NAME
                    + " )의 확장필드를  변경할 값을 입력해주세요 : ");
            CHANGE_MAY_EXTERNALFIELD_VALUE = br.readLine().trim();

            try {
                // Overwrites the field's value and then reads the field back as a single
                // NXExternalField to print it.
                userAPI.changeUserExternalFieldValue(
                        USER_ID, MAY_EXTERNALFIELD_NAME,
                        CHANGE_MAY_EXTERNALFIELD_VALUE);
                newField = userAPI.getUserExternalField(USER_ID,
                        MAY_EXTERNALFIELD_NAME);
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("사용자의 External Field의 값을 수정하는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("사용자의 External Field의 값을 수정하는데 실패했습니다.");
                ie.printStackTrace();
            }
            System.out.println("[" + newField.getName() + "] = ["
                    + newField.getValue() + "]");
        }

        waitForNextStep();

        // account정보를 변경하는 부분
        if (SERVICE_NAME == null) {
            System.out
                    .println("입력받은 어플리케이션의 서비스네임이 없으므로 외부계정 수정 테스트는 생략합니다");
        } else {
            System.out.println("3.3. 사용자에게 할당된 외부계정을 수정합니다.");

            NXAccount oldAccount = null;
            NXAccount newAccount = null;
            String newPassword ="9999";
            
            try {
                // The current account is read first, so its service and account name can be passed
                // unchanged while only the password is replaced.
                oldAccount = userAPI.getUserAccount(USER_ID, SERVICE_NAME);
                userAPI.changeUserAccount(USER_ID, oldAccount.getServiceName(),
                        oldAccount.getAccountName(), newPassword);
                // Read again after the change, so the printed password is the one the server now
                // stores.
                newAccount = userAPI.getUserAccount(USER_ID, SERVICE_NAME);
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("사용자의 외부계정을 수정하는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("사용자의 외부계정을 수정하는데 실패했습니다.");
                ie.printStackTrace();
            }

            System.out.println("[" + newAccount.getServiceName() + "], ["
                    + newAccount.getAccountName() + "], ["
                    + newAccount.getAccountPassword() + "]");
        }

        waitForNextStep();
    }

    /**
     * 사용자의 정보를 삭제한다.
     * 
     * @throws IOException
     */
    private void remove() throws IOException {
        // 사용자의 정보를 삭제한다.
        System.out.println("4. 사용자 정보를 삭제합니다.");

        // Removal targets CHANGE_TREE_ATT_VALUE, the value set in change, so this step depends on
        // change having run first.
        if ((TREE_ATT_NAME == null)
                || (CHANGE_TREE_ATT_VALUE == null)) {
            System.out
                    .println("입력받은 트리타입의 속성 또는 속성값 이 없어서"
                            + "트리타입의 Attribute를 삭제하는 테스트를 생략합니다.");
        } else {
            System.out.println("4.1. 사용자에게 할당된 트리타입의 Attribute( " + TREE_ATT_NAME
                    + " )를 삭제합니다.");
            try {
                userAPI.removeAttributeFromUser(USER_ID, TREE_ATT_NAME,
                        CHANGE_TREE_ATT_VALUE);
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("사용자에게 할당된 트리타입의 Attribute를 "
                        + " 지우는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("사용자에게 할당된 트리타입의 Attribute를 "
                        + " 지우는데 실패했습니다.");
                ie.printStackTrace();
            }
        }
        waitForNextStep();

        if (MAY_EXTERNALFIELD_NAME == null) {
            System.out
                    .println("입력받은 null(May) 타입의 확장필드의 이름이 없어 사용자에게 할당된 확장필드값을 삭제하는 테스트는 "
                            + " 생략합니다.");
        } else {
            System.out.println("4.2. 사용자에게 할당된 확장필드 ( "
                    + MAY_EXTERNALFIELD_NAME + " ) 값을 삭제합니다.");
            try {
                // Deletes the specific value typed in step 3.2, identified by field name and
                // value.
                userAPI.removeExternalFieldValueFromUser(USER_ID,
                        MAY_EXTERNALFIELD_NAME, CHANGE_MAY_EXTERNALFIELD_VALUE);
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("사용자에게 할당된 ExternalField를 지우는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("사용자에게 할당된 ExternalField를 지우는데 실패했습니다.");
                ie.printStackTrace();
            }
        }
        waitForNextStep();

        // account정보를 삭제하는 부분
        if (SERVICE_NAME == null) {
            System.out
                    .println("입력받은 어플리케이션의 서비스네임이 없으므로 외부계정 삭제 테스트는 생략합니다");
        } else {
            System.out.println("4.3. 사용자에게 할당된 외부계정을 삭제합니다.");

            try {
                // Accounts are removed by service name alone. The account name is not needed.
                userAPI.removeAccountFromUser(USER_ID, SERVICE_NAME);
                System.out.println("성공했습니다.");
            } catch (APIException e) {
                System.err.println("사용자에게 할당된 외부계정을 지우는데 실패했습니다.");
                e.printStackTrace();
            } catch (IllegalArgumentException ie) {
                System.err.println("사용자에게 할당된 외부계정을 지우는데 실패했습니다.");
                ie.printStackTrace();
            }
        }
        waitForNextStep();

        // 사용자를 삭제한다.
        System.out.println("4.3. 사용자를 삭제합니다.");
        try {
            // The user is deleted last, after its attribute, extension field value and account
            // have been removed one by one.
            userAPI.removeUser(USER_ID);
            System.out.println("성공했습니다.");
        } catch (APIException e) {
            System.err.println("사용자계정을 지우는데 실패했습니다.");
            e.printStackTrace();
        } catch (IllegalArgumentException ie) {
            System.err.println("사용자계정을 지우는데 실패했습니다.");
            ie.printStackTrace();
        }
    }

    /**
     * 다음 단계로 넘어가기 전에 사용자의 입력을 기다린다.
     * 
     * @throws IOException
     */
    private void waitForNextStep() throws IOException {
        System.out.println("\n## 다음 단계로 가기 위해 아무 키나 누르세요. ##\n");
        // The line read here is discarded. It only pauses the run until Enter is pressed.
        br.readLine().trim();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("###################################");
        System.out.println("## NXUser 사용 예제를 시작합니다. ##");
        System.out.println("###################################");

        // The constructor prepares the console reader. run performs setup and all test steps
        // before the closing banner prints.
        SimpleUserAPIExample example = new SimpleUserAPIExample();
        example.run();

        System.out.println("#######################################");
        System.out.println("## NXUser 사용 예제가 모두 끝났습니다. ##");
        System.out.println("#######################################");

    }
}
