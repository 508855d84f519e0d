// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

import java.util.List;

/** A string parameter; the values it allows are not checked. */
public class ParameterString extends Parameter
{
    public ParameterString(String aName, List<String> aAllowedValues)
    {
        super(aName);
    }

    public Object defaultValue()
    {
        return "";
    }
}
