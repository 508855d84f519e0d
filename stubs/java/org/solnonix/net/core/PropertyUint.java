// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

import org.solnonix.net.controlpoint.IPropertyChangeListener;

public class PropertyUint extends Property
{
    public PropertyUint(String aName, IPropertyChangeListener aListener)
    {
        super(aName, aListener, 0L);
    }

    public long getValue()
    {
        return ((Long)getObjectValue()).longValue();
    }
}
