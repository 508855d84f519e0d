// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

public class ParameterBinary extends Parameter
{
    public ParameterBinary(String aName)
    {
        super(aName);
    }

    public Object defaultValue()
    {
        return new byte[0];
    }
}
