/*
 * Runs an interactive console walkthrough of the user-management API against a server chosen at
 * the keyboard. main builds one instance and calls run, which sets up the server and test inputs
 * and then performs add, get, getOneByOne, change and remove in that order, all on a single user
 * ID. The steps share state through instance fields: names and values read during init, add and
 * change decide which later steps run, and many later steps are skipped while the field they
 * depend on is still null. Most steps pause on waitForNextStep so each result can be read before
 * going on. In most steps, API and argument errors are printed and the walkthrough carries on.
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
 * 사용자 관리자  API 인 NXUserAPI 사용법을 단계별로 테스트 합니다.
 * 
 * Test에 따른 Failure 케이스의 Test code 는 작성하지 않고
 * 로직에 따라서 테스트를 진행합니다.
 */

public class SimpleUserAPIExample {
	/**
	 * Single console reader shared by every prompt. All input goes through it, including the key
	 * press awaited between steps.
	 */
	private BufferedReader br = 
		new BufferedReader(new InputStreamReader(System.in));
	/**
	 * Scratch holder for the latest trimmed console line. Each prompt overwrites it, so its value
	 * only matters right after it is read.
	 */
	private String readLine = null;
	
	/**
	 * Test를 진행하는 접속된 AccountManager Server의 정보입니다.
	 */
	private String server = null;
	private String port = null;
	private String SERVER_URL = null;
	/**
	 * The one user ID that every step acts on. It defaults to 999 in initServer and can be
	 * replaced at the prompt before clear runs.
	 */
	private String USER_ID = null;
	
	/**
	 * 사용자정보를 추가할때, 사용하는 추가확장필드 정보입니다.
	 */
	private String MUST_EXTERNALFIELD_NAME = null;
	/**
	 * Stays null when its prompt is left empty. That makes add, getOneByOne, change and remove
	 * each skip their optional-field step.
	 */
	private String MAY_EXTERNALFIELD_NAME = null;
	/**
	 * Value typed in add and stored for the optional field.
	 */
	private String MAY_EXTERNALFIELD_VALUE = null;
	/**
	 * Set only inside change. remove passes it as the value to delete, so the removal targets the
	 * changed value rather than the one typed in add.
	 */
	private String CHANGE_MAY_EXTERNALFIELD_VALUE	= null;
	/**
	 * When set, add stores a fixed value in this field and getOneByOne reads it back with the
	 * single-field getter. When null, both steps are skipped.
	 */
	private String SINGLE_EXTERNALFIELD_NAME = null;
	
	/**
	 * 사용자 정보중 외부계정을 설정할때 사용하는 needed Service Information 입니다.
	 */
	private String SERVICE_NAME = null;
	
	/**
	 * 사용자 정보에서 Tree Type 및  Partition Type 의 Attribute 설정에 사용합니다.
	 */
	private String TREE_ATT_NAME = null;
	/**
	 * Read in add from a trimmed line, so leaving the prompt empty stores an empty string rather
	 * than null.
	 */
	private String PART_ATT_NAME = null;
	private String TREE_ATT_VALUE = null;
	private String PART_ATT_VALUE = null;
	/**
	 * Set only when change runs its tree step. remove deletes the tree attribute by this value and
	 * is skipped while it is null. change's optional-field step also waits on it.
	 */
	private String CHANGE_TREE_ATT_VALUE = null;
	
	/**
	 * 사용자관리자 API를 얻기 위한 객체들입니다.
	 */
	private NXContext context = null;
	/**
	 * Created once in initServer from the shared context, and every later step calls through it.
	 * That is why init must run before anything else.
	 */
	private NXUserAPI userAPI = null;
	
	/**
	 * Private, so main is the only place an instance is made. The constructor assigns the console
	 * reader again over the one set by the field initializer.
	 */
	private SimpleUserAPIExample() {
		br = new BufferedReader(new InputStreamReader(System.in));
	}
	
	/**
	 * 테스트에 필요한 초기정보를 설정합니다.
	 * <p>
	 * SERVER_URL : 테스트에 사용할 AccountManagement Server 정보
	 * USER_ID : 사용자 ID
	 * 확장필드 이름들 : 테스트에 사용할 확장 필드
	 * SERVICE_NAME : 서비스이름
	 * 
	 * @throws IOException
	 */
	private void init() throws IOException {
		// Server setup has to come first because initPreCondition calls clear, which already
		// queries the server through userAPI.
		System.out.println("0. 테스트에 필요한 초기정보를 설정합니다.");
		initServer();
		initPreCondition();
	}
	
