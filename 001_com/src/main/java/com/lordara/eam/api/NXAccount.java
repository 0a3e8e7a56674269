package com.lordara.eam.api;

import java.util.Vector;

/**
 * 사용자가 한 어플리케이션(서비스)에서 쓰는 계정 정보 (서비스명, 계정명, 계정암호).
 *
 * @see NXAccountSet
 */
public class NXAccount
{
    private String serviceName;
    private String accountName;
    private String accountPassword;

    /**
     * 저장소의 계정 row [servicename, accountname, accountpassword] 로 계정을 만든다.
     */
    public NXAccount(Vector row)
    {
        serviceName = (String) row.get(0);
        accountName = (String) row.get(1);
        accountPassword = (String) row.get(2);
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public String getAccountPassword()
    {
        return accountPassword;
    }

    public String toString()
    {
        return "servicename : " + serviceName + ", accountname : " + accountName
            + ", accountpassword : " + accountPassword;
    }
}
