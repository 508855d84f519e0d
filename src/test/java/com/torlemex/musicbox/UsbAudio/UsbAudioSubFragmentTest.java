/*
 * Runs MainActivity, the box's RecorderService and a player device in one Robolectric process,
 * then works the USB audio tab and checks the settings the box stores. The local waitFor also
 * hands started service intents to the recorder and idles the main looper, since Robolectric only
 * records started services and runs posted main-thread work on idle. The test clears singletons
 * left by earlier tests, lets the recorder learn of the device first and connects the renderer as
 * external source. It then sets the gain and opens and closes the device from the list.
 */
package com.torlemex.musicbox.UsbAudio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RecorderService;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.UsbAudioRemoteAction;
import com.torlemex.musicbox.start.ShadowAudioParameters;
import devicestubs.PlayerDevice;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The USB audio tab drives the box's recorder through the renderer's remote actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class UsbAudioSubFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set once the service is built; waitFor hands it every RecorderService intent it finds.
     */
    private ServiceController<RecorderService> recorder;

    /** Polls for up to thirty seconds, handing the intents started meanwhile to the box's recorder. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // 600 rounds with a 50 ms sleep give the thirty seconds.
        for (int i = 0; i < 600; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Intents for other services are taken off the queue and dropped.
                if (started.getComponent().getClassName().equals(RecorderService.class.getName())) {
                    recorder.withIntent(started).startCommand(0, 1);
                }
            }
            // Idling runs main-thread work posted by the delivered intents and the app before the
            // condition is checked.
            shadowOf(getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private View row(ListView list) {
        // Asks the adapter for a new view of row 0 each time, so the buttons reflect the current
        // entry rather than a view made earlier.
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void screenListsTheDeviceSetsGainAndFormatSelectsAndClosesIt() throws Exception {
        UsbAudioManagerTest.attachStandInDevice();
        // Clearing these static singletons keeps a manager, stack or action queue from an earlier
        // test from being reused.
        ReflectionHelpers.setStaticField(RecorderService.class, "usbAudioManager", null);
        OpenHomeStack.instance = null;
        ReflectionHelpers.setStaticField(RemoteActionManager.class, "instance", null);
        // the box's recorder knows the device before the screen opens, so that no notice of it
        // makes the screen list again while the test works it
        recorder = Robolectric.buildService(RecorderService.class).create();
        RemoteActionManager.getInstance().addRemoteAction(new UsbAudioRemoteAction(0, UsbAudioRemoteAction.Op.LIST));
        // Delivers the intent started for the recorder by hand, so it handles the queued LIST
        // before the screen exists.
        recorder.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        PlayerDevice player = PlayerDevice.start(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        OpenHomeStack stack = OpenHomeStack.getInstance(app);
        stack.startRendererService();
        UpnpControlPoint controlPoint = stack.getControlPoint();
        // Waits for the renderer to be discovered and ready before naming it the external source.
        waitFor(() -> controlPoint.getRenderer(player.getUdn()) != null && controlPoint.getRenderer(player.getUdn()).isReady());
        controlPoint.setExtSource(player.getUdn(), "");
        waitFor(() -> controlPoint.getExtSourceRenderer().getRendererActionProxy() != null);

        UsbAudioParentFragment tab = new UsbAudioParentFragment();
        // commitNow adds the tab synchronously, so its child fragment can be looked up right
        // after.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        waitFor(() -> tab.getChildFragment() instanceof UsbAudioSubFragment);
        UsbAudioSubFragment fragment = (UsbAudioSubFragment) tab.getChildFragment();
        View view = fragment.getView();
        ListView list = view.findViewById(R.id.usbAudio_listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, view.findViewById(R.id.usbAudio_noDevices).getVisibility());
        // the host has no FLAC or AAC encoder: the screen says so and tells the box
        SharedPreferences boxSettings = PreferenceManager.getDefaultSharedPreferences(app);
        // The stored format reaches the NULL code once the screen has found no usable encoder.
        waitFor(() -> boxSettings.getInt("usbAudioFormat", 0) == InputConfig.RecordFormat.NULL.getCode());
        assertEquals(View.VISIBLE, view.findViewById(R.id.usbAudio_noCodecs).getVisibility());

        ((Spinner) view.findViewById(R.id.usbAudio_gainSpinner)).setSelection(2);
        // Spinner position 2 is saved as a 6 dB gain.
        waitFor(() -> boxSettings.getInt("usbAudioGainDb", 0) == 6);

        // selected, the box records the device and the screen offers to close it
        row(list).findViewById(R.id.usbAudioList_openButton).performClick();
        // Opening is confirmed when the row's close button becomes enabled, and closing when the
        // open button is enabled again.
        waitFor(() -> row(list).findViewById(R.id.usbAudioList_closeButton).isEnabled());
        row(list).findViewById(R.id.usbAudioList_closeButton).performClick();
        waitFor(() -> row(list).findViewById(R.id.usbAudioList_openButton).isEnabled());
        // the box's later answers report the format it was told, none, and the notice stays
        assertEquals(View.VISIBLE, view.findViewById(R.id.usbAudio_noCodecs).getVisibility());
    }
}
