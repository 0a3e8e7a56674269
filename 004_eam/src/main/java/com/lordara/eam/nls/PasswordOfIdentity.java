/*
 * Cache entity that holds a user id, a password and an enable value, loaded one user at a time
 * through the GET_PASSWORD_AND_SALT_BY_USERID fetch query. Preloading is not supported: the
 * preloader it returns throws on any result. The fetcher is created once and shared through a
 * static field.
 */
package com.lordara.eam.nls;

import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityAndKey;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimpleFetcher;
import com.lordara.eam.cache.SimplePreloader;

import java.util.Vector;

public final class PasswordOfIdentity
    implements Entity
{
    private static Fetcher fetcher;
    private static Preloader preloader;

    private final String userid;
    private final String password;
    private final String enable;
    
    public PasswordOfIdentity()
    {
        this.enable = "";
        this.password = "";
        this.userid = "";
    }

    public PasswordOfIdentity(String userid, String password, String enable)
    {
        this.userid = userid;
        this.password = password;
        this.enable = enable;
    }

    public Preloader getPreloader()
    {
	// A new preloader with an empty query is built on every call and replaces the static field.
	preloader = new SimplePreloader("") { // empty preload query
		protected EntityAndKey translateResult(Vector result)
		{
		    throw new UnsupportedOperationException("PasswordOfIdentity is not preloaded nor cached");
		}
	    };
        return preloader;
    }

    public Fetcher getFetcher()
    {
        // Created on first use and reused afterwards.
        if (fetcher == null)
        {
            fetcher = new SimpleFetcher("GET_PASSWORD_AND_SALT_BY_USERID") {
                protected Entity translateResult(EntityKey key, Vector result)
                {
                    // Only the first row is read; the password is column 0 and the enable value is
                    // column 2, while the user id comes from the key rather than the row.
                    Vector row = (Vector)result.get(0);
                    String password = (String)row.get(0);
                    String enable = (String)row.get(2);
                    String userid = (String)key.get(0);
                    return new PasswordOfIdentity(userid, password, enable);
                }
            };
        }
        return fetcher;
    }

    public String getUserid()
    {
        return userid;
    }

    public String getPassword()
    {
	return password;
    }

    public String getEnable()
    {
	return enable;
    }

    @Override
    public String toString()
    {
        // Only the user id is printed, so the password never appears in logs.
        return "%%PoI["+userid+"]";
    }
}
