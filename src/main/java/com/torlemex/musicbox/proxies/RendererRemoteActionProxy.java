/*
 * Wraps a control-point proxy for a renderer's remote action service. load() attaches four change
 * handlers, subscribes and reads the supported-action string. Each handler refetches a JSON
 * property into a cache and parses it for listeners. Outgoing requests are serialized with Gson:
 * startRemoteAction and getActionList block, while cancel, clean, add and interact complete in
 * callbacks. Each device call raises the ActionCounter and lowers it once, so unload() can clear
 * the field, wait for outstanding calls and dispose. Listener lists are plain ArrayLists, so
 * callbacks must not add or remove listeners, or the running for-each throws
 * ConcurrentModificationException.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyTorlemexComRendererAction1;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class RendererRemoteActionProxy {

    private static final String LOG_TAG = "PrxRendererAction";

    private com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice device = null;
    private CpProxyTorlemexComRendererAction1 proxy = null;
    /**
     * Starts empty, so isSupportedAction is false for non-empty names until the device has
     * answered. A failed query keeps the previous value.
     */
    private String supportedActions = "";
    /**
     * Each device call raises this before it starts and lowers it when done; unload() blocks on
     * it.
     */
    private ActionCounter lock = new ActionCounter(LOG_TAG);
    /**
     * The cache is refreshed on every progress change even with no listeners, so a listener added
     * later gets the current entries replayed.
     */
    private IPropertyChangeListener progressListener = new IPropertyChangeListener() {
        public void notifyChange() {
            fetchProgressProperty();
            if (!listeners.isEmpty()) {
                notifyProgress(readProgress());
            }
        }
    };
    /**
     * Each parsed interaction is passed to listeners separately.
     */
    private IPropertyChangeListener interactionListener = new IPropertyChangeListener() {
        public void notifyChange() {
            fetchInteractionProperty();
            if (!listeners.isEmpty()) {
                notifyInteractions(readInteractions());
            }
        }
    };
    /**
     * The full parsed action list is passed to every listener in one call.
     */
    private IPropertyChangeListener actionsListener = new IPropertyChangeListener() {
        public void notifyChange() {
            fetchActionsProperty();
            if (!listeners.isEmpty()) {
                notifyActionsUpdated(readActions());
            }
        }
    };
    /**
     * Only signals the notification listeners; nothing is fetched from the device.
     */
    private IPropertyChangeListener notificationsListener = new IPropertyChangeListener() {
        public void notifyChange() {
            if (!notificationListeners.isEmpty()) {
                notifyNotifications();
            }
        }
    };


    /**
     * Iterated directly by the notify methods, so they must not change while a notification is
     * running.
     */
    private ArrayList<RendererActionListener> listeners;
    private ArrayList<RendererNotificationListener> notificationListeners;
    /**
     * These caches are null until the first change of their property; addListener replays only the
     * non-null ones.
     */
    private String actionsJson;
    private String interactionJson;
    private String progressJson;
    private Gson gson;

    public RendererRemoteActionProxy(com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice device) {
        this.device = device;
        listeners = new ArrayList<RendererActionListener>();
        notificationListeners = new ArrayList<RendererNotificationListener>();
        gson = RemoteActionManager.getInstance().createGson();
    }

    /**
     * An already loaded proxy is unloaded first, which waits for its outstanding calls. Handlers
     * are set before subscribe() so early events reach them. Failures are only logged; if
     * construction fails, the field stays null and later calls fail into their catch blocks.
     */
    public void load(CpDevice device) {
        Log.i(LOG_TAG, "Loading");
        if (proxy != null) {
            Log.w(LOG_TAG, "Already loaded");
            unload();
        }
        try {
            proxy = new CpProxyTorlemexComRendererAction1(device);
            proxy.setPropertyActionsChanged(actionsListener);
            proxy.setPropertyInteractionChanged(interactionListener);
            proxy.setPropertyProgressChanged(progressListener);
            proxy.setPropertyNotificationsChanged(notificationsListener);
            proxy.subscribe();
            loadSupportedActions();
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }

    }

    /**
     * A 501 error is taken as the device having no supported actions and is logged at info level
     * with the renderer's friendly name. The counter is lowered after the try on every path.
     */
    private void loadSupportedActions() {
        try {
            lock.increment();
            supportedActions = proxy.syncGetSupportedActions();
        } catch (ProxyError e) {
            if (e.getErrorCode() == 501) {
                Log.i(LOG_TAG, "no supported actions for " + this.device.getFriendlyName() + ": " + e.getErrorDescription());
            } else {
                logProxyError(e, "supported");
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
        lock.decrement();
    }

    /**
     * Clears the field before waiting, so new calls fail into their catch blocks, then disposes
     * once counted calls have finished. Only addRemoteAction's handler touches a proxy, the one
     * captured when it began; the other handlers just log and lower the counter. A second call
     * finds null and returns.
     */
    public void unload() {
        CpProxyTorlemexComRendererAction1 proxy = this.proxy;
        if (proxy != null) {
            this.proxy = null;
            this.lock.waitUntilIdle();
            proxy.dispose();
        }

    }

    public com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice getDevice() {
        return device;
    }


    /**
     * Ignores duplicates. A new listener at once receives the cached actions, then each cached
     * interaction, then each progress entry, all reparsed from the caches.
     */
    public void addListener(RendererActionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            Log.i(LOG_TAG, "listener added " + listener);
            if (actionsJson != null) {
                listener.onActionsUpdated(readActions(), this);
            }
            if (interactionJson != null) {
                for (RemoteInteraction response : readInteractions()) {
                    listener.onInteraction(response, this);
                }
            }
            if (progressJson != null) {
                for (RemoteResponse response : readProgress()) {
                    listener.onProgress(response, this);
                }
            }
        }
    }

    public void removeListener(RendererActionListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
            Log.i(LOG_TAG, "listener removed " + listener);
        }
    }

    public void addNotificationListener(RendererNotificationListener listener) {
        if (!notificationListeners.contains(listener)) {
            notificationListeners.add(listener);
        }
    }

    public void removeNotificationListener(RendererNotificationListener listener) {
        notificationListeners.remove(listener);
    }

    private void notifyNotifications() {
        for (RendererNotificationListener listener : notificationListeners) {
            listener.onNotification();
        }
    }

    /**
     * One list instance is shared by every listener in the loop.
     */
    private void notifyActionsUpdated(List<RemoteAction> actions) {
        for (RendererActionListener listener : listeners) {
            listener.onActionsUpdated(actions, this);
        }
    }

    /**
     * Loops response-major: every listener sees the first response before any listener sees the
     * second.
     */
    private void notifyInteractions(List<RemoteInteraction> responses) {
        for (RemoteInteraction response : responses) {
            for (RendererActionListener listener : listeners) {
                Log.d(LOG_TAG, "Notifying to: " + listener + "response " + response);
                listener.onInteraction(response, this);
            }
        }
    }

    private void notifyProgress(List<RemoteResponse> responses) {
        for (RemoteResponse response : responses) {
            for (RendererActionListener listener : listeners) {
                listener.onProgress(response, this);
            }
        }
    }

    /**
     * A null parse result becomes an empty list. Malformed JSON throws out of here, up into the
     * change handler.
     */
    private List<RemoteAction> readActions() {
        Type listType = new TypeToken<ArrayList<RemoteAction>>() {
        }.getType();
        Log.d(LOG_TAG, "Reading property action: " + actionsJson);
        List<RemoteAction> list = gson.fromJson(actionsJson, listType);
        Log.d(LOG_TAG, "List parsed, size " + (list == null ? 0 : list.size()));
        return list == null ? new ArrayList<RemoteAction>() : list;
    }

    /**
     * On failure the old cache value stays, and the handler notifies with it again.
     */
    private void fetchActionsProperty() {
        try {
            Log.d(LOG_TAG, "Get actions");
            lock.increment();
            this.actionsJson = proxy.getPropertyActions();
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
        lock.decrement();
    }

    private void fetchInteractionProperty() {
        try {
            Log.d(LOG_TAG, "New interaction received");
            lock.increment();
            this.interactionJson = proxy.getPropertyInteraction();
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
        lock.decrement();
    }

    private void fetchProgressProperty() {
        try {
            lock.increment();
            this.progressJson = proxy.getPropertyProgress();
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
        lock.decrement();
    }

    /**
     * Blocks until the device answers; returns an empty string if serialization or the call fails.
     */
    public String startRemoteAction(RemoteAction action) {
        String result = "";
        try {
            lock.increment();
            String actionJson = gson.toJson(action);
            Log.i(LOG_TAG, "StartRemoteAction: " + actionJson);
            result = proxy.syncAddRemoteAction(actionJson);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error trying to start a new remote action" + e.getMessage());
        }
        lock.decrement();
        return result;
    }

    /**
     * Returns once the request is begun. The completion handler only logs and lowers the counter;
     * if beginning fails, the catch lowers it instead.
     */
    public void cancelRemoteAction(String id) {
        try {
            lock.increment();
            proxy.beginCancelRemoteAction(id, new ICpProxyListener() {
                public void callbackAsyncComplete(long aAsyncHandle) {
                    Log.d(LOG_TAG, "Cancel Remote action finished");
                    lock.decrement();
                }
            });

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error executing cancelRemoteAction " + e.getMessage());
            lock.decrement();
        }
    }

    /**
     * Same counter handling as cancelRemoteAction, with no argument.
     */
    public void cleanFinishedActions() {
        try {
            lock.increment();
            proxy.beginCleanFinishedActions(new ICpProxyListener() {
                public void callbackAsyncComplete(long aAsyncHandle) {
                    Log.d(LOG_TAG, "Clean finished progress action finished");
                    lock.decrement();
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error executing cleanFinishedProgress " + e.getMessage());
            lock.decrement();
        }
    }

    private void logProxyError(ProxyError e, String method) {
        Log.w(LOG_TAG, (method == null ? "" : method) + ": " + e.getMessage());
        e.printStackTrace();
    }

    /**
     * Retries once, within the same counted section, when a ProxyError has a code below 10 (code 3
     * retries, 501 does not). Any other failure leaves the string empty and the result an empty
     * list. Parsing runs after the counter is lowered.
     */
    public List<RemoteAction> getActionList() {
        String jsonList = new String();
        try {
            lock.increment();
            jsonList = proxy.syncGetActionList();
        } catch (ProxyError e) {
            logProxyError(e, "getActionList");
            if (e.getErrorCode() < 10) {
                // retry once on low error codes
                try {
                    jsonList = proxy.syncGetActionList();
                } catch (Exception exx) {
                    Log.w(LOG_TAG, exx);
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
        lock.decrement();
        Type listType = new TypeToken<ArrayList<RemoteAction>>() {
        }.getType();
        List<RemoteAction> list = gson.fromJson(jsonList, listType);
        Log.d(LOG_TAG, "List parsed, size " + (list == null ? 0 : list.size()));
        return list == null ? new ArrayList<RemoteAction>() : list;
    }

    /**
     * Parses the interaction cache on each call and returns an empty list while it is still null.
     */
    public List<RemoteInteraction> readInteractions() {
        Type listType = new TypeToken<ArrayList<RemoteInteraction>>() {
        }.getType();
        Log.d(LOG_TAG, "Reading property interaction: " + this.interactionJson);
        List<RemoteInteraction> list = gson.fromJson(interactionJson, listType);
        Log.d(LOG_TAG, "List parsed " + list);
        return list == null ? new ArrayList<RemoteInteraction>() : list;
    }

    /**
     * The proxy is captured in a final local so the handler ends the call on the proxy that began
     * it. A null or empty reply, or any error, means callback is not called; a null callback is
     * allowed.
     */
    public void addRemoteAction(RemoteAction action, final RendererResponseCallback callback) {
        try {
            lock.increment();
            String remoteAction = gson.toJson(action);
            final CpProxyTorlemexComRendererAction1 proxy = this.proxy;
            proxy.beginAddRemoteAction(remoteAction, new ICpProxyListener() {
                public void callbackAsyncComplete(long aAsyncHandle) {
                    try {
                        String json = proxy.endAddRemoteAction(aAsyncHandle);
                        if (json != null && !json.isEmpty()) {
                            RemoteResponse response = gson.fromJson(json, RemoteResponse.class);
                            if (callback != null) {
                                callback.onResponse(response);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error processing getRemoteData response: " + e.getMessage());
                    }
                    lock.decrement();
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error executing getRemoteData: " + e.getMessage());
            lock.decrement();
        }
    }

    /**
     * Parses the progress cache and returns an empty list before the first progress event.
     */
    public List<RemoteResponse> readProgress() {
        Type listType = new TypeToken<ArrayList<RemoteResponse>>() {
        }.getType();
        List<RemoteResponse> list = gson.fromJson(progressJson, listType);
        return list == null ? new ArrayList<RemoteResponse>() : list;
    }

    /**
     * The interaction is serialized with Gson and begun asynchronously. The handler only logs and
     * lowers the counter.
     */
    public void interact(RemoteInteraction interaction) {
        try {
            lock.increment();
            String json = gson.toJson(interaction);
            Log.i(LOG_TAG, "Interaction: " + json);
            proxy.beginInteract(json, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long aAsyncHandle) {
                    Log.d(LOG_TAG, "Interaction finished");
                    lock.decrement();
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error executing interact " + e.getMessage());
            lock.decrement();
        }
    }

    /**
     * Substring match on the raw string: a name inside a longer listed name matches, and an empty
     * name always matches.
     */
    public boolean isSupportedAction(String action) {
        return supportedActions.contains(action);
    }

    /**
     * Called from addListener for the replay and later from the change handlers; the second
     * argument is this wrapper.
     */
    public interface RendererActionListener {

        void onActionsUpdated(List<RemoteAction> actions, RendererRemoteActionProxy proxy);

        void onInteraction(RemoteInteraction response, RendererRemoteActionProxy proxy);

        void onProgress(RemoteResponse response, RendererRemoteActionProxy proxy);
    }

    public interface RendererNotificationListener {
        void onNotification();
    }

    /**
     * Receives only replies that parsed from a non-empty string, at most once per request.
     */
    public interface RendererResponseCallback {
        void onResponse(RemoteResponse response);
    }
}
