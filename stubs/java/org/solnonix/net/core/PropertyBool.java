// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

import org.solnonix.net.controlpoint.IPropertyChangeListener;

public class PropertyBool extends Property
{
    public PropertyBool(String aName, IPropertyChangeListener aListener)
    {
        super(aName, aListener, false);
    }

    public boolean getValue()
    {
        return ((Boolean)getObjectValue()).booleanValue();
    }
}
