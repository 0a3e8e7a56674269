/*
 * Walks a user through adding, renaming and removing attribute values on a server from the
 * console. init reads the host and port (defaulting to localhost and 5480) and builds the server
 * URL, then initPreCondition reads the attribute names and values. run adds a tree-type value and
 * a partition-type value, changes their descriptions, then removes them, pausing for Enter after
 * each step. Every step reads the fields that init fills, so init must run first. A step that
 * fails prints its error, and run still goes on to the next step.
 */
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
 * 이 클래스는 <code>NXAttributeAPI</code>의 addAttributeValue(),
 * changeAttributeValueDescription(), removeAttributeValue() 메소드의
 * 사용 예제입니다.
 */
public class SimpleAttributeAPIExample {

    /**
     * One reader on standard input, shared by every prompt in init and initPreCondition.
     */
    private BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    private String readLine = null;
    
    private String server = null;
    private String port = null;
    private String SERVER_URL = null;
    
    private String TREE_ATT_NAME = null;
    /**
     * Full path as typed, used to add the tree value and again to address it when its description
     * is changed.
     */
    private String NEW_TREE_ATT_VALUE_PATH = null;
    /**
     * Parent of the new path joined to the changed description; step 3 removes the tree value by
     * this path, not by the one it was added under.
     */
    private String CHANGED_TREE_ATT_VALUE_PATH = null;
    
    /**
     * Last segment of the new path, used only in console messages.
     */
    private String NEW_TREE_ATT_VALUE = null;
    // [ex:영업2팀]
    private String CHANGED_TREE_ATT_VALUE = null; 
    // [ex:직급]
    private String PART_ATT_NAME = null;
    // [ex:과장]
    private String NEW_PART_ATT_VALUE = null;
    // [ex:계장]
    private String CHANGED_PART_ATT_VALUE = null;
    
    /**
     * 테스트에 필요한 변수의 초기값을 설정한다.
     * @throws IOException
     */
    private void init() throws IOException {
        System.out.println("0. 테스트에 필요한 초기정보를 설정합니다.");

        server = "localhost";
        port = "5480";
        System.out.println();
        
        System.out.print("0.1. 호스트 네임을 입력하세요["+server+"] : ");
        // An empty answer keeps the default shown in brackets.
        readLine = br.readLine().trim();
        if(readLine.length() != 0)
            server = readLine;
        
        System.out.print("0.2. port 번호를 입력하세요["+port+"] : ");
        readLine = br.readLine().trim();
        if(readLine.length() != 0)
            port = readLine;
        
        SERVER_URL = "http://" + server + ":" + port;

        System.out.println("서버[" + SERVER_URL + "]를 사용합니다.");
        
        // Reads the attribute names and values that the three steps depend on.
        initPreCondition();
    }
    
    /**
     * Attribute Type에 대한 정보를 설정한다.
     * 이 처리 결과로 부서,직급 등의 Attribute Type으로부터 영업1팀,과장 등의
     * 속성값들을 추가, 수정, 삭제를 수행합니다.
     * @throws IOException
     */
    private void initPreCondition() throws IOException {
        System.out.println("\n예제는 [1. 속성값 추가] -> [2. 추가한 속성값의 Description 변경] " +
        		"-> [3. 추가한 속성값 삭제]의 순서로 진행됩니다.\n");
        
        System.out.print("테스트에 사용할 트리타입의 속성이름을 입력하세요." +
    		" [ex:부서] : ");
        TREE_ATT_NAME = br.readLine().trim();
        
        System.out.print("테스트를 위해 추가할 트리타입의 속성값을 입력하세요." +
        	" [ex:/SampleCorp/영업부/영업1팀] : ");
        NEW_TREE_ATT_VALUE_PATH = br.readLine().trim();
        // The typed path is split twice: getSelf gives the part shown in messages, and
        // getParentPath gives the base for the changed path.
        NEW_TREE_ATT_VALUE = new NXAttributePath(
            NEW_TREE_ATT_VALUE_PATH).getSelf();
        String superStr = new NXAttributePath(
            NEW_TREE_ATT_VALUE_PATH).getParentPath(); 

        System.out.print("변경될 트리타입 속성값의 디스크립션을 입력하세요." +
    		" [ex:영업2팀] : ");
        CHANGED_TREE_ATT_VALUE = br.readLine().trim();
        // Example: a parent of /A/B and a description X give /A/B/X, the path the removal step
        // uses.
        CHANGED_TREE_ATT_VALUE_PATH = superStr + "/" + CHANGED_TREE_ATT_VALUE;
        
        System.out.print("테스트에 사용할 파티션타입의 속성이름을 입력하세요." +
                " [ex:직급] : ");
        PART_ATT_NAME = br.readLine().trim();
        
        System.out.print("테스트를 위해 추가할 파티션타입의 속성값을 입력하세요." +
        	" [ex:과장] : ");
        // Partition values are passed as plain names rather than as paths.
        NEW_PART_ATT_VALUE = br.readLine().trim();
    
        System.out.print("변경될 파티션타입 속성값의 디스크립션을 입력하세요." +
                " [ex:계장] : ");
        CHANGED_PART_ATT_VALUE = br.readLine().trim();
    }
    
