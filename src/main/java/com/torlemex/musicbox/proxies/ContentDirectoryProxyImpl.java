/*
 * Wraps a UPnP ContentDirectory proxy for one media server. Load creates and subscribes the proxy
 * and caches its search and sort capabilities; callers then browse, search, create, delete and
 * destroy objects through it until unload disposes it. Each remote action raises a shared
 * ActionCounter before it starts and lowers it when it ends, and unload waits for that counter to
 * go idle before disposal, so each successful start call must be followed by exactly one matching
 * finish call from its listener. On servers that are not this app's own device, bookmark creation
 * and deletion are handled in a local bookmark store instead of over the network.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.ResultCallback;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.UpnpMedia.DeviceDescription;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.bookmark.BookmarkManager;

import java.util.Iterator;

import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;

public class ContentDirectoryProxyImpl implements ProxyEventSource
{
    static final String TAG = "PrxContentDirectory";

    private UpnpControlPoint.ServerDevice callbacks = null;
    private CpProxyUpnpOrgContentDirectory1 proxy = null;
    private String searchCapabilities = null;
    private String sortCapabilities = null;
    /**
     * Unload calls waitUntilIdle on this before disposing the proxy, so every increment in this
     * class is matched by one decrement on each path.
     */
    private ActionCounter lock = new ActionCounter(TAG);
    private ProxyEventListener systemIdListener = null;
    private DeviceDescription deviceDescription;
    /**
     * Static, so all instances share it; each constructor reassigns it from
     * BookmarkManager.getInstance().
     */
    private static BookmarkManager bookmarkStore;

    public ContentDirectoryProxyImpl(UpnpControlPoint.ServerDevice d) {
        callbacks = d;
        bookmarkStore = BookmarkManager.getInstance();
    }

    /**
     * Attached in load before subscribing; forwards each server property change to whichever
     * listener is set at that moment, and does nothing once unload has cleared it.
     */
    private IPropertyChangeListener changeListener = new IPropertyChangeListener() {
        @Override
        public void notifyChange() {
            if (systemIdListener != null) {
                systemIdListener.onEvent();
            }
        }
    };

    private void logError(ProxyError error, String context) {
        String c = context == null ? "" : context;
        Log.w(TAG, c + ": " + error.getMessage());
        error.printStackTrace();
    }

    /**
     * Runs both capability queries synchronously; if the search query fails, the sort query is
     * skipped and both fields keep their prior values. Error 801 is logged at info level with the
     * server's description, and other proxy errors as warnings. The decrement sits after the catch
     * blocks, so it runs on success and on every caught failure.
     */
    private void fetchCapabilities() {
        try {
            lock.increment();
            searchCapabilities = proxy.syncGetSearchCapabilities();
            sortCapabilities = proxy.syncGetSortCapabilities();
        } catch (ProxyError error) {
            int errorCode = error.getErrorCode();
            if (errorCode  == 801) {
                Log.i(TAG, "Capabilities for " + callbacks.getFriendlyName() + ": " + error.getErrorDescription());
            } else {
                logError(error, "capabilities");
            }
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }

        lock.decrement();
    }

    @Override
    public void setEventListener(ProxyEventListener systemIdLst) {
        Log.d(TAG, "setOnSystemIdUpdatedListener: " + systemIdLst);
        this.systemIdListener = systemIdLst;
    }

    /**
     * Starts an asynchronous Browse requesting all properties ("*"). The listener must call
     * finishBrowse with its token, which lowers the counter. If the begin call throws, the counter
     * is lowered here instead and no completion follows. Always returns 0.
     */
    public int startBrowse(String objectId, String browseFlag, long startPos, long cnt, String sort, ICpProxyListener systemIdproxyListener) {
        Log.v(TAG, "beginBrowse: \"" + browseFlag + "\"");

        try {
            lock.increment();
            proxy.beginBrowse(objectId, browseFlag, "*", startPos, cnt, sort, systemIdproxyListener);
        } catch (Exception ex) {
            lock.decrement();
            Log.w(TAG, ex);
        }

        return 0;
    }

    /**
     * Same pairing as startBrowse: finishCreateObject must follow from the listener.
     */
    public void startCreateObject(String containerId, String elements, ICpProxyListener systemIdproxyListener) {
        Log.v(TAG, "beginCreateObject: \"" + elements + "\"");
        try {
            lock.increment();
            proxy.beginCreateObject(containerId, elements, systemIdproxyListener);
        } catch (Exception ex) {
            lock.decrement();
            Log.w(TAG, ex);
        }
    }

    /**
     * Synchronous delete with a retry budget. A negative budget fails with 999 before the proxy or
     * counter is touched. On a ProxyError the budget drops by one. Codes 501 and 714 are reported
     * as they are. Code 715 on this app's own device hands off to the confirmation dialog while
     * the budget is still zero or more. Example: retries 1, then 715, gives budget 0 and the
     * dialog gets 0; a later call with 0 that meets 715 again gives -1 and onFailure(999).
     */
    public void deleteResource(String filename, int retries, ResultCallback cb) {
        if (retries < 0) {
            cb.onFailure(999);
            return;
        }
        try {
            lock.increment();
            proxy.syncDeleteResource(filename);
            cb.onSuccess();
        } catch (ProxyError e) {
            logError(e, "deleting object");
            retries--;
            switch (e.getErrorCode()) {
                case 501:
                    cb.onFailure(501);
                    logError(e, "Action not supported. Trying to delete an object on an old version of app?");
                    return;
                case 714:
                    cb.onFailure(714);
                    return;
                case 715:
                    if (isPlatoDevice()) {
                        // retry through the activity while attempts remain
                        if (retries >= 0) {
                            MainActivity.showDeleteConfirmDialog(this,retries, filename, cb);
                            return;
                        } else {
                            cb.onFailure(999);
                            return;
                        }
                    } else {
                        cb.onFailure(715);
                        return;
                    }
                default:
                    cb.onFailure(e.getErrorCode());
                    logError(e, "Not expected error");
                    return;
            }
        } catch (Exception ex) {
            Log.w(TAG, ex);
            cb.onFailure(999);
        } finally {
            lock.decrement();
        }
    }


    /**
     * Pair with finishDeleteResource from the listener; a throwing begin lowers the counter here.
     */
    public void startDeleteResource(String resourceUri, ICpProxyListener systemIdproxyListener) {
        try {
            lock.increment();
            proxy.beginDeleteResource(resourceUri, systemIdproxyListener);
        } catch (Exception ex) {
            lock.decrement();
            Log.w(TAG, ex);
        }
    }

    /**
     * Pair with finishDestroyObject from the listener.
     */
    public void startDestroyObject(String objectId, ICpProxyListener systemIdproxyListener) {
        Log.v(TAG, "beginDestroyObject: " + objectId);
        try {
            lock.increment();
            proxy.beginDestroyObject(objectId, systemIdproxyListener);
        } catch (Exception ex) {
            lock.decrement();
            Log.w(TAG, ex);
        }
    }

    /**
     * Searches beneath object id "0" with all properties requested; pair with finishSearch. Always
     * returns 0.
     */
    public int startSearch(String expression, String limit, long start, long count, ICpProxyListener systemIdproxyListener) {
        Log.v(TAG, "beginSearch: \"" + expression + "\"");
        try {
            lock.increment();
            proxy.beginSearch("0", expression, "*", start, count, limit, systemIdproxyListener);
        } catch (Exception ex) {
            lock.decrement();
            Log.w(TAG, ex);
        }

        return 0;

    }

    /**
     * Ends a Browse and lowers the counter once. A ProxyError is held and rethrown only after the
     * decrement so the count stays balanced; any other exception is logged and null is returned.
     */
    public CpProxyUpnpOrgContentDirectory1.Browse finishBrowse(long token) {
        CpProxyUpnpOrgContentDirectory1.Browse result = null;
        ProxyError error = null;
        try {
            result = proxy.endBrowse(token);
        } catch (ProxyError e) {
            error = e;
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
        lock.decrement();
        if (error != null) {
            throw error;
        }
        return result;
    }

    /**
     * Unlike finishBrowse, every failure is logged and swallowed, returning null.
     */
    public CpProxyUpnpOrgContentDirectory1.CreateObject finishCreateObject(long token) {
        CpProxyUpnpOrgContentDirectory1.CreateObject result = null;
        try {
            result = proxy.endCreateObject(token);
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
        lock.decrement();

        return result;
    }

    /**
     * Ends the asynchronous call and lowers the counter; failures are only logged.
     */
    public void finishDeleteResource(long token) {
        try {
            proxy.endDeleteResource(token);
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }

        lock.decrement();
    }

    public void finishDestroyObject(long token) {
        try {
            proxy.endDestroyObject(token);
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }

        lock.decrement();
    }

    /**
     * Same handling as finishBrowse: a ProxyError is rethrown after the decrement, and other
     * failures give null.
     */
    public CpProxyUpnpOrgContentDirectory1.Search finishSearch(long token) {
        CpProxyUpnpOrgContentDirectory1.Search result = null;
        ProxyError error = null;
        try {
            result = proxy.endSearch(token);
        } catch (ProxyError e) {
            error = e;
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
        lock.decrement();

        if (error != null) {
            throw error;
        }
        return result;
    }

    /**
     * Null until a capability fetch succeeds; the manufacturer override in load sets it to empty.
     */
    public String getSearchCapabilities() {
        return searchCapabilities;
    }

    public String getSortCapabilities() {
        return sortCapabilities;
    }

    /**
     * True only when both the manufacturer and the model name match the app's own values. This
     * decides between remote and local-bookmark handling in syncCreateObject and
     * syncDeleteResource, and enables the dialog retry in deleteResource.
     */
    public boolean isPlatoDevice() {
        if (MusicBoxApplication.isOwnManufacturer(callbacks.getManufacturer())
                && MusicBoxApplication.isProductOrAppName(callbacks.getModelName())) {
            return true;
        }
        return false;
    }


    public void load(CpDevice device)
    {
        Log.i(TAG, "Loading");

        // An existing proxy is only logged here, then replaced by the new one below.
        if (proxy != null) {
            Log.w(TAG, "Already loaded");
        }

        try {

            proxy = new CpProxyUpnpOrgContentDirectory1(device);
            // Attached before subscribe so it is in place when the subscription starts delivering
            // events.
            proxy.setPropertyChanged(changeListener);
            proxy.subscribe();

            // Runs two synchronous network calls, so load blocks on them; the override below comes
            // after, so it replaces whatever the server reported.
            fetchCapabilities();
            if ("Microsoft Corporation".equals(callbacks.getManufacturer())) {
                // report no search capabilities for devices from this manufacturer
                searchCapabilities = "";
            }
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * On this app's own device the object is created remotely, and any failure yields null.
     * Otherwise nothing goes over the network: only a container id starting with "bookmark" is
     * handled, by storing the first bookmark parsed from elements and building a result from its
     * new id and XML. Every other case returns null.
     */
    public CpProxyUpnpOrgContentDirectory1.CreateObject syncCreateObject(String containerId, String elements) {
        Log.v(TAG, "syncCreateObject: \"" + elements + "\"");

        if (isPlatoDevice()) {
            CpProxyUpnpOrgContentDirectory1.CreateObject result = null;
            Log.d(TAG, "Trying to create resource on Plato system");
            try {
                lock.increment();
                result = proxy.syncCreateObject(containerId, elements);
            } catch (ProxyError error) {
                logError(error, "creating object");
                switch (error.getErrorCode()) {
                    case 501:
                        logError(error, "Trying to create an object on an old version of app");
                        break;
                }
            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
            lock.decrement();
            return result;

        } else {
            Log.d(TAG, "Trying to create resource on non-Plato system");

            CpProxyUpnpOrgContentDirectory1.CreateObject result = null;

            // check if its a bookmark
            if (containerId != null && containerId.startsWith("bookmark")) {
                Iterator<Bookmark> iterator = bookmarkStore.parseBookmarks(elements).iterator();

                if (iterator.hasNext()) {
                    Bookmark bookmark = iterator.next(); // only the first one is used
                    Log.d(TAG, "Processing bookmark to add: " + bookmark.toString());

                    String objectId = bookmarkStore.addBookmark(bookmark.getDeviceUdn(), bookmark);
                    try {
                        // Builds the result locally through the proxy's inner class; no action is
                        // sent to the server.
                        result = proxy.new CreateObject(objectId, bookmarkStore.toXml(bookmark));
                    } catch (Exception ex) {
                        Log.w(TAG, "syncCreateObject: " + ex);
                    }
                }
            }
            return result;
        }

    }

    /**
     * On this app's own device the delete is remote, and errors are only logged. Elsewhere, only
     * names starting with "bookmark" are removed from the local store under this server's UDN;
     * other names are ignored.
     */
    public void syncDeleteResource(String filename) {
        Log.v(TAG, "syncDeleteResource: \"" + filename + "\"");

        if (isPlatoDevice()) {
            Log.d(TAG, "Trying to delete resource on Plato system");
            try {
                lock.increment();
                proxy.syncDeleteResource(filename);
            } catch (ProxyError error) {
                logError(error, "deleting object");
                switch (error.getErrorCode()) {
                    case 501:
                        logError(error, "Trying to delete an object on an old version of app");
                        break;
                }
            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
            lock.decrement();
        } else {
            Log.d(TAG, "Trying to delete resource on non-Plato system");

            // check if its a bookmark
            if (filename != null && filename.startsWith("bookmark")) {
                bookmarkStore.removeBookmark(callbacks.getUdn(), filename);
            }
        }
    }

    /**
     * Synchronous destroy; errors are logged and never reported to the caller.
     */
    public void syncDestroyObject(String objectId) {
        Log.v(TAG, "syncDestroyObject: " + objectId);
        try {
            lock.increment();
            proxy.syncDestroyObject(objectId);
        } catch (ProxyError error) {
            logError(error, "destroying object");
            switch (error.getErrorCode()) {
                case 501:
                    logError(error, "Trying to destroy an object on an old version of app");
                    break;
            }
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }

        lock.decrement();
    }

    /**
     * Clears the event listener first so no more changes are forwarded, then waits for in-flight
     * actions before dropping and disposing the proxy. A second call finds the proxy null and does
     * nothing.
     */
    public void unload()
    {
        systemIdListener = null;
        final CpProxyUpnpOrgContentDirectory1 p = proxy;
        if (p != null) {
            lock.waitUntilIdle();
            proxy = null;
            p.dispose();
        }
    }

}
