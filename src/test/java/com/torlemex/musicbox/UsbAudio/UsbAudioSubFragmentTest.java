package com.torlemex.musicbox.UsbAudio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.UsbAudioRemoteAction.Op;
import com.torlemex.musicbox.remoteactions.UsbAudioResponse;
import com.torlemex.musicbox.start.ShadowAudioParameters;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The USB audio screen shows what the box answers: its devices, the gain and the format. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class UsbAudioSubFragmentTest {

    @Test
    public void screenFollowsTheBoxsAnswer() {
        // a box left by an earlier test would answer the screen's renderer proxy
        OpenHomeStack.instance = null;
        ReflectionHelpers.setStaticField(RemoteActionManager.class, "instance", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UsbAudioSubFragment fragment = UsbAudioSubFragment.newInstance26();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(getMainLooper()).idle();

        UsbAudioResponse response = new UsbAudioResponse("UsbAudio", Op.LIST);
        UsbAudioResponse.DeviceDisplayInfo device = new UsbAudioResponse.DeviceDisplayInfo(1002, "/dev/bus/usb/001/002", 0x1209, 1);
        device.setOpened(true);
        response.setDeviceList(new ArrayList<>(Arrays.asList(device)));
        response.setActiveDevice(-1);
        response.setGainDb(9);
        response.setFormat(InputConfig.RecordFormat.FLAC.getCode());
        response.setUnsupportedFormats(new ArrayList<>());
        fragment.onProgress(response, null);
        shadowOf(getMainLooper()).idle();

        View view = fragment.getView();
        assertEquals(1, ((ListView) view.findViewById(R.id.usbAudio_listview)).getAdapter().getCount());
        assertEquals(View.GONE, view.findViewById(R.id.usbAudio_noDevices).getVisibility());
        assertEquals(3, ((Spinner) view.findViewById(R.id.usbAudio_gainSpinner)).getSelectedItemPosition());
        assertEquals("FLAC", ((Spinner) view.findViewById(R.id.usbAudio_formatSpinner)).getSelectedItem());
    }
}
