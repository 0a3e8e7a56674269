package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import java.util.Vector;

/**
 * Display NXSuperAPI.
 *
 * @see        NXSuperAPI
 * @see        NXApplication
 */
public class NXDisplay extends NXSuperAPI
{
    private static final String DEFAULT_PATH_SEPERATOR = "/";

    /**
     * 생성자. NXContext 객체를 인자로 가진다.
     *
     * @param con NXAPI 엔트리포인트 NXContext 객체
     */
    public NXDisplay(NXContext con)
    {
        super(con);
    }

    /**
     * DisplayAuthority를 획득하기 위한 메소드.
     *
     * @param contextId 애플리케이션 코드형의 컨텍스트 ID
     * @param userId 사용자 ID
     * @exception APIException
     * @return 그 사용자에 따른 애플리케이션    (애플리케이션 권한에 대한 정보를 가진 객체)
     */
    public NXApplication getAuthority(String contextId, String userId)
        throws APIException
    {
        return getAuthority(contextId, userId, DEFAULT_PATH_SEPERATOR, -1);
    }

    /**
     * DisplayAuthority를 획득하기 위한 메소드.
     *
     * 특정 메뉴경로 아래의 깊이를 제한하는 메뉴를 구성하기 위해 사용.
     *
     * @param contextId 애플리케이션 코드형의 컨텍스트 ID
     * @param userId 사용자 ID
     * @param searchPath 메뉴트리의 노드에 해당하는 경로
     * @param searchLevel 원하는 Depth
     * @exception APIException
     * @return 그 사용자에 따른 애플리케이션    (애플리케이션 권한에 대한 정보를 가진 객체)
     */
    public NXApplication getAuthority(String contextId, String userId,
                                      String searchPath, int searchLevel)
        throws APIException
    {
        return getAuthority(contextId, userId, searchPath, searchLevel, null);
    }

    /**
     * DisplayAuthority를 획득하기 위한 메소드.
     *
     * @param contextId 애플리케이션 코드형의 컨텍스트 ID
     * @param userId 사용자 ID
     * @param searchPath 메뉴트리의 노드에 해당하는 경로
     * @param searchLevel 원하는 Depth
     * @param localIp 사설 ip주소
     * @exception APIException
     * @return 그 사용자에 따른 애플리케이션    (애플리케이션 권한에 대한 정보를 가진 객체)
     */
    public NXApplication getAuthority(String contextId, String userId,
                                      String searchPath, int searchLevel,
                                      String localIp)
        throws APIException
    {
        Vector res = null;
        Vector args = new Vector();

        // args : contextId, userId, searchPath, searchLevel, localIp
        args.add(contextId);
        args.add(userId);

        if (searchPath != null)
        {
            args.add(searchPath == null ? "" : searchPath);
            args.add( new Integer(searchLevel).toString() );

            if(localIp != null)
            {
                args.add(localIp);
            }
        }


        // 결과를 받아 Application에게 넘김
        res = execute("PDE.getDisplay", args);

        NXApplication application = null;
        try
        {
            application = makeApplication(userId, contextId, res);
            return application;
        }
        catch (APIException e)
        {
            throw e;
        }
    } // end getAuthority


    /**
     * 파라미터로 받은 데이터로 NXApplication 객체를 생성해서 반환.
     *
     * @param userId
     * @param contextId
     * @param res 서버로부터 받아온 데이터
     */
    private NXApplication makeApplication(String userId, String contextId, Vector res)
        throws APIException
    {
        NXApplication application = null;
        try
        {
            application = NXApplication.make(res);

            application.setUserID(userId);
            application.setApplicationID(contextId);
            return application;
        }
        catch (ArrayIndexOutOfBoundsException aiobe)
        {
            throw new APIException(2810,
                                   "Display Algorithm Returns : " + res);
        }
    } // end private NXApplication makeApplication(String userId, String contextId, Vector res)


