/*
 * Stand-in for the Tune (HasOffers) SDK's event, which no registry serves: only the members the app calls.
 */
package com.tune;

import java.util.ArrayList;
import java.util.List;

public class TuneEvent
{
    private final String m_name;
    private String m_attribute1;
    private List<TuneEventItem> m_eventItems = new ArrayList<TuneEventItem>();

    public TuneEvent(String name)
    {
        m_name = name;
    }

    public TuneEvent withAttribute1(String attribute1)
    {
        m_attribute1 = attribute1;
        return this;
    }

    public TuneEvent withEventItems(List<TuneEventItem> eventItems)
    {
        m_eventItems = eventItems;
        return this;
    }

    @Override
    public String toString()
    {
        return m_name + " attribute1=" + m_attribute1 + " items=" + m_eventItems;
    }
}
