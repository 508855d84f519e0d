// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.solnonix.net.core.Action;
import org.solnonix.net.core.Property;

/**
 * Base of the service providers: one service of a device, with its enabled actions and evented
 * properties. An invocation is dispatched by action name to the handler enabled for it; a property
 * change is evented, in order on the event thread, to every subscriber.
 */
public class DvProvider
{
    /** Receives a provider's evented properties: name to value, all of them at each event. */
    public interface ISubscriber
    {
        void propertiesChanged(Map<String, Object> aValues);
    }

    private static final ExecutorService sEvents = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DvEvents");
        t.setDaemon(true);
        return t;
    });

    protected DvDevice iDevice;
    private final String iDomain;
    private final String iType;
    private final int iVersion;
    private final Map<String, Action> iActions = new HashMap<String, Action>();
    private final Map<String, IDvInvocationListener> iHandlers = new HashMap<String, IDvInvocationListener>();
    private final Map<String, Property> iProperties = new LinkedHashMap<String, Property>();
    private final List<ISubscriber> iSubscribers = new ArrayList<ISubscriber>();
    private int iLockCount;
    private boolean iChangedWhileLocked;

    protected DvProvider(DvDevice aDevice, String aDomain, String aType, int aVersion)
    {
        iDevice = aDevice;
        iDomain = aDomain;
        iType = aType;
        iVersion = aVersion;
        aDevice.addProvider(this);
    }

    public String getDomain()
    {
        return iDomain;
    }

    public String getType()
    {
        return iType;
    }

    public int getVersion()
    {
        return iVersion;
    }

    protected synchronized void addProperty(Property aProperty)
    {
        iProperties.put(aProperty.getName(), aProperty);
    }

    protected synchronized void enableAction(Action aAction, IDvInvocationListener aHandler)
    {
        iActions.put(aAction.getName(), aAction);
        iHandlers.put(aAction.getName(), aHandler);
    }

    /** Sets a property's value; a change is evented now, or at propertiesUnlock if locked. */
    protected boolean setPropertyValue(Property aProperty, Object aValue)
    {
        synchronized (this)
        {
            if (!aProperty.setObjectValue(aValue))
            {
                return false;
            }
            if (iLockCount > 0)
            {
                iChangedWhileLocked = true;
            }
            else
            {
                publish(iSubscribers);
            }
        }
        return true;
    }

    /** Holds events back so that several property changes go out as one event. */
    public synchronized void propertiesLock()
    {
        iLockCount++;
    }

    public synchronized void propertiesUnlock()
    {
        if (--iLockCount == 0 && iChangedWhileLocked)
        {
            iChangedWhileLocked = false;
            publish(iSubscribers);
        }
    }

    private void publish(List<ISubscriber> aSubscribers)
    {
        final Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Property p : iProperties.values())
        {
            values.put(p.getName(), p.getObjectValue());
        }
        for (final ISubscriber s : new ArrayList<ISubscriber>(aSubscribers))
        {
            sEvents.execute(() -> s.propertiesChanged(values));
        }
    }

    /** Adds a subscriber; it gets all properties at once as its initial event. */
    public synchronized void subscribe(ISubscriber aSubscriber)
    {
        iSubscribers.add(aSubscriber);
        List<ISubscriber> one = new ArrayList<ISubscriber>();
        one.add(aSubscriber);
        publish(one);
    }

    public synchronized void unsubscribe(ISubscriber aSubscriber)
    {
        iSubscribers.remove(aSubscriber);
    }

    /**
     * Runs the action named aActionName with the inputs given, in order, and returns its outputs in
     * order. Throws ActionError: 401 for an action not enabled, else the handler's own.
     */
    public Object[] invoke(String aActionName, Object[] aInputs)
    {
        Action action;
        IDvInvocationListener handler;
        synchronized (this)
        {
            action = iActions.get(aActionName);
            handler = iHandlers.get(aActionName);
        }
        if (handler == null)
        {
            throw new ActionError("Invalid Action", 401);
        }
        DvInvocation invocation = new DvInvocation(action, aInputs);
        handler.actionInvoked(invocation);
        return invocation.getOutputs();
    }

    /** Withdraws the service from its device and drops its subscribers. */
    public synchronized void dispose()
    {
        iSubscribers.clear();
        iDevice.removeProvider(this);
    }
}