	/**
	 * 테스트에 사용할 AM Server 관련 정보를 설정
	 */
	private void initServer() throws IOException {
		/* Test할	Accout Manager Server의 정보입니다.*/
		server = "localhost"; port = "5480";
		
		/* 테스트에 사용할 UserID 입니다. */
		USER_ID = "999";
		
		System.out.println();
		System.out.print("0.1. 호스트 네임을 입력하세요[" + server + "] : ");
		// Each server prompt works the same way: an empty line keeps the default shown in
		// brackets, and anything else replaces it.
		readLine = br.readLine().trim();
		if (readLine.length() != 0) {
			server = readLine;
		}

		System.out.print("0.2. port 번호를 입력하세요[" + port + "] : ");
		readLine = br.readLine().trim();
		if (readLine.length() != 0) {
			port = readLine;
		}
		// Assembled only after both prompts, so the URL reflects whatever host and port were
		// finally chosen.
		SERVER_URL = "http://" + server + ":" + port;
		System.out.println("서버[" + SERVER_URL + "]를 사용합니다.");

		/* 사용자 관리 API를 얻기위한 작업*/
		context = new NXContext(SERVER_URL);
		// Built from the context just created, so every API call in the walkthrough goes to the
		// host and port entered above.
		userAPI = new NXUserAPI(context);
	}
	
	/**
	 * 테스트에 필요한 사전조건을 설정.
	 * @throws IOException
	 */
	private void initPreCondition() throws IOException {
		/* 테스트에 사용할 사용자 ID 를 설정합니다. */
		System.out.print("0.3. Test에 사용할 " + "사용자 아이디를 입력하세요[" + USER_ID + "] : ");
		readLine = br.readLine().trim();
		if (readLine.length() != 0) {
			// Replacing the ID here, before clear, means clear checks and possibly deletes the
			// chosen ID rather than the default.
			USER_ID = readLine;
		}

		/* 테스트를 하기 위해 사용자의 데이터를 초기화합니다. */
		clear();
		
		
		/* 테스트할 notnull(must) 필드의 이름을 설정합니다. */
		System.out.print("0.4. Test에 사용될 notnull(must)인 확장필드의 이름을 입력하세요 " +
				"[없으면 엔터] (테스트는 String타입의 확장필드만 진행 합니다) : ");
		// Unlike the server prompts, these have no default. An empty line leaves the field null,
		// and each step that depends on it is skipped.
		readLine = br.readLine().trim();
		if (readLine.length() != 0) {
			MUST_EXTERNALFIELD_NAME = readLine;
		}
		
		
		/* 테스트할 null(may) 필드의 이름을 설정합니다. */
		System.out.print("0.5. Test에 사용될 null(may)인 확장필드의 이름을 입력하세요 " +
				"[없으면 엔터] (테스트는 String타입의 확장필드만 진행 합니다) : ");
		readLine = br.readLine().trim();
		if (readLine.length() != 0) {
			MAY_EXTERNALFIELD_NAME = readLine;
		}
		
		/* 테스트할 SingleValue인 확장필드의 이름을 설정합니다. */
		System.out.print("0.6. Test에 사용될 SingleValue인 확장필드의 이름을 입력하세요 " +
				"[없으면 엔터] (테스트는 String타입의 확장필드만 진행 합니다, "
				+" LDAP일경우만 입력해주세요) : ");
		readLine = br.readLine().trim();
		if (readLine.length() != 0) {
			SINGLE_EXTERNALFIELD_NAME = readLine;
		}

		/* 테스트할 서비스 이름을 설정합니다. */
		System.out.print("0.7. Test에 사용될 어플리케이션의 "+
				"서비스이름을 입력하세요 [없으면 엔터]  : ");
		// SERVICE_NAME controls the account steps in add, getOneByOne, change and remove. Left
		// null, all four are skipped.
		readLine = br.readLine().trim();
		if (readLine.length() != 0) {
			SERVICE_NAME = readLine;
		}
	}
	
