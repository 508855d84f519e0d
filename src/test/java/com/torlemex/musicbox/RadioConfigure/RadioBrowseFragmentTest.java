/*
 * End-to-end tests of the radio section's first tab. Setup starts a local radio directory server
 * and points the app at it through a system property, then starts a player device. It stores the
 * radio section as the drawer position, launches the app, chooses the player, waits for its radio
 * proxy and waits for the root categories. The tests browse and search through the host fragment's
 * current child list, add a station to the presets through the long-press dialog, and play a
 * station while reading the player's AVTransport state. Teardown stops the renderer service,
 * releases the stack, stops the player and the server, and clears the property.
 */
package com.torlemex.musicbox.RadioConfigure;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.RadioProxy;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;
import webstubs.RadioDirectoryServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgAVTransport1;

/** The radio section's first tab on the directory stand-in, with the box's player chosen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class RadioBrowseFragmentTest {
    private RadioDirectoryServer directory;
    private String base;
    private PlayerDevice player;
    private MainActivity activity;
    private RadioProxy radio;

    @Before
    public void startInTheRadioSection() throws Exception {
        // The directory server serves the files under the given data directory.
        directory = new RadioDirectoryServer(new File("stubs/data/radio"));
        // Start returns the base URL, which is kept for the stream check and for the system
        // property.
        base = directory.start(0);
        // Points the app's radio directory at the local server. The property is cleared in stop.
        System.setProperty("musicbox.radio.url", base);
        player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        // Saves the radio entry as the drawer position so that the app opens in the radio section.
        // commit() writes it synchronously before the app starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("NavDrawerPosition", MainActivity.NavDrawerPosition.IRADIO.getCode()).commit();
        activity = MediaGridFragmentTest.startApp();
        UpnpControlPoint controlPoint = activity.getUpnpMediaManager();
        waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        controlPoint.setPlayer(player.getUdn(), "");
        // Waits until the chosen renderer exposes a RadioProxy.
        radio = waitFor(() -> controlPoint.getPlayerRenderer() != null ? controlPoint.getPlayerRenderer().getRadioProxy() : null);
        // Setup ends only once the root level lists its two categories.
        shows("[Music, News & Talk]");
    }

    @After
    public void stop() {
        // as the activity does when it finishes: the next start joins its radio service to the player before looking for it
        OpenHomeStack.peekInstance().stopRendererService();
        // Releases the stack after its renderer service has been stopped.
        OpenHomeStack.peekInstance().release();
        PlayerDevice.stop();
        directory.stop();
        System.clearProperty("musicbox.radio.url");
    }

    /** The list of the tab's current level once it shows these titles. */
    private ListView shows(String titles) throws Exception {
        // The host at tab 0 swaps in one child fragment per browse level, so each poll reads
        // whichever level is current.
        RadioBrowseHostFragment host = (RadioBrowseHostFragment) activity.getTabAdapter().getTabFragment(0);
        return waitFor(() -> {
            RadioBrowseFragment level = (RadioBrowseFragment) host.getChildFragment();
            // The list stays null until the level's view exists, and an empty title list then
            // fails the comparison.
            ListView list = level != null && level.getView() != null ? level.getView().findViewById(R.id.radioBrowseView_list) : null;
            List<String> shown = new ArrayList<>();
            for (int i = 0; list != null && i < list.getCount(); i++)
                shown.add(((RadioItem) list.getItemAtPosition(i)).getTitle());
            // Compares the List.toString form, for example "[Rock, Jazz]", and returns the list
            // only on an exact match.
            return titles.equals(shown.toString()) ? list : null;
        });
    }

    @Test
    public void listsTheRootOpensACategoryAndSearches() throws Exception {
        ListView root = shows("[Music, News & Talk]");
        // Clicking position 0, "Music", opens that category's level.
        root.performItemClick(null, 0, 0);
        shows("[Rock, Jazz]");
        // Searches within the radio tab that is currently shown.
        activity.searchInCurrentTab("jazz");
        shows("[Blue Note Loop, Smooth Jazz Local]");
    }

    @Test
    public void aStationIsAddedToThePresets() throws Exception {
        activity.searchInCurrentTab("loopback");
        ListView found = shows("[Loopback Rock]");
        // Long-pressing the only result opens a RadioSelectDialogFragment tagged "dialog" in the
        // host's child fragment manager.
        found.getOnItemLongClickListener().onItemLongClick(found, null, 0, 0);
        RadioSelectDialogFragment dialog = waitFor(() -> (RadioSelectDialogFragment)
                activity.getTabAdapter().getTabFragment(0).getChildFragmentManager().findFragmentByTag("dialog"));
        dialog.getDialog().findViewById(R.id.RadioSelectDialog_AddToPresets).performClick();
        // The player's radio URI should then contain the station's name.
        waitFor(() -> radio.getCurrentUri().contains("Loopback Rock"));
    }

    @Test
    public void aStationPlaysItsStreamOnThePlayer() throws Exception {
        activity.searchInCurrentTab("loopback");
        shows("[Loopback Rock]").performItemClick(null, 0, 0);
        // The test's own AVTransport proxy reads the player's state and track URI. It is disposed
        // at the end of the test.
        CpProxyUpnpOrgAVTransport1 transport = new CpProxyUpnpOrgAVTransport1(activity.getUpnpMediaManager().getPlayerRenderer().getDevice());
        // the station's .pls names the stream
        waitFor(() -> "PLAYING".equals(transport.syncGetTransportInfo(0).getCurrentTransportState())
                && (base + "/stream/s101").equals(transport.syncGetPositionInfo(0).getTrackURI()));
        // Tab 2's view is awaited, since the now-playing tab may not exist yet when playback
        // starts.
        TextView title = waitFor(() -> activity.getTabAdapter().getTabFragment(2).getView()).findViewById(R.id.now_playing_track_txt);
        waitFor(() -> "Loopback Rock".equals(title.getText().toString()));

        radio.stop();
        // Stopping through the radio proxy should leave the transport STOPPED.
        waitFor(() -> "STOPPED".equals(transport.syncGetTransportInfo(0).getCurrentTransportState()));
        transport.dispose();
    }
}
