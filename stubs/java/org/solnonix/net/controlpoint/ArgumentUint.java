// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.ParameterUint;

public class ArgumentUint extends Argument
{
    /** An input argument. */
    public ArgumentUint(ParameterUint aParameter, long aValue)
    {
        super(aParameter, aValue);
    }

    /** An output argument. */
    public ArgumentUint(ParameterUint aParameter)
    {
        super(aParameter, aParameter.defaultValue());
    }

    public long getValue()
    {
        return ((Long)getObjectValue()).longValue();
    }
}
