/*
 * End-to-end bookmark test on a renderer that the app can only drive through AVTransport. The test
 * starts a player device, removes its Product provider, starts the app and picks that renderer,
 * then plays the library's single video. It forwards the video to 15 s and pauses, then browses
 * the server for a bookmark on that video. Finally it plays the video again and expects it to
 * start at 15 s. The test keeps its own AVTransport proxy on the renderer device and polls it for
 * transport state and position. That proxy is disposed in finally, and the player device is
 * stopped after each test.
 */
package com.torlemex.musicbox.NowPlaying;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaView.MediaGridFragment;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.MediaViewFragment;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.solnonix.net.device.DvDevice;

/** Bookmark on stop: a video stopped part-way on a plain UPnP renderer resumes from where it stopped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class NowPlayingBookmarkTest {

    /**
     * Stops the player device so that each test starts with a fresh one.
     */
    @After
    public void stop() {
        PlayerDevice.stop();
    }

    /** Taps the library's only video, answering a resume dialog, if one shows, with the button given. */
    private static void playTheVideo(MainActivity activity, Integer resumeButton) throws Exception {
        // Tab 0 of the activity's tab adapter is the library's MediaViewFragment.
        MediaViewFragment library = (MediaViewFragment) activity.getTabAdapter().getTabFragment(0);
        ((Spinner) library.getView().findViewById(R.id.media_view_type)).setSelection(4);
        // The lambda returns null until the grid has an adapter holding exactly one item and that
        // item is a VideoItem, so the spinner change at position 4 has taken effect before the
        // tap.
        AbsListView videos = waitFor(() -> {
            AbsListView grid = MediaGridFragmentTest.child(activity, MediaGridFragment.class).getView().findViewById(R.id.gridView1);
            return grid.getAdapter() != null && grid.getCount() == 1 && grid.getAdapter().getItem(0) instanceof VideoItem ? grid : null;
        });
        // ShadowDialog is cleared before the tap, so that getLatestDialog can only return a dialog
        // opened by this tap and not one left from an earlier step.
        ShadowDialog.reset();
        // Clicking position 0 with a null view and id 0 fires the grid's item click listener for
        // its only video.
        videos.performItemClick(null, 0, 0);
        // A null button means no dialog is expected, as on the first play. Otherwise the test
        // waits for the dialog and clicks the given button.
        if (resumeButton != null)
            waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog()).getButton(resumeButton).performClick();
    }

    @Test
    public void aVideoStoppedPartWayLeavesABookmarkOnTheServerThatResumesIt() throws Exception {
        PlayerDevice player = PlayerDevice.start("Acme", "Screen", "Living room screen");
        // a plain UPnP renderer: no OpenHome Product, so the app drives it through AVTransport
        for (DvDevice device : DvDevice.enabledDevices())
            if (device.getUdn().equals(player.getUdn()))
                device.findProvider("av.solnonix.org", "Product").dispose();
        MainActivity activity = MediaGridFragmentTest.startApp();
        UpnpControlPoint controlPoint = activity.getUpnpMediaManager();
        waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        controlPoint.setPlayer(player.getUdn(), "");
        // Waits until the chosen renderer is the app's player and the app holds an AVTransport
        // proxy for it, so that the app drives the renderer through that service.
        waitFor(() -> controlPoint.getPlayerRenderer() != null && controlPoint.getPlayerRenderer().getAVTransportProxy() != null);
        // This proxy is separate from the app's proxy and is used only to read transport state and
        // position on instance 0.
        CpProxyUpnpOrgAVTransport1 check = new CpProxyUpnpOrgAVTransport1(controlPoint.getPlayerRenderer().getDevice());
        try {
            playTheVideo(activity, null);
            // Tab 2 holds the NowPlayingFragment once playback has been handed to the player.
            NowPlayingFragment nowPlaying = waitFor(() -> (NowPlayingFragment) activity.getTabAdapter().getTabFragment(2));
            TextView title = nowPlaying.getView().findViewById(R.id.now_playing_track_txt);
            // Both conditions must hold at once: the screen shows the video's title, and the
            // renderer itself reports PLAYING.
            waitFor(() -> "Holiday".equals(title.getText().toString())
                    && "PLAYING".equals(check.syncGetTransportInfo(0).getCurrentTransportState()));

            // forward 15 s on the transport bar, shown by a tap on the picture, then stop part-way
            nowPlaying.getView().findViewById(R.id.now_playing_album_art).performClick();
            nowPlaying.getView().findViewById(R.id.ffwd).performClick();
            // One forward tap from the start is expected to put the renderer's relative time at
            // 0:00:15.
            waitFor(() -> "0:00:15".equals(check.syncGetPositionInfo(0).getRelTime()));
            // After the pause the renderer should report PAUSED_PLAYBACK, and the bookmark is then
            // looked up from that stopped point.
            nowPlaying.getView().findViewById(R.id.pause).performClick();
            waitFor(() -> "PAUSED_PLAYBACK".equals(check.syncGetTransportInfo(0).getCurrentTransportState()));

            // the server holds the bookmark, as the app's bookmark browse finds it
            String video = ((MediaItem) ((AbsListView) MediaGridFragmentTest.child(activity, MediaGridFragment.class)
                    .getView().findViewById(R.id.gridView1)).getAdapter().getItem(0)).getItemId();
            // Each attempt runs a new bookmark browse whose search term is the video's item id and
            // the server UDN joined by '#'. An empty result makes the lambda return null, so
            // waitFor retries until the server holds a bookmark.
            Bookmark bookmark = waitFor(() -> {
                BlockingQueue<Collection<Bookmark>> found = new ArrayBlockingQueue<>(1);
                MediaQueryAsyncHandler browse = new MediaQueryAsyncHandler(activity, controlPoint);
                // A null bookmark collection is turned into an empty list, so the queue always
                // receives an entry and found.poll has something to return.
                browse.setBookmarkListener((q, params, bookmarks) -> found.add(bookmarks == null ? new ArrayList<>() : bookmarks));
                // QueryParams is an inner class, so it is created through the handler instance.
                MediaQueryAsyncHandler.QueryParams params = browse.new QueryParams(0, 0, 0);
                params.setSearchTerm(video + "#" + controlPoint.getServerUdn());
                browse.browseBookmarks(params);
                // Blocks, through waitFor, until the listener has queued this browse's answer.
                Collection<Bookmark> bookmarks = waitFor(found::poll);
                return bookmarks.isEmpty() ? null : bookmarks.iterator().next();
            });
            // The position is in seconds: 15 matches the renderer's 0:00:15.
            assertEquals(15, bookmark.getPosition());

            // queued again from the library, it resumes there
            playTheVideo(activity, DialogInterface.BUTTON_NEGATIVE);
            // With the dialog's negative button chosen, playback must be PLAYING at 0:00:15 rather
            // than at the start.
            waitFor(() -> "PLAYING".equals(check.syncGetTransportInfo(0).getCurrentTransportState())
                    && "0:00:15".equals(check.syncGetPositionInfo(0).getRelTime()));
        } finally {
            // Disposes the test's own proxy even when a wait or an assertion fails.
            check.dispose();
        }
    }
}
