/*
 * Cache entity that maps a permission id to its action value. Instances are built by the shared
 * fetcher, which runs GET_PERMISSION for one key, or by the shared preloader, which turns each
 * PRELOAD_PERMISSION row into an entity keyed by the permission id. Both are created lazily in
 * static fields, so every instance returns the same fetcher and the same preloader.
 */
package com.lordara.eam.pde;

import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityAndKey;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimpleFetcher;
import com.lordara.eam.cache.SimplePreloader;

import java.util.Vector;

/**
 * 특정 PermissionID로 ActionValue를 알아내기 위한 엔터티
 * 이외의 정보는 얻을 수 없음
 */
public class Permission  implements Entity {

   /**
    * Created on the first getFetcher call and reused by every Permission after that.
    */
   private static Fetcher fetcher;

   private static Preloader preloader;

   private final String permissionid;

   private final String actionValue;

   /**
    * Default constructor.
    *
    */
   public Permission() {
      super();

      actionValue = "";
      permissionid = "";
   }

   public Permission(String permissionid, String actionValue) {
      super();
      this.permissionid = permissionid;
      this.actionValue = actionValue;
   }

   public String getPermissionId() {
      return permissionid;
   }

   public String getActionValue() {
      return actionValue;

   }

   public Fetcher getFetcher() {
      if (fetcher == null) {
         fetcher = new SimpleFetcher("GET_PERMISSION") {

            protected Entity translateResult(EntityKey key, Vector result) {
               // Only the first row is read, and its column 1 holds the action value. The
               // permission id comes from the key's first element, not from the row.
               Vector row = (Vector) result.elementAt(0);
               String actionValue = (String)row.elementAt(1);
               String permissionid = (String) key.elementAt(0);
               return new Permission(permissionid, actionValue);
            }
         };
      }
      return fetcher;
   }

   public Preloader getPreloader() {

      if (preloader == null) {
        preloader = new SimplePreloader("PRELOAD_PERMISSION") {

            protected EntityAndKey translateResult(Vector result) {
               // Preload rows are flat: column 0 is the id and column 2 the action value, while
               // column 1 is not read. The same id becomes the cache key.
               String permissionid = (String) result.elementAt(0);
               String actionValue = (String)result.elementAt(2);
               Entity entity = new Permission(permissionid, actionValue);
               EntityKey key = new EntityKey(permissionid);
               return new EntityAndKey(entity, key);
            }
         };
      }
      return preloader;
   }

   /**
    * @see java.lang.Object#toString()
    */
   public String toString() {
      return new StringBuffer("Permission[").append(permissionid).append(
         "||").append(actionValue).append("]").toString();
   }

}
