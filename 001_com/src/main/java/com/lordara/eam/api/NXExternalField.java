/*
 * Holds one name and value pair for an external field; the value can be replaced after
 * construction, but the name cannot.
 */
package com.lordara.eam.api;

/**
 * 사용자의 외부(확장) 필드 하나: 필드 이름과 값.
 * 이름과 값이 같으면 같은 필드로 본다.
 *
 * @see NXExternalFieldSet
 */
public class NXExternalField
{
    private String name;
    private Object value;

    public NXExternalField(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof NXExternalField))
        {
            return false;
        }
        NXExternalField other = (NXExternalField) obj;
        // Two fields are equal only when their names are equal and their values are equal, or both
        // values are null.
        return name.equals(other.name)
            && (value == null ? other.value == null : value.equals(other.value));
    }

    public int hashCode()
    {
        // Hashing only the name keeps a field in the same hash bucket when setValue changes its
        // value while it sits in a hash set.
        return name.hashCode();
    }

    public String toString()
    {
        return name + " : " + value;
    }
}
