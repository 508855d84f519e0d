/*
 * Checks that the app's own media server, published by the OpenHome stack, is found by the stack's
 * own control point and answers requests. setUp registers the media provider, starts the provider
 * service and acquires the stack, and tearDown stops the service and then releases the stack.
 * ownServer searches the control point's servers for the one whose UDN equals the service's device
 * UUID. Both tests start from that device's proxies: one browses its albums through the
 * ContentDirectory, and the other posts a progress report to RemoteActionManager and waits for it
 * at a listener on the remote-action proxy.
 */
package com.torlemex.musicbox.openhome;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.torlemex.musicbox.UpnpMedia.DidlObject;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.ExportMediaRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app publishes its own media server and its control point browses it, as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest {
    private OpenHomeStack stack;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // MediaFolderProvider is registered under the authority "media" ahead of
        // startProviderService, so it is in place when the service starts.
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        stack = OpenHomeStack.getInstance(context);
        stack.startProviderService();
        // The acquire here is balanced by the release in tearDown, which runs after the provider
        // service is stopped.
        stack.acquire();
    }

    @After
    public void tearDown() {
        stack.stopProviderService();
        stack.release();
    }

    /** The app's own media server once the control point has loaded it. */
    private UpnpControlPoint.ServerDevice ownServer() throws Exception {
        // The flag is set before the control point is fetched, and ContentDirectoryProviderTest's
        // setUp makes the same call before its own search.
        stack.setSeenPlato(true);
        UpnpControlPoint controlPoint = stack.getControlPoint();
        String udn = OpenHomeService.getInstance().getDeviceUuid();
        // The lambda returns null while no listed server carries the service's UUID, and the
        // server once it does; a null result fails the assertion below.
        UpnpControlPoint.ServerDevice server = waitFor(() -> {
            for (UpnpControlPoint.ServerDevice s : controlPoint.getServers())
                if (s.getUdn().equals(udn))
                    return s;
            return null;
        });
        assertNotNull("own media server not found", server);
        return server;
    }

    @Test
    public void browsingAlbumsOfTheOwnServerListsTheAlbumsOfTheMediaFiles() throws Exception {
        ContentDirectoryProxyImpl contentDirectory = ownServer().getContentDirectoryProxy();

        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        // Browses the children of "Mu/Al" from index 0 with a requested count of 0, which under
        // the UPnP ContentDirectory rules asks for every child. The callback finishes the browse
        // and puts its DIDL result into the one-slot queue.
        contentDirectory.startBrowse("Mu/Al", "BrowseDirectChildren", 0, 0, "",
                handle -> result.add(contentDirectory.finishBrowse(handle).getResult()));
        // Waits up to 30 seconds for the callback; a null here means no result arrived and fails
        // assertNotNull.
        String didl = result.poll(30, TimeUnit.SECONDS);
        assertNotNull(didl);
        List<String> albums = new ArrayList<>();
        // DidlObject keeps an object's id as its title and its dc:title as its artist.
        for (DidlObject album : DidlObject.parseDidl(didl))
            albums.add(album.getArtist());
        // Three album titles in the order the server returned them.
        assertEquals("[Blue Hours, Live Set, Roadside]", albums.toString());
    }

    @Test
    public void progressOfARemoteActionReachesARegisteredListener() throws Exception {
        MediaRemoteActionProxy remote = ownServer().getRemoteActionProxy();
        // The capacity of 10 bounds what the listener keeps, because offer drops a value rather
        // than blocking when the queue is full.
        BlockingQueue<Integer> progress = new ArrayBlockingQueue<>(10);
        remote.addListener(new MediaRemoteActionProxy.RemoteActionListener() {
            public void onActionsUpdated(List<RemoteAction> actions, MediaRemoteActionProxy proxy) {
            }

            public void onInteraction(RemoteInteraction response, MediaRemoteActionProxy proxy) {
            }

            public void onProgress(RemoteResponse response, MediaRemoteActionProxy proxy) {
                // Only responses for this action's id are queued, so progress of other actions
                // cannot satisfy the wait.
                if (response.getId().equals("export-1"))
                    progress.offer(((ProgressResponse) response).getProgress());
            }
        });
        // The export carries an empty item list and the format "mp3", and startRemoteAction is
        // expected to hand back the id it was given.
        String id = remote.startRemoteAction(new ExportMediaRemoteAction("export-1", "Export", new ArrayList<>(), "mp3"));
        try {
            assertEquals("export-1", id);
            ProgressResponse step = new ProgressResponse(id);
            step.setProgress(40);
            // as the export service reports it
            RemoteActionManager.getInstance().newProgress(step);
            Integer seen;
            // Earlier values such as an initial 0 are skipped until 40 arrives. A poll that times
            // out returns null, which ends the loop and fails the assertion.
            do
                seen = progress.poll(30, TimeUnit.SECONDS);
            while (seen != null && seen != 40);
            assertEquals(Integer.valueOf(40), seen);
        } finally {
            // Cancelling in finally keeps the action from staying registered in the singleton
            // manager after a failed assertion.
            RemoteActionManager.getInstance().cancelRemoteAction("export-1");
        }
    }
}
