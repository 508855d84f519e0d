// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

/** Debug channels; a debug level is the bitwise or of their values. */
public enum DebugLevel
{
    Error(1 << 0), App0(1 << 4);

    private final int iValue;

    DebugLevel(int aValue)
    {
        iValue = aValue;
    }

    public int intValue()
    {
        return iValue;
    }
}
