/*
 * Builds a UsbAudioAdapter over two device entries, one opened with names and one unopened with
 * only an error message. It then checks each row's name, message and open button, and that a click
 * reports the row's position to the listener.
 */
package com.torlemex.musicbox.UsbAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.remoteactions.UsbAudioResponse.DeviceDisplayInfo;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device list of the USB audio screen. */
@RunWith(RobolectricTestRunner.class)
public class UsbAudioAdapterTest {

    @Test
    public void rowsNameTheDeviceAndOfferOpenOnlyForAnOpenedOne() {
        ArrayList<DeviceDisplayInfo> devices = new ArrayList<>();
        DeviceDisplayInfo opened = new DeviceDisplayInfo(1002, "/dev/bus/usb/001/002", 0x1209, 1);
        opened.setOpened(true);
        // The manufacturer keeps a trailing space; the expected row name is the manufacturer, then
        // the product, with one space between them.
        opened.setManufacturer("MusicBox Test ");
        opened.setProduct("USB Audio Tone");
        devices.add(opened);
        DeviceDisplayInfo failed = new DeviceDisplayInfo(1003, "/dev/bus/usb/001/003", 0x1209, 2);
        failed.setMessage("Not a sound card");
        devices.add(failed);
        // Starts at -1, so an unchanged value shows that onOpen was never called.
        int[] openedAt = { -1 };
        UsbAudioAdapter adapter = new UsbAudioAdapter(RuntimeEnvironment.getApplication(), devices);
        adapter.setListener(new UsbAudioAdapter.ItemActionListener() {
            public void onPlay(int pos) { }
            public void onOpen(int pos) { openedAt[0] = pos; }
            public void onClose(int pos) { }
        });
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // A null convertView makes getView inflate a fresh row inside the frame layout.
        View first = adapter.getView(0, null, parent);
        assertEquals("MusicBox Test USB Audio Tone", ((TextView) first.findViewById(R.id.usbAudioList_name)).getText().toString());
        assertTrue(first.findViewById(R.id.usbAudioList_openButton).isEnabled());
        first.findViewById(R.id.usbAudioList_openButton).performClick();
        assertEquals(0, openedAt[0]);
        View second = adapter.getView(1, null, parent);
        // With neither manufacturer nor product set, the row falls back to a generic name and
        // shows the entry's message.
        assertEquals("USB audio device", ((TextView) second.findViewById(R.id.usbAudioList_name)).getText().toString());
        assertEquals("Not a sound card", ((TextView) second.findViewById(R.id.usbAudioList_message)).getText().toString());
        // This entry was never marked opened, so its open button stays disabled.
        assertFalse(second.findViewById(R.id.usbAudioList_openButton).isEnabled());
    }
}
