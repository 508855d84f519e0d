// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

/** A named argument of an action: its name and the type of the values it carries. */
public abstract class Parameter
{
    private final String iName;

    protected Parameter(String aName)
    {
        iName = aName;
    }

    public String getName()
    {
        return iName;
    }

    /** The value passed when none was set: "", 0, false or an empty byte array. */
    public abstract Object defaultValue();
}
