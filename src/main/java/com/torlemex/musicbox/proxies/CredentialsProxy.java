/*
 * Manages a Credentials service proxy on a renderer. Load attaches listeners that cache the ids,
 * public key and sequence number properties, then subscribes. Passwords are encrypted with the
 * cached public key before sending, except for one system id that the synchronous setter sends as
 * plain UTF-8 bytes. Asynchronous calls capture the current proxy in a local so their completion
 * keeps using it, and each lowers the shared counter when done. Unload clears the field, waits for
 * that counter to go idle, then disposes the proxy.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.utils.RSAUtils;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgCredentials1;

/**
 * Proxy for the 'Credentials' service on a renderer.
 */
public class CredentialsProxy
{
    private static final String TAG = "PrxCredentials";

    private CpProxyAvOpenhomeOrgCredentials1 proxy;
    private UpnpControlPoint.RendererDevice callbacks = null;
    private ActionCounter lock = new ActionCounter(TAG);
    private String propertyIds = "";
    /**
     * Updated only by publicKeyChangeListener; both setters encrypt with whatever value it holds
     * at call time.
     */
    private String publicKey = "";
    private long sequenceNumber = 0;

    /**
     * Each listener reads the proxy field when the event arrives. An exception, such as one from a
     * proxy already cleared by unload, is logged and leaves the cached value unchanged.
     */
    private IPropertyChangeListener idsChangeListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            try {
                propertyIds = proxy.getPropertyIds();
            } catch (Exception e) {
                Log.w(TAG, "idsChangeListener: " + e);
            }
        }
    };

    private IPropertyChangeListener publicKeyChangeListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            try {
                publicKey = proxy.getPropertyPublicKey();
            } catch (Exception e) {
                Log.w(TAG, "publicKeyChangeListener: " + e);
            }
        }
    };

    private IPropertyChangeListener sequenceNumberChangeListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            try {
                sequenceNumber = proxy.getPropertySequenceNumber();
            } catch (Exception e) {
                Log.w(TAG, "sequenceNumberChangeListener: " + e);
            }
        }
    };

    public CredentialsProxy(UpnpControlPoint.RendererDevice d) {
        callbacks = d;
    }



    private void logError(ProxyError error, String context) {
        String c = context == null ? "" : context;
        Log.w(TAG, c + ": " + error.getMessage());
        error.printStackTrace();
    }

    /**
     * Starts an asynchronous Clear. The callback ends it on the captured proxy and lowers the
     * counter. If beginClear throws, including on a null proxy before load, the counter is lowered
     * here instead.
     */
    public void clear(String systemId) {
        try {
            lock.increment();
            final CpProxyAvOpenhomeOrgCredentials1 p = proxy;
            p.beginClear(systemId, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long token) {
                    try {
                        p.endClear(token);
                    } catch (ProxyError e) {
                        logError(e, "clear");
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }
                    lock.decrement();
                }
            });
        } catch (Exception this_ex) {
            lock.decrement();
            Log.w(TAG, this_ex);
        }
    }

    public void load(CpDevice device)
    {
        Log.i(TAG, "Loading");

        if (proxy != null) {
            Log.w(TAG, "Already loaded");
            unload();
        }

        try {

            proxy = new CpProxyAvOpenhomeOrgCredentials1(device);
            // Listeners are attached before subscribe so the cached values track the device from
            // the start of the subscription.
            proxy.setPropertyIdsChanged(idsChangeListener);
            proxy.setPropertyPublicKeyChanged(publicKeyChangeListener);
            proxy.setPropertySequenceNumberChanged(sequenceNumberChangeListener);
            proxy.subscribe();

        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * If encryption throws, the method returns before raising the counter and nothing is sent.
     */
    public void setCredentials(String systemId, String username, String password) {

        byte[] encPassword;

        try {
            encPassword = RSAUtils.encrypt(publicKey, password);
            Log.i(TAG, "prx encPassword length " + encPassword.length);
        } catch (Exception e) {
            Log.w(TAG, "failed to encrypt password");
            return;
        }

        try {
            lock.increment();
            final CpProxyAvOpenhomeOrgCredentials1 p = proxy;
            p.beginSet(systemId, username, encPassword, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long token) {
                    try {
                        p.endSet(token);
                    } catch (ProxyError e) {
                        logError(e, "set");
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }
                    lock.decrement();
                }
            });
        } catch (Exception this_ex) {
            lock.decrement();
            Log.w(TAG, this_ex);
        }
    }

    /**
     * Same begin and callback pairing as clear.
     */
    public void setEnabled(String systemId, boolean enabled) {
        try {
            lock.increment();

            final CpProxyAvOpenhomeOrgCredentials1 p = proxy;
            p.beginSetEnabled(systemId, enabled, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long token) {
                    try {
                        p.endSetEnabled(token);
                    } catch (ProxyError e) {
                        logError(e, "setEnabled");
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }
                    lock.decrement();
                }
            });
        } catch (Exception this_ex) {
            lock.decrement();
            Log.w(TAG, this_ex);
        }
    }

    /**
     * Blocks on the Get action; any failure is logged and yields null. The counter is lowered
     * after the catches on every path.
     */
    public CpProxyAvOpenhomeOrgCredentials1.Get fetchCredentials(String systemId) {

        CpProxyAvOpenhomeOrgCredentials1.Get result = null;
        try {

            lock.increment();
            result = proxy.syncGet(systemId);

        } catch (ProxyError error) {
            logError(error, "syncGet");
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }

        lock.decrement();

        return result;
    }

    /**
     * Returns the Login action's string, or null on any failure.
     */
    public String login(String systemId) {
        String result = null;
        try {

            lock.increment();
            result = proxy.syncLogin(systemId);
        } catch (ProxyError error) {
            logError(error, "syncLogin");
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }

        lock.decrement();

        return result;
    }

    /**
     * For the one system id compared below, the password goes out as raw UTF-8 bytes; every other
     * id is RSA-encrypted with the cached public key. If either conversion fails, the method
     * returns without sending.
     */
    public void syncSetCredentials(String systemId, String username, String password)
    {
        byte[] encPassword;

        if ("spotifyab.com".equals(systemId)) {

            try {
                encPassword = password.getBytes("UTF-8");
                Log.i(TAG, "set encPassword length " + encPassword.length);
            } catch (Exception e) {
                Log.w(TAG, "failed to encrypt password");
                return;
            }
        } else {
            try {
                encPassword = RSAUtils.encrypt(publicKey, password);
                Log.i(TAG, "prx encPassword length " + encPassword.length);
            } catch (Exception e) {
                Log.w(TAG, "failed to encrypt password");
                return;
            }
        }

        try {
            lock.increment();
            proxy.syncSet(systemId, username, encPassword);
        } catch (ProxyError error) {
            logError(error, "syncSet");
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }

        lock.decrement();
    }

    /**
     * The field is cleared before the wait, so calls made during it hit a null proxy, fail at once
     * and lower their own count.
     */
    public void unload()
    {
        final CpProxyAvOpenhomeOrgCredentials1 p = proxy;

        if (p != null) {
            proxy = null;
            lock.waitUntilIdle();
            p.dispose();
        }
    }
}
