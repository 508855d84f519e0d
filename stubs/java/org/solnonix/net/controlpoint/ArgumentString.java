// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.ParameterString;

public class ArgumentString extends Argument
{
    /** An input argument. */
    public ArgumentString(ParameterString aParameter, String aValue)
    {
        super(aParameter, aValue);
    }

    /** An output argument. */
    public ArgumentString(ParameterString aParameter)
    {
        super(aParameter, aParameter.defaultValue());
    }

    public String getValue()
    {
        return (String)getObjectValue();
    }
}
