// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

import org.solnonix.net.controlpoint.IPropertyChangeListener;

public class PropertyInt extends Property
{
    public PropertyInt(String aName, IPropertyChangeListener aListener)
    {
        super(aName, aListener, 0);
    }

    public int getValue()
    {
        return ((Integer)getObjectValue()).intValue();
    }

    public boolean setValue(int aValue)
    {
        return setObjectValue(aValue);
    }
}
