package examples.api;

import com.lordara.eam.api.NXAttributeAPI;
import com.lordara.eam.api.NXAttributePath;
import com.lordara.eam.api.NXAttributeValue;
import com.lordara.eam.api.NXContext;
import com.lordara.eam.base.APIException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * <pre>
 * nVCN AttributeAPI Example 가이드
 * [SimpleAttributeAPIExample class]
 *
 * Attribute Type에 대한 Attribute Value 추가/수정/삭제를 내용을 가진 가장 간단한 example입니다.
 * 
 * 테스트를 돌리는데 필요한 정보는 실행시에 콘솔창에서 질문을 하도록 설정되어 있습니다.
 * 입력이 요구되는 모든 항목에는 입력예시를 참고하세요.
 * 
 * !! 테스트를 수행한 DB상태에 따라서 테스트결과가 다를수 있습니다.
 * 
 * !! 본 클래스를 올바르게 수행시키기 위해서는 DB의 작업이 다른 작업과 공유되지 않아야 합니다.
 * 이를 위해서는 각자의 DB를 사용하는 것이 가장 좋습니다.
 * 중간에 테스트 실패가 일어날 경우에는 DB상태를 확인하고 그때부터 다시 테스트를 하시면 됩니다.
 * 
 * 다른 class들과 마찬가지로, 본 클래스에 대한 실행 시작은
 * main method로 부터 비롯됩니다.
 * 
 * ** 본 class 내용의 구성은 다음과 같습니다.
 *
 * main [static] --- 실행 시작 지점
 * |--init -- 입력을 필요로 하는 초기값들을 설정한다.
 * |--run -- 본 테스트 클래스가 수행하는 기능들을 순차적으로 실행한다.
 * |       |--addAttributeValue -- Attribute Value를 추가한다.
 * |       |--changeAttributeValueDescription -- Attribute Value의 description을 변경한다.
 * |       |--removeAttributeValue -- Attribute Value를 삭제한다.
 * |--waitForNextStep -- 현재 상태를 사용자가 확인하고 다음 단계로 넘길 수 있게 해준다.
 * |
 * |--SimpleAttributeAPIExample class
 *
 * </pre>
 */
public class SimpleAttributeAPIExample {
	private BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
	
	private String readLine = null;
	/**
	 * Constant : server
	 * nVCN Server가 설치된 host 정보
	 */	
	private String server = null;
	/**
	 * Constant : port
	 * nVCN Server를 접속하는데 필요한 포트번호
	 */    
	private String port = null;
	/**
	 * Constant : SERVER_URL
	 * nVCN Server를 접속하는데 필요한 URL
	 */    
	private String SERVER_URL = null;
	/**
	 * Constant : TREE_ATT_NAME
	 * Tree형 Attribute type을 표현
	 */    
	private String TREE_ATT_NAME = null;
	/**
	 * Constant : NEW_TREE_ATT_VALUE_PATH
	 * Tree형 Attribute type의 Attribute value에 대한 attribute path
	 */    
	private String NEW_TREE_ATT_VALUE_PATH = null;
	private String CHANGED_TREE_ATT_VALUE_PATH = null;
	/**
	 * Constant : NEW_TREE_ATT_VALUE
	 * Tree형 Attribute type의 Attribute value
	 */    
	private String NEW_TREE_ATT_VALUE = null;
	private String CHANGED_TREE_ATT_VALUE = null;
	/**
	 * Constant : PART_ATT_NAME
	 * Partition형 Attribute type을 표현
	 */    
	private String PART_ATT_NAME = null;
	/**
	 * Constant : NEW_PART_ATT_VALUE
	 * Partition형 Attribute type의 Attribute value
	 */    
	private String NEW_PART_ATT_VALUE = null;
	private String CHANGED_PART_ATT_VALUE = null;

	/**
	 * Method : init
	 *
	 * <pre>
	 * 본 테스트클래스를 실행하기 위해서 필요한 값을 미리 지정해 놓는다.
	 * 본 테스트를 보다 쉽게 사용하기 위해서 꼭 필요한 정보들은 
	 * 콘솔창에서 값을 직접 입력받도록 설정해 두었다.
     * </pre>
	 * @throws IOException
	 */
	private void init() throws IOException {
		System.out.println("0. 테스트에 필요한 초기정보를 설정합니다.");
		server = "localhost"; //default value
		port = "5480";
		System.out.println();
		System.out.print("0.1. 호스트 네임을 입력하세요["+server+"] : ");
		readLine = br.readLine().trim();

		if (readLine.length() != 0)
			server = readLine;

		System.out.print("0.2. port 번호를 입력하세요["+port+"] : ");
		readLine = br.readLine().trim();

		if (readLine.length() != 0)
			port = readLine;
	
		SERVER_URL = "http://"+server+":"+port;
		System.out.println("서버["+SERVER_URL+"]를 사용합니다.");
		
		initPreCondition();
	}

