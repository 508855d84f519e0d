package com.torlemex.musicbox.NowPlaying;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.MediaView.MediaAlbumDetailFragmentTest;
import com.torlemex.musicbox.MediaView.MediaGridFragment;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.MediaView.MediaViewFragment;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import java.util.ArrayList;

import webstubs.WebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgPlaylist1;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The now-playing tab while the stand-in player plays an album of the app's own server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class NowPlayingFragmentTest {
    private MainActivity activity;
    private NowPlayingFragment nowPlaying;

    @Before
    public void playAnAlbum() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;//DEBUGLOG
        WebServices.start();
        PlayerDevice player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        activity = MediaGridFragmentTest.startApp();
        MediaGridFragmentTest.usePlayer(activity, player);
        MediaAlbumDetailFragmentTest.openFirstAlbum(activity, new ArrayList<>())
                .getView().findViewById(R.id.mediaView_playAll).performClick();
        nowPlaying = waitFor(() -> (NowPlayingFragment) activity.getTabAdapter().getTabFragment(2));
        TextView title = nowPlaying.getView().findViewById(R.id.now_playing_track_txt);
        waitFor(() -> "Morning".equals(title.getText().toString()));
    }

    @After
    public void stop() {
        PlayerDevice.stop();
    }

    private String text(int id) {
        return ((TextView) nowPlaying.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTrackItsFormatAndThePlayer() {
        assertEquals("Ada Quartet", text(R.id.now_playing_artist_txt));
        assertEquals("Blue Hours", text(R.id.now_playing_album_txt));
        Spinner renderers = nowPlaying.getView().findViewById(R.id.now_playing_renderer_spinner);
        assertEquals("MusicBox player (Local)", ((DeviceInfo) renderers.getSelectedItem()).location);
    }

    private void choose(int id) throws Exception {
        nowPlaying.getView().findViewById(R.id.now_playing_track_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTrackMenuShowsFormatInfoTrackInfoLyricsAndShares() throws Exception {
        choose(R.id.nowplaying_showMetadata);
        NowPlayingInfoDialog info = waitFor(() -> (NowPlayingInfoDialog) activity.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof NowPlayingInfoDialog).findFirst().orElse(null));
        assertEquals("Morning", ((TextView) info.getDialog().findViewById(R.id.npDlg_txtv_track)).getText().toString());
        info.dismiss();

        choose(R.id.nowplaying_showInfo);
        MessageDialog wiki = waitFor(() -> (MessageDialog) nowPlaying.getFragmentManager().findFragmentByTag("wikiDialog"));
        assertEquals(activity.getString(R.string.TrackInfoDlg_NoInfo, "Morning", "Ada Quartet"), wiki.getArguments().getString("dlgMessage"));

        choose(R.id.nowplaying_showLyrics);
        assertEquals("Lyrics finder: plugin not installed", ShadowToast.getTextOfLatestToast());

        choose(R.id.nowplaying_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void stoppingAVideoLeavesABookmarkAtItsPosition() throws Exception {
        MediaViewFragment library = (MediaViewFragment) activity.getTabAdapter().getTabFragment(0);
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        ((Spinner) library.getView().findViewById(R.id.media_view_type)).setSelection(4);
        AbsListView videos = waitFor(() -> {
            AbsListView grid = MediaGridFragmentTest.child(activity, MediaGridFragment.class).getView().findViewById(R.id.gridView1);
            return grid.getAdapter() != null && grid.getAdapter().getCount() == 1 && grid.getAdapter().getItem(0) instanceof VideoItem ? grid : null;
        });
        String video = ((VideoItem) videos.getAdapter().getItem(0)).getItemId();
        videos.performItemClick(null, 0, 0);
        waitFor(() -> {
            NowPlayingFragment shown = (NowPlayingFragment) activity.getTabAdapter().getTabFragment(2);
            return shown != null && shown.getView() != null
                    && "Holiday".equals(((TextView) shown.getView().findViewById(R.id.now_playing_track_txt)).getText().toString());
        });

        System.out.println("DEBUGX multi=" + activity.getUpnpMediaManager().hasMultipleRenderers() + " av=" + activity.getUpnpMediaManager().getPlayerRenderer().getAVTransportProxy());
        CpDevice device = activity.getUpnpMediaManager().getPlayerRenderer().getDevice();
        new CpProxyAvOpenhomeOrgPlaylist1(device).syncSeekSecondAbsolute(30);
        new CpProxyAvOpenhomeOrgPlaylist1(device).syncStop();
        CpProxyUpnpOrgAVTransport1 transport = new CpProxyUpnpOrgAVTransport1(device);
        transport.syncSetAVTransportURI(0, "http://127.0.0.1/Holiday.mp4", "");
        transport.syncPlay(0, "1");
        transport.syncStop(0);

        String server = OpenHomeService.getInstance().getDeviceUuid();
        Bookmark bookmark = waitFor(() -> BookmarkManager.getInstance().findBookmark(server, video));
        assertEquals(30, bookmark.getPosition());
    }
}
