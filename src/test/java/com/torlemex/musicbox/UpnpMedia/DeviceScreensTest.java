/*
 * setUp starts a stub player, the app's OpenHome stack and its provider service. tearDown stops
 * and releases the stack, then stops the player. Each test hosts a screen in an activity and polls
 * until a device row appears or vanishes, or until the status screen's text or refresh button
 * changes once its wait expires. lists() matches either ServerEntry rows or DeviceInfo rows by
 * comparing the device's name field with a udn.
 */
package com.torlemex.musicbox.UpnpMedia;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torlemex.musicbox.DevSettingsActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import devicestubs.PlayerDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens that list the devices on the network, with the box's player and the app's own server published. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    private PlayerDevice player;
    private OpenHomeStack stack;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Registers MediaFolderProvider under the "media" authority for the app's own server.
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        // The player is kept so tests can look up its udn.
        player = PlayerDevice.start(context);
        stack = OpenHomeStack.getInstance(context);
        stack.startProviderService();
        // as once a box has been seen: every server is listed as it loads
        stack.setSeenPlato(true);
        // Acquire is matched by release in tearDown.
        stack.acquire();
    }

    @After
    public void tearDown() {
        stack.stopProviderService();
        stack.release();
        // Also covers the test that already stopped the player itself.
        PlayerDevice.stop();
    }

    /** Whether the device list of the screen has a row for the device udn. */
    private static boolean lists(Activity activity, String udn) {
        ListView list = activity.findViewById(R.id.upnpDevice_list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // ServerEntry rows are unwrapped to their device; any other row is cast straight to
            // DeviceInfo.
            DeviceInfo device = row instanceof ServerEntry ? ((ServerEntry) row).getDevice() : (DeviceInfo) row;
            // The device's name field is compared with the udn.
            if (udn.equals(device.name))
                return true;
        }
        return false;
    }

    private static FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment's views before the caller looks them up.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void theDevicesScreenListsTheAppsOwnMediaServer() throws Exception {
        Activity activity = Robolectric.buildActivity(DevSettingsActivity.class).setup().get();
        // The devices screen must show the app's own server among the devices it finds.
        waitFor(() -> lists(activity, OpenHomeService.getInstance().getDeviceUuid()));
    }

    @Test
    public void theRenderersScreenListsThePlayerWhileItIsThere() throws Exception {
        FragmentActivity activity = host(new RenderersFragment());
        waitFor(() -> lists(activity, player.getUdn()));
        // Stopping the stub must make its row disappear from the screen.
        PlayerDevice.stop();
        waitFor(() -> !lists(activity, player.getUdn()));
    }

    @Test
    public void theStatusScreenTellsWhenTheWaitForDevicesHasExpired() throws Exception {
        DeviceStatusFragment status = DeviceStatusFragment.newDeviceInstance();
        FragmentActivity activity = host(status);
        // The waiting text shows at once, without waiting for the looper.
        status.setWaiting(true);
        TextView text = activity.findViewById(R.id.upnpDeviceStatus_text);
        assertEquals(activity.getString(R.string.waiting_for_devices), text.getText().toString());
        // Once the wait expires, the text switches to the expired message.
        waitFor(() -> activity.getString(R.string.device_wait_expired).equals(text.getText().toString()));
    }

    @Test
    public void theStatusScreenOffersARefreshOnceTheWaitHasExpired() throws Exception {
        DeviceStatusFragment status = DeviceStatusFragment.newDeviceInstance();
        FragmentActivity activity = host(status);
        status.setWaiting(true);
        View refresh = activity.findViewById(R.id.upnpDeviceStatus_refresh);
        // The refresh button becomes visible only after the wait has expired.
        waitFor(() -> refresh.getVisibility() == View.VISIBLE);
    }
}