	/**
	 * 테스트를 진행합니다.
	 * @throws IOException
	 */
	private void run() throws IOException {
		// The order is fixed for a reason: add creates the user the later steps read, change
		// relies on values typed in add, remove uses values set in change, and remove deletes the
		// user last.
		init();
		add();
		get();
		getOneByOne();
		change();
		remove();
	}
	
	
	/** 
	 * 테스트를 하기 위해 사용자의 정보를 초기화합니다.
	 * 이미 테스트를 위해 생성된 사용자의 이름과 동일한 사용자가 
	 * 이미 있는지 찾고 데이터를 삭제합니다. 
	 */
	private void clear() throws IOException {
		// Only an explicit y or Y lets an existing user with this ID be removed; any other answer
		// ends the program with status 0 before anything is changed. Server or argument failures
		// are only printed, so the walkthrough continues even if the old user is still present.
		try {
			/* 사용자 ID 존재 여부 검사*/
			if (userAPI.existUser(USER_ID)) {
				/* 테스트 하기 위해 사용자 데이터 삭제 컨펌  */
				System.out.println("테스트에 사용할 ID[" + USER_ID + "]가 이미 존재합니다.");
				System.out.print("삭제하시겠습니까? (y/N) ");
				readLine = br.readLine().trim();
				/* 사용자 확인 */
				if (!readLine.equalsIgnoreCase("Y")) {
					System.out.println("테스트를 중지합니다.");
					System.exit(0);
				}
				/* 사용자 정보 삭제 */
				userAPI.removeUser(USER_ID);
			}
		} catch (APIException e) {
			System.err.println("테스트에 사용하는 User를 Clear하는데 실패했습니다.");
			e.printStackTrace();
		} catch (IllegalArgumentException ie) {
			System.err.println("테스트에 사용하는 User를 Clear하는데 실패했습니다.");
			ie.printStackTrace();
		}
	}
	