	// 테스트에 사용할 속성이름과 속성값들을 콘솔에서 입력받는다.
	private void initPreCondition() throws IOException {
		
		System.out.println("\n예제는 [1. 속성값 추가] -> [2. 추가한 속성값의 Description 변경] -> [3. 추가한 속성값 삭제]의 순서로 진행됩니다.\n");
		
		System.out.print("테스트에 사용할 트리타입의 속성이름을 입력하세요. [ex:부서] : ");
		TREE_ATT_NAME = br.readLine().trim();

		System.out.print("테스트를 위해 추가할 트리타입의 속성값을 입력하세요. [ex:/SampleCo/영업부/영업1팀] : ");
		NEW_TREE_ATT_VALUE_PATH = br.readLine().trim();
		NEW_TREE_ATT_VALUE = new NXAttributePath(NEW_TREE_ATT_VALUE_PATH).getSelf();

		String superStr = new NXAttributePath(NEW_TREE_ATT_VALUE_PATH).getParentPath();

		System.out.print("변경될 트리타입 속성값의 디스크립션을 입력하세요. [ex:영업2팀] : ");
		CHANGED_TREE_ATT_VALUE = br.readLine().trim();
		CHANGED_TREE_ATT_VALUE_PATH = superStr + "/" + CHANGED_TREE_ATT_VALUE;
		
		System.out.print("테스트에 사용할 파티션타입의 속성이름을 입력하세요. [ex:직급] : ");
		PART_ATT_NAME = br.readLine().trim();

		System.out.print("테스트를 위해 추가할 파티션타입의 속성값을 입력하세요. [ex:과장] : ");
		NEW_PART_ATT_VALUE = br.readLine().trim();

		System.out.print("변경될 파티션타입 속성값의 디스크립션을 입력하세요. [ex:계장] : ");
		CHANGED_PART_ATT_VALUE = br.readLine().trim();
	}

	/**
	 * Method : addAttributeValue
	 *
	 * <pre>
	 * AttributeAPI를 이용하여 Attribute Type에 대한 Attribute Value 추가를 수행한다. 
     * </pre>
	 */
	private void addAttributeValue() {
		System.out.println("1. Attribute Value를 추가합니다.");
		
		// 1. TTAVCN 서버에 접속하기 위한 NXContext instance 생성
		NXContext context = new NXContext(SERVER_URL);
		// 2. NXContext instance로 NXAttributeAPI init 하기
		NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
		// 3. NXAttributeValue 변수 선언
		NXAttributeValue newAttributeValue = null;

		try {
			// Attribute Value 추가 Consulting
			// 1. TTAVCN 서버에  Attribute Type의 attribute value 설정
			// Tree형 Attribute type
			System.out.println("1.1. Tree형 Attribute Type의 Attribute Value["+ NEW_TREE_ATT_VALUE +"]를 추가합니다.");
			
			attributeAPI.addAttributeValue(TREE_ATT_NAME, NEW_TREE_ATT_VALUE_PATH);
			// Partition형 Attribute type
			System.out.println("1.2. Partition형 Attribute Type의 Attribute Value["+ NEW_PART_ATT_VALUE +"]를 추가합니다.");
			
			attributeAPI.addAttributeValue(PART_ATT_NAME, NEW_PART_ATT_VALUE);

			System.out.println("1. Attribute Value를 추가하는데 성공했습니다.");

		} catch (APIException e) {
			System.err.println("1. Attribute Value를 추가하는데 실패했습니다.");

			e.printStackTrace();
		} catch (IllegalArgumentException ie) {
			System.err.println("1. Attribute Value를 추가하는데 실패했습니다.");

			ie.printStackTrace();
		}
		
	}


