// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.ParameterInt;

public class ArgumentInt extends Argument
{
    /** An input argument. */
    public ArgumentInt(ParameterInt aParameter, int aValue)
    {
        super(aParameter, aValue);
    }

    /** An output argument. */
    public ArgumentInt(ParameterInt aParameter)
    {
        super(aParameter, aParameter.defaultValue());
    }

    public int getValue()
    {
        return ((Integer)getObjectValue()).intValue();
    }
}
