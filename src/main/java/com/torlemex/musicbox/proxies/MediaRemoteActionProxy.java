/*
 * Wraps a control-point proxy for a server device's remote action service. It caches three JSON
 * properties from the device, parses them into lists and passes them to registered listeners.
 * load() builds the proxy, attaches four change handlers, subscribes and reads the
 * supported-action string. Each handler refetches its property into a cache field before
 * notifying. Outgoing requests are serialized with Gson: startRemoteAction and getActionList
 * block, while cancel, clean, add and interact finish in begin/end callbacks. Every device call
 * raises the ActionCounter and lowers it exactly once, on success or failure, so unload() can wait
 * for outstanding calls before disposing the proxy.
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
import java.util.concurrent.CopyOnWriteArrayList;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyTorlemexComRemoteAction1;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class MediaRemoteActionProxy {

    private static final String LOG_TAG = "PrxRemoteAction";
    public static final String EXPORT_MEDIA_ACTION = "ExportMediaRemoteAction";
    public static final String HIGH_RES_ACTION = "HighResRemoteAction";

    private com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice device = null;
    private CpProxyTorlemexComRemoteAction1 proxy = null;
    /**
     * Holds the raw string returned by the device. It starts empty, so isSupportedAction answers
     * false for any non-empty name before load. It keeps its previous value when the device call
     * fails.
     */
    private String supportedActions = "";
    /**
     * Raised before and lowered after each device call, including inside async completion
     * handlers; unload() waits on it.
     */
    private ActionCounter lock = new ActionCounter(LOG_TAG);
    /**
     * Refetches the progress JSON even when nobody is listening, so the cache stays current for
     * the replay in addListener. Only parsing and fan-out are skipped while listeners is empty.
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
     * Follows the same fetch-then-notify pattern, but each parsed interaction is delivered to
     * listeners one at a time rather than as a list.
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
     * Actions go out as one whole list per change, unlike progress and interactions.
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
     * No property is fetched or cached here; the handler only signals the notification listeners
     * and passes them no value.
     */
    private IPropertyChangeListener notificationsListener = new IPropertyChangeListener() {
        public void notifyChange() {
            if (!notificationListeners.isEmpty()) {
                notifyNotifications();
            }
        }
    };


    /**
     * Copy-on-write lists let a callback add or remove listeners. A running loop keeps iterating
     * its snapshot, so the change takes effect from the next event.
     */
    CopyOnWriteArrayList<RemoteActionListener> listeners;
    CopyOnWriteArrayList<NotificationListener> notificationListeners;
    /**
     * Each cache stays null until the first change event for that property is fetched; addListener
     * treats null as nothing to replay.
     */
    private String actionsJson;
    private String interactionJson;
    private String progressJson;
    private Gson gson;

    public MediaRemoteActionProxy(com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice device) {
        this.device = device;
        listeners = new CopyOnWriteArrayList<RemoteActionListener>();
        notificationListeners = new CopyOnWriteArrayList<NotificationListener>();
        // This one Gson instance handles every serialization and parse in the class, for requests,
        // replies and cached properties alike.
        gson = RemoteActionManager.getInstance().createGson();
    }

    /**
     * Reloading is allowed: an existing proxy is unloaded first, which waits for its outstanding
     * calls. Handlers are attached before subscribe() so the first events already have somewhere
     * to go. Exceptions are only logged. If construction fails, proxy stays null and later calls
     * end in their own catch blocks.
     */
    public void load(CpDevice device) {
        Log.i(LOG_TAG, "Loading");
        if (proxy != null) {
            Log.w(LOG_TAG, "Already loaded");
            unload();
        }
        try {
            proxy = new CpProxyTorlemexComRemoteAction1(device);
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
     * Error 501 is treated as an expected answer and logged at info level with the constructor's
     * server device name. Other proxy errors go through logProxyError. The decrement sits after
     * the try so it runs on every path.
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
     * The field is cleared before waiting, so calls made from here on fail into their catch blocks
     * instead of reaching the device. Calls already in flight are then awaited before dispose.
     * Async callbacks end on the proxy they were started on, so a late one still completes and
     * lowers the counter. A second call sees null and does nothing.
     */
    public void unload() {
        CpProxyTorlemexComRemoteAction1 proxy = this.proxy;
        if (proxy != null) {
            this.proxy = null;
            this.lock.waitUntilIdle();
            proxy.dispose();
        }

    }

    public com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice getDevice() {
        return device;
    }


    /**
     * Duplicates, judged by equals, are ignored. A new listener gets the current state replayed at
     * once, parsed from the caches and not fetched from the device. The order is the action list,
     * then each interaction, then each progress entry, and each part is skipped while its cache is
     * still null.
     */
    public void addListener(RemoteActionListener listener) {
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

    public void removeListener(RemoteActionListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
            Log.i(LOG_TAG, "listener removed " + listener);
        }
    }

    private void notifyNotifications() {
        for (NotificationListener listener : notificationListeners) {
            listener.onNotification();
        }
    }

    /**
     * The same list instance goes to every listener, so a change one listener makes to it is seen
     * by the next.
     */
    private void notifyActionsUpdated(List<RemoteAction> actions) {
        for (RemoteActionListener listener : listeners) {
            listener.onActionsUpdated(actions, this);
        }
    }

    /**
     * Responses form the outer loop. With responses A, B and listeners L1, L2, the calls go L1(A),
     * L2(A), L1(B), L2(B).
     */
    private void notifyInteractions(List<RemoteInteraction> responses) {
        for (RemoteInteraction response : responses) {
            for (RemoteActionListener listener : listeners) {
                Log.d(LOG_TAG, "Notifying to: " + listener + "response " + response);
                listener.onInteraction(response, this);
            }
        }
    }

    public void addNotificationListener(NotificationListener listener) {
        if (!notificationListeners.contains(listener)) {
            notificationListeners.add(listener);
        }
    }

    public void removeNotificationListener(NotificationListener listener) {
        notificationListeners.remove(listener);
    }

    /**
     * Uses the same response-major order as notifyInteractions.
     */
    private void notifyProgress(List<RemoteResponse> responses) {
        for (RemoteResponse response : responses) {
            for (RemoteActionListener listener : listeners) {
                listener.onProgress(response, this);
            }
        }
    }

    /**
     * Reparses the cache on each call. A null parse result, as from a null cache, becomes an empty
     * list, so callers never get null. Malformed JSON is not caught here and propagates to the
     * caller.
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
     * If proxy is null or the read fails, the error is logged and the old cached value stays. The
     * change handler then notifies with that old value.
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
     * Blocks until the device answers. It returns the raw reply, or an empty string when
     * serialization or the call fails, so an empty reply cannot be told apart from a failure.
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
     * Returns as soon as the request is begun. The counter is lowered once: in the completion
     * handler after endCancelRemoteAction, or in the outer catch if beginning fails. Errors in
     * either place are only logged.
     */
    public void cancelRemoteAction(String id) {
        try {
            lock.increment();
            final CpProxyTorlemexComRemoteAction1 p = proxy;
            p.beginCancelRemoteAction(id, new ICpProxyListener() {
                public void callbackAsyncComplete(long aAsyncHandle) {
                    Log.d(LOG_TAG, "Cancel Remote action finished");
                    try {
                        p.endCancelRemoteAction(aAsyncHandle);
                    } catch (ProxyError e) {
                        logProxyError(e, "cancelRemoteAction");
                    } catch (Exception e) {
                        Log.w(LOG_TAG, e);
                    }
                    lock.decrement();
                }
            });

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error executing cancelRemoteAction " + e.getMessage());
            lock.decrement();
        }
    }

    /**
     * Uses the same begin/end and counter handling as cancelRemoteAction, with no id. Completion
     * is only logged and is not reported to listeners.
     */
    public void cleanFinishedActions() {
        try {
            lock.increment();
            final CpProxyTorlemexComRemoteAction1 p = proxy;
            p.beginCleanFinishedActions(new ICpProxyListener() {
                public void callbackAsyncComplete(long aAsyncHandle) {
                    Log.d(LOG_TAG, "Clean finished progress action finished");
                    try {
                        p.endCleanFinishedActions(aAsyncHandle);
                    } catch (ProxyError e) {
                        logProxyError(e, "cleanFinishedProgress");
                    } catch (Exception e) {
                        Log.w(LOG_TAG, e);
                    }
                    lock.decrement();
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error executing cleanFinishedProgress " + e.getMessage());
            lock.decrement();
        }
    }

    /**
     * A null method name logs as a bare ": message".
     */
    private void logProxyError(ProxyError e, String method) {
        Log.w(LOG_TAG, (method == null ? "" : method) + ": " + e.getMessage());
        e.printStackTrace();
    }

    /**
     * Blocks until the device answers. A ProxyError with code below 10 is retried once, inside the
     * same counted section: code 5 retries, 501 does not. Any other failure leaves jsonList empty.
     * The counter is lowered before parsing, and a null parse result becomes an empty list.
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
     * Reads the interaction cache, not the device. Before the first interaction event the cache is
     * null, so this returns an empty list.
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
     * Returns at once; the reply arrives in the completion handler. A null or empty reply, or any
     * error, means callback is never invoked, and a null callback is allowed. The counter is
     * lowered once, in the handler or in the outer catch.
     */
    public void addRemoteAction(RemoteAction action, final RemoteResponseCallback callback) {
        try {
            lock.increment();
            String remoteAction = gson.toJson(action);
            final CpProxyTorlemexComRemoteAction1 p = proxy;
            p.beginAddRemoteAction(remoteAction, new ICpProxyListener() {
                public void callbackAsyncComplete(long aAsyncHandle) {
                    try {
                        String json = p.endAddRemoteAction(aAsyncHandle);
                        if (json != null && !json.isEmpty()) {
                            RemoteResponse response = gson.fromJson(json, RemoteResponse.class);
                            if (callback != null) {
                                callback.onResponse(response);
                            }
                        }
                    } catch (ProxyError e) {
                        logProxyError(e, "getRemoteData");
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
     * Reads the progress cache; returns an empty list until the first progress event has been
     * fetched.
     */
    public List<RemoteResponse> readProgress() {
        Type listType = new TypeToken<ArrayList<RemoteResponse>>() {
        }.getType();
        List<RemoteResponse> list = gson.fromJson(progressJson, listType);
        return list == null ? new ArrayList<RemoteResponse>() : list;
    }

    /**
     * Uses the same begin/end and counter handling as cancelRemoteAction. The outcome is not
     * passed back to the caller, and errors are only logged.
     */
    public void interact(RemoteInteraction interaction) {
        try {
            lock.increment();
            String json = gson.toJson(interaction);
            Log.i(LOG_TAG, "Interaction: " + json);
            final CpProxyTorlemexComRemoteAction1 p = proxy;
            p.beginInteract(json, new ICpProxyListener() {
                @Override
                public void callbackAsyncComplete(long aAsyncHandle) {
                    Log.d(LOG_TAG, "Interaction finished");
                    try {
                        p.endInteract(aAsyncHandle);
                    } catch (ProxyError e) {
                        logProxyError(e, "interact");
                    } catch (Exception e) {
                        Log.w(LOG_TAG, e);
                    }
                    lock.decrement();
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error executing interact " + e.getMessage());
            lock.decrement();
        }
    }

    /**
     * A plain substring test on the device's raw string, so a name contained in a longer listed
     * name also matches. An empty argument always matches.
     */
    public boolean isSupportedAction(String action) {
        return supportedActions.contains(action);
    }

    /**
     * Called during the replay in addListener and afterwards from the property change handlers;
     * the proxy argument is this wrapper.
     */
    public interface RemoteActionListener {

        void onActionsUpdated(List<RemoteAction> actions, MediaRemoteActionProxy proxy);

        void onInteraction(RemoteInteraction response, MediaRemoteActionProxy proxy);

        void onProgress(RemoteResponse response, MediaRemoteActionProxy proxy);


    }

    public interface NotificationListener {
        void onNotification();
    }

    /**
     * Invoked at most once per addRemoteAction, and only with a reply that parsed from a non-empty
     * string.
     */
    public interface RemoteResponseCallback {
        void onResponse(RemoteResponse response);
    }

}
