// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.solnonix.net.core.Property;
import org.solnonix.net.device.DvProvider;

/**
 * Base of the service proxies: invocations go through iService; once subscribed, the service's
 * events update the properties, call the listener of each property that changed, then the
 * property-changed listener (always for the first event).
 */
public abstract class CpProxy
{
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    protected CpService iService;
    protected long iHandle;
    private final List<Property> iProperties = new ArrayList<Property>();
    private final ReentrantReadWriteLock iPropertyLock = new ReentrantReadWriteLock();
    private final Object iSubscriptionLock = new Object();
    private IPropertyChangeListener iPropertyChanged = new PropertyChangeListener();
    private DvProvider iSubscribedTo;
    private boolean iInitialEventReceived;
    private final DvProvider.ISubscriber iSubscriber = this::eventReceived;

    protected CpProxy(String aDomain, String aType, int aVersion, CpDevice aDevice)
    {
        iService = new CpService(aDomain, aType, aDevice);
        iHandle = sNextHandle.getAndIncrement();
    }

    protected void addProperty(Property aProperty)
    {
        iProperties.add(aProperty);
    }

    protected void reportEvent(IPropertyChangeListener aListener)
    {
        if (aListener != null)
        {
            aListener.notifyChange();
        }
    }

    protected void propertyReadLock()
    {
        iPropertyLock.readLock().lock();
    }

    protected void propertyReadUnlock()
    {
        iPropertyLock.readLock().unlock();
    }

    public void setPropertyChanged(IPropertyChangeListener aListener)
    {
        iPropertyChanged = aListener;
    }

    /** Starts receiving the service's events; the first one carries every property. */
    public void subscribe()
    {
        synchronized (iSubscriptionLock)
        {
            if (iSubscribedTo != null)
            {
                return;
            }
            iSubscribedTo = iService.provider();
            iInitialEventReceived = false;
            if (iSubscribedTo == null)
            {
                throw new ProxyError(1, "Device not reachable");
            }
            iSubscribedTo.subscribe(iSubscriber);
        }
    }

    /** Stops the events; the properties keep their last values. */
    public void unsubscribe()
    {
        synchronized (iSubscriptionLock)
        {
            if (iSubscribedTo != null)
            {
                iSubscribedTo.unsubscribe(iSubscriber);
                iSubscribedTo = null;
            }
        }
    }

    private void eventReceived(Map<String, Object> aValues)
    {
        boolean initial;
        List<Property> changed = new ArrayList<Property>();
        synchronized (iSubscriptionLock)
        {
            if (iSubscribedTo == null)
            {
                return;
            }
            initial = !iInitialEventReceived;
            iInitialEventReceived = true;
            iPropertyLock.writeLock().lock();
            try
            {
                for (Property p : iProperties)
                {
                    if (aValues.containsKey(p.getName()) && (p.setObjectValue(aValues.get(p.getName())) || initial))
                    {
                        changed.add(p);
                    }
                }
            }
            finally
            {
                iPropertyLock.writeLock().unlock();
            }
        }
        for (Property p : changed)
        {
            p.notifyChanged();
        }
        if (initial || !changed.isEmpty())
        {
            reportEvent(iPropertyChanged);
        }
    }

    protected void disposeProxy()
    {
        unsubscribe();
    }

    public abstract void dispose();
}