	/** 
 	 * 사용자를 추가하기 위한 정보를 구성하고 
 	 * 기본 정보와 필수 항목을 포함해서 
 	 * 사용자 정보를 추가해봅니다. 
 	 */
	private void add() throws IOException {
		// The basic profile values are fixed here; only the user ID comes from the prompt.
		System.out.println("\n1. 사용자를 추가합니다.");
		String userId = USER_ID;	/* ID */
		String enable = "T";		/* 승인여부 */
		String name = "홍길동";		/* 이름 */
		String email = "sample@example.com";/* E-Mail */
		String encPasswd = "1111";	/* 패스워드 */
		
		/* 필수 확장필드에 넣을 값 */
		String externalValue = "1979-11-07";

		// Field metadata is fetched first because the required-field set that goes into addUser is
		// taken from it.
		NXExternalFieldMetaAPI externalFieldMetaAPI = NXExternalFieldMetaAPI.getInstance(context);
		NXExternalFieldMetaSet externalFieldMetaSet = null;
		
		/* 확장필드들의 메타정보를 가져온다. */ 
		try {
			externalFieldMetaSet = externalFieldMetaAPI.getExternalFieldMetaSet();
		} catch (APIException e) {
			System.err.println("확장필드의 Meta 정보들을 가져오는데 실패 했습니다.");
			e.printStackTrace();
		} catch (IllegalArgumentException ie) {
			System.err.println("확장필드의 Meta 정보들을 가져오는데 실패 했습니다.");
			ie.printStackTrace();
		}
		
		/* must 필드의 extenalFieldSet을 하나 얻는다. */
		NXExternalFieldSet externalFieldSet = 
				externalFieldMetaSet.getMustFields();
		
		/* 입력받은 필수 확장필드에 값을 설정 */
		if (MUST_EXTERNALFIELD_NAME != null) {
			// When a required-field name was entered, that field in the set gets the fixed value
			// before the user is added. Otherwise the set is sent exactly as getMustFields
			// returned it.
			NXExternalField externalField = 
				externalFieldSet.getExternalField(MUST_EXTERNALFIELD_NAME);
			externalField.setValue(externalValue);
		}
		
		
		System.out.println("1.1. 사용자를 추가하고 기본정보와 필수 확장필드를 입력합니다.");
		try {
			// addUser takes the basic profile and the required-field set in one call, so the user
			// is created with its mandatory fields already filled.
			userAPI.addUser(userId, enable, name, email, encPasswd, externalFieldSet);
			System.out.println("성공했습니다.");
		} catch (APIException e) {
			System.err.println("사용자를 추가하는데 실패하여여 나머지 테스트를 진행 할 수 없습니다.");
			e.printStackTrace();
			// After the failure message, the code calls run again, which starts over from the init
			// prompts. The process then exits with status 0 once that nested run returns.
			run();
			System.exit(0);
		} catch (IllegalArgumentException ie) {
			System.err.println("사용자를 추가하하는데 실패하여 나머지 테스트를 진행 할 수 없습니다.");
			ie.printStackTrace();
			run();
			System.exit(0);
		}
		
		waitForNextStep();
		
		System.out.println("1.2. 사용자에게 Attribute를 할당합니다.");

		/* Tree Type의 Attribute 할당 */
		System.out.print("테스트할 트리속성을 입력합니다[ex: 부서] : ");
		// Trimmed input, so an empty answer becomes an empty string. The length check below relies
		// on that.
		TREE_ATT_NAME = br.readLine().trim();

		System.out.print("할당할 " + TREE_ATT_NAME + "의 속성값을 입력합니다" 
				+ "[ex: /SampleCorp/영업부/영업팀 ] : ");
		
		TREE_ATT_VALUE = br.readLine().trim();

		// Both the attribute name and its value must be non-empty, or the assignment is skipped
		// with a message. For example, name 부서 with value /SampleCorp/영업부/영업팀 assigns a tree path
		// to the user.
		if (TREE_ATT_NAME.length() != 0 && TREE_ATT_VALUE.length() != 0) {
			try {
				userAPI.addAttributeToUser(USER_ID, TREE_ATT_NAME, TREE_ATT_VALUE);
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
					+"트리타입의 Attribute를 할당하는 테스트를 생략합니다.");
		}
		
		/* Partition Type의 Attribute 할당 */
		System.out.print("테스트할 파티션속성을 입력합니다[ex: 직급] : ");
		PART_ATT_NAME = br.readLine().trim();

		System.out.print("할당할 " + PART_ATT_NAME + "의 속성값을 입력합니다" 
					+ "[ex: 사원] : ");
		PART_ATT_VALUE = br.readLine().trim();

		// Same non-empty rule for the partition attribute, except that a skip here prints no
		// message.
		if (PART_ATT_NAME.length() != 0 && PART_ATT_VALUE.length() != 0) {
			try {
				userAPI.addAttributeToUser(USER_ID, PART_ATT_NAME, PART_ATT_VALUE);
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
		
		// The value is prompted only when a name was given in init. It is then attached with
		// addExternalFieldValueToUser, and getOneByOne, change and remove later refer to the field
		// by this name.
		if (MAY_EXTERNALFIELD_NAME == null) {
			System.out.println("입력받은 null(May) 타입( " + MAY_EXTERNALFIELD_NAME
					+ " )의 확장필드의 이름이 "
					+ "없어 사용자에게 확장필드 를 할당하는 테스트는  "+
					"생략합니다.");
		} else {
			System.out.println("1.3. 사용자에게 확장필드를 할당합니다.");
			System.out.print("확장필드값을 입력해주세요 : ");
			MAY_EXTERNALFIELD_VALUE = br.readLine().trim();
			try {
				userAPI.addExternalFieldValueToUser(USER_ID, MAY_EXTERNALFIELD_NAME,
						MAY_EXTERNALFIELD_VALUE);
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
		
		if (SINGLE_EXTERNALFIELD_NAME == null) {
			System.out.println("입력받은 SingleValue 타입의 확장필드의 이름이 "+
				"없어 사용자에게 SingleVlaue의 확장필드 를 할당하는 테스트는 " + 
					" 생략합니다.");
		} else {
			System.out.println("1.4. 사용자에게 SingleValue타입( " + SINGLE_EXTERNALFIELD_NAME
					+ " )의 확장필드를 할당합니다.");
			try {
				// The single-value field gets a fixed value here instead of a prompted one.
				userAPI.addExternalFieldValueToUser(USER_ID, SINGLE_EXTERNALFIELD_NAME,
						"싱글");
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
		
		if (SERVICE_NAME == null) {
			System.out.println("입력받은 어플리케이션의 서비스네임이 없으므로 외부계정 할당 테스트는 생략합니다");
		} else {
			System.out.println("1.4. 사용자에게 외부계정을 할당합니다.");
			try {
				// The account name is the user ID with 1 appended, so 999 becomes 9991, and the
				// password is fixed. Later steps find this account by service name alone.
				userAPI.addAccountToUser(USER_ID, SERVICE_NAME, USER_ID + "1", "1111");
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
	 * 사용자의 정보를 가져옵니다.
	 */
	private void get() throws IOException {
		System.out.println("2. 사용자의 정보를 가져옵니다.");
		/* 사용자의 기본정보를 가져옵니다. */
		System.out.println("2.1. 사용자의 기본정보를 가져옵니다.");
		
		NXUserInfo userInfo = null;
		
		try {
			// If the call fails, userInfo stays null and the print below shows null.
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
		
		/* 사용자가 가진 Attribute을 가져옵니다. */
		System.out.println("2.2. 사용자에게 할당된 Attribute들을 가져옵니다.");
		Map	userAttributeMap = null;
		try {
			// The result maps each attribute type name to a List of NXAttributeValue entries; the
			// casts in the loop below depend on that shape.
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
		String typeName = null;
		List valueList = null;
		NXAttributeValue value = null;
		
		// Prints one line per assigned value, so a type holding two values produces two lines.
		while (typeNameIter.hasNext()) {
			typeName = (String) typeNameIter.next();
			valueList = (List) userAttributeMap.get(typeName);
			for (int i = 0; i < valueList.size(); i++) {
				value = (NXAttributeValue) valueList.get(i);
				/* AttributeValue 출력 */
				System.out.println("[" + typeName + "] = [" + value + "]");
			}
		}
		waitForNextStep();
		
		/* 사용자가 가진 Attribute의 path를 가져옵니다. */
		System.out.println("2.2.1. 사용자에게 할당된 Attribute들의 Path를 출력합니다.");
		// The full attribute catalogue is loaded so that each assigned value's ID can be turned
		// into its path.
		NXAttributeAPI attributeAPI = 
			NXAttributeAPI.getInstance(context);
		    
		 NXAttributeTypeSet attributeTypeSet = null;
		 NXAttributePath path = null;
	    
		try {
			attributeTypeSet = attributeAPI.getAllAttributes();
		} catch (APIException e) {
			System.err.println("전체 Attribute들을 가져오는데 실패했습니다.");
			e.printStackTrace();
		} catch (IllegalArgumentException ie) {
			System.err.println("전체 Attribute들을 가져오는데 실패했습니다.");
			ie.printStackTrace();
		}
	    
		// A fresh iterator is needed because the loop above used up the previous one.
		typeNameIter = userAttributeMap.keySet().iterator();
	    
		while (typeNameIter.hasNext()) {
			typeName = (String) typeNameIter.next();
			valueList = (List) userAttributeMap.get(typeName);
			for (int i = 0; i < valueList.size(); i++) {
				value = (NXAttributeValue) valueList.get(i);
				// The path is looked up in the catalogue by the type name together with the
				// value's ID.
				path = attributeTypeSet.getAttributePath(typeName, value.getID());
				System.out.println("[" + typeName + "] = [" + path + "]");
			}
		}
		waitForNextStep();
	    
		/* 사용자에게 할당된 확장필드 을 가져옵니다. */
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
		
		/* 사용자에게 확장필드 이없는 경우는 예외 처리 */
		if (externalFieldSet != null) {
			Iterator fieldsIter = externalFieldSet.iterator();
			NXExternalField field = null;

			while (fieldsIter.hasNext()) {
				field = (NXExternalField) fieldsIter.next();
				/* 확장필드 의 값 출력 */
				System.out.println("[" + field.getName() + "] = [" + field.getValue() + "]");
			}
		} else {
			System.out.println("사용자에게 할당된 External Field가 하나도 없습니다.");
		}
		waitForNextStep();
		
		
		/* 사용자에게 할당된 외부계정들을 가져옵니다. */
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
		
		// Each account is printed as its service name, account name and password.
		Iterator accountsIter = accounts.iterator();
		NXAccount account = null;
		while (accountsIter.hasNext()) {
			account = (NXAccount) accountsIter.next();
			System.out.println("[" + account.getServiceName() + "], " + "["
					+ account.getAccountName() + "], " + "["
					+ account.getAccountPassword() + "]");
		}
		waitForNextStep();
	}
	
	
	/**
	 * 특정 사용자의 정보(사용자의 외부계정, 사용자의 확장필드, 사용자의 속성) 하나만 정보를 가져옵니다.
	 * 
	 * @throws IOException
	 */
	private void getOneByOne() throws IOException {
		/* 사용자가 가진 Attribute을 특정 Attribute만 가져옵니다. */
		
		if (PART_ATT_NAME == null) {
			System.out.println("입력받은 파티션 타입의 AttributeName이 없어"+
				"사용자에게 할당된  파티션타입의 Attribute를 가져오는 테스트를 생략합니다.");
			
		} else {
			// Uses the two-argument getUserAttributes overload, which returns only the values of
			// the named type as a List, not the full map used in get.
			System.out.println("2.5. 사용자에게 할당된 파티션타입( " + PART_ATT_NAME
					+ " )의 Attribute를 가져옵니다.");
			List values = null;
			try {
				values = userAPI.getUserAttributes(USER_ID, PART_ATT_NAME);
				System.out.println("성공했습니다.");
			} catch (APIException e) {
				System.err.println("사용자에게 할당된 파티션타입의 Attribute를 가져오는데 " +
					" 실패했습니다.");
				e.printStackTrace();
			} catch (IllegalArgumentException ie) {
				System.err.println("사용자에게 할당된 파티션타입의 Attribute를 가져오는데" +
					"실패했습니다.");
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
			System.out.println("입력받은 트리 타입의 AttributeName이 없어"+
				"사용자에게 할당된  트리타입의 Attribute를 가져오는 테스트를 생략합니다.");
		} else {
			System.out.println("2.5. 사용자에게 할당된 트리타입( " + TREE_ATT_NAME
					+ " )의 Attribute를 가져옵니다.");
			
			List values = null;
			try {
				// Same single-type lookup, applied to the tree attribute chosen in add.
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
		
		
		/* 사용자의 하나의 확장필드 만 가져옵니다. */
		if (MAY_EXTERNALFIELD_NAME == null) {
			System.out.println("입력받은 null(May) 타입의 확장필드의 이름이 없어"+
					" 사용자에게 할당된 확장필드 가져오는 테스트는  생략합니다.");
		} else {
			System.out.println("2.6. 사용자에게 할당된 null(May) 타입( " + MAY_EXTERNALFIELD_NAME
					+ " )의 확장필드를 하나 가져옵니다.");
			NXExternalFieldSet fields = null;
			try {
				// The name-filtered overload still returns a set, so the result is walked with an
				// iterator just like the full set in get.
				fields = userAPI.getUserExternalFields(USER_ID, MAY_EXTERNALFIELD_NAME);
				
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
				/* 확장필드 하나씩의 값 을 출력합니다. */
				System.out.println("[" + field.getName() + "] = [" + field.getValue() + "]");
			}
		}
		
		waitForNextStep();
		
		/* 사용자의 하나의 확장필드 만 가져옵니다. */
		if (SINGLE_EXTERNALFIELD_NAME == null) {
			System.out.println("입력받은 Single-Value인 확장필드 이름이 없어"+
					" Single-Value일 경우 가져오는 테스트는 생략합니다.");
		} else {
			System.out.println("2.7. 사용자에게 할당된 확장필드 "+SINGLE_EXTERNALFIELD_NAME+
					"가 Single-value일 경우에 가져오는 예입니다.");
			NXExternalField field = null;
			try {
				// The single-field getter returns one NXExternalField instead of a set, which fits
				// a field that holds one value.
				field = userAPI.getUserExternalField(USER_ID, SINGLE_EXTERNALFIELD_NAME);
				
				System.out.println("성공했습니다.");
			} catch (APIException e) {
				System.err.println("사용자에게 할당된 External Field를 가져오는데 실패했습니다.");
				e.printStackTrace();
			} catch (IllegalArgumentException ie) {
				System.err.println("사용자에게 할당된 External Field를 가져오는데 실패했습니다.");
				ie.printStackTrace();
			}
			
			/* 확장필드 하나씩의 값 을 출력합니다. */
			System.out.println("[" + field.getName() + "] = [" + field.getValue() + "]");
		}
		
		waitForNextStep();
		
		/* 사용자의 하나의 외부계정을 가져옵니다. */
		if (SERVICE_NAME == null) {
			System.out.println("입력받은 어플리케이션의 서비스네임이 없으므로 외부계정 가져오기 테스트는 생략합니다");
		} else {
			System.out.println("2.6. 사용자에게 할당된 외부계정를 하나 가져옵니다.");
			NXAccount account = null;
			
			try {
				// getUserAccount returns the single account the user holds for the given service.
				account = userAPI.getUserAccount(USER_ID, SERVICE_NAME);
				
				System.out.println("성공했습니다.");
			} catch (APIException e) {
				System.err.println("사용자에게 할당된 External Field를 가져오는데 실패했습니다.");
				e.printStackTrace();
			} catch (IllegalArgumentException ie) {
				System.err.println("사용자에게 할당된 External Field를 가져오는데 실패했습니다.");
				ie.printStackTrace();
			}
			System.out.println("[" + account.getServiceName() + "], " + "["
					+ account.getAccountName() + "], " + "["
					+ account.getAccountPassword() + "]");
		}
		waitForNextStep();
	}
	
	/**
	 * 사용자의 정보를 변경한다. 
	 */
	private void change() throws IOException {
		System.out.println("3. 사용자의 정보를 변경합니다.");
		/*사용자 기본정보중에서 한 필드(name)만 수정합니다. */
		System.out.println("3.1. 사용자 기본정보중에서 한 필드(name)만 수정합니다.");
		NXUserInfo newUserInfo = null;
		try {
			// changeUserInfo takes a numeric field selector, here 2, and the new value. The info
			// is read again afterwards so the printed result comes from the server.
			userAPI.changeUserInfo(USER_ID, 2, "전우치");
			newUserInfo = userAPI.getUserInfo(USER_ID);
			System.out.println("성공했습니다.");
		} catch (APIException e) {
			System.err.println("사용자 기본정보중에서 한 필드(name)만" +
					" 수정하는데 실패했습니다.");
			e.printStackTrace();
		} catch (IllegalArgumentException ie) {
			System.err.println("사용자 기본정보중에서 한 필드(name)만 수정하는데 실패했습니다.");
			ie.printStackTrace();
		}
		System.out.println("사용자 기본정보 = [" + newUserInfo + "]");
		waitForNextStep();
		
		/* 입력받은 트리타입 정보 중에 사용자에 할당된 속성값을 변경한다. */

		if (TREE_ATT_NAME.length() != 0 && TREE_ATT_VALUE.length() != 0) {
			System.out.println("3.1. 사용자에게 할당된 트리타입( " + TREE_ATT_NAME + ") 의 "
					+"Attribute를 수정합니다.");
	
			System.out.print("변경할 트리타입의 속성값을 입력하세요  "
					+ "[ex:/SampleCorp/영업부/영업전략팀] : ");
			
			CHANGE_TREE_ATT_VALUE = br.readLine().trim();
			List values = null;
			try {
				/* 트리타입의 속성값이 변경됩니다. */
				userAPI.changeUserAttribute(USER_ID, TREE_ATT_NAME, TREE_ATT_VALUE,
						CHANGE_TREE_ATT_VALUE);
				
				/* 변경된 트리타입의 정보를 values 에 저장합니다.*/
				values = userAPI.getUserAttributes(USER_ID, TREE_ATT_NAME);
				System.out.println("성공했습니다.");
			} catch (APIException e) {
				System.err.println("트리타입의 Attribute를 수정하는데 실패했습니다.");
				e.printStackTrace();
			} catch (IllegalArgumentException ie) {
				System.err.println("트리타입의 Attribute를 수정하는데 실패했습니다.");
				ie.printStackTrace();
			}
			// values holds the result of re-reading the tree type after the change, or null if the
			// change or the read failed.
			System.out.println("[" + TREE_ATT_NAME + "] = [" + values + "]");
		} else {
			System.out.println("입력받은 트리타입의 속성 또는 속성값 이 없어서"+
					"트리타입의 Attribute를 수정하는 테스트를 생략합니다.");
		}
		waitForNextStep();
		
		
		/* 입력받은 null(May) 타입의 확장필드 하나의 값을 변경한다. */
		if (MAY_EXTERNALFIELD_NAME == null || CHANGE_TREE_ATT_VALUE == null) {
			System.out.println("입력받은 null(May) 타입의 확장필드의 이름이 없거나"+
					" 변경한 값이 없어 사용자에게 할당된"+
					" 확장필드를  수정하는 테스트는 생략합니다.");


		} else {
			System.out.println("3.2. 사용자에게 할당된 확장필드를 수정합니다.");
			NXExternalField newField = null;
			System.out.print("입력받은 null(May) 타입( " + MAY_EXTERNALFIELD_NAME
					+ " )의 확장필드를  변경할 값을 입력해주세요 : ");
			CHANGE_MAY_EXTERNALFIELD_VALUE = br.readLine().trim();
			try {
				userAPI.changeUserExternalFieldValue(USER_ID, MAY_EXTERNALFIELD_NAME,
						CHANGE_MAY_EXTERNALFIELD_VALUE);
				// The field is read back after the change so the printed value reflects what the
				// server stored.
				newField = userAPI.getUserExternalField(USER_ID, MAY_EXTERNALFIELD_NAME);
				System.out.println("성공했습니다.");
			} catch (APIException e) {
				System.err.println("사용자의 External Field의 값을 수정하는데 실패했습니다.");
				e.printStackTrace();
			} catch (IllegalArgumentException ie) {
				System.err.println("사용자의 External Field의 값을 수정하는데 실패했습니다.");
				ie.printStackTrace();
			}
			System.out.println("[" + newField.getName() + "] = [" + newField.getValue() + "]");
		}
		waitForNextStep();
		
		/* 사용자의 외부계정을 변경한다. */
		if (SERVICE_NAME == null) {
			System.out.println("입력받은 어플리케이션의 서비스네임이 없으므로 외부계정 수정 테스트는 생략합니다");
		} else {
			System.out.println("3.3. 사용자에게 할당된 외부계정을 수정합니다.");
			NXAccount oldAccount = null;
			NXAccount newAccount = null;
			
			String newPassword = "9999";
			try {
				// The current account is read first to supply its service and account names. Only
				// the password changes, to the fixed 9999, and then the account is read again for
				// display.
				oldAccount = userAPI.getUserAccount(USER_ID, SERVICE_NAME);
				userAPI.changeUserAccount(USER_ID, 
					oldAccount.getServiceName(), oldAccount.getAccountName(), newPassword);
				newAccount = userAPI.getUserAccount(USER_ID, SERVICE_NAME);
				System.out.println("성공했습니다.");
			} catch (APIException e) {
				System.err.println("사용자의 외부계정을 수정하는데 실패했습니다.");
				e.printStackTrace();
			} catch (IllegalArgumentException ie) {
				System.err.println("사용자의 외부계정을 수정하는데 실패했습니다.");
				ie.printStackTrace();
			}
			System.out.println("[" + newAccount.getServiceName() + "], " + "["
					+ newAccount.getAccountName() + "], " + "["
					+ newAccount.getAccountPassword() + "]");
		}
		waitForNextStep();
	}
	
	/**
	 * 사용자 정보를 삭제한다.
	 */
	private void remove() throws IOException {
		System.out.println("4. 사용자 정보를 삭제합니다.");
		/* 입력받은 속성값을 가지고 사용자의 속성값을 삭제한다. */
		
		if (TREE_ATT_NAME == null || CHANGE_TREE_ATT_VALUE == null) {
			System.out.println("입력받은 트리타입의 속성 또는 속성값 이 없어서"+
				"트리타입의 Attribute를 삭제하는 테스트를 생략합니다.");
		} else {
			// Deletes by the changed tree value, because change replaced the value that add
			// assigned.
			System.out.println("4.1. 사용자에게 할당된 트리타입의 Attribute( "
					+TREE_ATT_NAME + " )를 삭제합니다.");
			try {
				userAPI.removeAttributeFromUser(USER_ID, TREE_ATT_NAME, CHANGE_TREE_ATT_VALUE);
				System.out.println("성공했습니다.");
			} catch (APIException e) {
				System.err.println("사용자에게 할당된 트리타입의 Attribute를 " +
					" 지우는데 실패했습니다.");
				e.printStackTrace();
			} catch (IllegalArgumentException ie) {
				System.err.println("사용자에게 할당된 트리타입의 Attribute를 " +
					" 지우는데 실패했습니다.");
				ie.printStackTrace();
			}	
		}
		waitForNextStep();

		/* 입력받은 확장필드 의 이름을 가지고 사용자의 값을 삭제한다. */
		if (MAY_EXTERNALFIELD_NAME == null) {
			System.out.println("입력받은 null(May) 타입의 확장필드의 이름이 없어"+
					" 사용자에게 할당된 확장필드값을 삭제하는 테스트는  생략합니다.");
		} else {
			System.out.println("4.2. 사용자에게 할당된 확장필드 ( " + MAY_EXTERNALFIELD_NAME
					+ " ) 값을 삭제합니다.");
			try {
				// The value removed is the one typed during change, so this pairs with a completed
				// change step.
				userAPI.removeExternalFieldValueFromUser(USER_ID, MAY_EXTERNALFIELD_NAME,
						CHANGE_MAY_EXTERNALFIELD_VALUE);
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
		

		/* 사용자의 외부계정 하나를 삭제한다. 서비스이름이 입력되지 않으면 테스트 생략 */
		if (SERVICE_NAME == null) {
			System.out.println("입력받은 어플리케이션의 서비스네임이 없으므로 외부계정 삭제 테스트는 생략합니다");
		} else {
			System.out.println("4.3. 사용자에게 할당된 외부계정을 삭제합니다.");
			try {
				// Removal needs only the service name; the account name is not passed.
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
		
		/* 사용자를 삭제한다. */
		System.out.println("4.3. 사용자를 삭제합니다.");
		try {
			// The user is removed last, after its tree attribute, optional field and account have
			// been detached in the steps above.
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
	 * 다음 단계로 가기 위해 아무 키나 누르라는 메시지를 출력한다.
	 * @throws IOException
	 */
	private void waitForNextStep() throws IOException {
		/* 아무 키나 누르라는 메시지 */
		System.out.println("\n## 다음 단계로 가기 위해 아무 키나 누르세요. ##\n");
		// Any line, including an empty one, continues the walkthrough. Its content is discarded.
		br.readLine().trim();
	}
	
	/**
	 * 메인 진입 함수
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("###################################");
		System.out.println("## NXUser 사용 예제를 시작합니다. ##");
		System.out.println("###################################");
		
		// main creates the only instance, and run drives the whole walkthrough on it.
		SimpleUserAPIExample example = new SimpleUserAPIExample();
		example.run();
		
		System.out.println("#######################################");
		System.out.println("## NXUser 사용 예제가 모두 끝났습니다. ##");
		System.out.println("#######################################");
	}
}
