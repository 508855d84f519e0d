package com.torlemex.musicbox.providers;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.FileManager.UpdateNotifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observer;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

public class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1 implements Observer, MediaListener {

    private static final String LOG_TAG = "PrvContentDirectory";
	
    // ContentDirectory
    private long systemUpdateId = 0;
    private int metadataLimit = 3;
    private DvDevice device;
    private BrowseWorker cache;

    private Context context;

    private MoodPlaylistCache cacheObserver;
    private UpdateNotifier fileManager;

    private class AlbumGroup {
        String key;
        long albumId;
        String title;
        String artist;
        String album;
        HashSet<Long> childIds;

        public AlbumGroup(String key, long albumId, String title, String artist, String album) {
            this.key = key;
            this.albumId = albumId;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.childIds = new HashSet<>();
        }

        public String getTitle() {
            return this.title;
        }

        public String toDidl() {
            // The id joins key and albumId, so key "albums" with albumId 42 gives "albums/42". The
            // child count comes from a set, so duplicate ids count once.
            return buildAlbumItem(key + "/" + albumId, title, artist, album, childIds.size(), key);
        }
    }

    @SuppressWarnings("OCUnusedPropertyInspection")
    private class FileManagerConnection {

        public final Object stateLock = new Object();
        private final IncomingHandlerThread handlerThread = new IncomingHandlerThread();
        private final Messenger replyTo;
        private Messenger service;
        private ArrayList<String> srcFileList;
        private final Object bindLock = new Object();
        private boolean bound = false;
        /**
         * Stays -1 until the first reply 6 or 11 arrives.
         */
        private int state = -1;

        public FileManagerConnection() {
            this.service = null;
            // The thread must be started first, because getLooper returns null for a thread that
            // is not alive.
            handlerThread.start();
            // Replies from the service are handled on this thread, not the main thread, so state
            // changes can wake waiters on stateLock.
            replyTo = new Messenger(new Handler(handlerThread.getLooper(), handlerThread.callback));
            bindService();
        }

        private ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established. We are communicating with the service using a
                // Messenger, so here we get a client-side representation of
                // that from the raw IBinder object.
                FileManagerConnection.this.service = new Messenger(service);
                // Message 1 goes out before bound is set, so it always reaches the service ahead
                // of any file list.
                FileManagerConnection.this.sendMessage(1, 0);

                bound = true;
                synchronized (bindLock) {
                    bindLock.notifyAll();
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // lost.
                FileManagerConnection.this.service = null;

                bound = false;
            }
        };

        private void bindService() {
            // Starting the service as well as binding keeps it running after unbindService.
            if(!FileManagerService.isServiceCreated())
                context.startService (new Intent(context, FileManagerService.class));
            context.bindService(new Intent(context, FileManagerService.class), connection, Context.BIND_AUTO_CREATE);
        }

        public void release() {
            if (bound) {
                // Message 2 is sent while the binding still holds, before it is torn down.
                sendMessage(2, 0);
                context.unbindService(connection);
                bound = false;
            }
            // This runs even when not bound, so the reply thread never outlives the connection
            // object.
            handlerThread.quit();
        }

        protected void sendMessage(int messageType, int value) {
            // Create and send a message to the service, using a supported 'what' value
            Message msg = Message.obtain(null, messageType);
            msg.replyTo = replyTo;
            if (messageType == 3) {
                // message 3 carries the list of source files
                Bundle data = new Bundle();
                data.putInt("op", 3);
                data.putString("initialItem", LOG_TAG);
                data.putStringArrayList("srcFileList", FileManagerConnection.this.srcFileList);
                msg.setData(data);
            }
            try {
                service.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Blocks until onServiceConnected sets bound. That callback arrives on the main thread, so
         * calling this from the main thread would never return.
         */
        public void sendFileList(ArrayList<String> esiFileList) {
            synchronized (bindLock) {
                // This is a loop rather than a single wait, so a wakeup before bound is true waits
                // again.
                while (!bound)
                    try {
                        bindLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
            // Stored before sendMessage, which copies this list into the bundle for message 3.
            this.srcFileList = esiFileList;
            sendMessage(3, 0);
        }

        public int getState() {
            return state;
        }

        @SuppressLint("HandlerLeak")
        private class IncomingHandlerThread extends HandlerThread {

            public IncomingHandlerThread() {
                super("IncommingHandlerThread");
            }

            Handler.Callback callback = new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // replies 6 and 11 set the state and wake up waiters on stateLock
                    switch (msg.what) {
                        case 6:
                            state = 0;
                            synchronized (FileManagerConnection.this.stateLock) {
                                FileManagerConnection.this.stateLock.notifyAll();
                            }
                            break;
                        case 11:
                            state = 1;
                            synchronized (FileManagerConnection.this.stateLock) {
                                FileManagerConnection.this.stateLock.notifyAll();
                            }
                            break;
                    }
                    // Every message counts as handled; any other what value is dropped without
                    // changing state.
                    return true;
                }
            };
        }
    }
}
