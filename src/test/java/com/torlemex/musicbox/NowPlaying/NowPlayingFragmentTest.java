package com.torlemex.musicbox.NowPlaying;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaController.PlayerControls;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.MediaView.MediaAlbumDetailFragmentTest;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DidlObject;
import com.torlemex.musicbox.mediaFormats.AudioFileOutput;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import webstubs.WebServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgPlaylist1;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgTime1;
import org.robolectric.shadows.ShadowToast;

/** The now-playing tab while the stand-in player plays an album of the app's own server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class NowPlayingFragmentTest {
    /**
     * Gives the WAV test a directory that is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private NowPlayingFragment nowPlaying;

    @Before
    public void playAnAlbum() throws Exception {
        WebServices.start();
        PlayerDevice player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        activity = MediaGridFragmentTest.startApp();
        MediaGridFragmentTest.usePlayer(activity, player);
        // Opens the first album with an empty list passed through, then taps play-all so that the
        // album is queued and played.
        MediaAlbumDetailFragmentTest.openFirstAlbum(activity, new ArrayList<>())
                .getView().findViewById(R.id.mediaView_playAll).performClick();
        // Waits for the fragment at tab 2 to exist, because it only appears once playback has
        // started.
        nowPlaying = waitFor(() -> (NowPlayingFragment) activity.getTabAdapter().getTabFragment(2));
        TextView title = nowPlaying.getView().findViewById(R.id.now_playing_track_txt);
        // Every test starts only after the first track's title is on screen, that is, with the
        // album playing.
        waitFor(() -> "Morning".equals(title.getText().toString()));
    }

    @After
    public void stop() {
        PlayerDevice.stop();
    }

    /**
     * Looks the TextView up afresh on every call, so that waits polling through it see the latest
     * text.
     */
    private String text(int id) {
        return ((TextView) nowPlaying.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTrackAndThePlayer() throws Exception {
        assertEquals("Ada Quartet", text(R.id.now_playing_artist_txt));
        assertEquals("Blue Hours", text(R.id.now_playing_album_txt));
        // the format line for the track already playing, though it came before the source name
        waitFor(() -> "32kbps MP3 at 44.1kHz".equals(text(R.id.now_playing_stream_txt)));
        Spinner renderers = nowPlaying.getView().findViewById(R.id.now_playing_renderer_spinner);
        // The renderer spinner's selected item is a DeviceInfo, and its location field names the
        // local player.
        assertEquals("MusicBox player (Local)", ((DeviceInfo) renderers.getSelectedItem()).location);
    }

    /** The transport bar shows the playing track's time, and a seek to the middle moves the player there. */
    private void showsItsPlayingTimeAndASeekMovesThePlayer(int seconds) throws Exception {
        // the transport bar, shown by a tap on the picture once the screen's controls know that
        // the player plays and how long the track is (shown before it plays, the bar turns its time off)
        waitFor(() -> {
            // The screen's controls are private, so reflection reads the fragment's controlView
            // field and then that object's player field. Renaming either field breaks this lookup.
            PlayerControls controls = ReflectionHelpers.getField(ReflectionHelpers.getField(nowPlaying, "controlView"), "player");
            // The duration is compared in whole seconds: 8 for the album track and 6 for the WAV
            // recording.
            return controls != null && controls.isAvailable() && controls.getDuration() == seconds;
        });
        nowPlaying.getView().findViewById(R.id.now_playing_album_art).performClick();
        // The time text is two-digit zero-padded seconds after "00:", so 8 gives "00:08" and 6
        // gives "00:06".
        waitFor(() -> String.format("00:%02d", seconds).equals(text(R.id.time)));
        SeekBar progress = nowPlaying.getView().findViewById(R.id.mediacontroller_progress);
        // The two listener calls mimic a drag: a user change to 500, then the end of the touch.
        // The test expects 500 to land on half the track.
        shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 500, true);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        // The Time proxy reads the position from the player device itself, not from the app's
        // screen.
        CpProxyAvOpenhomeOrgTime1 time = new CpProxyAvOpenhomeOrgTime1(activity.getUpnpMediaManager().getPlayerRenderer().getDevice());
        // Integer division gives the expected position: 8 / 2 = 4 s and 6 / 2 = 3 s.
        waitFor(() -> time.syncTime().getSeconds() == seconds / 2);
    }

    @Test
    public void theTrackShowsItsPlayingTimeAndASeekMovesThePlayer() throws Exception {
        showsItsPlayingTimeAndASeekMovesThePlayer(8);
    }

    /** The box's own format: a 6 s WAV recording, added to the library as the media scanner adds it, queued from the box's server. */
    @Test
    public void aWavTrackShowsItsPlayingTimeAndASeekMovesThePlayer() throws Exception {
        // The file sits in nested folders Live/Box/Recordings under the temporary folder.
        File wav = new File(folder.newFolder("Live", "Box", "Recordings"), "01 Take.wav");
        AudioFileOutput out = AudioFileOutput.create(wav, "wav");
        out.writeHeader(8000, 1, 16, 0, "Take", null, null, null, null, null, null, null, null, 6000, null);
        // Writes 6 × 16000 zero bytes as the audio for the 6 s that the test later expects as the
        // duration.
        out.writeAudio(new byte[6 * 16000], 0, 6 * 16000);
        out.close();
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, wav.getPath());
        // The MediaStore row carries only the file path; the id parsed from the returned URI names
        // the track on the app's server.
        long id = ContentUris.parseId(activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row));
        // The app's own server is found by the OpenHomeService device uuid.
        ContentDirectoryProxyImpl server = activity.getUpnpMediaManager().getServer(OpenHomeService.getInstance().getDeviceUuid()).getContentDirectoryProxy();
        BlockingQueue<String> didl = new ArrayBlockingQueue<>(1);
        // Browses the metadata of object "Mu/Tr/" plus the MediaStore id, asking for one result
        // from index 0. The callback finishes the browse and queues its DIDL.
        server.startBrowse("Mu/Tr/" + id, "BrowseMetadata", 0, 1, "", handle -> didl.add(server.finishBrowse(handle).getResult()));
        // Waits at most 30 s for the browse answer and yields null if none arrives.
        String metadata = didl.poll(30, TimeUnit.SECONDS);
        CpProxyAvOpenhomeOrgPlaylist1 queue = new CpProxyAvOpenhomeOrgPlaylist1(activity.getUpnpMediaManager().getPlayerRenderer().getDevice());
        // Inserts the track after the current id, using the first resource URI of the first DIDL
        // object and the full metadata, then seeks to the new id so that it plays.
        queue.syncSeekId(queue.syncInsert(queue.syncId(), DidlObject.parseDidl(metadata).get(0).getResources().get(0).getUri(), metadata));
        showsItsPlayingTimeAndASeekMovesThePlayer(6);
    }

    /**
     * Opens the track's overflow menu, takes the newest popup from ShadowPopupMenu and fires its
     * click listener with the item for the given id. The main looper is then idled so that work
     * posted by the choice runs before the test checks it.
     */
    private void choose(int id) throws Exception {
        nowPlaying.getView().findViewById(R.id.now_playing_track_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTrackMenuShowsFormatInfoTrackInfoLyricsAndShares() throws Exception {
        choose(R.id.nowplaying_showMetadata);
        // The format-info dialog is found among the activity's fragments by its type. It is
        // dismissed before the next menu choice.
        NowPlayingInfoDialog info = waitFor(() -> (NowPlayingInfoDialog) activity.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof NowPlayingInfoDialog).findFirst().orElse(null));
        assertEquals("Morning", ((TextView) info.getDialog().findViewById(R.id.npDlg_txtv_track)).getText().toString());
        info.dismiss();

        choose(R.id.nowplaying_showInfo);
        // The track-info choice shows a MessageDialog tagged "wikiDialog", whose message argument
        // names the track and its artist.
        MessageDialog wiki = waitFor(() -> (MessageDialog) nowPlaying.getFragmentManager().findFragmentByTag("wikiDialog"));
        assertEquals("No information on Morning by Ada Quartet", wiki.getArguments().getString("dlgMessage"));

        choose(R.id.nowplaying_showLyrics);
        assertEquals("Lyrics finder: plugin not installed", ShadowToast.getTextOfLatestToast());

        choose(R.id.nowplaying_share);
        // The share choice starts a chooser intent, which is read as the next started activity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void aYouTubeTrackAsksForTheYouTubePlayerWhichIsMissing() throws Exception {
        CpProxyAvOpenhomeOrgPlaylist1 queue = new CpProxyAvOpenhomeOrgPlaylist1(activity.getUpnpMediaManager().getPlayerRenderer().getDevice());
        long video = queue.syncInsert(queue.syncId(), "youtube://v/abc", "<DIDL-Lite><item><dc:title>Harbour Live</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class><res>youtube://v/abc</res></item></DIDL-Lite>");
        queue.syncSeekId(video);

        // The error line must show the app's string for a missing YouTube player.
        waitFor(() -> activity.getString(R.string.nowPlaying_YouTubeNoService).equals(text(R.id.now_playing_error_txt)));
    }
}
