/*
 * Runs the app's radio presets tab against a stub player device. The first test commits the IRADIO
 * drawer position before startup, waits for the control point to find the device's renderer,
 * selects it as player and takes its RadioProxy. It then adds, removes and clears presets,
 * checking the list's titles after each step. The second test builds the activity directly, stops
 * it, and then takes the device away. It checks that the player spinner of the stopped tab keeps
 * the old entry and refreshes only after start.
 */
package com.torlemex.musicbox.RadioPresets;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.mobeta.android.dslv.DragSortListView;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.proxies.RadioProxy;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The radio presets tab on the box's player: stations added from the directory are listed as the box events them, deleted and cleared. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class RadioPresetsFragmentTest {
    /**
     * Stops the stub device after each test, so the next test starts a device of its own.
     */
    @After
    public void stop() {
        PlayerDevice.stop();
    }

    /**
     * Joins the rows' Channel titles in List.toString form, so two rows read "[Loopback Rock, Blue
     * Note Loop]". A null or empty adapter gives "[]".
     */
    private static String shown(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            titles.add(((Channel) adapter.getItem(i)).getTitle());
        return titles.toString();
    }

    @Test
    public void addedStationsAreListedAndDeletedAndCleared() throws Exception {
        PlayerDevice player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("NavDrawerPosition", MainActivity.NavDrawerPosition.IRADIO.getCode()).commit();
        MainActivity activity = MediaGridFragmentTest.startApp();
        UpnpControlPoint controlPoint = activity.getUpnpMediaManager();
        // waitFor polls until the lambda gives a value, and it returns that value, as the
        // RadioProxy assignment below relies on.
        waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        controlPoint.setPlayer(player.getUdn(), "");
        RadioProxy radio = waitFor(() -> controlPoint.getPlayerRenderer() != null ? controlPoint.getPlayerRenderer().getRadioProxy() : null);
        // Tab 1 is the presets fragment, as the cast requires.
        RadioPresetsFragment presets = (RadioPresetsFragment) activity.getTabAdapter().getTabFragment(1);
        DragSortListView list = presets.getView().findViewById(R.id.presetList);
        // the tab has shown the box's presets: none yet
        waitFor(() -> presets.getView().findViewById(R.id.presetList_noMatch).getVisibility() == View.VISIBLE);

        // as RadioBrowseFragment adds a station of the directory to the presets; the tab follows the box's events
        radio.playSource("http://127.0.0.1/stream/s101", "Loopback Rock", null, "128");
        // Each playSource adds its station to the end of the list, so the expected string grows in
        // the order the stations were played.
        waitFor(() -> "[Loopback Rock]".equals(shown(list.getAdapter())));
        radio.playSource("http://127.0.0.1/stream/s201", "Blue Note Loop", null, "128");
        waitFor(() -> "[Loopback Rock, Blue Note Loop]".equals(shown(list.getAdapter())));

        // DragSortListView keeps its remove listener in a private field. Reflection calls the
        // listener for row 0, just as a swipe-remove would.
        Field remove = DragSortListView.class.getDeclaredField("mRemoveListener");
        remove.setAccessible(true);
        ((DragSortListView.RemoveListener) remove.get(list)).remove(0);
        // The removal reaches the box: the test waits until the radio's current URI no longer
        // names the removed station, and only then checks the list.
        waitFor(() -> !radio.getCurrentUri().contains("Loopback Rock"));
        waitFor(() -> "[Blue Note Loop]".equals(shown(list.getAdapter())));

        // Edit is clicked first, then ClearAll. The list must then read "[]".
        presets.getView().findViewById(R.id.presetList_Edit).performClick();
        presets.getView().findViewById(R.id.presetList_ClearAll).performClick();
        waitFor(() -> "[]".equals(shown(list.getAdapter())));
    }

    @Test
    public void aStoppedTabLeavesItsPlayersAloneUntilItStartsAgain() throws Exception {
        PlayerDevice player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        // The preferences are committed before the activity is built, so setup reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("NavDrawerPosition", MainActivity.NavDrawerPosition.IRADIO.getCode())
                .putBoolean("MasterConfig_eula_status", true).putBoolean("SeenPlato", true).commit();
        // Unlike startApp, building the activity directly needs the media folder provider
        // registered under the "media" authority.
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        RadioPresetsFragment presets = (RadioPresetsFragment) app.get().getTabAdapter().getTabFragment(1);
        Spinner players = presets.getView().findViewById(R.id.presetList_Spinner);
        String udn = player.getUdn();
        // The device's entry is the last item in the spinner; its name is the device's UDN.
        waitFor(() -> ((DeviceInfo) players.getItemAtPosition(players.getCount() - 1)).name.equals(udn));

        // the app goes to the background, then the box goes away
        app.pause().stop();
        PlayerDevice.stop();
        // The control point itself has dropped the renderer, so the spinner is the only place
        // where the device can still show.
        waitFor(() -> app.get().getUpnpMediaManager().getRenderer(udn) == null);
        waitFor(() -> true);
        // the stopped tab still lists it, and lists afresh when it starts again
        assertEquals(udn, ((DeviceInfo) players.getItemAtPosition(players.getCount() - 1)).name);
        // On start, the last spinner entry must stop naming the departed device.
        app.start();
        waitFor(() -> !((DeviceInfo) players.getItemAtPosition(players.getCount() - 1)).name.equals(udn));
    }
}
