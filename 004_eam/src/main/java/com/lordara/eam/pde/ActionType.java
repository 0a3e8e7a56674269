/*
 * Builds action type records (id, description, code and a vector of action values) in two ways:
 * one at a time through a fetcher keyed by id, or in bulk through a preloader that reads whole
 * rows. Each getter lazily creates one anonymous subclass instance, stores it in a static field
 * and returns that same object on later calls.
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
 * Cachable ActionType entity with its fetcher and preloader.
 */
public class ActionType implements Entity {
    
    /**
     * Shared by every ActionType and set on the first getter call, so the instance state of the
     * object used to reach them never matters.
     */
    private static Fetcher fetcher = null;
    private static Preloader preloader = null;
    
    private final String actionTypeId;
    private final String description;
    private final String code;
    private final Vector actionValues;
    
    /**
     * Yields empty strings and an empty vector, enough to call getFetcher or getPreloader.
     */
    public ActionType() {
        code = "";
        description = "";
        actionTypeId = "";
        actionValues = new Vector();
        
    }
    
    public ActionType(String actionTypeId, String description, String code, Vector actionValues) {
        this.actionTypeId = actionTypeId;
        
        this.description = description;
        this.code = code;
        
        // Stored as given, so later changes by the caller show through getActionValues.
        this.actionValues = actionValues;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getActionTypeId() {
        return actionTypeId;
    }
    
    public String getCode() {
        return code;
    }
    
    public Vector getActionValues() {
        return actionValues;
    }
    
    public Fetcher getFetcher() {
        if (fetcher == null) {
            fetcher = new SimpleFetcher("GET_ACTION_TYPE_DESCRIPTION") {
                
                protected Entity translateResult(EntityKey key, Vector result) {
                    // The key's first element carries the id, since the fetched result does not
                    // include it.
                    String actionTypeId = (String)key.elementAt(0);
                    
                    // Element 0 of the result is a row holding description then code; element 1 is
                    // the action values vector.
                    Vector row = (Vector)result.elementAt(0);

                    String description = (String) row.elementAt( 0);
                    String code = (String) row.elementAt( 1);
                    Vector actionValues = (Vector) result.elementAt(1);
                    return new ActionType(actionTypeId, description, code, actionValues);
                }
            };
        }
        return fetcher;
    }
    
    public Preloader getPreloader() {
        if (preloader == null) {
            preloader = new SimplePreloader("GET_ACTION_TYPE_INFO") {
                
                protected EntityAndKey translateResult(Vector result) {
                    // Each preloaded result is one flat row ordered id, description, code, a menu
                    // flag, then action values.
                    String actionTypeId = (String) result.elementAt( 0);
                    String description = (String)result.elementAt(1);
                    String code  = (String)result.elementAt( 2);
                    String isMenu = (String) result.elementAt(3);
                    Vector actionValues = (Vector) result.elementAt(4);
                    Entity entity = new ActionType(actionTypeId, description, code, actionValues);
                    // The key is built from the id alone.
                    EntityKey key = new EntityKey(actionTypeId);
                    return new EntityAndKey(entity, key);
                }
            };
        }
        return preloader;
    }
}
