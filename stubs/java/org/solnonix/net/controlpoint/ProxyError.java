// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

/** An invocation failed: the device's error code and description (codes under 10 mean the device was not reached). */
public class ProxyError extends RuntimeException
{
    private final int iErrorCode;
    private final String iErrorDescription;

    public ProxyError(int aErrorCode, String aErrorDescription)
    {
        super(aErrorCode + ": " + aErrorDescription);
        iErrorCode = aErrorCode;
        iErrorDescription = aErrorDescription;
    }

    public int getErrorCode()
    {
        return iErrorCode;
    }

    public String getErrorDescription()
    {
        return iErrorDescription;
    }
}
