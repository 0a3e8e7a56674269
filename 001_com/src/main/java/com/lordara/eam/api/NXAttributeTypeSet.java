package com.lordara.eam.api;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * 속성 종류 Set을 표현하는 클래스.
 *
 * @see        NXAttributeType
 * @see        NXSet
 */
public class NXAttributeTypeSet extends NXSet
{
    /**
     * 생성자
     *
     * 클래스 내부에서 사용.
     */
    private NXAttributeTypeSet(Collection c)
    {
        super(c);
    }


    /**
     * 저장소에서 읽어들인 데이터를 바탕으로 속성 종류 Set를 생성하기 위한 메소드
     */
    static NXAttributeTypeSet make(Vector info)
    {
        Vector attributes = new Vector();
        int n = info.size();

        for (int i = 0; i < n; i++)
        {
            Vector attribute = (Vector) info.get(i);
            attributes.add(new NXAttributeType(attribute));
        }
        return new NXAttributeTypeSet(attributes);

    } // end make


    /**
     * 주어진 description에 해당하는 속성종류를 반환하는 메소드.
     *
     * @param       attributeTypeDescription 획득하려는 속성 종류 설명네임
     * @return      description에 해당하는 속성종류
     */
    public NXAttributeType getAttributeType(String attributeTypeDescription)
    {
        Iterator i = iterator();
        while (i.hasNext())
        {
            NXAttributeType attributeType = (NXAttributeType) i.next();
            if (attributeTypeDescription.equals(attributeType.getDescription()))
            {
                return attributeType;
            }
        }

        throw new IllegalArgumentException("Invalid Attribute Type Description[" + attributeTypeDescription + "]");
    }


    /**
     * 주어진 description에 해당하는 속성 값 트리패스을 반환하는 메소드.
     *
     * @param       description 속성 종류의 설명
     * @param       attributeValueId ID
     * @return      description에 해당하는 속성 종류의 속성 값 패스
     */
    public Vector getAttributeValuePath(String description, String attributeValueId)
    {
        Iterator i = iterator();
        while (i.hasNext())
        {
            NXAttributeType attributeType = (NXAttributeType) i.next();
            if (description.equals(attributeType.getDescription()))
            {
                return attributeType.getAttributeValuePath(attributeValueId);
            }
        }

        return null;
    }


    /**
     * 주어진 path가 가리키는 속성값의 경로를 반환하는 메소드.
     *
     * @param   typeDescription 속성종류 설명
     * @param   attributeValueId 속성값 ID
     * @return  typeDescription, attributeValueId가 가리키는 속성값의 경로
     */
    public NXAttributePath getAttributePath(String typeDescription, String attributeValueId)
    {
        NXAttributeType type = getAttributeType(typeDescription);
        return type.getPath(attributeValueId);
    }


    /**
     * 주어진 Path를 이용하여 해당 속성 값을 반환하기 위한 메소드.
     *
     * @param       typeDescription 조사 대상 Type 설명네임
     * @param       descriptionPath 설명명의 Path로 이루어진 path.
     * @return      지정한 속성 값 반환.
     */
    public NXAttributeValue getAttributeValue(String typeDescription, NXAttributePath descriptionPath)
    {
        NXAttributeType type = getAttributeType(typeDescription);
        return type.getValue(descriptionPath);
    }

    /**
     * 주어진 String형으로 구분된 Path를 이용하여 해당 속성 값을 반환하기 위한 메소드.
     *
     * @param       typeDescription 조사 대상 Type 설명네임
     * @param       descriptionPathString 설명명의 Path로 이루어진 path String
     * @return      지정한 속성 값 반환.
     */
    public NXAttributeValue getAttributeValue(String typeDescription, String descriptionPathString)
    {
        return getAttributeValue(typeDescription, new NXAttributePath(descriptionPathString));
    }


    /**
     * 파라미터로 넘어온 속성 종류가 본 Set에 포함되어 있는지를 반환하는 메소드
     *
     * @param       attributeTypeDescription 속성 종류 설명
     * @return      세트가 해당 속성 종류를 포함하고 있으면 true
     */
    public boolean containsType(String attributeTypeDescription)
    {
        Iterator it = iterator();
        NXAttributeType type = null;
        String typeDescription = null;

        while (it.hasNext())
        {
            type = (NXAttributeType) it.next();
            typeDescription = type.getDescription();
            if (typeDescription.equals(attributeTypeDescription))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Type 유무 확인 후 해당 descriptionPath 속성값이 있는지를 반환하는 메소드.
     *
     * @param       attributeTypeDescription - 속성 종류 설명
     * @param       descriptionPath - 확인하고자 하는 값의 path
     * @return      descriptionPath에 해당하는 값이 있으면 true
     */
    public boolean containsValue(String attributeTypeDescription, NXAttributePath descriptionPath)
    {
        // 해당 attributeType이 없으면 그 하위의 value들이 있을 수 없으므로, 여기서 바로 return됨.
        if (!containsType(attributeTypeDescription))
        {
            return false;
        }

        NXAttributeType type = getAttributeType(attributeTypeDescription);

        return type.containsValue(descriptionPath);
    }


    /**
     * 속성값 ID를 이용해서 해당 값을 가진 속성종류 객체를 반환하는 메소드.
     *
     * @param       valueId 찾고자 하는 속성 값의 ID
     * @return      valueId에 해당하는 값이 있다면 이 값을 포함한 속성종류 객체
     */
    public NXAttributeType getTypeContainsValueById(String valueId)
    {
        Iterator typesIt = iterator();
        NXAttributeType type = null;

        while (typesIt.hasNext())
        {
            type = (NXAttributeType) typesIt.next();

            if (type.containsValueById(valueId))
            {
                return type;
            }
        }

        throw new IllegalArgumentException("Invalid Attribute Value ID [" + valueId + "]");
    }

} // end class NXAttributeTypeSet
