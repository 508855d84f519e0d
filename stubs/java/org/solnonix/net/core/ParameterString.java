// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

import java.util.ArrayList;
import java.util.List;

/** A string parameter, with the values it allows (an empty list allows any). */
public class ParameterString extends Parameter
{
    private final List<String> iAllowedValues;

    public ParameterString(String aName, List<String> aAllowedValues)
    {
        super(aName);
        iAllowedValues = new ArrayList<String>(aAllowedValues);
    }

    public List<String> getAllowedValues()
    {
        return iAllowedValues;
    }

    public Object defaultValue()
    {
        return "";
    }
}
