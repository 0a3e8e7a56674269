/*
 * Caches the direct children of one parent resource as two parallel lists, child resource IDs and
 * child codes. A shared preloader or fetcher fills them from a flat list of alternating ID and
 * code values. As a SpecialEntity it also reports, through getDirtyEntityKeys, one DirtyEntityKey
 * per child resource ID.
 */
package com.lordara.eam.pde;

import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.cache.DirtyEntityKey;
import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityAndKey;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimpleFetcher;
import com.lordara.eam.cache.SimplePreloader;
import com.lordara.eam.cache.SpecialEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ChildrenOfResource implements SpecialEntity
{
  /**
   * Empty placeholder; both lists are the shared nullVector.
   */
  public ChildrenOfResource() {
    this.parentResourceId = "";
    this.childrenCode = ParameterVector.nullVector();
    this.childrenResourceid = ParameterVector.nullVector();
  }
  
  public ChildrenOfResource(String parentResourceId, List childrenResourceid, List childrenCode) {
    this.parentResourceId = parentResourceId;
    this.childrenResourceid = childrenResourceid;
    this.childrenCode = childrenCode;
  }
  
  private static Preloader preloader = null;
  public Preloader getPreloader() {
    if (preloader == null) 
      preloader = new SimplePreloader("PRELOAD_CHILDREN_OF_RESOURCE") {
        protected EntityAndKey translateResult(Vector result) {
          // A preload row is [parentId, childId1, code1, childId2, code2, ...]; after element 0 is
          // removed from the row itself, values are read two at a time. An odd number of remaining
          // values makes the second next() throw NoSuchElementException.
          String parentResourceId  = (String)result.elementAt(0);
          result.remove(0);

          List childrenResourceid = new ArrayList();
          List childrenCode        = new ArrayList();
          
          Iterator i = result.iterator();
          while( i.hasNext() ){
            String childResourceid = (String)i.next(); // childResourceid
            String childCode       = (String)i.next(); // childCode
            childrenResourceid.add( childResourceid );
            childrenCode.add( childCode );
          }
  
          Entity entity = new ChildrenOfResource( parentResourceId, childrenResourceid, childrenCode );
          EntityKey key = new EntityKey(parentResourceId);
          return new EntityAndKey(entity, key);
        }
      };
    return preloader;
  }

  private static Fetcher fetcher = null;
  public Fetcher getFetcher() {
    if (fetcher == null) {
      fetcher = new SimpleFetcher("GET_CHILDREN_OF_RESOURCE") {
        protected Entity translateResult(EntityKey key, Vector result) {
          // Only the first result row is read, and it holds no parent ID, just the alternating ID
          // and code pairs; the parent comes from the key. An empty result makes elementAt(0)
          // throw ArrayIndexOutOfBoundsException.
          Vector row = (Vector)result.elementAt(0);

          List childrenResourceid = new ArrayList();
          List childrenCode        = new ArrayList();
          
          Iterator i = row.iterator();
          while( i.hasNext() ){
            String childResourceid = (String)i.next(); // childResourceid
            String childCode       = (String)i.next(); // childCode
            childrenResourceid.add( childResourceid );
            childrenCode.add( childCode );
          }
          
          String parentResourceId = (String)key.elementAt(0);
          return new ChildrenOfResource( parentResourceId, childrenResourceid, childrenCode );
        }
      };
    }
    return fetcher;
  }

  /**
   * Index i of childrenResourceid and index i of childrenCode describe the same child.
   */
  private final List childrenResourceid;
  private final List childrenCode;
  private final String parentResourceId;

  public List getChildren() { 
    return childrenResourceid; 
  }
  
  public String getChild(int index) {
    return (String)childrenResourceid.get(index);
  }
  
  public List getChildrenCode() { 
    return childrenCode; 
  }
  
  public String getChildCode(int index) {
    return (String)childrenCode.get(index);
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    return sb.toString();
  }
  
  /**
   * Returns a list with exactly one element, which is itself a list of one DirtyEntityKey per
   * child ID, in order; with no children that inner list is empty.
   */
  public List getDirtyEntityKeys() {
    List ret = new ArrayList(1);
    List row = new ArrayList();
     for (Iterator i = childrenResourceid.iterator(); i.hasNext(); )
      row.add(new DirtyEntityKey((String)i.next()));

    ret.add(row);
     return ret;
  }
}
