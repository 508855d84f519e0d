/*
 * Starts the stub player and MainActivity on the external-sources tab, waits for the input grid,
 * and long-presses the first input. It checks that the configure screen shows that input's name.
 * It then checks that picking a different image in the image dialog changes the channel's image in
 * XmlConfig. Finally, a back press must be handled by the select screen. The stub player is
 * stopped after the test.
 */
package com.torlemex.musicbox.SourceSelect;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.torlemex.musicbox.Config.XmlConfig;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.SourceConfigure.SourceConfigDialogFragment;
import com.torlemex.musicbox.SourceConfigure.SourceConfigureFragment;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class SourceSelectFragmentTest {

    @After
    public void stopPlayer() {
        PlayerDevice.stop();
    }

    @Test
    public void longPressOnAnInputOpensItsConfigurationWhereAPickedImageReachesTheBox() throws Exception {
        // Accepts the EULA and puts the drawer on the external-sources position before the
        // activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("MasterConfig_eula_status", true)
                .putInt("NavDrawerPosition", MainActivity.NavDrawerPosition.EXTERNAL.getCode()).commit();
        PlayerDevice.start(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 0 holds the source select fragment.
        SourceSelectFragment select = (SourceSelectFragment) activity.getTabAdapter().getTabFragment(0);

        GridView grid = waitFor(() -> {
            GridView g = select.getView().findViewById(R.id.input_listview);
            return g != null && g.getCount() > 0 ? g : null;
        });
        InputImageAdapter inputs = (InputImageAdapter) grid.getAdapter();
        int port = inputs.getItem(0).getPort();
        // The grid's click id carries the input's port.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, port);

        SourceConfigureFragment configure = waitFor(() -> select.getChildFragment() instanceof SourceConfigureFragment
                ? (SourceConfigureFragment) select.getChildFragment() : null);
        EditText name = configure.getView().findViewById(R.id.sourceConfig_name);
        // The name fills in after the screen appears, so an empty field is waited past.
        waitFor(() -> name.getText().length() > 0);
        assertEquals(inputs.getItem(0).getName(), name.getText().toString());

        configure.getView().findViewById(R.id.sourceConfig_img).performClick();
        // Lets the image dialog be shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SourceConfigDialogFragment images = (SourceConfigDialogFragment) configure.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SourceConfigDialogFragment).findFirst().get();
        ListView choices = images.getDialog().findViewById(R.id.sourceConfigDialog_listview);
        String[] sources = inputs.getItem(0).getSources();
        // Takes source 1 unless it is already the channel's image, in which case it takes source
        // 2, so the pick always changes the image. This needs at least three sources.
        int pick = sources[1].equals(XmlConfig.getInstance().getChannel(port).getImgName()) ? 2 : 1;
        String picked = sources[pick];
        choices.performItemClick(null, pick, pick);
        waitFor(() -> picked.equals(XmlConfig.getInstance().getChannel(port).getImgName()));
        // The back press must be handled by the select fragment while its configure screen is
        // open.
        assertTrue(select.onBackPressed());
    }
}
