/*
 * Holds one user's accounts as three parallel lists of service name, account name and account
 * password, where index i of each list describes the same account. Instances come from a shared
 * fetcher that turns each result row of the GET_USER_ACCOUNT lookup into one entry per list. The
 * user id is taken from the first element of the entity key. The fetcher and preloader are created
 * once and shared by every instance.
 */
package com.lordara.eam.nls;

import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimpleFetcher;
import com.lordara.eam.cache.SimplePreloader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 사용자가 가진 계정정보 관리 그룹
 * Retriever and Preloader
 */
public final class AccountsOfIdentity implements Entity  {

    // ___________________________________________________________ Data Members
    
    // Lazy Instantiation Provider
    private static Fetcher fetcher;
    private static Preloader preloader;

    private final String userid;
    private final List serviceNameList;
    private final List accountNameList;
    private final List accountPasswordList;
    /**
     * Fixed when the object is built, so it does not follow later changes to the lists.
     */
    private final int size;
    

    // ___________________________________________________________ Constructors
    
    /** 널 계정정보 그룹
     *  */
    public AccountsOfIdentity () {
        userid = "";
        size   = 0;
        // All three lists share this one empty list object.
        List empty = ParameterVector.nullVector();  
        accountPasswordList = empty;
        accountNameList = empty;
        serviceNameList = empty;
    }
    
    public AccountsOfIdentity(String id, List serviceNames, List accountNames, List accountPasswordList) {
        this.userid = id;
        this.serviceNameList = serviceNames;
        this.accountNameList = accountNames;
        this.accountPasswordList = accountPasswordList;
        // Only the service-name list sets the size; the other two lists are expected to have the
        // same length.
        size = serviceNames.size();
    }
    // ___________________________________________________________ Resource Access Implementation

    
    public Preloader getPreloader() {
        // Created on first call and kept in a static field, so every instance returns the same
        // preloader.
        if (preloader == null) { preloader = new SimplePreloader("NOT_IMPLEMENTED"); }
        return preloader;
    }

    public Fetcher getFetcher() {
        // Same lazy, class-wide creation as the preloader, so the anonymous subclass below is
        // built only once.
        if (fetcher == null) {
            fetcher = new SimpleFetcher("GET_USER_ACCOUNT") {
                                
                protected Entity translateResult(EntityKey key, Vector result) {
                    // The row count is used as the initial capacity of each list.
                    int size = result.size();
                    final String userid = (String) key.elementAt(0);

                    List serviceNameList = new ArrayList(size);
                    List accountNameList = new ArrayList(size);
                    List accountPasswordList = new ArrayList(size);
                    
                    // Columns 0, 1 and 2 of each row go to the service, account and password
                    // lists; rows [[svcA, acc1, pw1], [svcB, acc2, pw2]] give services [svcA,
                    // svcB] and size 2.
                    for (Iterator rows=result.iterator(); rows.hasNext();) {
                        Vector row = (Vector) rows.next();
                        serviceNameList.add(row.elementAt(0));
                        accountNameList.add(row.elementAt(1));
                        accountPasswordList.add(row.elementAt(2));
                    }

                    return new AccountsOfIdentity(userid, serviceNameList, accountNameList, accountPasswordList);
                }
            };
        }
        return fetcher;
    }
    
    // ___________________________________________________________ Accessors
        
    public String getUserid() {
        return userid;
    }
    
    public int size() {
        return size;
    }

    /**
     * Returns the stored list itself, so a caller's changes show through this instance.
     */
    public List getAccountNameList() {
        return accountNameList;
    }
    
    public List getServiceNameList() {
        return serviceNameList;
    }

    public List getAccountPasswordList() {
        return accountPasswordList;
    }

    // ___________________________________________________________  Print
    

    public String toString() {
        // Shows the user id and account names only, e.g. AoI<u1>[acc1, acc2].
        return "AoI<" + this.userid + ">"+ this.accountNameList;
    }
}
