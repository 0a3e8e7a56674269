/*
 * Caches, for each role ID, parallel lists of the service names and base IDs of the applications
 * linked to that role. A shared preloader fills the cache in bulk from
 * PRELOAD_APPLICATIONS_OF_ROLE, and a shared fetcher loads one role from GET_APPLICATIONS_OF_ROLE.
 * Both turn each [serviceName, baseId] row into matching entries at the same index.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityAndKey;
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
 * Roid로부터 baseid를 찾기 위해서 필요한 Entity.
 */
public class ApplicationsOfRole implements Entity
{
  /**
   * Both fields are static, so one fetcher and one preloader, each created on first use, serve
   * every instance.
   */
  private static Fetcher fetcher;
  private static Preloader preloader;

  private final String roleid;
  private final List serviceNameList;
  private final List baseIdList;
  

  /**
   * Empty placeholder; the chained assignment makes both lists the same nullVector object.
   */
  public ApplicationsOfRole() {
    this.roleid = "";
    this.serviceNameList = baseIdList = ParameterVector.nullVector();
  }

  
  public ApplicationsOfRole(String roleid, List serviceNameList, List baseIdList) {
    this.roleid = roleid;
    this.serviceNameList = serviceNameList;
    this.baseIdList = baseIdList;
  }
  
  public String getRoleID() { return roleid; }
  public String getServiceName(int index) {
    return (String)serviceNameList.get(index);
  }
  public String getBaseId(int index) {
    return (String)baseIdList.get(index);
  }
  
  /**
   * Counts baseIdList; when the lists are built from query rows, serviceNameList has the same
   * length, so index i in both getters refers to one application.
   */
  public int size() { return baseIdList.size(); }
  
  public String toString() {
    return (new StringBuffer()).append("*AoR*[")
                         .append(roleid)
                         .append("]")
                         .append(serviceNameList)
                         .append(baseIdList)
                         .toString();
  }
  
  public Preloader getPreloader() {
    if (preloader == null) {
      preloader = new SimplePreloader("PRELOAD_APPLICATIONS_OF_ROLE") {
        // Each preload row is [roleid, Vector of [serviceName, baseId] rows]; the role ID becomes
        // the cache key.
        protected EntityAndKey translateResult(Vector result) {
          String roleid = (String)result.get(0);
          Vector inside = (Vector)result.get(1);
          EntityKey key = new EntityKey(roleid);
          Entity entity = translateResult(key, inside);
          EntityAndKey eak = new EntityAndKey(entity, key);
          return eak;
        }
        
        // Parses the same way as the fetcher's translateResult, but the role ID comes from the key
        // built just above.
        private Entity translateResult(EntityKey key, Vector result) {
          String roleid = (String)key.elementAt(0);
     
          List serviceNameList = new ArrayList(result.size());
          List baseIdList = new ArrayList(result.size());
          for (Iterator i = result.iterator(); i.hasNext(); ) {
            Vector row = (Vector)i.next();
            String serviceName = (String)row.elementAt(0);
            String baseId = (String)row.elementAt(1);

            serviceNameList.add(serviceName);
            baseIdList.add(baseId);
          }
          return new ApplicationsOfRole(roleid, serviceNameList, baseIdList);
        }
      };
    }
    return preloader;
  }
  
  
  public Fetcher getFetcher() {
    if (fetcher == null) {
      fetcher = new SimpleFetcher("GET_APPLICATIONS_OF_ROLE") {
        // The role ID is taken from the lookup key; an empty result gives two empty lists rather
        // than null.
        protected Entity translateResult(EntityKey key, Vector result) {
          String roleid = (String)key.elementAt(0);
   
          List serviceNameList = new ArrayList(result.size());
          List baseIdList = new ArrayList(result.size());
          for (Iterator i = result.iterator(); i.hasNext(); ) {
            Vector row = (Vector)i.next();
            String serviceName = (String)row.elementAt(0);
            String baseId = (String)row.elementAt(1);

            serviceNameList.add(serviceName);
            baseIdList.add(baseId);
          }
          return new ApplicationsOfRole(roleid, serviceNameList, baseIdList);
        }
      };
    }
    return fetcher;
  }
}
