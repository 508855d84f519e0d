/*
 * Drives the library's playlists page inside a started MainActivity. playlists sets the library
 * tab's view-type spinner to position 2 and waits until the page's list begins with Recent and
 * Random. answer opens a row's overflow menu, picks an entry and types into the dialog that entry
 * opens. The first test creates, renames and sizes playlists and checks the saved file and the
 * sizes kept by OpenHomeService. The second copies the media files into a temporary folder dated a
 * day back, makes one track newer, and points the app at that folder through a system property
 * before startup; tests run in name order.
 */
package com.torlemex.musicbox.playlist;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.MediaView.MediaViewFragment;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.proxies.PlaylistManagerProxy;
import com.torlemex.musicbox.start.ShadowAudioParameters;
import com.torlemex.musicbox.utils.StorageUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The playlists page of the library: a playlist made, renamed from its menu, the sizes of Recent and Random set from theirs, and Recent listing the newest track first. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaylistManagerFragmentTest {
    private static String names(ListView list) {
        List<String> names = new ArrayList<>();
        // The adapter is checked in the loop condition, so a list that has no adapter yet gives
        // "[]" instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add(((PlaylistManagerProxy.PlaylistEntry) list.getAdapter().getItem(i)).getName());
        return names.toString();
    }

    /** Chooses the entry of the menu of the playlist at position and answers the dialog it opens with the text. */
    private static void answer(ListView list, int position, int entry, String text) throws Exception {
        // Builds the row's view without a recycled one and clicks its more button, which opens the
        // popup that ShadowPopupMenu then reports as the latest.
        list.getAdapter().getView(position, null, list).findViewById(R.id.playlistManager_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(entry).isVisible());
        // Playlist rows hide the show-artist entry while offering the requested one.
        assertFalse(menu.getMenu().findItem(R.id.mediaitem_showArtist).isVisible());
        // The click listener is called through the shadow with the chosen item, as a tap on that
        // entry would call it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(entry));
        // The menu entry opens its dialog later, so the latest dialog is waited for rather than
        // read at once.
        AlertDialog dialog = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted before the caller checks
        // its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The playlists page of the library tab once it lists Recent and Random. */
    private static PlaylistManagerFragment playlists(MainActivity activity) throws Exception {
        MediaViewFragment library = (MediaViewFragment) activity.getTabAdapter().getTabFragment(0);
        ((Spinner) library.getView().findViewById(R.id.media_view_type)).setSelection(2);
        PlaylistManagerFragment playlists = MediaGridFragmentTest.child(activity, PlaylistManagerFragment.class);
        ListView list = playlists.getView().findViewById(R.id.playlistManager_list);
        // Only a prefix is required, because user playlists may follow the two built-in rows.
        waitFor(() -> names(list).startsWith("[" + activity.getString(R.string.playlistMgr_recent) + ", "
                + activity.getString(R.string.mediaSelectDialog_randomPlaylist)));
        return playlists;
    }

    @Test
    public void aPlaylistIsMadeAndRenamedAndTheBuiltInSizesSet() throws Exception {
        MainActivity activity = MediaGridFragmentTest.startApp();
        PlaylistManagerFragment playlists = playlists(activity);
        ListView list = playlists.getView().findViewById(R.id.playlistManager_list);
        String recent = activity.getString(R.string.playlistMgr_recent);
        String random = activity.getString(R.string.mediaSelectDialog_randomPlaylist);
        // The exact match requires that no playlist is left over from an earlier test.
        waitFor(() -> names(list).equals("[" + recent + ", " + random + "]"));

        // The input callback is called directly with the "newDialog" tag, so the new playlist is
        // made without opening a dialog.
        playlists.onInputEntered("Road Trip", "newDialog");
        waitFor(() -> names(list).equals("[" + recent + ", " + random + ", Road Trip]"));
        // Position 2 is the new playlist, after Recent at 0 and Random at 1.
        answer(list, 2, R.id.mediaitem_rename, "Drive");
        waitFor(() -> names(list).equals("[" + recent + ", " + random + ", Drive]"));
        // the box keeps it in its playlists folder
        File folder = StorageUtils.getDirectory(MusicBoxApplication.getAppContext(), "playlists");
        // The list can change before the file is written, so the file's presence under its new
        // name is waited for.
        waitFor(() -> new File(folder, "Drive.json").isFile());

        // Recent is given 300 and reads back as 250 below, while the 40 given to Random is kept as
        // entered.
        answer(list, 0, R.id.mediaitem_settings, "300");
        answer(list, 1, R.id.mediaitem_settings, "40");
        assertEquals(250, OpenHomeService.getInstance().getPlaylistRecentNo());
        assertEquals(40, OpenHomeService.getInstance().getRandomPlaylistSize());
    }

    /** A copy of the media files, whose times the test sets. */
    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    @After
    public void mediaFromTheStubsAgain() {
        // The property is cleared after each test so that later tests read the default media
        // folder.
        System.clearProperty("musicbox.media.dir");
    }

    @Test
    public void recentListsTheNewestTrackFirst() throws Exception {
        // A relative path, resolved from the working directory of the test run.
        Path from = new File("stubs/data/media").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists each directory before its contents, so copying a directory makes it
            // empty ahead of its files; the walk's root is skipped because the temporary root
            // already exists.
            for (Path p : (Iterable<Path>) files::iterator)
                if (!p.equals(from))
                    Files.copy(p, media.getRoot().toPath().resolve(from.relativize(p).toString())).toFile()
                            .setLastModified(System.currentTimeMillis() - 86400000L);
        }
        // This one track gets the current time, which makes it the newest of the copied files.
        new File(media.getRoot(), "music/Jazz/Ada Quartet/Blue Hours/02 Evening.mp3").setLastModified(System.currentTimeMillis());
        // The property is set before startApp, so the app starts with the temporary folder.
        System.setProperty("musicbox.media.dir", media.getRoot().getPath());
        MainActivity activity = MediaGridFragmentTest.startApp();
        ListView list = playlists(activity).getView().findViewById(R.id.playlistManager_list);

        // Row 0 is Recent, and clicking it opens a PlaylistDetailsFragment for its tracks.
        list.performItemClick(null, 0, 0);
        PlaylistDetailsFragment recent = MediaGridFragmentTest.child(activity, PlaylistDetailsFragment.class);
        ListView tracks = recent.getView().findViewById(R.id.trackList);
        List<String> titles = waitFor(() -> {
            List<String> shown = new ArrayList<>();
            for (int i = 0; tracks.getAdapter() != null && i < tracks.getAdapter().getCount(); i++)
                shown.add(((PlayListChannel) tracks.getAdapter().getItem(i)).getTitle());
            // Returning null until exactly four titles are shown makes waitFor wait for the full
            // list.
            return shown.size() == 4 ? shown : null;
        });
        // The newest track is expected at the top, because its file was the only one given the
        // current time.
        assertEquals("Evening", titles.get(0));
    }
}
