package org.solnonix.net.controlpoint.proxies;

import java.util.LinkedList;
import java.util.List;

import org.solnonix.net.controlpoint.ArgumentBinary;
import org.solnonix.net.controlpoint.ArgumentBool;
import org.solnonix.net.controlpoint.ArgumentString;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.Invocation;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.ParameterBinary;
import org.solnonix.net.core.ParameterBool;
import org.solnonix.net.core.ParameterString;
import org.solnonix.net.core.PropertyUint;

/**
 * Control Point proxy for the torlemex.com:MoodGrid:1 service.
 */
public class CpProxyTorlemexComMoodGrid1 extends CpProxy
{
    private Action iActionCalcMoodTotals;
    private Action iActionClearAllMoodExclude;
    private Action iActionGetMoodTotals;
    private Action iActionSetMoodExclude;
    private PropertyUint iMoodTotalsChanged;

    /**
     * Constructor. Use subscribe() to have the properties updated by the service's events.
     *
     * @param aDevice  the device to use
     */
    public CpProxyTorlemexComMoodGrid1(CpDevice aDevice)
    {
        super("torlemex-com", "MoodGrid", 1, aDevice);
        List<String> allowedValues = new LinkedList<String>();

        iActionCalcMoodTotals = new Action("CalcMoodTotals");

        iActionClearAllMoodExclude = new Action("ClearAllMoodExclude");

        iActionGetMoodTotals = new Action("GetMoodTotals");
        iActionGetMoodTotals.addOutputParameter(new ParameterBinary("Value"));

        iActionSetMoodExclude = new Action("SetMoodExclude");
        iActionSetMoodExclude.addInputParameter(new ParameterString("TrackId", allowedValues));
        iActionSetMoodExclude.addInputParameter(new ParameterBool("Exclude"));

        iMoodTotalsChanged = new PropertyUint("MoodTotalsChanged", null);
        addProperty(iMoodTotalsChanged);
    }

    /**
     * Invoke the CalcMoodTotals action; aListener is called from a worker thread when it completes.
     */
    public void beginCalcMoodTotals(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionCalcMoodTotals, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the CalcMoodTotals action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginCalcMoodTotals.
     * @throws ProxyError if the action failed on the device.
     */
    public void endCalcMoodTotals(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the ClearAllMoodExclude action; aListener is called from a worker thread when it completes.
     */
    public void beginClearAllMoodExclude(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionClearAllMoodExclude, aListener);
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the ClearAllMoodExclude action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginClearAllMoodExclude.
     * @throws ProxyError if the action failed on the device.
     */
    public void endClearAllMoodExclude(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Invoke the GetMoodTotals action; aListener is called from a worker thread when it completes.
     */
    public void beginGetMoodTotals(ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionGetMoodTotals, aListener);
        invocation.addOutput(new ArgumentBinary((ParameterBinary)iActionGetMoodTotals.getOutputParameter(0)));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the GetMoodTotals action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginGetMoodTotals.
     * @throws ProxyError if the action failed on the device.
     */
    public byte[] endGetMoodTotals(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
        return Invocation.getOutputBinary(aAsyncHandle, 0);
    }

    /**
     * Invoke the SetMoodExclude action; aListener is called from a worker thread when it completes.
     */
    public void beginSetMoodExclude(String aTrackId, boolean aExclude, ICpProxyListener aListener)
    {
        Invocation invocation = iService.getInvocation(iActionSetMoodExclude, aListener);
        invocation.addInput(new ArgumentString((ParameterString)iActionSetMoodExclude.getInputParameter(0), aTrackId));
        invocation.addInput(new ArgumentBool((ParameterBool)iActionSetMoodExclude.getInputParameter(1), aExclude));
        iService.invokeAction(invocation);
    }

    /**
     * Retrieve the result of the SetMoodExclude action.
     *
     * @param aAsyncHandle  the handle passed to the listener of beginSetMoodExclude.
     * @throws ProxyError if the action failed on the device.
     */
    public void endSetMoodExclude(long aAsyncHandle)
    {
        ProxyError error = Invocation.error(aAsyncHandle);
        if (error != null)
        {
            throw error;
        }
    }

    /**
     * Releases the proxy, its actions and its properties. Does nothing if already disposed.
     */
    public void dispose()
    {
        synchronized (this)
        {
            if (iHandle == 0)
            {
                return;
            }
            disposeProxy();
            iHandle = 0;
            iActionCalcMoodTotals.destroy();
            iActionClearAllMoodExclude.destroy();
            iActionGetMoodTotals.destroy();
            iActionSetMoodExclude.destroy();
            iMoodTotalsChanged.destroy();
        }
    }
}
