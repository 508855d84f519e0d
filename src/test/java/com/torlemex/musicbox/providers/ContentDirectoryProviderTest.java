package com.torlemex.musicbox.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.MediaView.ResultCallback;
import com.torlemex.musicbox.UpnpMedia.DidlObject;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.bookmark.GenericBookmark;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.settings.SettingsManager2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;

/** The app's own ContentDirectory over the in-process stack, on a copy of the stand-in media files. */
@RunWith(RobolectricTestRunner.class)
public class ContentDirectoryProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private OpenHomeStack stack;
    private File media;
    private UpnpControlPoint.ServerDevice server;
    private ContentDirectoryProxyImpl contentDirectory;

    @Before
    public void setUp() throws Exception {
        // the settings singleton keeps the context of the test that made it
        java.lang.reflect.Field settings = SettingsManager2.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
        media = folder.getRoot();
        Path from = new File("stubs/data/media").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator)
                if (!p.equals(from))
                    Files.copy(p, media.toPath().resolve(from.relativize(p).toString()));
        }
        System.setProperty("musicbox.media.dir", media.getPath());
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        stack = OpenHomeStack.getInstance(RuntimeEnvironment.getApplication());
        stack.startProviderService();
        stack.acquire();
        stack.setSeenPlato(true);
        UpnpControlPoint controlPoint = stack.getControlPoint();
        String udn = OpenHomeService.getInstance().getDeviceUuid();
        for (int i = 0; i < 500 && server == null; i++) {
            for (UpnpControlPoint.ServerDevice s : controlPoint.getServers())
                if (s.getUdn().equals(udn) && s.getContentDirectoryProxy() != null)
                    server = s;
            Thread.sleep(10);
        }
        contentDirectory = server.getContentDirectoryProxy();
    }

    @After
    public void tearDown() {
        stack.stopProviderService();
        stack.release();
        System.clearProperty("musicbox.media.dir");
    }

    /** The dc:titles of a result (DidlObject keeps an object's dc:title as its artist). */
    private static List<String> titles(String didl) {
        List<String> titles = new ArrayList<>();
        for (DidlObject o : DidlObject.parseDidl(didl))
            titles.add(o.getArtist());
        return titles;
    }

    private CpProxyUpnpOrgContentDirectory1.Browse browse(String id, String flag, long start, long count) throws InterruptedException {
        BlockingQueue<CpProxyUpnpOrgContentDirectory1.Browse> result = new ArrayBlockingQueue<>(1);
        contentDirectory.startBrowse(id, flag, start, count, "", handle -> result.add(contentDirectory.finishBrowse(handle)));
        return result.poll(5, TimeUnit.SECONDS);
    }

    private List<String> browse(String id) throws InterruptedException {
        return titles(browse(id, "BrowseDirectChildren", 0, 100).getResult());
    }

    private String search(String criteria) throws InterruptedException {
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        contentDirectory.startSearch(criteria, "", 0, 100,
                handle -> result.add(contentDirectory.finishSearch(handle).getResult()));
        return result.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void videosAndPicturesBrowseWithTheTitlesOfTheirFiles() throws Exception {
        assertEquals("[Holiday]", browse("Mo").toString());
        assertEquals("[Beach]", browse("Im").toString());
    }

    @Test
    public void artistsAndGenresListTheTagsOfTheMediaFiles() throws Exception {
        assertEquals("[Ada Quartet, Ben Lane]", browse("Mu/Ar").toString());
        assertEquals("[Jazz, Rock]", titles(search("(upnp:class = \"object.container.genre.musicGenre\")")).toString());
        assertEquals("[Live Set, Roadside]", titles(search(
                "(upnp:class = \"object.container.album.musicAlbum\" and upnp:genre = \"Rock\")")).toString());
    }

    @Test
    public void searchingTrackTitlesFindsTheMatchingTracks() throws Exception {
        assertEquals("[Evening]", titles(search(
                "(upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"ven\")")).toString());
    }

    @Test
    public void aBookmarkCreatedOnTheServerIsFoundAndRemovedAgain() throws Exception {
        BookmarkManager bookmarks = BookmarkManager.getInstance();
        GenericBookmark bookmark = new GenericBookmark(null, "Mo/1", 95, new Date(), "Holiday", server.getUdn());
        String created = contentDirectory.syncCreateObject("bookmark", "<DIDL-Lite>" + bookmarks.toXml(bookmark) + "</DIDL-Lite>").getResult();
        // as NowPlayingFragment reads the new id
        String tag = created.substring(0, created.indexOf(">"));
        String id = tag.substring(tag.indexOf("\"") + 1, tag.lastIndexOf("\""));
        String found = "(upnp:class = \"object.item.bookmarkItem\" and upnp:bookmarkedObjectID = \"Mo/1\""
                + " and upnp:deviceUDN = \"" + server.getUdn() + "\")";
        assertTrue(search(found).contains(id));

        contentDirectory.syncDeleteResource(id);
        assertFalse(search(found).contains(id));
    }

    @Test
    public void browsingPagesThroughAContainerAndReadsOneObject() throws Exception {
        CpProxyUpnpOrgContentDirectory1.Browse page = browse("Mu/Al", "BrowseDirectChildren", 1, 1);
        assertEquals("[Live Set]", titles(page.getResult()).toString());
        assertEquals(1, page.getNumberReturned());
        assertEquals(3, page.getTotalMatches());
        assertEquals("[Engine]", titles(browse("Mu/Tr/4", "BrowseMetadata", 0, 1).getResult()).toString());
    }

    @Test
    public void aServerDeletesOnlyWhenRemoteDeletionIsOnAndThenWithoutAPinIfNoneIsSet() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FileManagerService.class),
                Robolectric.setupService(FileManagerService.class).onBind(new Intent()));
        File engine = new File(media, "music/Rock/Ben Lane/Roadside/01 Engine.flac");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("remote_deletion", false).commit();
        assertEquals(Integer.valueOf(501), delete("Mu/Tr/4"));
        assertTrue(engine.exists());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("remote_deletion", true).commit();
        assertEquals(Integer.valueOf(0), delete("Mu/Tr/4"));
        assertFalse(engine.exists());
    }

    /** Deletes as the app's screens do, off the main thread, and gives the failure code or 0. */
    private Integer delete(String request) throws InterruptedException {
        BlockingQueue<Integer> code = new ArrayBlockingQueue<>(1);
        new Thread(() -> contentDirectory.deleteResource(request, 0, new ResultCallback() {
            public void onSuccess() {
                code.add(0);
            }

            public void onFailure(int failure) {
                code.add(failure);
            }
        })).start();
        for (int i = 0; i < 500 && code.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return code.poll();
    }
}
