/*
 * Binds to a CD ripping service through an Android Messenger channel so an app can read disc
 * information, start or cancel a rip and eject the disc. It also holds the parcelable types that
 * carry disc, release and track metadata across that channel. connect binds the service, and the
 * ServiceConnection callback builds the outgoing wrapper and a reply Messenger around mHandler,
 * then sends a connect request. The service's reply message moves the client to connected and
 * fires ConnectionCallback.onConnected. mState, mServiceConnection and mCallbacksMessenger are
 * shared by these paths, and each path checks object identity so that events from an older binding
 * are dropped. Requests made before the reply Messenger exists are skipped without notice, so
 * callers should wait for onConnected.
 */
package com.torlemex.cdripperapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CdRipperClient {
    // Log tag, also used by the nested CdMetadata.getInt.
    private static final String TAG = CdRipperClient.class.getSimpleName();

    /**
     * Call to {@link #connect}
     * has completed.
     *
     * onConnected is a good place to retrieve the CD info.
     */
    public static class ConnectionCallback {
        /**
         * Invoked when connected to the service.
         */
        public void onConnected() {
        }

        /**
         * Invoked when the service unexpectedly disconnected.
         */
        public void onConnectionSuspended() {
        }

        /**
         * Invoked when the service failed during connect and will
         * not be trying to re-establish this connection.
         */
        public void onConnectionFailed() {
        }
    }

    // Receives the answer to getCdData; a reply is delivered to whichever callback the latest
    // getCdData call stored, not necessarily the one that sent the request.
    public static class CdDataCallback {
        /**
         * Invoked when the service has replied with the CD information.
         */
        public void onDataLoaded(CdDesc cdDesc) {
        }

        /**
         * Called only when sending the request throws RemoteException; no reply message from the
         * service leads here.
         */
        public void onError() {
        }
    }

    // Receives progress messages for the rip started by the latest ripCd call; onProgress gets the
    // bundle values "status", "progress" and "trackNum" in that order.
    public static class RipCdCallback {
        public void onProgress(int track, int num, int total) {
        }

        /**
         * Called only when sending the rip request throws RemoteException.
         */
        public void onError() {
        }
    }

    // Messages sent from the CDS client (us)
    private static final int CDS_CLIENT_MSG_CONNECT = 1;
    private static final int CDS_CLIENT_MSG_DISCONNECT = 2;
    private static final int CDS_CLIENT_MSG_GETCD = 3;
    private static final int CDS_CLIENT_MSG_RIPCD = 4;
    private static final int CDS_CLIENT_MSG_RIPCD_CANCEL = 5;
    private static final int CDS_CLIENT_MSG_EJECT = 6;

    // Callbacks from the CDS server onward
    private static final int CDS_SERVER_MSG_CONNECTED = 20;
    // These are the only what codes handleMessage acts on; any other code is logged as unhandled
    // along with arg1.
    private static final int CDS_SERVER_MSG_CONNECT_FAIL = 21;
    private static final int CDS_SERVER_MSG_GETCD_REPLY = 23;
    private static final int CDS_SERVER_MSG_PROGRESS_UPDATE = 24;

    // CONNECTING is set once the binder arrives and the connect request is sent, CONNECTED only
    // after the service replies, and SUSPENDED after onServiceDisconnected while the binding stays
    // in place.
    private final static int CONNECT_STATE_DISCONNECTED = 0;
    private final static int CONNECT_STATE_CONNECTING = 1;
    private final static int CONNECT_STATE_CONNECTED = 2;
    private final static int CONNECT_STATE_SUSPENDED = 3;


    // Default CDS callback looper
    private final CallbackHandler mHandler = new CallbackHandler();
    // Reply channel handed to the service as replyTo; it is non-null only between the binder
    // arriving and a disconnect, failure or suspension, and every request method skips sending
    // while it is null.
    private Messenger mCallbacksMessenger;

    private int mState = CONNECT_STATE_DISCONNECTED;

    private Context mContext;
    private ComponentName mServiceComponent;
    private ConnectionCallback mConnectionCallback;
    // Identity of the current bind attempt; stale ServiceConnection callbacks and posted failure
    // runnables compare against it and return early once it has changed.
    private ServiceConnection mServiceConnection;
    private ServiceBinderWrapper mServiceBinderWrapper;
    // Replaced on every getCdData or ripCd call, even when nothing is sent.
    private CdDataCallback mCdDataCallback;
    private RipCdCallback mRipCdCallback;

    public CdRipperClient(Context context, ComponentName serviceComponent,
                          ConnectionCallback connectionCallback) {
        mContext = context;
        mServiceComponent = serviceComponent;
        mConnectionCallback = connectionCallback;
    }

    // True only after the service has confirmed the connect request, not merely after binding.
    public boolean isConnected() {
        return mState == CONNECT_STATE_CONNECTED;
    }


    /**
     * Server failed to connect back to us
     *
     * @param callingMessenger The Messenger to the CDS connection that called us
     */
    private void onConnectionFailed(Messenger callingMessenger) {
        Log.e(TAG, "onConnectFailed for " + mServiceComponent);

        if (!isCurrent(callingMessenger, "onConnectFailed")) {
            return;
        }

        // Only a pending handshake can fail; the binding is torn down first, so the callback sees
        // a disconnected client and can call connect again.
        if (mState == CONNECT_STATE_CONNECTING) {
            forceCloseConnection();
            mConnectionCallback.onConnectionFailed();
        } else {
            Log.w(TAG, "onConnect from service while mState="
                    + ("... ignoring"));
        }
    }

    /**
     * Server has connected back to us
     */
    private void onServiceConnected(Messenger callingMessenger) {
        if (!isCurrent(callingMessenger, "onConnect")) {
            return;
        }

        // A CONNECTED reply counts only while the handshake is pending; duplicates or replies
        // after a disconnect are logged and ignored.
        if (mState == CONNECT_STATE_CONNECTING) {
            mState = CONNECT_STATE_CONNECTED;
            mConnectionCallback.onConnected();
        } else {
            Log.w(TAG, "onConnect from service while mState="
                    + ("... ignoring"));
        }
    }

    /**
     * Initiate the connection to the CDS service
     */
    public void connect() {
        Intent serviceIntent = new Intent("com.torlemex.cdripper.service");
        serviceIntent.setComponent(mServiceComponent);


        // Unbinds any earlier connection first so repeated connect calls do not leave two
        // bindings; the old messenger and wrapper fields are overwritten once the new binder
        // arrives.
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
        // A fresh connection object per attempt gives each attempt a distinct identity for the
        // isCurrent checks.
        final ServiceConnection thisConnection = new CdRipperServiceConnection();
        mServiceConnection = thisConnection;
        boolean bindResult = false;

        try {
            // bindService can return false or throw, for example a SecurityException; both cases
            // leave bindResult false.
            bindResult = mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            // Check if the binding to the service failed.
            Log.e(TAG, "Failed binding to service " + mServiceComponent);
        }

        if (!bindResult) {
            // Tell them though our callback
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Unless we have a new connection attempt, in which case we're good
                    if (thisConnection == mServiceConnection) {
                        forceCloseConnection();
                        mConnectionCallback.onConnectionFailed();
                    }
                }
            });
        }
    }

    /**
     * Disconnect the CDS service
     */
    public void disconnect() {
        // Sends the disconnect request only when a reply channel exists, then always tears down
        // locally, so a RemoteException still leaves the client disconnected; no
        // ConnectionCallback method is called.
        if (mCallbacksMessenger != null) {
            try {
                mServiceBinderWrapper.disconnect(mCallbacksMessenger);
            } catch (RemoteException ex) {
                Log.w(TAG, "RemoteException during connect for " + mServiceComponent);
            }
        }

        forceCloseConnection();
    }

    public void ejectCd() {
        // No reply to this request is handled, and a send failure is only logged.
        if (mCallbacksMessenger != null) {
            try {
                mServiceBinderWrapper.ejectCd(mCallbacksMessenger);
            } catch (RemoteException ex) {
                Log.w(TAG, "RemoteException during ejectCd for " + mServiceComponent);
            }
        }
    }

    public void getCdData(CdDataCallback callback) {
        // The callback is stored before sending so the reply, which arrives later on mHandler,
        // finds it; when not connected nothing is sent and the callback is never invoked.
        mCdDataCallback = callback;
        if (mCallbacksMessenger != null) {
            try {
                mServiceBinderWrapper.getCdData(mCallbacksMessenger);
            } catch (RemoteException ex) {
                Log.w(TAG, "RemoteException during getCdData for " + mServiceComponent);
                // onError runs synchronously on the caller's thread, unlike onDataLoaded.
                callback.onError();
            }
        }
    }

    public void ripCd(CdRelease cdRelease, int trackNum, File outputDir, String cdda2wavParams, RipCdCallback callback) {
        // Progress arrives as repeated CDS_SERVER_MSG_PROGRESS_UPDATE messages routed to this
        // field, so a later ripCd call redirects them to the new callback.
        mRipCdCallback = callback;
        if (mCallbacksMessenger != null) {
            try {
                mServiceBinderWrapper.ripCd(cdRelease, trackNum, outputDir, cdda2wavParams, mCallbacksMessenger);
            } catch (RemoteException ex) {
                Log.w(TAG, "RemoteException during ripCd for " + mServiceComponent);
                callback.onError();
            }
        }
    }

    public void ripCdCancel() {
        // No confirmation message is handled, and the rip callback is kept, so progress messages
        // already in flight still reach it.
        if (mCallbacksMessenger != null) {
            try {
                mServiceBinderWrapper.ripCdCancel(mCallbacksMessenger);
            } catch (RemoteException ex) {
                Log.w(TAG, "RemoteException during ripCdCancel for " + mServiceComponent);
            }
        }
    }

    /**
     * Server is responding with CD information
     */
    private void onCdData(Messenger callingMessenger, final CdDesc cdDesc) {
        // Runs on mHandler's thread and hands the result to the callback stored by the latest
        // getCdData.
        mCdDataCallback.onDataLoaded(cdDesc);
    }

    /**
     * Server is sending rip progress to us
     */
    private void onRipProgress(Messenger callingMessenger, int status, int trackNum, int totalTracks) {
        // The three ints are passed positionally: status becomes the callback's track argument,
        // the value under "progress" its num and the value under "trackNum" its total.
        mRipCdCallback.onProgress(status, trackNum, totalTracks);
    }

    // Compares by reference with the active reply messenger; a mismatch is logged only while a
    // connection is active or pending, since stale messages are expected after teardown.
    private boolean isCurrent(Messenger messenger, String action) {
        if (mCallbacksMessenger != messenger) {
            if (mState != CONNECT_STATE_DISCONNECTED) {
                Log.i(TAG, action + " for " + mServiceComponent
                        + " with mCallbacksMessenger=" + mCallbacksMessenger
                        + " this=" + this);
            }
            return false;
        }
        return true;
    }

    // Unbinds and clears every per-connection field so later requests are skipped and callbacks
    // from the old binding fail their identity checks; it calls no ConnectionCallback method
    // itself.
    private void forceCloseConnection() {
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
        mState = CONNECT_STATE_DISCONNECTED;
        mServiceConnection = null;
        mServiceBinderWrapper = null;
        mCallbacksMessenger = null;
        mHandler.setCallbacksMessenger(null);
    }

    /**
     * Callback handling helper class that operates on service -> client callbacks
     */
    private class CallbackHandler extends Handler {
        /**
         * Held weakly so the handler does not keep the messenger alive on its own; the client's
         * mCallbacksMessenger field holds the strong reference.
         */
        private WeakReference<Messenger> mCallbacksMessengerRef;

        @Override
        public void handleMessage(Message msg) {
            // Only true before any connection has set a messenger; setCallbacksMessenger(null)
            // still stores a reference object whose get() returns null, and that null then reaches
            // isCurrent.
            if (mCallbacksMessengerRef == null) {
                return;
            }

            final Bundle data = msg.getData();
            CdDesc cdDesc = null;
            int status = 0;
            int trackNum = 0;
            int totalTracks = 0;
            // Lets getParcelable find CdDesc and its nested classes when unmarshalling the bundle;
            // without it, unparcelling these app classes can fail with ClassNotFoundException.
            data.setClassLoader(CdRipperClient.class.getClassLoader());

            switch (msg.what) {
                case CDS_SERVER_MSG_CONNECTED:
                    onServiceConnected(mCallbacksMessengerRef.get());
                    break;
                case CDS_SERVER_MSG_CONNECT_FAIL:
                    onConnectionFailed(mCallbacksMessengerRef.get());
                    break;
                case CDS_SERVER_MSG_GETCD_REPLY:
                    // A single CdDesc is read from the key "cdDataList"; it is null if the key is
                    // absent.
                    cdDesc = data.getParcelable("cdDataList");
                    onCdData(mCallbacksMessengerRef.get(), cdDesc);
                    break;
                case CDS_SERVER_MSG_PROGRESS_UPDATE:
                    // Absent keys read as 0 through Bundle.getInt.
                    status = data.getInt("status");
                    trackNum = data.getInt("progress");
                    totalTracks = data.getInt("trackNum");
                    onRipProgress(mCallbacksMessengerRef.get(), status, trackNum, totalTracks);
                    break;
                default:
                    Log.w(TAG, "Unhandled message: " + msg
                            + "\n  Service version: " + msg.arg1);
            }
        }

        void setCallbacksMessenger(Messenger cbMessenger) {
            // Always wraps the argument, even null, so the reference field is never null again
            // after the first call.
            mCallbacksMessengerRef = new WeakReference<>(cbMessenger);
        }

    }

    private class CdRipperServiceConnection implements ServiceConnection {
        /**
         * Same idea as the outer isCurrent, but keyed on which ServiceConnection object is
         * current, so it catches callbacks for bindings that connect or forceCloseConnection has
         * replaced.
         */
        private boolean isCurrent(String action) {
            if (mServiceConnection != this) {
                if (mState != CONNECT_STATE_DISCONNECTED) {
                    Log.i(TAG, action + " for " + mServiceComponent
                            + " with mServiceConnection=" + mServiceConnection
                            + " this=" + this);
                }
                return false;
            }
            return true;
        }

        private void postOrRun(Runnable r) {
            // Binder callbacks arrive on the main thread; when mHandler also runs there the work
            // is done at once, otherwise it is posted so every state change happens on mHandler's
            // thread.
            if (Thread.currentThread() == mHandler.getLooper().getThread()) {
                r.run();
            } else {
                mHandler.post(r);
            }
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            postOrRun(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent("onServiceConnected")) {
                        return;
                    }

                    // The wrapper and reply messenger must exist before the connect request, since
                    // the service answers through replyTo.
                    mServiceBinderWrapper = new ServiceBinderWrapper(binder);

                    mCallbacksMessenger = new Messenger(mHandler);

                    mHandler.setCallbacksMessenger(mCallbacksMessenger);

                    // CONNECTING is set before sending, so the CONNECTED reply, handled later on
                    // this same thread, passes the state check in onServiceConnected(Messenger).
                    mState = CONNECT_STATE_CONNECTING;
                    try {
                        mServiceBinderWrapper.connect(mContext, mCallbacksMessenger);
                    } catch (RemoteException ex) {
                        // A failed send is only logged; the state stays CONNECTING and no callback
                        // fires.
                        Log.w(TAG, "RemoteException during connect for " + mServiceComponent);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            postOrRun(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent("onServiceDisconnected")) {
                        return;
                    }
                    // The binding is kept, so the system can deliver onServiceConnected again when
                    // the service returns, which restarts the handshake from CONNECTING.
                    mServiceBinderWrapper = null;
                    mCallbacksMessenger = null;
                    mHandler.setCallbacksMessenger(null);
                    mState = CONNECT_STATE_SUSPENDED;
                    mConnectionCallback.onConnectionSuspended();
                }
            });
        }
    }

    /**
     * Helper class for sending client -> service messages
     */
    private static class ServiceBinderWrapper {
        private Messenger mMessenger;       // Messenger for posting messages to the service.

        public ServiceBinderWrapper(IBinder target) {
            mMessenger = new Messenger(target);
        }

        /**
         * replyTo carries the client's messenger so the service can answer; data is null for
         * requests that take no arguments.
         */
        private void sendRequest(int what, Bundle data, Messenger cbMessenger) throws RemoteException {
            // Send request
            Message msg = Message.obtain();
            msg.what = what;
            msg.setData(data);
            msg.replyTo = cbMessenger;
            mMessenger.send(msg);
        }

        /**
         * Send a connect message to the server.
         *
         * @param context           Context to retrieve the package name
         * @param cbMessenger       Messenger the server will use to communicate back to us
         */
        void connect(Context context, Messenger cbMessenger) throws RemoteException {
            Bundle data = new Bundle();

            // The package name is the only data sent with the connect request.
            data.putString("data_package_name", context.getPackageName());
            sendRequest(CDS_CLIENT_MSG_CONNECT, data, cbMessenger);
        }

        /**
         * Rip CD contents to directory
         *
         * @param outputFolder     Folder to store track files in
         * @param cdRelease       Album info with track info
         */
        void ripCd(CdRelease cdRelease, int trackNum, File outputFolder, String cdda2wav_params, Messenger cbMessenger) throws RemoteException {
            Bundle data = new Bundle();

            data.putParcelable("cdRelease", cdRelease);
            data.putInt("trackNum", trackNum);
            // The File travels as a Serializable and cdRelease as a Parcelable.
            data.putSerializable("output", outputFolder);
            data.putString("params", cdda2wav_params);

            sendRequest(CDS_CLIENT_MSG_RIPCD, data, cbMessenger);
        }


        /**
         * Send a disconnect message to the service.
         */
        void disconnect(Messenger cbMessenger) throws RemoteException {
            sendRequest(CDS_CLIENT_MSG_DISCONNECT, null, cbMessenger);
        }

        /**
         * Send a eject cd message to the service.
         */
        void ejectCd(Messenger cbMessenger) throws RemoteException {
            sendRequest(CDS_CLIENT_MSG_EJECT, null, cbMessenger);
        }

        /**
         * Send a getCd message to the service.
         */
        void getCdData(Messenger cbMessenger) throws RemoteException {
            sendRequest(CDS_CLIENT_MSG_GETCD, null, cbMessenger);
        }

        /**
         * Send a rip cd cancel message to the service
         */
        void ripCdCancel(Messenger cbMessenger) throws RemoteException {
            sendRequest(CDS_CLIENT_MSG_RIPCD_CANCEL, null, cbMessenger);
        }


    }

    /**
     * Map of metadata keys to string values.
     */
    public static class CdMetadata implements Parcelable, Serializable {


        public static final String KEY_ARTIST = "cdm.ARTIST";
        public static final String KEY_ALBUM_ARTIST = "cdm.ALBUM_ARTIST";
        public static final String KEY_COMPOSER = "cdm.COMPOSER";
        public static final String KEY_ALBUM = "cdm.ALBUM";
        public static final String KEY_MEDIA_URI = "cdm.MEDIA_URI";
        public static final String KEY_TITLE = "cdm.TITLE";
        public static final String KEY_GENRE = "cdm.GENRE";
        public static final String KEY_DATE = "cdm.DATE";
        public static final String KEY_MEDIA_ID = "cdm.MEDIA_ID";
        public static final String KEY_RELEASE_ID = "cdm.RELEASE_ID";
        public static final String KEY_TRACK_NUMBER = "cdm.TRACK_NUMBER";
        public static final String KEY_DISC_NUMBER = "cdm.DISC_NUMBER";
        public static final String KEY_NUM_TRACKS = "cdm.NUM_TRACKS";
        public static final String KEY_NUM_DISCS = "cdm.NUM_DISCS";
        public static final String KEY_DURATION = "cdm.DURATION";
        public static final String KEY_ALBUM_ART_URI = "cdm.ALBUM_ART_URI";

        /**
         * Every value is stored as a string; numbers go through the putInt and getInt conversions.
         */
        private HashMap<String, String> metadata;


        /**
         * Gets the metadata values which were set.
         *
         * @return a HashMap&lt;String, String&gt; object.
         */
        public HashMap<String, String> getMetadata() {
            // Returns the live map, so changes made by the caller alter this object.
            return metadata;
        }

        /**
         * Creates an empty instance.
         */
        public CdMetadata() {
            metadata = new HashMap<>();
        }

        public void putString(String key, String s) {
            metadata.put(key, s);
        }

        public String getString(String key) {
            return metadata.get(key);
        }

        public void putInt(String key, Integer i) {
            // Stores the decimal text; a null Integer becomes the string "null", which getInt
            // later reads back as 0.
            metadata.put(key, i + "");
        }

        /**
         * Returns 0 when the key is missing, empty or not a valid int; for example "12" gives 12,
         * while "abc" logs a warning and gives 0.
         */
        public Integer getInt(String key) {
            Integer i = 0;
            String s = metadata.get(key);
            if (!(s == null || s.isEmpty())) {
                try {
                    i = Integer.parseInt(s);
                } catch (Exception ex) {
                    Log.w(TAG, "getInt(" + s + ") " + ex);
                }
            }
            return i;
        }

        @Override
        public String toString() {
            // No metadata is printed; the result is always "CdMetadata{}".
            final StringBuilder sb = new StringBuilder("CdMetadata{");
            sb.append('}');
            return sb.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Layout is the entry count, then a key string and a value string per entry; the
            // Parcel constructor reads them back in exactly this order, and entry order follows
            // HashMap iteration.
            dest.writeInt(metadata.size());
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }

        private CdMetadata(Parcel in) {
            int size = in.readInt();
            // Sized from the count that was written first.
            metadata = new HashMap<String, String>(size);
            for (int i = 0; i < size; i++) {
                String key = in.readString();
                String val = in.readString();
                metadata.put(key, val);
            }
        }


        public static final Parcelable.Creator<CdMetadata> CREATOR = new Parcelable.Creator<CdMetadata>() {
            @Override
            public CdMetadata createFromParcel(Parcel source) {
                return new CdMetadata(source);
            }

            @Override
            public CdMetadata[] newArray(int size) {
                return new CdMetadata[size];
            }
        };
    }

    public static class CdRelease implements Parcelable, Serializable {
        private int priority;
        private CdMetadata album;
        private ArrayList<CdMetadata> tracks;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("CdRelease{");
            sb.append('}');
            return sb.toString();
        }

        public CdRelease(int priority, CdMetadata album, ArrayList<CdMetadata> tracks) {
            this.priority = priority;
            this.album = album;
            this.tracks = tracks;
        }

        public int getPriority() {
            return priority;
        }

        public CdMetadata getAlbum() {
            return album;
        }

        public ArrayList<CdMetadata> getTracks() {
            return tracks;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order must match the Parcel constructor: priority, album, then tracks.
            dest.writeInt(priority);
            dest.writeParcelable(album, flags);
            dest.writeTypedList(tracks);
        }

        private CdRelease(Parcel in) {
            priority = in.readInt();
            // album is read with this class's loader because the nested CdMetadata is an app
            // class.
            album = in.readParcelable(CdRelease.class.getClassLoader());
            // createTypedArrayList mirrors writeTypedList, which writes the tracks without
            // per-item class names.
            tracks = in.createTypedArrayList(CdMetadata.CREATOR);
        }


        public static final Creator<CdRelease> CREATOR = new Creator<CdRelease>() {
            @Override
            public CdRelease createFromParcel(Parcel source) {
                return new CdRelease(source);
            }

            @Override
            public CdRelease[] newArray(int size) {
                return new CdRelease[size];
            }
        };
    }

    public static class CdDesc implements Parcelable {
        private String toc;
        private ArrayList<CdRelease> releases;

        /**
         * Return the CdRelease with the highest priority in the list
         *
         * @return Most preferred CdRelease
         */
        public CdRelease getPreferredRelease() {
            // Returns null for a null or empty list, and also when every priority is below 0,
            // since the search starts at -1. Ties keep the earliest release: priorities 2, 5, 5
            // select the one at index 1.
            CdRelease choice = null;

            if (releases != null && releases.size() > 0) {
                int maxPriority = -1;
                for (CdRelease check : releases) {
                    if (check.getPriority() > maxPriority) {
                        maxPriority = check.getPriority();
                        choice = check;
                    }
                }
            }

            return choice;
        }


        @Override
        public String toString() {
            return "CdDesc{" +
                    "toc=" + toc +
                    '}';
        }

        public CdDesc(String toc, ArrayList<CdRelease> releases) {
            this.toc = toc;
            this.releases = releases;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes toc, then the releases as a typed list; the Parcel constructor reads them in
            // the same order and rebuilds each release with CdRelease.CREATOR.
            dest.writeString(toc);
            dest.writeTypedList(releases);
        }

        private CdDesc(Parcel in) {
            toc = in.readString();
            releases = in.createTypedArrayList(CdRelease.CREATOR);
        }

        public static final Creator<CdDesc> CREATOR = new Creator<CdDesc>() {
            @Override
            public CdDesc createFromParcel(Parcel source) {
                return new CdDesc(source);
            }

            @Override
            public CdDesc[] newArray(int size) {
                return new CdDesc[size];
            }
        };

        public ArrayList<CdRelease> getReleases() {
            return releases;
        }

        public String getToc() {
            return toc;
        }
    }


}
