/*
 * Tests the CD screen of the import tab against a stub CD drive and a PlayerDevice stub. The
 * file-manager drawer position is stored so the app opens there. The player is selected, and the
 * import tab is switched to CD. The test then checks the track list, the album and track menus,
 * and the queue after playing. titles and shown flatten a list or a menu to a string for
 * comparison.
 */
package com.torlemex.musicbox.FileManager;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.MediaView.MediaSelectDialogFragment;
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
import org.robolectric.shadows.ShadowPopupMenu;

/** The CD screen of the import tab, the file manager bound: another release of the disc is chosen from the album menu, a track's menu opens and a track plays from the drive. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class CdDetailFragmentTest {
    /**
     * Stops the player stub started by the test, so it cannot outlive it.
     */
    @After
    public void stop() {
        PlayerDevice.stop();
    }

    /** The titles of the listed tracks (a media item keeps its title as its parent id). */
    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        // Only TrackItem rows count, and a null adapter gives an empty string; two tracks give
        // "A;B;".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof TrackItem)
                titles.append(((TrackItem) list.getAdapter().getItem(i)).getParentId()).append(';');
        return titles.toString();
    }

    /** The titles of the entries a menu shows. */
    private static String shown(PopupMenu menu) {
        java.util.List<CharSequence> titles = new java.util.ArrayList<>();
        // Hidden entries are left out; List.toString gives the "[A, B]" form compared below.
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (menu.getMenu().getItem(i).isVisible())
                titles.add(menu.getMenu().getItem(i).getTitle());
        return titles.toString();
    }

    @Test
    public void anotherReleaseIsChosenFromTheMenuAndItsTrackPlays() throws Exception {
        CdDriveTest.attachCdDrive();
        PlayerDevice player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the position is stored before startApp reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("NavDrawerPosition", MainActivity.NavDrawerPosition.FILEMGR.getCode()).commit();
        MainActivity activity = MediaGridFragmentTest.startApp();
        UpnpControlPoint controlPoint = activity.getUpnpMediaManager();
        // Waits for the renderer to be discovered, selects it as player, then waits for its
        // playlist proxy.
        UpnpControlPoint.RendererDevice renderer = waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        controlPoint.setPlayer(player.getUdn(), "");
        PlaylistProxy2 queue = waitFor(() -> controlPoint.getPlayerRenderer() != null ? renderer.getPlaylistProxy() : null);

        ImportMediaFragment imports = waitFor(() -> (ImportMediaFragment) activity.getTabAdapter().getTabFragment(0));
        RadioGroup choice = waitFor(() -> imports.getView() != null ? imports.getView().findViewById(R.id.import_media_sel_radio) : null);
        // Checking the CD radio button makes CdDetailFragment the import page's child, which is
        // then polled for.
        choice.check(R.id.import_media_sel_cd);
        CdDetailFragment cd = waitFor(() -> imports.getChildFragment() instanceof CdDetailFragment ? (CdDetailFragment) imports.getChildFragment() : null);
        ListView tracks = cd.getView().findViewById(R.id.mediaView_trackList);
        waitFor(() -> titles(tracks).startsWith("Opening Tone;"));

        // the album menu offers the disc's other releases; the second one is chosen
        cd.getView().findViewById(R.id.cd_more).performClick();
        PopupMenu albumMenu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("[Other releases, Eject]", shown(albumMenu));
        // The menu's listener is invoked directly with the alternatives item, without clicking a
        // shown view.
        shadowOf(albumMenu).getOnMenuItemClickListener().onMenuItemClick(albumMenu.getMenu().findItem(R.id.mediaitem_alternatives));
        CdAltsDialog alternatives = waitFor(() -> (CdAltsDialog) cd.getFragmentManager().findFragmentByTag("cdAltsDialog"));
        ListView releases = alternatives.getDialog().findViewById(R.id.CdAlts_list);
        // Row 1 is the second release; choosing it reloads the list with remastered titles.
        releases.performItemClick(null, 1, 1);
        waitFor(() -> titles(tracks).startsWith("Opening Tone (Remaster);"));

        // a track's menu offers to rip it and its details, nothing it doesn't handle
        tracks.getAdapter().getView(2, null, tracks).findViewById(R.id.mediaView_TrackMore).performClick();
        assertEquals("[Show details, " + cd.getString(R.string.mediaSelectDialog_ripTrack) + "]", shown(ShadowPopupMenu.getLatestPopupMenu()));

        // a tap on the track asks how to play it
        tracks.performItemClick(null, 2, 2);
        MediaSelectDialogFragment options = waitFor(() -> (MediaSelectDialogFragment) cd.getFragmentManager().findFragmentByTag("dialog"));
        options.getDialog().findViewById(R.id.MediaSelectDialog_PlayNow).performClick();
        // The queue's track info is polled until the remastered second track shows up.
        String played = waitFor(() -> {
            String info = queue.getTrackInfo(queue.getTrackIds(true));
            return info.contains("Second Tone (Remaster)") ? info : null;
        });
        // The played entry must point at the drive's "cd/2.wav"; the info string is the failure
        // message.
        assertTrue(played, played.contains("cd/2.wav"));
    }
}
