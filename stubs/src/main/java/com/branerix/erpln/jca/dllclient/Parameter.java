/*
 * Stand-in for the ERP LN connector's Parameter: one argument of a DLL call, in or out.
 */
package com.branerix.erpln.jca.dllclient;

public class Parameter
{
    final String m_name;
    final String m_direction;
    private Object m_value;
    private int m_stringLength = -1;

    public Parameter(String a_name, String a_direction)
    {
        m_name = a_name;
        m_direction = a_direction;
    }

    /** The stand-in's values carry their own type. */
    public void setType(String a_type)
    {
    }

    public void setValue(String a_value)
    {
        m_value = a_value;
    }

    public void setValue(long a_value)
    {
        m_value = Long.valueOf(a_value);
    }

    public void setStringLength(int a_length)
    {
        m_stringLength = a_length;
    }

    /** The value as text; a string out parameter holds at most its string length. */
    public String getStringValue()
    {
        if (m_value == null)
            return null;
        String value = m_value.toString();
        return m_stringLength >= 0 && value.length() > m_stringLength ? value.substring(0, m_stringLength) : value;
    }

    public long getLongValue()
    {
        return m_value instanceof Number ? ((Number) m_value).longValue() : Long.parseLong(getStringValue().trim());
    }

    /** The value of a "node" parameter as XML text. */
    public String getXMLValueAsString()
    {
        return m_value == null ? null : m_value.toString();
    }

    Object getValue()
    {
        return m_value;
    }

    void setOut(Object a_value)
    {
        m_value = a_value;
    }
}
