package com.lordara.eam.adminengine;

import com.lordara.eam.overseer.NonNDComponentInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 노드에 등록된 모든 컴포넌트들의 정보를 담고 있는 객체
 *
 */
public class ComponentInfoList extends ArrayList {

    private static Logger logger = Logger.getLogger(ComponentInfoList.class);

    /**
     * 기본 생성자
     */
    public ComponentInfoList() {
        super();
    }

    /**
     * ArrayList 의 생성자. 지정 배열을 포함하는 리스트를 생성한다. 리스트는 지정 배열과 같은 순서로 인스턴스
     * 를 포함한다.
     * @param c ComponentInfo의 배열
     */
    public ComponentInfoList(Collection c) {
        super(c);
    } //end ComponentInfoList(Collection)

    /**
     * 현재의 컴포넌트 리스트 중 주어진 isND 값에 부합하는 컴포넌트 리스트만 걸러진 새로운 컴포넌트 리스트를 반환한다.
     *
     * @param isND
     *            'ND 노드를 사용합니까?' 값, true 이면 ND 노드 컴포넌트만 선택한다.
     *
     * @return 원하는 컴포넌트 리스트만 걸러진 새로운 컴포넌트 리스트
     */
    public ComponentInfoList filterByIsND(boolean isND) {
        // The result holds the same ComponentInfo objects, not copies, so changing an element
        // through it also changes this list's element.
        ComponentInfoList compList = new ComponentInfoList();

        int size = this.size();
        for (int i = 0; i < size; i++) {
            // Every element must be a ComponentInfo, or the cast throws ClassCastException.
            ComponentInfo compInfo = (ComponentInfo) this.get(i);

            // Elements that are neither NDComponentInfo nor NonNDComponentInfo are left out of
            // both results.
            if (isND && compInfo instanceof NDComponentInfo) {
                compList.add(compInfo);
            } else if (!isND && compInfo instanceof NonNDComponentInfo) {
                compList.add(compInfo);
            } //end if-else
        } //end for

        return compList;
    } //end method

    /**
     * 현재의 컴포넌트 리스트중 주어진 isChanged 값에 부합하는 컴포넌트 리스트만 걸러진 새로운 컴포넌트 리스트를
     * 반환한다.
     *
     * @param isChanged 'Dirty entry 인가?' 값, true 이면 Dirty entry 인 컴포넌트만 선택한다.
     *
     * @return 원하는 컴포넌트 리스트만 걸러진 새로운 컴포넌트 리스트
     */
    public ComponentInfoList filterByIsChanged(boolean isChanged) {
        ComponentInfoList compList = new ComponentInfoList();

        int size = this.size();
        for (int i = 0; i < size; i++) {
            ComponentInfo compInfo = (ComponentInfo) this.get(i);

            if (isChanged && compInfo.isChanged()) {
                compList.add(compInfo);
            } else if (!isChanged && !compInfo.isChanged()) {
                compList.add(compInfo);
            } //end if-else
        } //end for

        return compList;
    } //end method

    /**
     * 현재의 컴포넌트 리스트중 주어진 identifier 값에 부합하는 컴포넌트 리스트만 걸러진 새로운 컴포넌트 리스트를
     * 반환한다.
     *
     * @param identifier
     *            - 걸러내려고 하는 identifier 값
     *
     * @return - 원하는 컴포넌트 리스트만 걸러진 새로운 컴포넌트 리스트
     */
    public ComponentInfoList filterByIdentifier(String identifier) {
        ComponentInfoList compList = new ComponentInfoList();
        int size;

        size = this.size();
        for (int i = 0; i < size; i++) {
            ComponentInfo compInfo = (ComponentInfo) this.get(i);

            // Each element's identifier must be non-null. A null argument matches nothing and
            // gives an empty list.
            if (compInfo.getIdentifier().equals(identifier))
                compList.add(compInfo);
        }

        return compList;
    }

