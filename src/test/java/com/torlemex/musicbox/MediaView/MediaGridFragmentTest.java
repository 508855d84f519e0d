/*
 * Exercises the library tab of the running app against its own media server, built from a fresh
 * copy of a media folder for each test. start resets the settings singleton, copies the files,
 * binds FileManagerService and starts a PlayerDevice before the app; stop clears the property and
 * stops the player. The static helpers startApp, usePlayer, queue, child and names are shared with
 * the other library tests; the private ones tap an item's more button and pick a menu entry. Each
 * test waits for the album grid to load its three albums, then acts and checks the grid, the
 * player's queue, the files or the content provider.
 */
package com.torlemex.musicbox.MediaView;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.view.View;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaQuery.QueryCallback;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.playlist.PlaylistSelectDialog;
import com.torlemex.musicbox.playlist.PlaylistUtils;
import com.torlemex.musicbox.proxies.PlaylistProxy2;
import com.torlemex.musicbox.settings.InsertPinCodeDialog;
import com.torlemex.musicbox.settings.SettingsManager2;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The library tab of the app, browsing the app's own media server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class MediaGridFragmentTest {
    /**
     * Set in start from startApp and read by every test.
     */
    private MainActivity activity;
    /**
     * Started in start before the app and stopped in stop; usePlayer finds it by its UDN.
     */
    private PlayerDevice player;

    /** The app started behind an accepted EULA, its own server serving the stand-in's media files. */
    public static MainActivity startApp() {
        // commit writes both flags before the activity is built, so its setup reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("MasterConfig_eula_status", true).putBoolean("SeenPlato", true).commit();
        // The provider is registered under the authority media before the activity starts, so
        // queries made during setup can reach it.
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        // setup takes the activity through create, start and resume, so its views exist when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A copy of the media files, as deleting removes them. */
    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        // the settings singleton keeps the context of the test that made it
        java.lang.reflect.Field settings = SettingsManager2.class.getDeclaredField("instance");
        settings.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new instance with
        // this test's context.
        settings.set(null, null);
        Path from = new File("stubs/data/media").toPath();
        // The walk stream holds directories open, so the try block closes it.
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so each directory is copied first
            // as an empty directory and the files copied after it find their parent in place; the
            // root is skipped because the temporary folder already exists.
            for (Path p : (Iterable<Path>) files::iterator)
                if (!p.equals(from))
                    Files.copy(p, media.getRoot().toPath().resolve(from.relativize(p).toString()));
        }
        // Set only after the copy is complete and before the app starts.
        System.setProperty("musicbox.media.dir", media.getRoot().getPath());
        // bindService for FileManagerService then hands back the binder of a service created here,
        // because Robolectric does not start services on its own.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FileManagerService.class),
                Robolectric.setupService(FileManagerService.class).onBind(new Intent()));
        player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        activity = startApp();
    }

    @After
    public void stop() {
        System.clearProperty("musicbox.media.dir");
        // Stopping the player lets the next test start a new one.
        PlayerDevice.stop();
    }

    /** Makes the stand-in player the app's player and gives its play queue. */
    public static PlaylistProxy2 usePlayer(MainActivity activity, PlayerDevice player) throws Exception {
        UpnpControlPoint controlPoint = activity.getUpnpMediaManager();
        // Waits until the control point has found a renderer with the player's UDN.
        UpnpControlPoint.RendererDevice renderer = waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        // Selects that renderer as the app's player by its UDN.
        controlPoint.setPlayer(player.getUdn(), "");
        // The proxy is returned only once the control point reports a player renderer, so callers
        // get the queue the app is really using.
        return waitFor(() -> controlPoint.getPlayerRenderer() != null ? renderer.getPlaylistProxy() : null);
    }

    /** The titles in the player's queue once it holds size tracks. */
    public static String queue(PlaylistProxy2 playlist, int size) throws Exception {
        // Waiting on the exact size avoids reading a queue that is still being filled; the ids are
        // fetched again, so the returned list is the one that matched.
        ArrayList<Integer> ids = waitFor(() -> playlist.getTrackIds(true).size() == size ? playlist.getTrackIds(true) : null);
        List<String> titles = new ArrayList<>();
        // Track info comes back as XML and is parsed into PlayListChannel entries, whose titles
        // are kept in queue order.
        for (PlayListChannel channel : PlaylistUtils.xmlToTrackList(playlist.getTrackInfo(ids)))
            titles.add(channel.getTitle());
        // List.toString gives the bracketed, comma-separated form the tests compare against, such
        // as [Morning, Evening].
        return titles.toString();
    }

    /** Taps the more button of the grid's item at position and gives the menu once it shows. */
    private PopupMenu itemMenu(MediaGridFragment grid, int position) throws Exception {
        AbsListView view = grid.getView().findViewById(R.id.gridView1);
        // A new row is built for the position with no recycled view, and its more button is
        // clicked; this row is not the one shown in the grid.
        grid.adapter.getView(position, null, view).findViewById(R.id.gridview_media_more).performClick();
        // Returns the latest popup Robolectric has recorded, once there is one.
        return waitFor(ShadowPopupMenu::getLatestPopupMenu);
    }

    private static void choose(PopupMenu menu, int id) {
        // The menu's click listener is called directly, because a popup cannot be tapped here.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        // Idling the main looper runs whatever the listener posted, such as showing a dialog,
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaViewFragment library() {
        // Tab 0 is the library tab that all these tests use.
        return (MediaViewFragment) activity.getTabAdapter().getTabFragment(0);
    }

    /** The library tab's current page once it is of the given type. */
    public static <T extends Fragment> T child(MainActivity activity, Class<T> type) throws Exception {
        return waitFor(() -> {
            // The current page is read again on each check, so a page replaced by navigation is
            // picked up.
            Fragment page = ((MediaViewFragment) activity.getTabAdapter().getTabFragment(0)).getChildFragment();
            // Any other page type gives null, which keeps the wait going.
            return type.isInstance(page) ? type.cast(page) : null;
        });
    }

    private <T extends Fragment> T child(Class<T> type) throws Exception {
        return child(activity, type);
    }

    /**
     * Collects getParentId of each item in list order; the tests compare these lists with album,
     * artist or track titles.
     */
    public static List<String> names(List<? extends MediaItem> items) {
        List<String> names = new ArrayList<>();
        for (MediaItem item : items)
            names.add(item.getParentId());
        return names;
    }

    @Test
    public void albumGridListsTheAlbumsOfTheMediaFilesAndTogglesToAList() throws Exception {
        MediaGridFragment grid = child(MediaGridFragment.class);
        // The copied media files hold three albums, so three items mark a full load.
        waitFor(() -> grid.items.size() == 3);
        assertEquals("[Blue Hours, Live Set, Roadside]", names(grid.items).toString());

        // The list-type button belongs to the library tab, but it switches the grid fragment's own
        // view.
        library().getView().findViewById(R.id.media_view_list_type).performClick();
        AbsListView list = grid.getView().findViewById(R.id.listView1);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list shows the same three items as the grid.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void theItemMenuOffersPlayAndDeleteAndPlayQueuesTheAlbum() throws Exception {
        // The player is chosen before any play action, so the album goes to its queue.
        PlaylistProxy2 playlist = usePlayer(activity, player);
        MediaGridFragment grid = child(MediaGridFragment.class);
        waitFor(() -> grid.items.size() == 3);
        PopupMenu menu = itemMenu(grid, 0);
        assertTrue(menu.getMenu().findItem(R.id.mediaitem_delete).isVisible());
        // findItem returns null, so the download entry is missing from this menu altogether rather
        // than hidden.
        assertNull(menu.getMenu().findItem(R.id.mediaitem_download));

        choose(menu, R.id.mediaitem_playMenu);
        // The play entry opens a MediaSelectDialogFragment under the tag dialog in the grid's
        // parent fragment manager.
        MediaSelectDialogFragment options = waitFor(() -> (MediaSelectDialogFragment) grid.getParentFragmentManager().findFragmentByTag("dialog"));
        options.getDialog().findViewById(R.id.MediaSelectDialog_PlayNow).performClick();
        // Album 0 has two tracks, and both must be queued in track order.
        assertEquals("[Morning, Evening]", queue(playlist, 2));
    }

    @Test
    public void deletingAnAlbumRemovesItFromTheGridAndTheServer() throws Exception {
        MediaGridFragment grid = child(MediaGridFragment.class);
        waitFor(() -> grid.items.size() == 3);
        // Position 2 is the third album, Roadside, whose track file is checked below.
        choose(itemMenu(grid, 2), R.id.mediaitem_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> grid.items.size() == 2);
        // The two remaining albums keep their order.
        assertEquals("[Blue Hours, Live Set]", names(grid.items).toString());
        // The deleted album's track file is gone from the copied folder, so the delete reaches the
        // files and not just the grid.
        assertFalse(new File(media.getRoot(), "music/Rock/Ben Lane/Roadside/01 Engine.flac").exists());
        // The MediaStore albums URI uses the media authority that startApp registered
        // MediaFolderProvider under; the try block closes the cursor.
        try (Cursor albums = activity.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(2, albums.getCount());
        }
    }

    @Test
    public void withAPinSetADeleteAsksForItAndAWrongOneLeavesTheAlbum() throws Exception {
        // A PIN of 4321 is set before the delete starts.
        SettingsManager2.getInstance().changePincode("", "4321");
        MediaGridFragment grid = child(MediaGridFragment.class);
        waitFor(() -> grid.items.size() == 3);
        choose(itemMenu(grid, 2), R.id.mediaitem_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation, the delete waits for a PIN, which is asked for through an
        // InsertPinCodeDialog.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof InsertPinCodeDialog));
        // 0000 does not match 4321, so the delete must fail.
        activity.onPinCodeEntered("0000");

        // The failure is reported as a toast with the delete_failed_pincode text.
        waitFor(() -> activity.getString(R.string.delete_failed_pincode).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, grid.items.size());
        // After a wrong PIN, neither the grid nor the file has changed.
        assertTrue(new File(media.getRoot(), "music/Rock/Ben Lane/Roadside/01 Engine.flac").exists());
    }

    @Test
    public void aVideoWithABookmarkOnTheServerIsQueuedToResumeFromIt() throws Exception {
        PlaylistProxy2 playlist = usePlayer(activity, player);
        // The bookmark is tied to the UDN of the server the app has selected.
        UpnpControlPoint.ServerDevice server = activity.getUpnpMediaManager().getSelectedServer();
        Bookmark stopped = new Bookmark();
        stopped.setTitle("Holiday");
        stopped.setObjectId("Mo/1");
        stopped.setDeviceUdn(server.getUdn());
        stopped.setCreationDate(new Date());
        // 95 is the position that must show up in the queued track's metadata at the end.
        stopped.setPosition(95);
        // as the now-playing page leaves it when a video stops
        server.getContentDirectoryProxy().syncCreateObject("bookmark", "<DIDL-Lite>" + BookmarkManager.getInstance().toXml(stopped) + "</DIDL-Lite>");

        ((Spinner) library().getView().findViewById(R.id.media_view_type)).setSelection(4);
        // The page stays a MediaGridFragment across the spinner change, so the wait looks for a
        // grid whose single item is a VideoItem.
        MediaGridFragment videos = waitFor(() -> {
            MediaGridFragment grid = child(MediaGridFragment.class);
            return grid.items != null && grid.items.size() == 1 && grid.items.get(0) instanceof VideoItem ? grid : null;
        });
        ((AbsListView) videos.getView().findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
        // Opening a video that has a bookmark first brings up a dialog.
        AlertDialog resume = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        // The test presses the negative button and still expects the bookmark in the queued
        // metadata below.
        resume.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        ArrayList<Integer> ids = waitFor(() -> playlist.getTrackIds(true).size() == 1 ? playlist.getTrackIds(true) : null);
        // Only one track is queued, so its entry is the first of the parsed list.
        PlayListChannel queued = PlaylistUtils.xmlToTrackList(playlist.getTrackInfo(ids)).get(0);
        assertEquals("Holiday", queued.getTitle());
        // the player is handed the bookmark to resume from
        assertTrue(queued.getMetadata().contains("<upnp:bookmarkedObjectID>Mo/1</upnp:bookmarkedObjectID>"));
        // The position 95 set above must arrive unchanged.
        assertTrue(queued.getMetadata().contains("<relativeTimePosition>95</relativeTimePosition>"));
    }

    @Test
    public void addToPlaylistAppendsTheAlbumToAStoredPlaylist() throws Exception {
        MediaGridFragment grid = child(MediaGridFragment.class);
        waitFor(() -> grid.items.size() == 3);
        // Capacity one is enough for the single result; onError also adds an entry, so the wait
        // below ends on failure too, and the test then fails later.
        BlockingQueue<String> created = new ArrayBlockingQueue<>(1);
        grid.search.createPlaylist("Evenings", new QueryCallback() {
            public void onResult(String playlistId) { created.add(playlistId); }
            public void onError(int code, String message) { created.add("error " + message); }
        });
        // poll returns null while the queue is empty, so the wait ends with the new playlist's id.
        String playlist = waitFor(created::poll);

        choose(itemMenu(grid, 0), R.id.mediaitem_addToPlaylist);
        PlaylistSelectDialog select = waitFor(() -> (PlaylistSelectDialog) grid.getParentFragmentManager().findFragmentByTag("playlistSelectDialog"));
        ListView playlists = select.getDialog().findViewById(R.id.playlistSelect_playlistListview);
        // The playlist made above is the only one stored, so it sits at position 0.
        waitFor(() -> playlists.getAdapter().getCount() == 1);
        playlists.performItemClick(null, 0, 0);
        // Success is reported by a toast with the playlistMgr_success text.
        waitFor(() -> activity.getString(R.string.playlistMgr_success).equals(ShadowToast.getTextOfLatestToast()));

        ArrayList<MediaItem> tracks = new ArrayList<>();
        // A separate query handler fills tracks with the playlist's contents.
        MediaQueryAsyncHandler browse = new MediaQueryAsyncHandler(activity, tracks, "");
        BlockingQueue<Long> done = new ArrayBlockingQueue<>(1);
        // The listener adds the next value when the browse finishes, which ends the wait below.
        browse.setStatusListener((handler, params, next) -> done.add(next));
        MediaQueryAsyncHandler.QueryParams params = browse.new QueryParams(0, 0, 0);
        // The playlist id is the search term for browseSimilar.
        params.setSearchTerm(playlist);
        browse.browseSimilar(params);
        waitFor(done::poll);
        // Album 0's two tracks must now be in the playlist in track order.
        assertEquals("[Morning, Evening]", names(tracks).toString());
    }
}
