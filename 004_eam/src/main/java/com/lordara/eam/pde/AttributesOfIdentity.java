/*
 * Caches the attribute values of one user ID as a list. The list is loaded either in bulk by a
 * shared preloader (PRELOAD_ATTRIBUTE_VALUES_BY_ID) or for one user by a shared fetcher
 * (GET_ATTRIBUTE_VALUES_BY_ID). The two paths read results of different shapes: a preload row is
 * flat, while a fetch result has one row per value.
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

// final class
public final class AttributesOfIdentity implements Entity
{
  /**
   * Empty placeholder with an empty user ID and the shared nullVector as its list.
   */
  public AttributesOfIdentity() {
    this.userid = "";
    this.attributeList = ParameterVector.nullVector();
  }
  
  public AttributesOfIdentity(String userid, List attributeList)
  {
    this.userid = userid;
    this.attributeList = attributeList;
  }
  
  private final List attributeList;
  private final String userid;
  private static Preloader preloader = null;
  public Preloader getPreloader()
  {
    if (preloader == null)
      preloader = new SimplePreloader("PRELOAD_ATTRIBUTE_VALUES_BY_ID") {
        protected EntityAndKey translateResult(Vector result) {
          // A preload row is [userid, value1, value2, ...]; removing element 0 changes the
          // passed-in row itself, and the rest is copied into the entity's list.
          String userid = (String)result.elementAt(0);
          result.remove(0);
          List attributeList = new ArrayList(result);
          Entity entity = new AttributesOfIdentity( userid, attributeList );
          EntityKey key = new EntityKey(userid);
          return new EntityAndKey(entity, key);
        }
      };
    return preloader;
  }

  private static Fetcher fetcher = null;
  public Fetcher getFetcher()
  {
    if (fetcher == null)
      fetcher = new SimpleFetcher("GET_ATTRIBUTE_VALUES_BY_ID") {
        protected Entity translateResult(EntityKey key, Vector result) {
          // Takes column 0 of every result row as one value, in query order; an empty result gives
          // an empty list.
          String userid = (String)key.elementAt(0);
          int size = result.size();
          List attributeList = new ArrayList(size);
  
          for (Iterator i = result.iterator(); i.hasNext(); ) {
            Vector row = (Vector)i.next();
            attributeList.add(row.elementAt(0));
          }
          return new AttributesOfIdentity(userid, attributeList);
        }
      };
    return fetcher;
  }
  

  /**
   * Returns the internal list itself, so any change a caller makes shows in the cached entity.
   */
  public List getAttributeValues() 
  { 
    return attributeList; 
  }
  
  public String getAttributeValue(int index) 
  { 
    return (String)attributeList.get(index); 
  }
  
  public String getUserid() 
  { 
    return userid; 
  }
  
  public int size() 
  { 
    return attributeList.size(); 
  }
  
  public String toString() 
  {
    return (new StringBuffer())
        .append("AoI[")
        .append(userid)
        .append(" = ")
        .append(attributeList)
        .append("]")
        .toString();
  }
}
