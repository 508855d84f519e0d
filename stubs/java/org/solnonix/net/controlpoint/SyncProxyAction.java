// Stand-in for the org.solnonix.net network library (not served): an in-process replacement written from its callers.
package org.solnonix.net.controlpoint;

/**
 * Turns a begin/end pair into a blocking call: getListener() is passed to the begin method,
 * waitToComplete() blocks until completeRequest has run, reportError() rethrows its ProxyError.
 */
public abstract class SyncProxyAction
{
    private final Object iLock = new Object();
    private boolean iComplete;
    private ProxyError iError;
    private final ICpProxyListener iListener = aAsyncHandle -> {
        ProxyError error = null;
        try
        {
            completeRequest(aAsyncHandle);
        }
        catch (ProxyError e)
        {
            error = e;
        }
        finally
        {
            synchronized (iLock)
            {
                iError = error;
                iComplete = true;
                iLock.notifyAll();
            }
        }
    };

    protected abstract void completeRequest(long aAsyncHandle);

    public ICpProxyListener getListener()
    {
        return iListener;
    }

    public void waitToComplete()
    {
        synchronized (iLock)
        {
            while (!iComplete)
            {
                try
                {
                    iLock.wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new ProxyError(2, "Interrupted");
                }
            }
        }
    }

    public void reportError()
    {
        if (iError != null)
        {
            throw iError;
        }
    }
}
