/*
 * Keeps ComponentInfo entries in an untyped ArrayList and adds filters, grouping by identifier and
 * bulk updates of the changed flag. Each filter walks the list in index order and returns a new
 * ComponentInfoList holding the same element objects. Order is kept, and a change made through one
 * list shows in every list that shares that element. Only clone copies the elements themselves.
 * Every element must be a ComponentInfo, since each method casts what it reads.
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

    public ComponentInfoList filterByIsND(boolean isND) {
        ComponentInfoList filtered = new ComponentInfoList();
        int size = size();
        for (int i = 0; i < size; i++) {
            ComponentInfo component = (ComponentInfo) get(i);
            // An element that is neither an NDComponentInfo nor a NonNDComponentInfo matches
            // neither branch, so it is left out of both the true and the false result.
            if (isND && component instanceof NDComponentInfo)
                filtered.add(component);
            else if (!isND && component instanceof NonNDComponentInfo)
                filtered.add(component);
        }
        return filtered;
    }

    public ComponentInfoList filterByIsChanged(boolean isChanged) {
        ComponentInfoList filtered = new ComponentInfoList();
        int size = size();
        for (int i = 0; i < size; i++) {
            ComponentInfo component = (ComponentInfo) get(i);
            // Every element takes exactly one of these branches, so the true and false results
            // together always hold the whole list.
            if (isChanged && component.isChanged())
                filtered.add(component);
            else if (!isChanged && !component.isChanged())
                filtered.add(component);
        }
        return filtered;
    }

    public ComponentInfoList filterByIdentifier(String identifier) {
        ComponentInfoList filtered = new ComponentInfoList();
        int size = size();
        for (int i = 0; i < size; i++) {
            ComponentInfo component = (ComponentInfo) get(i);
            // Matching uses String.equals on each element's identifier. A null argument therefore
            // matches nothing, and an unknown identifier gives an empty list.
            if (component.getIdentifier().equals(identifier))
                filtered.add(component);
        }
        return filtered;
    }

    public ComponentInfoList filterByStatus(int status) {
        ComponentInfoList filtered = new ComponentInfoList();
        int size = size();
        for (int i = 0; i < size; i++) {
            ComponentInfo component = (ComponentInfo) get(i);
            if (component.getStatus() == status)
                filtered.add(component);
        }
        return filtered;
    }

    /**
     * Groups elements into a HashMap keyed by identifier, creating each group list the first time
     * its key is seen. Duplicates are kept and each group keeps list order, so a group equals
     * filterByIdentifier for its key. The key order of the map is not defined.
     */
    public Map getMapIdentifierToComponentInfos() {
        Map identifierToComponentInfos = new HashMap();
        int size = size();
        for (int i = 0; i < size; i++) {
            ComponentInfo component = (ComponentInfo) get(i);
            String identifier = component.getIdentifier();
            ComponentInfoList list = null;
            if (identifierToComponentInfos.containsKey(identifier)) {
                list = (ComponentInfoList) identifierToComponentInfos.get(identifier);
            } else {
                list = new ComponentInfoList();
                identifierToComponentInfos.put(identifier, list);
            }
            list.add(component);
        }
        return identifierToComponentInfos;
    }

    public void setAllChanged(boolean isChanged) {
        int size = size();
        for (int i = 0; i < size; i++) {
            ComponentInfo component = (ComponentInfo) get(i);
            // Sets the flag on the shared element objects in place, so filter results taken
            // earlier see the new value as well.
            component.setChanged(isChanged);
        }
    }

    /**
     * Returns on the first changed element, and an empty list gives false.
     */
    public boolean isAnyChanged() {
        int size = size();
        for (int i = 0; i < size; i++) {
            ComponentInfo component = (ComponentInfo) get(i);
            if (component.isChanged())
                return true;
        }
        return false;
    }

    public Object clone() {
        // super.clone copies the backing array but still points at the original elements. The copy
        // is therefore emptied and refilled with a clone of each element, and the original list is
        // not touched.
        ComponentInfoList newComponentInfo = (ComponentInfoList) super.clone();
        newComponentInfo.clear();
        Iterator it = iterator();
        while (it.hasNext()) {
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
