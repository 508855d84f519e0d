/*
 * Exercises PlaylistManager against its playlists folder while the OpenHome stack is acquired.
 * Tracks are passed as one-item DIDL-Lite documents built by didl, and the tests insert them after
 * a given track id (0 for the front), remove, rename, fill to the maximum and delete, then check
 * the .hdr and .json files in the folder. Files are written some time after each change, so file
 * checks go through await, which polls every 10 ms for up to 30 seconds before asserting. A second
 * test writes a .json file by hand and checks that a new manager can rename it and clear it.
 */
package com.torlemex.musicbox.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.utils.StorageUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The item id is "t/" plus the title, and holdsCAndB looks for those ids in the saved file.
     */
    private static String didl(String title) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<item id=\"t/" + title + "\"><dc:title>" + title + "</dc:title><res>http://127.0.0.1/" + title
                + ".flac</res></item></DIDL-Lite>";
    }

    private static List<String> titles(PlaylistManager manager, int id) {
        List<String> titles = new ArrayList<>();
        for (PlayListChannel channel : manager.getTracks(id)) {
            titles.add(channel.getTitle());
        }
        return titles;
    }

    /**
     * The last value of done is what gets asserted, so a condition that turns true right at the
     * deadline still passes.
     */
    private static void await(Supplier<Boolean> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        boolean ok;
        while (!(ok = done.get()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(ok);
    }

    /**
     * A read that throws, for example before the file exists, counts as not yet and keeps await
     * polling.
     */
    private static boolean holdsCAndB(File json) {
        try {
            String text = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
            // The saved file must show both C and B, and must no longer hold A after its removal.
            return text.contains("t/C") && text.contains("t/B") && !text.contains("t/A");
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void playlistsAreKeptAsFilesAndReadBack() throws Exception {
        OpenHomeStack stack = OpenHomeStack.getInstance(MusicBoxApplication.getAppContext());
        stack.acquire();
        try {
            keptAsFiles();
        } finally {
            stack.release();
        }
    }

    private void keptAsFiles() throws Exception {
        File dir = StorageUtils.getDirectory(MusicBoxApplication.getAppContext(), "playlists");
        PlaylistManager manager = new PlaylistManager();
        // A name containing "../" is refused with -1 instead of creating a playlist.
        assertEquals(-1, manager.createPlaylist("../outside"));
        int id = manager.createPlaylist("Road Trip");
        // The second argument is the track to insert after, with 0 meaning the front: A gives [A],
        // B after A gives [A, B], and C at 0 gives [C, A, B].
        int a = manager.addTrack(id, 0, didl("A"));
        manager.addTrack(id, a, didl("B"));
        manager.addTrack(id, 0, didl("C"));
        assertEquals(Arrays.asList("C", "A", "B"), titles(manager, id));
        // Removal goes by track id, so removing a leaves [C, B].
        manager.removeTrack(id, a);
        assertEquals(Arrays.asList("C", "B"), titles(manager, id));
        await(() -> new File(dir, "Road Trip.hdr").isFile() && holdsCAndB(new File(dir, "Road Trip.json")));
        manager.renamePlaylist(id, "Drive");
        // The rename moves the files: Drive.json must appear and Road Trip.json must be gone.
        await(() -> new File(dir, "Drive.json").isFile() && !new File(dir, "Road Trip.json").exists());

        // the first manager may still write the same file once more in place (its saves are
        // coalesced), so a manager that read it half-written is replaced by a new one
        PlaylistManager reread = null;
        ArrayList<Integer> ids = new ArrayList<>();
        // The loop ends at the first new manager that reads any tracks. If none does within 30
        // seconds, the assertions below run on the last manager made.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            PlaylistManager fresh = reread = new PlaylistManager();
            await(() -> {
                ids.clear();
                fresh.getPlaylistIds(ids, null);
                return ids.size() == 1;
            });
            if (!fresh.getTracks(ids.get(0)).isEmpty()) break;
        }
        assertEquals("Drive", reread.getPlaylistName(ids.get(0)));
        assertEquals(Arrays.asList("C", "B"), titles(reread, ids.get(0)));

        // Starts from the current count, 2, and adds until getMaxTracks; every add must return a
        // positive track id.
        for (int i = titles(manager, id).size(); i < manager.getMaxTracks(); i++) {
            assertTrue(manager.addTrack(id, 0, didl("X" + i)) > 0);
        }
        // One track past the maximum is refused with -1.
        assertEquals(-1, manager.addTrack(id, 0, didl("one too many")));
        manager.deletePlaylist(id);
        // a save still pending when the playlist went must not bring its files back
        Thread.sleep(2500);
        await(() -> !new File(dir, "Drive.json").exists());
        // The header file must be gone as well as the track file.
        assertFalse(new File(dir, "Drive.hdr").exists());
    }

    @Test
    public void storedPlaylistIsRenamedAndClearedBeforeItsTracksWereRead() throws Exception {
        OpenHomeStack stack = OpenHomeStack.getInstance(MusicBoxApplication.getAppContext());
        stack.acquire();
        try {
            File dir = StorageUtils.getDirectory(MusicBoxApplication.getAppContext(), "playlists");
            // The hand-written file holds one entry whose DIDL, escaped into a JSON string by
            // Gson, describes track A; no .hdr file is written.
            String json = "{\"a\":{},\"b\":[{\"a\":1,\"b\":" + new Gson().toJson(didl("A")) + "}]}";
            Files.write(new File(dir, "Mix.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
            ArrayList<Integer> ids = new ArrayList<>();
            PlaylistManager manager = new PlaylistManager();
            // The new manager lists the playlist some time after being created, so the single id
            // is waited for.
            await(() -> {
                ids.clear();
                manager.getPlaylistIds(ids, null);
                return ids.size() == 1;
            });
            // The rename comes before any tracks are asked for, and track A must still be there
            // afterwards.
            manager.renamePlaylist(ids.get(0), "Mix 2");
            assertEquals(Arrays.asList("A"), titles(manager, ids.get(0)));

            // A second manager reads the same folder, now holding the renamed playlist, and is
            // cleared right after listing.
            PlaylistManager restarted = new PlaylistManager();
            await(() -> {
                ids.clear();
                restarted.getPlaylistIds(ids, null);
                return ids.size() == 1;
            });
            restarted.clearPlaylist(ids.get(0));
            assertTrue(restarted.getTracks(ids.get(0)).isEmpty());
        } finally {
            stack.release();
        }
    }
}
