// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.ParameterBinary;

public class ArgumentBinary extends Argument
{
    /** An input argument. */
    public ArgumentBinary(ParameterBinary aParameter, byte[] aValue)
    {
        super(aParameter, aValue);
    }

    /** An output argument. */
    public ArgumentBinary(ParameterBinary aParameter)
    {
        super(aParameter, aParameter.defaultValue());
    }

    public byte[] getValue()
    {
        return (byte[])getObjectValue();
    }
}
