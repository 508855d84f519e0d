// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

/** The device half of a combined stack: devices created with new DvDevice(udn) publish on it. */
public class DeviceStack
{
    DeviceStack()
    {
    }
}
