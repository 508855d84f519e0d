// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

/** One attribute of a device; its value is null when the device has none. */
public class CpAttribute
{
    private final String iValue;

    CpAttribute(String aValue)
    {
        iValue = aValue;
    }

    public String getValue()
    {
        return iValue;
    }
}
