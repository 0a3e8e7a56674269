/*
 * Holds ComponentInfo objects in a raw ArrayList and adds helpers that select, group, flag and
 * deep-copy them. Each filter walks the list by index, casts every element to ComponentInfo and
 * copies the matches into a new ComponentInfoList. The receiver is left unchanged, and the result
 * shares the same element objects. getMapIdentifierToComponentInfos groups elements by identifier,
 * setAllChanged and isAnyChanged write and read each element's changed flag, and clone copies the
 * elements themselves. Every element must be a ComponentInfo, or the cast throws
 * ClassCastException.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.overseer.NonNDComponentInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ComponentInfoList extends ArrayList {
    private static Logger logger = Logger.getLogger(ComponentInfoList.class);

    public ComponentInfoList() {
        super();
    }
    
    public ComponentInfoList(Collection c) {
        super(c);
    }
    
    /**
     * An element that is neither NDComponentInfo nor NonNDComponentInfo is kept by neither call,
     * so the results for true and false together can hold fewer elements than this list.
     */
    public ComponentInfoList filterByIsND(boolean isND) {
        ComponentInfoList compFiltered = new ComponentInfoList();
        
        int size = this.size();
        for (int i=0; i<size; i++) {
            ComponentInfo compInfo = (ComponentInfo) this.get(i);
            if (isND == true && compInfo instanceof NDComponentInfo) {
                compFiltered.add(compInfo);
            } else if (isND == false && compInfo instanceof NonNDComponentInfo){
                compFiltered.add(compInfo);
            }
        }
        
        return compFiltered;
    }
    
    /**
     * Keeps elements whose changed flag equals the argument, so the true and false results split
     * the list with no overlap and nothing left out.
     */
    public ComponentInfoList filterByIsChanged(boolean isChanged) {
        ComponentInfoList compFiltered = new ComponentInfoList();

        int size = this.size();
        for (int i=0; i<size; i++) {
            ComponentInfo compInfo = (ComponentInfo) this.get(i);
            if (isChanged == true && compInfo.isChanged()) {
                compFiltered.add(compInfo);
            } else if (isChanged == false && !compInfo.isChanged()) {
                compFiltered.add(compInfo);
            }
        }

        return compFiltered;
    }
    
    /**
     * Matching calls equals on each element's identifier, so an element with a null identifier
     * throws NullPointerException, and a null argument matches nothing.
     */
    public ComponentInfoList filterByIdentifier(String identifier) {
        ComponentInfoList compFiltered = new ComponentInfoList();

        int size = this.size();
        ComponentInfo compInfo;
        for (int i=0; i<size; i++) {
            compInfo = (ComponentInfo) this.get(i);
            if ( compInfo.getIdentifier().equals(identifier) ) {
                compFiltered.add(compInfo);
            }
        }
        return compFiltered;
    }

    public ComponentInfoList filterByStatus(int status) {
        ComponentInfoList compFiltered = new ComponentInfoList();

        int size = this.size();
        ComponentInfo compInfo;
        for (int i=0; i<size; i++) {
            compInfo = (ComponentInfo) this.get(i);
            if ( compInfo.getStatus() == status) {
                compFiltered.add(compInfo);
            } 
        }
        return compFiltered;
    }
    
    /**
     * Each identifier maps to a ComponentInfoList of its elements in list order. For example,
     * identifiers a, b, a give a mapped to the first and third elements and b mapped to the
     * second. A null identifier is a valid HashMap key and gets its own group.
     */
    public Map getMapIdentifierToComponentInfos() {
        Map map = new HashMap();
        
        int size = this.size();
        for (int i=0; i<size; i++) {
            ComponentInfo compInfo = (ComponentInfo) this.get(i);
            String identifier = compInfo.getIdentifier();
            ComponentInfoList compList = null;
            // Storing the new group the first time an identifier appears lets later elements with
            // that identifier append to the same list.
            if (map.containsKey(identifier)) {
                compList = (ComponentInfoList) map.get(identifier);
            } else {
                compList = new ComponentInfoList();
                map.put(identifier, compList);  
            }
            
            compList.add(compInfo);
        }

        return map; 
    }

    public void setAllChanged(boolean changed) {
        int size = this.size();
        for (int i=0; i<size; i++) {
            ComponentInfo compInfo = (ComponentInfo) this.get(i);            
            compInfo.setChanged(changed);
        }
    }
        
    /**
     * Returns at the first changed element; an empty list returns false.
     */
    public boolean isAnyChanged() {
        int size = this.size();
        for (int i=0; i<size; i++) {
            ComponentInfo compInfo = (ComponentInfo) this.get(i);      
            if (compInfo.isChanged())
                return true;
        }
        
        return false;
    }
    
    public Object clone() {
        // super.clone gives a shallow copy that shares this list's elements, so the copy is
        // emptied and refilled with a clone of each element, letting the copies change without
        // touching the originals.
        ComponentInfoList newComponentInfo = (ComponentInfoList) super.clone();
        newComponentInfo.clear();
        
        for (Iterator it = this.iterator(); it.hasNext();) {
            try {
                ComponentInfo newComponent = (ComponentInfo) ((ComponentInfo) it.next()).clone();
                newComponentInfo.add(newComponent);
            } catch (CloneNotSupportedException e) {
                logger.error("This will not happen!!", e);
            }
        }
        
        return newComponentInfo;
    }
}