    /**
     * Attribute Value를 추가한다.
     *
     */
    private void addAttributeValue() {
        System.out.println("1. Attribute Value를 추가합니다.");
 
        // Each step builds a fresh context and API instance from SERVER_URL, so it cannot work
        // before init has set that field.
        NXContext context = new NXContext(SERVER_URL);     
        NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
        
        NXAttributeValue newAttributeValue = null;
        
        // Both adds share one try, so if the tree add throws, the partition add is skipped and
        // only the failure message prints.
        try {
        
                System.out.println("1.1. Tree형 Attribute Type의"
                    + " Attribute Value[" + NEW_TREE_ATT_VALUE 
                    + "]를 추가합니다.");
                 
                // Tree형 Attribute Type에 새로운 Attribute Value를 추가한다.
                attributeAPI.addAttributeValue(
                    TREE_ATT_NAME, 
                    NEW_TREE_ATT_VALUE_PATH);
                
                System.out.println("1.2. Partition형 Attribute Type의"
                    + " Attribute Value[" + NEW_PART_ATT_VALUE 
                    + "]를 추가합니다.");
                 
                // 기존의 Partition형 Attribute Type에 새로운 Attribute Value를 
                // 추가한다.
                attributeAPI.addAttributeValue(
                    PART_ATT_NAME,
                    NEW_PART_ATT_VALUE);

            System.out.println("1. Attribute Value를 추가하는데 성공했습니다.");
        }
        catch (APIException e) {
            System.err.println("1. Attribute Value를 추가하는데 실패했습니다.");
            e.printStackTrace();
        }
        catch (IllegalArgumentException ie) {
            // An IllegalArgumentException is reported like an API error, with a message and a
            // stack trace, and run continues with the next step.
            System.err.println("1. Attribute Value를 추가하는데 실패했습니다.");
            ie.printStackTrace();
        }       
    }
    
    /**
     * Attribute Value의 Description을 수정한다.
     *
     */
    private void changeAttributeValueDescription() {
        System.out.println("2. Attribute Value의 Description을 수정합니다.");
        
        NXContext context = new NXContext(SERVER_URL);     
        NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
        
        NXAttributeValue newAttributeValue = null;
        
        try {

                System.out.println("2.1. Tree형 Attribute Type의 "
                    + "Attribute Value의" 
                    + "Description을 수정합니다.");
                System.out.println(NEW_TREE_ATT_VALUE 
                    + " -> " 
                    + CHANGED_TREE_ATT_VALUE);
                    
                // The tree value is still addressed by its original path; the new description is
                // passed as a separate argument.
                attributeAPI.changeAttributeValueDescription(
                        TREE_ATT_NAME, 
                        NEW_TREE_ATT_VALUE_PATH, 
                        CHANGED_TREE_ATT_VALUE);
                
                System.out.println("2.2. Partition형 Attribute Type의 "
                    + "Attribute  Value의 Description을 수정합니다.");
                System.out.println(NEW_PART_ATT_VALUE
                    + " -> "
                    + CHANGED_PART_ATT_VALUE);
                    
                // The partition value is looked up by the name it was added with, and the changed
                // name is passed as its new description.
                attributeAPI.changeAttributeValueDescription(
                    PART_ATT_NAME, 
                    NEW_PART_ATT_VALUE, 
                    CHANGED_PART_ATT_VALUE);
        
            System.out.println("2. Attribute Value의 Description을 "
                + "수정하는데 성공했습니다.");
        }
        catch (APIException e) {
            System.err.println("2. Attribute Value의 Description을 "
                + "수정하는데 실패했습니다.");
            e.printStackTrace();
        }
        catch (IllegalArgumentException ie) {
            System.err.println("2. Attribute Value의 Description을 "
                + "수정하는데 실패했습니다.");
            ie.printStackTrace();
        }      
    }
    
