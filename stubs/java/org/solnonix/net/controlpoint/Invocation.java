// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.solnonix.net.core.Action;

/**
 * One invocation of an action: its input and output arguments and, once complete, its error. While
 * its listener runs, the handle passed to the listener reads it through the static methods.
 */
public class Invocation
{
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Invocation> sCompleting = new ConcurrentHashMap<Long, Invocation>();

    private final Action iAction;
    private final ICpProxyListener iListener;
    private final long iHandle = sNextHandle.getAndIncrement();
    private final List<Argument> iInputs = new ArrayList<Argument>();
    private final List<Argument> iOutputs = new ArrayList<Argument>();
    private ProxyError iError;

    Invocation(Action aAction, ICpProxyListener aListener)
    {
        iAction = aAction;
        iListener = aListener;
    }

    public void addInput(Argument aArgument)
    {
        iInputs.add(aArgument);
    }

    public void addOutput(Argument aArgument)
    {
        iOutputs.add(aArgument);
    }

    Action getAction()
    {
        return iAction;
    }

    Object[] inputValues()
    {
        Object[] values = new Object[iInputs.size()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = iInputs.get(i).getObjectValue();
        }
        return values;
    }

    void setOutputValues(Object[] aValues)
    {
        for (int i = 0; i < iOutputs.size() && i < aValues.length; i++)
        {
            iOutputs.get(i).setObjectValue(aValues[i]);
        }
    }

    void setError(ProxyError aError)
    {
        iError = aError;
    }

    /** Calls the listener with this invocation's handle; the handle is valid until it returns. */
    void complete()
    {
        sCompleting.put(iHandle, this);
        try
        {
            iListener.callbackAsyncComplete(iHandle);
        }
        finally
        {
            sCompleting.remove(iHandle);
        }
    }

    private static Invocation get(long aHandle)
    {
        Invocation invocation = sCompleting.get(aHandle);
        if (invocation == null)
        {
            throw new IllegalStateException("No completing invocation with handle " + aHandle);
        }
        return invocation;
    }

    /** The error the invocation ended with, or null if it succeeded. */
    public static ProxyError error(long aHandle)
    {
        return get(aHandle).iError;
    }

    public static String getOutputString(long aHandle, int aIndex)
    {
        return ((ArgumentString)get(aHandle).iOutputs.get(aIndex)).getValue();
    }

    public static long getOutputUint(long aHandle, int aIndex)
    {
        return ((ArgumentUint)get(aHandle).iOutputs.get(aIndex)).getValue();
    }

    public static boolean getOutputBool(long aHandle, int aIndex)
    {
        return ((ArgumentBool)get(aHandle).iOutputs.get(aIndex)).getValue();
    }

    public static byte[] getOutputBinary(long aHandle, int aIndex)
    {
        return ((ArgumentBinary)get(aHandle).iOutputs.get(aIndex)).getValue();
    }
}