    /**
     * LightAuthority(Light-weighted DisplayAuthority)  를 획득하기 위한 메소드.
     *
     * @param contextId 애플리케이션 코드형의 컨텍스트 ID
     * @param userId 사용자 ID
     * @exception APIException
     * @return 서버가 반환한 권한 정보
     */
    public Vector getLightAuthority(String contextId, String userId)
        throws APIException
    {
        return getLightAuthority(contextId, userId, DEFAULT_PATH_SEPERATOR, -1);
    }

    /**
     * LightAuthority(Light-weighted DisplayAuthority)  를 획득하기 위한 메소드.
     *
     * 특정 메뉴경로 아래의 깊이를 제한하는 메뉴를 구성하기 위해 사용.
     *
     * @param contextId 애플리케이션 코드형의 컨텍스트 ID
     * @param userId 사용자 ID
     * @param searchPath 메뉴트리의 노드에 해당하는 경로
     * @param searchLevel 원하는 Depth
     * @exception APIException
     * @return 서버가 반환한 권한 정보
     */
    public Vector getLightAuthority(String contextId, String userId,
                                    String searchPath, int searchLevel)
        throws APIException
    {
        return getLightAuthority(contextId, userId, searchPath, searchLevel, null);
    }

    /**
     * LightAuthority(Light-weighted DisplayAuthority)를 획득하기 위한 메소드.
     *
     * @param contextId 애플리케이션 코드형의 컨텍스트 ID
     * @param userId 사용자 ID
     * @param searchPath 메뉴트리의 노드에 해당하는 경로
     * @param searchLevel 원하는 Depth
     * @param localIp 사설 ip주소
     * @exception APIException
     * @return 서버가 반환한 권한 정보
     */
    public Vector getLightAuthority(String contextId, String userId,
                                    String searchPath, int searchLevel,
                                    String localIp)
        throws APIException
    {
        Vector res = null;
        Vector args = new Vector();

        // args : contextId, userId, searchPath, searchLevel, localIp
        args.add(contextId);
        args.add(userId);

        if (searchPath != null)
        {
            args.add(searchPath == null ? "" : searchPath);
            args.add(new Integer(searchLevel).toString());

            if (localIp != null)
            {
                args.add(localIp);
            }
        }

        res = execute("PDE.getLightDisplay", args);

        return res;
    } // end public Vector getLightAuthority(String contextId, String userId, String searchPath, int searchLevel, String localIp)


    // Entrance : Display CTX...

    /**
     * 주어진 사용자 ID와 그룹 컨테이너에 대해, 권한이 있는 컨텍스트 목록을 반환한다.
     *
     * @param  userId 사용자 ID
     * @param  containerId 그룹 컨테이너 ID
     * @return 서버가 반환한 컨텍스트 목록
     * @exception APIException
     */
    public Vector getAuthorityContextList(String userId, String containerId)
        throws APIException
    {
        Vector res = null;
        Vector args = new Vector();

        args.add(userId);
        args.add(containerId);
        res = execute("PDE.getAuthorityContextList", args);
        return res;                                                     // 그냥 바로 던져 준다.
    } // end public Vector getAuthorityContextList(String userId, String containerId)


    /**
     * 주어진 사용자 ID와 애플리케이션에 대해, 메뉴들의 권한 결과를 반환한다.
     *
     * @param  userId 사용자 ID
     * @param  contextId 애플리케이션 ID
     * @param  menuList 메뉴 노드 ID 목록
     * @return 메뉴들 인증 결과
     * @exception APIException
     */
    public Vector getAuthorityMenuList(String userId, String contextId, Vector menuList)
        throws APIException
    {

        Vector res = null;
        Vector args = new Vector();

        args.add(userId);
        args.add(contextId);
        args.add(menuList);

        res = execute("PDE.getAuthorityMenuList", args);
        return res;
    } // end public Vector getAuthorityMenuList(String userId, String contextId, Vector menuList)

} // end class NXDisplay
