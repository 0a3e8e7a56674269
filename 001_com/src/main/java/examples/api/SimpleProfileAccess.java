/*
 * Fetches the resources a user holds rights to and prints them to the console as a tree. init
 * reads the host, port, user ID and base ID into static fields and builds the context and profile.
 * profileAccess loads the application for that user and base ID. makeTree turns that application
 * into a tree model and prints it unsorted, then sorted by code, then by description, waiting for
 * Enter between views. API failures are reported through errorAnalyzed. The static fields are the
 * shared state, so the three calls must run in this order.
 */
package examples.api;

import com.lordara.eam.api.NXApplication;
import com.lordara.eam.api.NXContext;
import com.lordara.eam.api.NXProfile;
import com.lordara.eam.api.NXResource;
import com.lordara.eam.api.NXResourcePath;
import com.lordara.eam.api.NXSuperAPI;
import com.lordara.eam.api.NXTreeModel;
import com.lordara.eam.api.NXTreeNode;
import com.lordara.eam.base.APIException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;

/**
 * This is a <code>Profile</code> module usage example class about <code>NXProfile</code>
 * usage.
 * 
 * <p> This class shows the way of building resource tree using <code>NXResource</code>,
 * <code>NXTreeNode</code> and <code>Comparator</code>.</p>
 *      
 * @see NXResource
 * @see NXTreeNode
 * @see DefaultResourceComparator
 */
public class SimpleProfileAccess {
    private static NXContext con;

    private static NXProfile profile;
    /**
     * Set only by a successful profileAccess; makeTree builds its tree from it.
     */
    private static NXApplication app;
    
    private static String serverURL;
    private static String userID;
    private static String baseID;
    
    private static BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    
    public static void main(String[] args) throws IOException {
        init();
        profileAccess();
        makeTree();
    }
    
    public static void init() throws IOException {
    	System.out.println();
        System.out.print("호스트 네임을 입력하세요[localhost] : ");
        serverURL = br.readLine();
        // An empty answer falls back to localhost, and an empty port falls back to 5480 in the
        // same way.
        if( serverURL.length() == 0 ) serverURL = "localhost";

        System.out.print("port 번호를 입력하세요[5480] : ");
        String port = br.readLine();
        if( port.length() == 0 ) port = "5480";
        
        serverURL = "http://" + serverURL + ":" + port + "/";
        con = new NXContext(serverURL);     
        profile = new NXProfile(con);
        
        System.out.print("Test에 사용할 사용자 아이디를 입력하세요. : ");
        userID = br.readLine();
        System.out.print("Test에 사용할 Application의 baseID(baseURL)을 입력하세요 :");
        baseID = br.readLine();
    }
 
    public static void profileAccess() { 
        try {
            app = profile.getNXApplication(userID, baseID);     
        }
        catch (APIException e) {
            System.err.println("사용자[" + userID + "]가 권한을 가진 자원을"
                + "조회하는데 실패 했습니다. ");
            e.printStackTrace();
            errorAnalyzed(e, profile);
            // Returns early so that nothing is printed for an application that was not loaded.
            return;
        }
        System.out.println("사용자[" + userID + "]가 권한을 가진 자원을"
            + "조회하였습니다.\n ");
            
        System.out.println("profile.getNXApplication() 결과");
        System.out.println(app.printAll());
        
        try {
        	// Waits for Enter before makeTree prints the first tree.
        	br.readLine();
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
    public static void makeTree() {
    	try {
    	    System.out.println("[ 정렬하지 않은 트리 - 매번 실행 결과 바뀜 ]");    	    
    	    NXTreeModel  tm = app.toTreeModel();
    	    printTree(tm);
    	    
    	    br.readLine();
    	    
    	    System.out.println("[ 코드로 정렬한 트리 ]");
    	    // Each sort gets a new comparator with the chosen rule, and the same model is then
    	    // printed again.
    	    tm.sort(new DefaultResourceComparator(DefaultResourceComparator.CODE));    	    
    	    printTree(tm);
    	    
    	    br.readLine();
    	    
    	    System.out.println("[ 설명으로 정렬한 트리 ]");
    	    tm.sort(new DefaultResourceComparator(DefaultResourceComparator.DESCRIPTION));
    	    printTree(tm);    
		} catch (APIException e) {
			System.err.println("사용자[" + userID + "]가 권한을 가진 자원을"
				+ "조회하는데 실패 했습니다. ");
			errorAnalyzed(e, profile);
			return ;
		} catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void printTree(NXTreeModel tm) {
        // The root itself is not printed; the output starts with its children at depth 0.
        NXTreeNode root = (NXTreeNode) tm.getRoot();
        Enumeration children = root.children();
        traceTree(children, 0);
    }
    
    /**
     * Goes depth-first: each child prints its code path and self value, indented by its depth, and
     * its own children follow at depth + 1 before the next sibling.
     */
    public static void traceTree(Enumeration children, int depth) {
        while(children.hasMoreElements()){
            NXTreeNode child = (NXTreeNode) children.nextElement();

            NXResource resource = (NXResource) child.getUserObject();
            NXResourcePath codePath = resource.getCodePath();
            NXResourcePath  descriptionPath = resource.getDescriptionPath();

            makeBlank(depth);
            System.out.println("path : " + codePath.getSelfPath());
            makeBlank(depth);
            System.out.println("self value : " + codePath.getSelfValue());
            
            System.out.println();
            
            traceTree(child.children(), depth + 1);
        }       
    }
    
    /**
     * Prints three spaces per level, so depth 2 gives six spaces.
     */
    private static void makeBlank(int depth) {
        for(int i = 0; i < depth; i++){
            System.out.print("   ");
        }
    }
    
    /**
     * When the code is 9007, the error code and description are looked up on the API object by the
     * exception's nonce; for any other code, the code and the message are printed.
     */
    private static void errorAnalyzed(APIException e, NXSuperAPI APIObject) {
        int code = e.getCode();
        
        if(code == 9007) {
            System.err.println("분석 가능한 에러입니다. [" 
            + APIObject.getErrorCode(e.getNonce()) + "]");
            System.err.println("Description : " 
            + APIObject.getErrorDescription(e.getNonce()));
        }
        else {
            System.err.println("분석 가능한 에러가 아닙니다.[" + code + "]");
            System.err.println(e.getMessage());
        }
    }
}
