// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

public class ParameterBool extends Parameter
{
    public ParameterBool(String aName)
    {
        super(aName);
    }

    public Object defaultValue()
    {
        return false;
    }
}
