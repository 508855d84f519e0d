package com.torlemex.musicbox.FileManager;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.PlayAction;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.proxies.PlaylistProxy2;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The CD screen of the import tab: another release of the disc is chosen and a track played from the drive. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class CdDetailFragmentTest {
    @After
    public void stop() {
        PlayerDevice.stop();
    }

    /** The titles of the listed tracks (a media item keeps its title as its parent id). */
    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof TrackItem)
                titles.append(((TrackItem) list.getAdapter().getItem(i)).getParentId()).append(';');
        return titles.toString();
    }

    @Test
    public void anotherReleaseIsChosenAndItsTrackPlays() throws Exception {
        CdDriveTest.attachCdDrive();
        PlayerDevice player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("NavDrawerPosition", MainActivity.NavDrawerPosition.FILEMGR.getCode()).commit();
        MainActivity activity = MediaGridFragmentTest.startApp();
        UpnpControlPoint controlPoint = activity.getUpnpMediaManager();
        UpnpControlPoint.RendererDevice renderer = waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        controlPoint.setPlayer(player.getUdn(), "");
        PlaylistProxy2 queue = waitFor(() -> controlPoint.getPlayerRenderer() != null ? renderer.getPlaylistProxy() : null);

        ImportMediaFragment imports = waitFor(() -> (ImportMediaFragment) activity.getTabAdapter().getTabFragment(0));
        RadioGroup choice = waitFor(() -> imports.getView() != null ? imports.getView().findViewById(R.id.import_media_sel_radio) : null);
        choice.check(R.id.import_media_sel_cd);
        CdDetailFragment cd = waitFor(() -> imports.getChildFragment() instanceof CdDetailFragment ? (CdDetailFragment) imports.getChildFragment() : null);
        ListView tracks = cd.getView().findViewById(R.id.mediaView_trackList);
        waitFor(() -> titles(tracks).startsWith("Opening Tone;"));

        cd.onAlternativeSelected(1);
        waitFor(() -> titles(tracks).startsWith("Opening Tone (Remaster);"));

        tracks.getOnItemClickListener().onItemClick(tracks, null, 2, 2);
        cd.applyAction(PlayAction.PLAYNOW);
        String played = waitFor(() -> {
            String info = queue.getTrackInfo(queue.getTrackIds(true));
            return info.contains("Second Tone (Remaster)") ? info : null;
        });
        assertTrue(played, played.contains("cd/2.wav"));
    }
}
