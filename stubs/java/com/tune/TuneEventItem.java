/*
 * Stand-in for the Tune (HasOffers) SDK's event item, which no registry serves: only the members the app calls.
 */
package com.tune;

public class TuneEventItem
{
    private final String m_name;
    private String m_attribute1;

    public TuneEventItem(String name)
    {
        m_name = name;
    }

    public TuneEventItem withAttribute1(String attribute1)
    {
        m_attribute1 = attribute1;
        return this;
    }

    @Override
    public String toString()
    {
        return m_name + "=" + m_attribute1;
    }
}
