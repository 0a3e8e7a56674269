package com.lordara.eam.rbac;

import java.util.ArrayList;
import java.util.List;

/**
 * 사용자가 가진 속성값 id 들. 승격식을 이 값들로 평가한다.
 */
public class Attributes {
    private final List attributeValueIds;

    public Attributes(List attributeValueIds) {
        this.attributeValueIds = new ArrayList(attributeValueIds);
    }

    public List getAttributeValueIds() {
        return attributeValueIds;
    }

    public String toString() {
        return attributeValueIds.toString();
    }
}
