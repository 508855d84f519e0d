/*
 * Polls an OpenHome Time service for the renderer's track position and duration and hands them to
 * a PlaybackTimeListener. load creates the proxy and starts a Timer that calls poll every 950 ms;
 * poll sends at most one asynchronous Time request at a time, and its callback stores both values
 * and notifies the listener. unload stops the timer, then waits for counted requests before
 * disposing the proxy.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgTime1;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;

public class TimeProxy implements PlaybackTimeProxy
{
    private static final String   TAG = "PrxTime";

    private RendererDevice             upnpDevice = null;
    private CpProxyAvOpenhomeOrgTime1  proxy      = null;

    /**
     * Written in the request callback and read by getPosition and getDuration; both stay 0 until
     * the first reply.
     */
    private long       seconds = 0;
    private long       duration = 0;

    private TimerTask  pollTask  = null;
    private Timer      pollTimer = null;
    /**
     * True while a Time request is outstanding; pollCounter counts the ticks skipped meanwhile.
     */
    private boolean    polling   = false;
    private int        pollCounter;

    private ActionCounter  proxySession        = new ActionCounter(TAG);

    private PlaybackTimeListener timeListener = null;

    public TimeProxy(RendererDevice device)
    {
        upnpDevice = device;
    }

    private void logError(ProxyError e, String prefix)
    {
        Log.w(TAG, (prefix == null ? "" : prefix) + ": " + e.getMessage());
        e.printStackTrace();
    }

    void poll()
    {
        // while a request is pending, skip ticks but issue a new one after 10 of them
        if (polling)
        {
            // With 950 ms ticks, a request still unanswered is repeated on the tenth tick, about
            // 9.5 s later. If beginTime throws, polling stays true, so the next nine ticks are
            // skipped too.
            if (++pollCounter < 10)
                return;
        }

        polling = true;
        pollCounter = 0;

        try
        {
            proxySession.increment();
            final CpProxyAvOpenhomeOrgTime1 cp = proxy;
            cp.beginTime(new ICpProxyListener()
            {
                @Override
                public void callbackAsyncComplete(long aAsyncHandle)
                {
                    try
                    {
                        CpProxyAvOpenhomeOrgTime1.Time time = cp.endTime(aAsyncHandle);
                        seconds = time.getSeconds();
                        duration = time.getDuration();
                        if (timeListener != null)
                        {
                            timeListener.onTick();
                        }
                    }
                    catch (ProxyError e)
                    {
                        // Codes below 10 get a one-line warning with the device URL; others get
                        // the full stack trace.
                        if (e.getErrorCode() < 10) {
                            Log.w(TAG, "getTime for " + upnpDevice.getBaseUrl() + ": " + e.getErrorDescription());
                        } else {
                            logError(e, "getTime");
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, e);
                    }

                    // Cleared after success or failure so the next tick can send again.
                    polling = false;
                    proxySession.decrement();
                }
            });
        }
        catch (Exception e)
        {
            proxySession.decrement();
            Log.w(TAG, e);
        }
    }

    @Override
    public long getDuration()
    {
        return duration;
    }

    @Override
    public long getPosition()
    {
        return seconds;
    }

    @Override
    public void setListener(PlaybackTimeListener listener)
    {
        timeListener = listener;
    }

    private IPropertyChangeListener changeListener = new IPropertyChangeListener()
    {
        @Override
        public void notifyChange()
        {
            Log.i(TAG, "changed");
        }
    };

    /**
     * No subscription is made, so the values change only by polling. upnpDevice is read for
     * logging and must be non-null; the Timer runs with fixed delay, first tick after 950 ms.
     */
    public void load(CpDevice device)
    {
        Log.i(TAG, "Loading " + upnpDevice.getBaseUrl());

        if (proxy != null)
        {
            Log.w(TAG, "Already loaded");
            unload();
        }

        proxy = new CpProxyAvOpenhomeOrgTime1(device);

        pollTask = new TimerTask()
        {
          @Override
          public void run()
          {
              poll();
          }
       };
       pollTimer = new Timer();
       pollTimer.schedule(pollTask, 950, 950);
    }

    /**
     * The timer is cancelled first so no new poll starts; a poll already running that finds the
     * field cleared throws into its catch. The session then drains before dispose, and a second
     * call only logs.
     */
    public void  unload()
    {
        Log.i(TAG, "Unloading " + upnpDevice.getBaseUrl());
        if (pollTimer != null)
        {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (pollTask != null)
        {
            pollTask.cancel();
            pollTask = null;
        }
        CpProxyAvOpenhomeOrgTime1 oldProxy = proxy;
        if (oldProxy != null)
        {
            proxy = null;
            proxySession.waitUntilIdle();
            oldProxy.dispose();
            Log.i(TAG, "Unloaded " + upnpDevice.getBaseUrl());
        }
    }
}
