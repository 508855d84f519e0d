// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

import org.solnonix.net.controlpoint.IPropertyChangeListener;

public class PropertyBinary extends Property
{
    public PropertyBinary(String aName, IPropertyChangeListener aListener)
    {
        super(aName, aListener, new byte[0]);
    }

    public byte[] getValue()
    {
        return (byte[])getObjectValue();
    }
}