	private void changeAttributeValueDescription() {
		System.out.println("2. Attribute Value의 Description을 수정합니다.");

		// 1. TTAVCN 서버에 접속하기 위한 NXContext instance 생성
		NXContext context = new NXContext(SERVER_URL);
		// 2. NXContext instance로 NXAttributeAPI init 하기
		NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
		// 3. NXAttributeValue 변수 선언
		NXAttributeValue newAttributeValue = null;

		try {
			// Attribute Value Description 수정 Consulting
			// 1. TTAVCN 서버에  Attribute Type의 attribute value의 description 설정
			// Tree형 Attribute type
			System.out.println("2.1. Tree형 Attribute Type의 Attribute Value의" +
							"Description을 수정합니다.");
			System.out.println(NEW_TREE_ATT_VALUE + " -> " + CHANGED_TREE_ATT_VALUE);
			attributeAPI.changeAttributeValueDescription(TREE_ATT_NAME, NEW_TREE_ATT_VALUE_PATH, CHANGED_TREE_ATT_VALUE);
			// Partition형 Attribute type
			System.out.println("2.2. Partition형 Attribute Type의 Attribute " +
							" Value의 Description을 수정합니다.");
			System.out.println(NEW_PART_ATT_VALUE + " -> " + CHANGED_PART_ATT_VALUE);
			attributeAPI.changeAttributeValueDescription(PART_ATT_NAME, NEW_PART_ATT_VALUE, CHANGED_PART_ATT_VALUE);

			System.out.println("2. Attribute Value의 Description을 수정하는데 성공했습니다.");

		} catch (APIException e) {
			System.err.println("2. Attribute Value의 Description을 수정하는데 실패했습니다.");

			e.printStackTrace();
		} catch (IllegalArgumentException ie) {
			System.err.println("2. Attribute Value의 Description을 수정하는데 실패했습니다.");

			ie.printStackTrace();
		}

	}

	private void removeAttributeValue() {
		System.out.println("3. Attribute Value를 삭제합니다.");
		
		// 1. TTAVCN 서버에 접속하기 위한 NXContext instance 생성
		NXContext context = new NXContext(SERVER_URL);
		// 2. NXContext instance로 NXAttributeAPI init 하기
		NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
		// 3. NXAttributeValue 변수 선언
		NXAttributeValue newAttributeValue = null;

		try {
			// Attribute Value Remove Consulting
			// 1. TTAVCN 서버에서 Attribute Type의 attribute value 삭제
			// Tree형 Attribute type
			System.out.println("3.1. Tree형 Attribute Type의 Attribute Value["+ CHANGED_TREE_ATT_VALUE +"]를 삭제합니다.");
			attributeAPI.removeAttributeValue(TREE_ATT_NAME, CHANGED_TREE_ATT_VALUE_PATH);
			// Partition형 Attribute type
			System.out.println("3.2. Partition형 Attribute Type의 Attribute Value["+ CHANGED_PART_ATT_VALUE +"]를 삭제합니다.");
			attributeAPI.removeAttributeValue(PART_ATT_NAME, CHANGED_PART_ATT_VALUE);

			System.out.println("3. Attribute Value를 삭제하는데 성공했습니다.");

		} catch (APIException e) {
			System.err.println("3. Attribute Value를 삭제하는데 실패했습니다.");

			e.printStackTrace();
		} catch (IllegalArgumentException ie) {
			System.err.println("3. Attribute Value를 삭제하는데 실패했습니다.");

			ie.printStackTrace();
		}
		
	}


	private void waitForNextStep() throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

		System.out.println("\n## 아무 키나 누르세요. ##\n");
		br.readLine();
	}

	/**
	 * Method : run
	 *
	 * <pre>
	 * 본 테스트가 수행하는 기능들을 존재하는 순서대로 실행한다.
     * </pre>
	 * @throws IOException
	 */
	private void run() throws IOException {

		addAttributeValue();

		waitForNextStep();

		changeAttributeValueDescription();
	
		waitForNextStep();

		removeAttributeValue();
		
		waitForNextStep();
	}
	/**
	 * Method : main
	 *
	 * <pre>
	 * SimpleAttributeAPIExample을 실행시키기 위해 객체를 생성한다.
     * </pre>
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("=================================");
		System.out.println("Attribute 사용 예제를 시작합니다.");
		System.out.println("=================================");

		SimpleAttributeAPIExample sample = new SimpleAttributeAPIExample();

		sample.init();
		sample.run();

		System.out.println("=================================");
		System.out.println("Attribute 사용 예제가 끝났습니다.");
		System.out.println("=================================");

	}
}
