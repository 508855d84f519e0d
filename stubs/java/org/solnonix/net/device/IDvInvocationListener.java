// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.device;

/** Runs one action of a provider: reads the inputs of the invocation and writes its outputs. */
public interface IDvInvocationListener
{
    void actionInvoked(DvInvocation aInvocation);
}
