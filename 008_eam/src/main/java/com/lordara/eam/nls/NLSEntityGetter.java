/*
 * Exposes two shared EntityGetter instances, one wrapping a CacheManager over PasswordOfIdentity
 * and one over AccountsOfIdentity. The static block sets both to a maximum cache size of 0, and
 * the protected setters let subclasses replace either instance.
 */
package com.lordara.eam.nls;

import com.lordara.eam.cache.CacheManager;
import com.lordara.eam.cache.EntityGetter;

public class NLSEntityGetter extends EntityGetter {
    protected static void setPasswordOfIdentity(EntityGetter poi){
        PASSWORD_OF_IDENTITY = poi;
    }    
    protected static void setAccountsOfIdentity(EntityGetter aoi){
        ACCOUNTS_OF_IDENTITY = aoi;
    }

    protected NLSEntityGetter(CacheManager manager){
        super(manager);
    }
    public static EntityGetter PASSWORD_OF_IDENTITY = 
        new NLSEntityGetter(
            new CacheManager(new PasswordOfIdentity())
        );
    public static EntityGetter ACCOUNTS_OF_IDENTITY = 
        new NLSEntityGetter(
            new CacheManager(new AccountsOfIdentity())
        );
    static{
		ACCOUNTS_OF_IDENTITY.setMaxCacheSize(0);
        PASSWORD_OF_IDENTITY.setMaxCacheSize(0);
	}
}
