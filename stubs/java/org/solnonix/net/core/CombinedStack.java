// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.core;

/** A control point stack and a device stack on one subnet. */
public class CombinedStack
{
    private final ControlPointStack iControlPointStack = new ControlPointStack();
    private final DeviceStack iDeviceStack = new DeviceStack();

    CombinedStack()
    {
    }

    public ControlPointStack getControlPointStack()
    {
        return iControlPointStack;
    }

    public DeviceStack getDeviceStack()
    {
        return iDeviceStack;
    }
}
