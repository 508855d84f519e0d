package com.torlemex.musicbox.openhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.torlemex.musicbox.UpnpMedia.DidlObject;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;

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
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        stack = OpenHomeStack.getInstance(context);
        stack.startProviderService();
        stack.acquire();
    }

    @After
    public void tearDown() {
        stack.stopProviderService();
        stack.release();
    }

    /** Waits up to five seconds for a value. */
    static <T> T waitFor(java.util.function.Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            T v = value.get();
            if (v != null)
                return v;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void browsingAlbumsOfTheOwnServerListsTheAlbumsOfTheMediaFiles() throws Exception {
        UpnpControlPoint controlPoint = stack.getControlPoint();
        String udn = OpenHomeService.getInstance().getDeviceUuid();
        ContentDirectoryProxyImpl contentDirectory = waitFor(() -> controlPoint.getServer(udn) == null ? null
                : controlPoint.getServer(udn).getContentDirectoryProxy());
        assertNotNull("own media server not found", contentDirectory);

        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        contentDirectory.startBrowse("Mu/Al", "BrowseDirectChildren", 0, 0, "",
                handle -> result.add(contentDirectory.finishBrowse(handle).getResult()));
        List<String> albums = new ArrayList<>();
        // DidlObject keeps an object's id as its title and its dc:title as its artist.
        for (DidlObject album : DidlObject.parseDidl(result.poll(5, TimeUnit.SECONDS)))
            albums.add(album.getArtist());
        assertEquals("[Blue Hours, Live Set, Roadside]", albums.toString());
    }
}
