// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.Parameter;

/** A value for one parameter of an invocation: set for an input, filled in on completion for an output. */
public abstract class Argument
{
    private final Parameter iParameter;
    private Object iValue;

    protected Argument(Parameter aParameter, Object aValue)
    {
        iParameter = aParameter;
        iValue = aValue;
    }

    public Parameter getParameter()
    {
        return iParameter;
    }

    Object getObjectValue()
    {
        return iValue;
    }

    void setObjectValue(Object aValue)
    {
        iValue = aValue;
    }
}
