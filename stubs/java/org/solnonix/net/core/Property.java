// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

import org.solnonix.net.controlpoint.IPropertyChangeListener;

/**
 * An evented state variable. On a device its value is set by the provider; on a control point it
 * is updated by events and its listener is told of each change.
 */
public abstract class Property
{
    private final String iName;
    private final IPropertyChangeListener iListener;
    private Object iValue;

    protected Property(String aName, IPropertyChangeListener aListener, Object aInitial)
    {
        iName = aName;
        iListener = aListener;
        iValue = aInitial;
    }

    public String getName()
    {
        return iName;
    }

    public synchronized Object getObjectValue()
    {
        return iValue;
    }

    /** Returns true if the value changed. */
    public synchronized boolean setObjectValue(Object aValue)
    {
        if (iValue == null ? aValue == null
                : (iValue instanceof byte[] && aValue instanceof byte[]
                   ? java.util.Arrays.equals((byte[])iValue, (byte[])aValue) : iValue.equals(aValue)))
        {
            return false;
        }
        iValue = aValue;
        return true;
    }

    /** Tells the listener that the value changed. */
    public void notifyChanged()
    {
        if (iListener != null)
        {
            iListener.notifyChange();
        }
    }

    public void destroy()
    {
    }
}
