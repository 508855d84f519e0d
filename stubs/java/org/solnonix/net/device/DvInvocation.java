// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.device;

import java.net.Inet4Address;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.SubnetList;

/** An invocation arriving at a provider: its input values, and the output values written back by index. */
public class DvInvocation implements IDvInvocation
{
    private final Action iAction;
    private final Object[] iInputs;
    private final Object[] iOutputs;

    public DvInvocation(Action aAction, Object[] aInputs)
    {
        iAction = aAction;
        iInputs = aInputs;
        iOutputs = new Object[aAction.getOutputParameterCount()];
    }

    /** The loopback address: every control point is in this process. */
    public int getClientAddress()
    {
        return 0x7f000001;
    }

    public Inet4Address getAdapter()
    {
        return new SubnetList().getSubnet(0).getAddress();
    }

    public String readString(int aIndex)
    {
        return (String)iInputs[aIndex];
    }

    public long readUint(int aIndex)
    {
        return ((Long)iInputs[aIndex]).longValue();
    }

    public int readInt(int aIndex)
    {
        return ((Integer)iInputs[aIndex]).intValue();
    }

    public boolean readBool(int aIndex)
    {
        return ((Boolean)iInputs[aIndex]).booleanValue();
    }

    public byte[] readBinary(int aIndex)
    {
        return (byte[])iInputs[aIndex];
    }

    /** Sets output aIndex; a null stays the parameter's default value. */
    public void write(int aIndex, Object aValue)
    {
        iOutputs[aIndex] = aValue;
    }

    public Object[] getOutputs()
    {
        for (int i = 0; i < iOutputs.length; i++)
        {
            if (iOutputs[i] == null)
            {
                iOutputs[i] = iAction.getOutputParameter(i).defaultValue();
            }
        }
        return iOutputs;
    }
}
