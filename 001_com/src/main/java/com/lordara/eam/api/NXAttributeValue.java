package com.lordara.eam.api;

import java.util.List;

/**
 * 속성종류가 가지고 있는 속성값들을 표현하는 클래스
 *
 * @see        NXAttributeType
 * @see        NXAttribute
 * @see        NXAttributePath
 */
public class NXAttributeValue
{
    // 속성값의 ID
    private String id;

    // 속성값의 Description
    private String description;

    // 속성값의 parentId
    private String parentId;

    // 상위 속성값의 ID
    private String superID;

    /**
     * 생성자
     *
     * 저장소에서 읽어들인 Raw 속성값 정보를 바탕으로 속성값 객체를 생성하기 위한 생성자.
     */
    NXAttributeValue(List rawData)
    {
        id = (String) rawData.get(0);
        description = (String) rawData.get(1);
        parentId = (String) rawData.get(2);
    }


    /**
     * 생성자
     *
     * @param id 자신의 속성 값 ID
     * @param description 속성 값을 설명하는 스트링
     * @param parentId 부모 속성 값 ID
     */
    NXAttributeValue(String id, String description, String parentId)
    {
        this.id = id;
        this.description = description;
        this.parentId = parentId;
    }

    /**
     * 생성자
     *
     * @param description 속성 값 설명
     */
    public NXAttributeValue(String description)
    {
        this.description = description;
    }

    /**
     * ID 획득 메소드
     *
     * @return Attribute Value ID
     */
    public String getID()
    {
        return this.id;
    }


    /**
     * Description 획득 메소드
     *
     * @return Description
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * 부모 속성값 ID를 반환하는 메소드. getParentID()와 같다.
     *
     * @return 부모 속성값 ID
     */
    public String getSuperID()
    {
        return getParentID();
    }

    /**
     * 부모 레벨 속성 값의 ID를 획득하기 위한 메소드
     *
     * @return 부모 속성값 ID
     */
    public String getParentID()
    {
        return parentId;
    }


    /**
     * 속성 값의 설명을 스트링으로 반환하는 메소드.
     */
    public String toString()
    {
        return description;
    }


} // end class NXAttributeValue
