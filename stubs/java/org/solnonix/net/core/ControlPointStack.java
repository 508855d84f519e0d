// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

/** The control point half of a combined stack: sees every device the process publishes. */
public class ControlPointStack
{
    ControlPointStack()
    {
    }
}
