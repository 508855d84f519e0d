// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

import org.solnonix.net.controlpoint.IPropertyChangeListener;

public class PropertyString extends Property
{
    public PropertyString(String aName, IPropertyChangeListener aListener)
    {
        super(aName, aListener, "");
    }

    public String getValue()
    {
        return (String)getObjectValue();
    }
}
