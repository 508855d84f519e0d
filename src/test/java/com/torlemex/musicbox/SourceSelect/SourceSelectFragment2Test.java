package com.torlemex.musicbox.SourceSelect;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;

import android.preference.PreferenceManager;
import android.widget.GridView;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.ProductProxy;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The external-sources grid: a tap selects that input on the player; each test leaves the app as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class SourceSelectFragment2Test {

    private ActivityController<MainActivity> controller;

    /** The user leaves the app (its services and stack go with the activity), then the player stops. */
    @After
    public void leaveTheAppAndStopThePlayer() {
        if (controller != null) {
            controller.get().finish();
            controller.pause().stop().destroy();
            controller = null;
        }
        PlayerDevice.stop();
    }

    private GridView startWithTheGrid() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("MasterConfig_eula_status", true)
                .putInt("NavDrawerPosition", MainActivity.NavDrawerPosition.EXTERNAL.getCode()).commit();
        PlayerDevice.start(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        SourceSelectFragment select = (SourceSelectFragment) controller.get().getTabAdapter().getTabFragment(0);
        return waitFor(() -> {
            GridView g = select.getView().findViewById(R.id.input_listview);
            return g != null && g.getCount() > 1 ? g : null;
        });
    }

    @Test
    public void tappingAnInputSwitchesThePlayerToThatInputsSource() throws Exception {
        GridView grid = startWithTheGrid();

        // the second input, as the first may be the one already selected
        int port = ((InputImageAdapter) grid.getAdapter()).getItem(1).getPort();
        grid.getOnItemClickListener().onItemClick(grid, null, 1, port);
        ProductProxy player = OpenHomeStack.peekInstance().getControlPoint().getExtSourceRenderer().getProductProxy();
        waitFor(() -> player.getDuration() == port + 2 && "Analog".equals(player.getAlbum()));
    }

    /** The app's renderer services join the player anew when the user comes back after it restarted. */
    @Test
    public void theGridFillsAgainWhenTheUserComesBackAfterThePlayerRestarted() throws Exception {
        startWithTheGrid();
        leaveTheAppAndStopThePlayer();
        startWithTheGrid();
    }
}
