/*
 * Tests the app's own ContentDirectory end to end through its own control point. setUp clears the
 * SettingsManager2 singleton by reflection, copies the media tree into a temporary folder named by
 * the musicbox.media.dir property, registers the media provider, starts the provider service, and
 * waits for the own server (UDN equal to the device UUID) to have a ContentDirectory proxy;
 * tearDown stops, releases and clears the property. The browse and search helpers turn the
 * asynchronous calls into blocking ones through a one-slot queue polled for up to 30 seconds. The
 * tests cover browse and search results, paging, bookmark objects, deletion governed by the
 * remote_deletion preference, and HTTP serving of a WAV track, its transcoded stream and album
 * art.
 */
package com.torlemex.musicbox.providers;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.MediaView.ResultCallback;
import com.torlemex.musicbox.UpnpMedia.DidlObject;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.bookmark.GenericBookmark;
import com.torlemex.musicbox.mediaFormats.AudioFileOutput;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.settings.SettingsManager2;
import com.torlemex.musicbox.start.ShadowWavExtractor;
import com.torlemex.musicbox.start.ShadowWavRetriever;
import com.torlemex.musicbox.utils.NetUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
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
        // setAccessible lets the private static field be written from outside its class.
        settings.setAccessible(true);
        // The receiver is null because the field is static, and the value is null so that no
        // earlier instance remains.
        settings.set(null, null);
        media = folder.getRoot();
        Path from = new File("stubs/data/media").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists each directory before its files, so directories are created empty
            // first; the root is skipped because it already exists.
            for (Path p : (Iterable<Path>) files::iterator)
                if (!p.equals(from))
                    Files.copy(p, media.toPath().resolve(from.relativize(p).toString()));
        }
        // The property names the copied folder before the provider is registered and the service
        // is started.
        System.setProperty("musicbox.media.dir", media.getPath());
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        stack = OpenHomeStack.getInstance(RuntimeEnvironment.getApplication());
        stack.startProviderService();
        stack.acquire();
        stack.setSeenPlato(true);
        UpnpControlPoint controlPoint = stack.getControlPoint();
        String udn = OpenHomeService.getInstance().getDeviceUuid();
        // The search also requires a ContentDirectory proxy, since a server can be listed before
        // it has one.
        server = waitFor(() -> {
            for (UpnpControlPoint.ServerDevice s : controlPoint.getServers())
                if (s.getUdn().equals(udn) && s.getContentDirectoryProxy() != null)
                    return s;
            return null;
        });
        contentDirectory = server.getContentDirectoryProxy();
    }

    @After
    public void tearDown() {
        // Undoes setUp: the provider service is stopped, then the stack is released, then the
        // media property is cleared.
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
        // The callback finishes the browse and places the whole Browse result, with its counts, in
        // the one-slot queue.
        contentDirectory.startBrowse(id, flag, start, count, "", handle -> result.add(contentDirectory.finishBrowse(handle)));
        // A 30-second wait; null means no answer and fails the assertion.
        CpProxyUpnpOrgContentDirectory1.Browse browse = result.poll(30, TimeUnit.SECONDS);
        assertNotNull(browse);
        return browse;
    }

    private List<String> browse(String id) throws InterruptedException {
        // Asks for up to 100 children from index 0 and keeps only their dc:titles.
        return titles(browse(id, "BrowseDirectChildren", 0, 100).getResult());
    }

    private String search(String criteria) throws InterruptedException {
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        // Searches with no sort criteria, from index 0, for up to 100 results.
        contentDirectory.startSearch(criteria, "", 0, 100,
                handle -> result.add(contentDirectory.finishSearch(handle).getResult()));
        String didl = result.poll(30, TimeUnit.SECONDS);
        assertNotNull(didl);
        return didl;
    }

    @Test
    public void videosAndPicturesBrowseWithTheTitlesOfTheirFiles() throws Exception {
        assertEquals("[Holiday]", browse("Mo").toString());
        assertEquals("[Beach]", browse("Im").toString());
    }

    @Test
    public void artistsAndGenresListTheTagsOfTheMediaFiles() throws Exception {
        assertEquals("[Ada Quartet, Ben Lane]", browse("Mu/Ar").toString());
        // Genres are found by searching for the genre class rather than by browsing.
        assertEquals("[Jazz, Rock]", titles(search("(upnp:class = \"object.container.genre.musicGenre\")")).toString());
        // Both conditions must hold, so only the two albums tagged Rock match.
        assertEquals("[Live Set, Roadside]", titles(search(
                "(upnp:class = \"object.container.album.musicAlbum\" and upnp:genre = \"Rock\")")).toString());
    }

    @Test
    public void searchingTrackTitlesFindsTheMatchingTracks() throws Exception {
        // "contains" matches a substring, and "ven" is found only in Evening.
        assertEquals("[Evening]", titles(search(
                "(upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"ven\")")).toString());
    }

    @Test
    public void aBookmarkCreatedOnTheServerIsFoundAndRemovedAgain() throws Exception {
        BookmarkManager bookmarks = BookmarkManager.getInstance();
        // The bookmark points at object "Mo/1" on this server's UDN, with the value 95 and the
        // current date.
        GenericBookmark bookmark = new GenericBookmark(null, "Mo/1", 95, new Date(), "Holiday", server.getUdn());
        // The bookmark's XML is wrapped in a DIDL-Lite root and created in the "bookmark"
        // container.
        String created = contentDirectory.syncCreateObject("bookmark", "<DIDL-Lite>" + bookmarks.toXml(bookmark) + "</DIDL-Lite>").getResult();
        // as NowPlayingFragment reads the new id
        String tag = created.substring(0, created.indexOf(">"));
        // The id is whatever lies between the first and last double quote of the first tag, so a
        // first tag <item id="B1"> gives B1.
        String id = tag.substring(tag.indexOf("\"") + 1, tag.lastIndexOf("\""));
        String found = "(upnp:class = \"object.item.bookmarkItem\" and upnp:bookmarkedObjectID = \"Mo/1\""
                + " and upnp:deviceUDN = \"" + server.getUdn() + "\")";
        // The search matches on class, bookmarked object and device UDN, and the new id must be
        // among its results.
        assertTrue(search(found).contains(id));

        contentDirectory.syncDeleteResource(id);
        // After the delete, the same search must no longer return the id.
        assertFalse(search(found).contains(id));
    }

    @Test
    public void browsingPagesThroughAContainerAndReadsOneObject() throws Exception {
        // Start 1 and count 1 skip the first of the three albums and return only the second, Live
        // Set.
        CpProxyUpnpOrgContentDirectory1.Browse page = browse("Mu/Al", "BrowseDirectChildren", 1, 1);
        assertEquals("[Live Set]", titles(page.getResult()).toString());
        assertEquals(1, page.getNumberReturned());
        // TotalMatches counts the whole container, 3, while NumberReturned counts the page, 1.
        assertEquals(3, page.getTotalMatches());
        // BrowseMetadata on a track id returns that one object, whose title is Engine.
        assertEquals("[Engine]", titles(browse("Mu/Tr/4", "BrowseMetadata", 0, 1).getResult()).toString());
    }

    @Test
    public void aServerDeletesOnlyWhenRemoteDeletionIsOnAndThenWithoutAPinIfNoneIsSet() throws Exception {
        // Binding to FileManagerService is routed to a set-up instance of the service, so the
        // delete below can reach it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FileManagerService.class),
                Robolectric.setupService(FileManagerService.class).onBind(new Intent()));
        File engine = new File(media, "music/Rock/Ben Lane/Roadside/01 Engine.flac");
        // commit writes synchronously, so the preference is in place before the delete starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("remote_deletion", false).commit();
        // With remote deletion off, the request fails with code 501 and the file stays.
        assertEquals(Integer.valueOf(501), delete("Mu/Tr/4"));
        assertTrue(engine.exists());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("remote_deletion", true).commit();
        // With remote deletion on, the request succeeds and the file is gone from the copied
        // folder.
        assertEquals(Integer.valueOf(0), delete("Mu/Tr/4"));
        assertFalse(engine.exists());
    }

    /** Deletes as the app's screens do, off the main thread, and gives the failure code or 0. */
    private Integer delete(String request) throws Exception {
        BlockingQueue<Integer> code = new ArrayBlockingQueue<>(1);
        // The request runs on a new thread, and either callback puts its code into the one-slot
        // queue.
        new Thread(() -> contentDirectory.deleteResource(request, 0, new ResultCallback() {
            public void onSuccess() {
                code.add(0);
            }

            public void onFailure(int failure) {
                code.add(failure);
            }
        })).start();
        // poll returns null until a callback has answered, so waitFor waits for the code.
        return waitFor(code::poll);
    }

    /** The body of a GET, with the status it was sent with (200 whole, 206 a range). */
    private static byte[] fetch(String url, String range, int status) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The Range header is sent only when a range is given; otherwise the whole body is
        // requested.
        if (range != null)
            connection.setRequestProperty("Range", range);
        // The status must be exactly the one expected, 200 for a whole body or 206 for a range.
        assertEquals(status, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** A WAV file of the box's own, added as the media scanner adds it, with album art for its album (Blue Hours, id 1). */
    @Test
    @Config(shadows = {ShadowWavExtractor.class, ShadowWavRetriever.class})
    public void theBoxServesAWavTrackWholeAndByRangeAndItsAlbumArtFromTheUrlsOfItsItem() throws Exception {
        ShadowBuild.setBoard("PLATO");
        File wav = new File(media, "music/Jazz/Ada Quartet/Blue Hours/03 Noon.wav");
        // Each byte is i * 31 truncated to 8 bits, so neighbouring bytes differ: pcm[100] is 3100
        // - 3072 = 28 and pcm[101] is 3131 - 3072 = 59.
        byte[] pcm = new byte[48000];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (byte) (i * 31);
        AudioFileOutput out = AudioFileOutput.create(wav, "wav");
        // Sample rate 48000 and 1 channel, the values the item's resource is expected to report
        // below.
        out.writeHeader(48000, 1, 16, 0, "Noon", null, null, null, null, null, null, null, null, 499, null);
        out.writeAudio(pcm, 0, pcm.length);
        // The file is flushed and closed before its bytes are read and served.
        out.flush();
        out.close();
        File cover = new File(media, "cover.png");
        // The album art is a copy of the picture Beach.png placed at the root of the media folder.
        Files.copy(new File(media, "Pictures/Beach.png").toPath(), cover.toPath());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, wav.getPath());
        // The row carries only the file's path, and its new id names the track as "Mu/Tr/" plus
        // that id.
        Uri track = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        ContentValues art = new ContentValues();
        art.put("album_id", 1);
        art.put(MediaStore.MediaColumns.DATA, cover.getPath());
        // Art is inserted through the albumart content URI for the album id given above.
        resolver.insert(Uri.parse("content://media/external/audio/albumart"), art);

        // BrowseMetadata on the new track returns the track itself, whose resources and artworks
        // give the URLs fetched below.
        DidlObject item = DidlObject.parseDidl(browse("Mu/Tr/" + ContentUris.parseId(track), "BrowseMetadata", 0, 1).getResult()).get(0);
        String url = item.getResources().get(0).getUri();
        byte[] file = Files.readAllBytes(wav.toPath());
        // The whole file is served unchanged with status 200.
        assertArrayEquals(file, fetch(url, null, 200));
        // The range 100-199 is inclusive, so it is 100 bytes, matching copyOfRange(100, 200),
        // whose end is exclusive.
        assertArrayEquals(Arrays.copyOfRange(file, 100, 200), fetch(url, "bytes=100-199", 206));
        // the file's own format, read by the host's extractor
        assertEquals(48000, item.getResources().get(0).getSampleRate());
        assertEquals(1, item.getResources().get(0).getChannels());
        // The item's second artwork URL must serve the cover file's bytes.
        assertArrayEquals(Files.readAllBytes(cover.toPath()), fetch(item.getArtworks().get(1).getUri(), null, 200));
        // a local file by its path, as NetUtils.getUrl hands it out
        assertArrayEquals(Files.readAllBytes(cover.toPath()), fetch(NetUtils.getUrl(cover.getPath()), null, 200));
        // transcoded to big-endian PCM
        assertArrayEquals(new byte[]{pcm[101], pcm[100]}, fetch(item.getResources().get(2).getUri(), "bytes=100-101", 206));
        // no transcode to a codec the transcoder doesn't write
        String wavTranscode = item.getResources().get(2).getUri().replace(".lpcm", ".wav");
        // The URL differs from the served transcode only in its extension and must answer 404.
        assertEquals(404, ((HttpURLConnection) new URL(wavTranscode).openConnection()).getResponseCode());
    }
}
