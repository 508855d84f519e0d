// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.ParameterBool;

public class ArgumentBool extends Argument
{
    /** An input argument. */
    public ArgumentBool(ParameterBool aParameter, boolean aValue)
    {
        super(aParameter, aValue);
    }

    /** An output argument. */
    public ArgumentBool(ParameterBool aParameter)
    {
        super(aParameter, aParameter.defaultValue());
    }

    public boolean getValue()
    {
        return ((Boolean)getObjectValue()).booleanValue();
    }
}
