// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.device;

/** Thrown by an action handler to fail the invocation; the control point gets it as a ProxyError. */
public class ActionError extends RuntimeException
{
    private final int iCode;

    public ActionError()
    {
        this("Action failed", 501);
    }

    public ActionError(String aDescription, int aCode)
    {
        super(aDescription);
        iCode = aCode;
    }

    public int getCode()
    {
        return iCode;
    }
}
