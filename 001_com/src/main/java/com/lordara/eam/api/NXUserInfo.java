package com.lordara.eam.api;

import java.util.Vector;

/**
 * 사용자의 기본 정보 (GET_USER_INFO 의 한 row).
 * 필드 번호는 저장소(IDENTITY)의 컬럼 순서이다:
 * 0 USERID, 1 ENABLE, 2 NAME, 3 EMAIL, 4 ENCPASSWD, 5 LASTPASSWDCHANGE,
 * 6 LASTLOGINTIME, 7 LASTLOGINIP, 8 LASTLOGINAUTHLEVEL.
 *
 * @see NXUserAPI#changeUserInfo(String, int, String)
 */
public class NXUserInfo
{
    private static final String[] FIELD_NAMES = { "USERID", "ENABLE", "NAME", "EMAIL", "ENCPASSWD",
        "LASTPASSWDCHANGE", "LASTLOGINTIME", "LASTLOGINIP", "LASTLOGINAUTHLEVEL" };

    private Vector row;

    /**
     * GET_USER_INFO 결과 전체로 만든다 (첫 row 를 쓴다).
     */
    public NXUserInfo(Vector getUserInfoResult)
    {
        this((Vector) getUserInfoResult.get(0), true);
    }

    /**
     * 사용자 목록 질의의 한 row 로 만든다.
     */
    public NXUserInfo(Vector row, boolean isRow)
    {
        this.row = row;
    }

    /**
     * 필드 번호에 해당하는 저장소 컬럼 이름을 돌려준다.
     */
    public static String getFieldName(int fieldIndex)
    {
        return FIELD_NAMES[fieldIndex];
    }

    private String get(int fieldIndex)
    {
        return (String) row.get(fieldIndex);
    }

    public String getUserId()
    {
        return get(0);
    }

    /** 사용여부: "T" 이면 true */
    public boolean getEnable()
    {
        return "T".equals(get(1));
    }

    public String getName()
    {
        return get(2);
    }

    public String getEmail()
    {
        return get(3);
    }

    public String getEncpasswd()
    {
        return get(4);
    }

    /** 마지막 비밀번호 변경일 (yyyy-MM-dd) */
    public String getLastpasswdchange()
    {
        return get(5);
    }

    public String getLastLoginTime()
    {
        return get(6);
    }

    public String getLastLoginIp()
    {
        return get(7);
    }

    public String getLastLoginAuthLevel()
    {
        return get(8);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < FIELD_NAMES.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(FIELD_NAMES[i]).append("=").append(get(i));
        }
        return sb.toString();
    }
}