    /**
     * Attribute Value를 삭제한다.
     *
     */
    private void removeAttributeValue() {
        System.out.println("3. Attribute Value를 삭제합니다.");

        NXContext context = new NXContext(SERVER_URL);     
        NXAttributeAPI attributeAPI = NXAttributeAPI.getInstance(context);
        
        NXAttributeValue newAttributeValue = null;   

        try {

                // Removal addresses both values by their changed names, the state step 2 leaves
                // them in when it succeeds.
                System.out.println("3.1. Tree형 Attribute Type의"
                    + " Attribute Value[" + CHANGED_TREE_ATT_VALUE 
                    + "]를 삭제합니다.");
                    
                // Tree형 Attribute Type에 저장되어있는 Attribute Value를 삭제한다.
                attributeAPI.removeAttributeValue(
                    TREE_ATT_NAME, 
                    CHANGED_TREE_ATT_VALUE_PATH);
                
                System.out.println("3.2. Partition형 Attribute Type의"
                    + " Attribute Value[" + CHANGED_PART_ATT_VALUE 
                    + "]를 삭제합니다.");
                    
                // 기존의 Partition형 Attribute Type에서 Attribute Value를 삭제한다.
                attributeAPI.removeAttributeValue(
                    PART_ATT_NAME, 
                    CHANGED_PART_ATT_VALUE);
        
            System.out.println("3. Attribute Value를 삭제하는데 " +
                "성공했습니다.");
        }
        catch (APIException e) {
            System.err.println("3. Attribute Value를 삭제하는데 "
                + "실패했습니다.");
            e.printStackTrace();
        }
        catch (IllegalArgumentException ie) {
            System.err.println("3. Attribute Value를 삭제하는데 "
                + "실패했습니다.");
            ie.printStackTrace();
        }   
    }
    
    /**
     * Press Any Key to Next Step
     * 
     * @throws IOException
     */
    private void waitForNextStep() throws IOException {
        // The line read is discarded, so the pause ends as soon as Enter is pressed, whatever was
        // typed.
        BufferedReader br = new BufferedReader(
            new InputStreamReader(System.in));
    
        System.out.println("\n## 아무 키나 누르세요. ##\n");
        br.readLine();
    }
    
    /**
     * The order matters: change and remove look up the values by the names the earlier steps leave
     * behind.
     */
    private void run() throws IOException {
        // Attribute Value를 추가한다.
        addAttributeValue();        
        waitForNextStep();
        
        // 추가된 Attribute Value의 Description을 수정한다.
        changeAttributeValueDescription();        
        waitForNextStep();
        
        // 추가한 Attribute Value를 삭제한다.
        removeAttributeValue();        
        waitForNextStep();
    }
    
    public static void main(String[] args) throws IOException {
        System.out.println("=================================");
        System.out.println("Attribute 사용 예제를 시작합니다.");
        System.out.println("=================================");
        
        SimpleAttributeAPIExample sample = new SimpleAttributeAPIExample();
        
        // init must come before run because it fills every field the steps read.
        sample.init();
        sample.run();
        
        System.out.println("=================================");
        System.out.println("Attribute 사용 예제가 끝났습니다.");
        System.out.println("=================================");
    }
}
