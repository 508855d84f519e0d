// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

/** Called from a worker thread when an invocation completes; the handle is passed to the end method. */
public interface ICpProxyListener
{
    void callbackAsyncComplete(long aAsyncHandle);
}
