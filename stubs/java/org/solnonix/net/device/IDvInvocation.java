// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.device;

import java.net.Inet4Address;

/** The invocation a provider's action handler runs for. */
public interface IDvInvocation
{
    /**
     * IPv4 address of the control point that sent the invocation, as an int with the first byte
     * highest: 127.0.0.1 is 0x7f000001.
     */
    int getClientAddress();

    /** Address of the adapter the invocation arrived on. */
    Inet4Address getAdapter();
}
