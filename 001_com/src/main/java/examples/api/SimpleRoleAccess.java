/*
 * Prompts on standard input for a server host, port and user id, then runs six role queries
 * against that server and prints every role each one returns. init must run first because it fills
 * the two static fields that main reads to build the context and to name the user. Each query sits
 * in its own try block, so an APIException from one prints its code and message and the next query
 * still runs.
 */
package examples.api;

import com.lordara.eam.api.NXContext;
import com.lordara.eam.api.NXRole;
import com.lordara.eam.api.NXRoleInfo;
import com.lordara.eam.base.APIException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

public class SimpleRoleAccess {
    private static String serverurl;
    /**
     * User id typed at the last prompt; it is passed unchanged to the five per-user queries and
     * shown in their headings.
     */
    private static String userid;

    /**
     * 사용자로부터 서버 호스트 네임과 port, userid를 입력받는다.
     */
    public static void init() throws IOException {
        // One reader serves all three prompts, so the answers are taken line by line in prompt
        // order.
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        System.out.println();

        System.out.print("호스트 네임을 입력하세요[localhost] : ");        
        // An empty line keeps the default shown in brackets in the prompt.
        String serverURL = br.readLine();
        if (serverURL.length() == 0)
            serverURL = "localhost";        

        System.out.print("port 번호를 입력하세요[5480] : ");
        String port = br.readLine();
        if (port.length() == 0)
            port = "5480";
        
        serverurl = "http://" + serverURL + ":" + port + "/";
        System.out.print("Test에 사용할 사용자 아이디를 입력하세요. : ");
        userid = br.readLine();
    }

    /**
     * Role에 관련된 NXRole API의 기능을 테스트한다.
     */
    
    @SuppressWarnings("rawtypes")
	public static void main(String args[]) throws Exception {
        // Must come before the context is built, since the context constructor is given serverurl.
        init();
        
        NXContext context = new NXContext(serverurl);
        NXRole roleAPI = new NXRole(context);
        // Every section below reuses these three locals, and each section overwrites roleList with
        // its own result.
        List roleList = null;
        NXRoleInfo roleinfo = null;
        Iterator i;

        System.out.println("=========== ALL ROLES ==========");
        try {
            // Lists all roles without a user filter; each element is cast to NXRoleInfo and
            // printed through its toString.
            roleList = roleAPI.getRoles();
            for (i = roleList.iterator(); i.hasNext();) {
                roleinfo = (NXRoleInfo) i.next();
                System.out.println(roleinfo);
            }
        } catch (APIException apie) {
            // Only APIException is caught here and below, so any other exception leaves main
            // through its throws clause.
            System.out
                    .println("모든 역할의 목록을 가져오는데 실패했습니다. [" + apie.getCode() + "] ["
                            + apie.getMessage() + "]");
        }

        System.out.println("\n=========== 권한이 있는 모든역할 " + userid
                + " ==========");
        try {
            // When the user has no roles, the size check skips the loop and only the heading is
            // printed.
            roleList = roleAPI.getRoles(userid);
            if (roleList.size() != 0) {
                for (i = roleList.iterator(); i.hasNext();) {
                    roleinfo = (NXRoleInfo) i.next();
                    System.out.println(roleinfo);
                }
            }
        } catch (APIException apie) {
            System.out.println("[" + userid
                    + "]의 역할의 목록을 가져오는데 실패했습니다. [" + apie.getCode() + "] ["
                    + apie.getMessage() + "]");
        }

        System.out.println("\n=========== 직접할당된 역할 " + userid
                + " ==========");
        try {
            // Roles assigned straight to the user, as opposed to the derived and promoted roles
            // fetched in the later sections.
            roleList = roleAPI.getDirectlyAssignedRoles(userid);
            if (roleList.size() != 0) {
                for (i = roleList.iterator(); i.hasNext();) {
                    roleinfo = (NXRoleInfo) i.next();
                    System.out.println(roleinfo);
                }
            }
        } catch (APIException apie) {
            System.out.println("[" + userid
                    + "]의 직접할당된 역할의 목록을 가져오는데 실패했습니다. [" + apie.getCode() + "] ["
                    + apie.getMessage() + "]");
        }

        System.out.println("\n=========== 직접할당된 역할의 하위역할 " + userid
                + " ==========");
        try {
            // Child roles of the directly assigned roles, as the heading states.
            roleList = roleAPI.getDerivedDirectlyAssignedRoles(userid);
            if (roleList.size() != 0) {
                for (i = roleList.iterator(); i.hasNext();) {
                    roleinfo = (NXRoleInfo) i.next();
                    System.out.println(roleinfo);
                }
            }
        } catch (APIException apie) {
            System.out.println("[" + userid
                    + "]의 직접할당된 역할의 자식 목록을 가져오는데 실패했습니다. [" + apie.getCode() + "] ["
                    + apie.getMessage() + "]");
        }

        System.out.println("\n=========== 속성승격으로 할당된 역할 " + userid
                + " ==========");
        try {
            // Roles the user gets through attribute promotion, as the heading states.
            roleList = roleAPI.getPromotedRoles(userid);
            if (roleList.size() != 0) {
                for (i = roleList.iterator(); i.hasNext();) {
                    roleinfo = (NXRoleInfo) i.next();
                    System.out.println(roleinfo);
                }
            }
        } catch (APIException apie) {
            System.out.println("[" + userid
                    + "]의 승격할당된 역할을 가져오는데 실패했습니다. [" + apie.getCode() + "] ["
                    + apie.getMessage() + "]");
        }

        System.out.println("\n=========== 속성승격으로 할당된 역할의 하위역할 " + userid
                + " ==========");
        try {
            // Child roles of the promoted roles; this is the last section, after which main
            // returns.
            roleList = roleAPI.getDerivedPromotedRoles(userid);
            if (roleList.size() != 0) {
                for (i = roleList.iterator(); i.hasNext();) {
                    roleinfo = (NXRoleInfo) i.next();
                    System.out.println(roleinfo);
                }
            }
        } catch (APIException apie) {
            System.out.println("[" + userid
                    + "]의 승격할당된 역할의 자식을 가져오는데 실패했습니다. [" + apie.getCode() + "] ["
                    + apie.getMessage() + "]");
        }
    }
}