    /**
     * 현재의 컴포넌트 리스트중 주어진 status 값에 부합하는 컴포넌트 리스트만 걸러진 새로운 컴포넌트 리스트를
     * 반환한다.
     *
     * @param status
     *            - 걸러내려고 하는 status 값
     *
     * @return - 원하는 컴포넌트 리스트만 걸러진 새로운 컴포넌트 리스트
     */
    public ComponentInfoList filterByStatus(int status) {
        ComponentInfoList compList = new ComponentInfoList();
        int size;

        size = this.size();
        for (int i = 0; i < size; i++) {
            ComponentInfo compInfo = (ComponentInfo) this.get(i);

            if (compInfo.getStatus() == status) {
                compList.add(compInfo);
            }

        } //end for

        return compList;
    }

    /**
     * 현재의 ComponentList 에 있는 컴포넌트들을 Mapping 시킴<br>
     *
     * 매핑하는 방법은, ComponentList 에 있는 각각의 컴포넌트에서 identifier 를 가져온 후, 그 identifier 을 인덱스로 해서 ComponentList 를 반환값으로 기대하는 맵을 형성한다.
     *
     * @return - ComponentList 가 있는 맵
     */
    public Map getMapIdentifierToComponentInfos() {
        Map map = new HashMap();
        ComponentInfoList list = null;
        ComponentInfo compInfo = null;
        String identifier = null;
        int size;

        size = this.size();
        for (int i = 0; i < size; i++) {
            compInfo = (ComponentInfo) this.get(i);
            identifier = compInfo.getIdentifier();

            list = null;

            // Elements keep their list order inside each identifier's bucket. A null identifier is
            // grouped under the null key.
            if (map.containsKey(identifier)) {
                list = (ComponentInfoList) map.get(identifier);
            } else {
                list = new ComponentInfoList();
                map.put(identifier, list);
            }

            list.add(compInfo);
        }

        return map;
    }

    /**
     * 해당되는 모든 컴포넌트들의 changed 플래그를 세팅한다.
     *
     * @param isChanged 변경 정보 여부
     */
    public void setAllChanged(boolean isChanged) {
        int size = this.size();
        for (int i = 0; i < size; i++) {
            ComponentInfo compInfo = (ComponentInfo) this.get(i);
            compInfo.setChanged(isChanged);
        } //end for
    } //end method

    /**
     * 해당되는 컴포넌트들중 Changed Flag가 설정되어 있는 컴포넌트가 적어도 하나 존재하면 true 를 반환,
     * 아니면 false 반환.
     *
     * @return changed Flag가 설정되어 있는 컴포넌트가 적어도 하나 존재하면 true
     */
    public boolean isAnyChanged() {
        int size = this.size();
        for (int i = 0; i < size; i++) {
            ComponentInfo compInfo = (ComponentInfo) this.get(i);
            // Stops at the first changed element. An empty list returns false.
            if (compInfo.isChanged()) {
                return true;
            } //end if
        } //end for

        return false;
    } //end method


       /* (non-Javadoc)
    * @see java.lang.Object#clone()
    */
    public Object clone() {
        // ArrayList.clone gives the copy its own backing array, so clearing retVal does not touch
        // this list.
        ComponentInfoList retVal = (ComponentInfoList) super.clone();
        // 얕은 복사로 들어온 원소를 비우고 복제본으로 채운다.
        retVal.clear();
        Iterator iterator = this.iterator();

        while (iterator.hasNext()) {
            try {
                ComponentInfo newCompInfo =   (ComponentInfo)
                    ((ComponentInfo) iterator.next()).clone();
                retVal.add(newCompInfo);
            } catch (CloneNotSupportedException e) {
                // An element whose clone fails is logged and left out, so the copy can be shorter
                // than this list.
                logger.error("This will not happen!!", e);
            }
        }

        return retVal;
    }
}
