/*
 * Runs AudioDeviceProbe on USB devices built from raw descriptor bytes in a FakeUsbDevice, and
 * once on the device that NativeInterface opens at position 0. Each test builds the device first,
 * creates the probe on it, and calls readDevice(0) before reading the record and play streams or
 * the feature unit controls. readDevice returns true for the audio devices and for the device with
 * no audio interface alike, so isConfigured is what tells them apart.
 */
package app.audio.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.FeatureUnitControl;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import java.util.ArrayList;
import org.junit.Test;
import usb.device.FakeUsbDevice;

public class AudioDeviceProbeTest {

    /** A USB audio 1.0 microphone: input terminal 1 -> feature unit 2 (mute, volume) -> USB streaming terminal 3. */
    static final byte[] CONFIG = {
            9, 2, 110, 0, 2, 1, 0, (byte) 0x80, 50,
            9, 4, 0, 0, 0, 1, 1, 0, 0,
            9, 0x24, 1, 0, 1, 40, 0, 1, 1,
            12, 0x24, 2, 1, 1, 2, 0, 2, 3, 0, 0, 0,
            10, 0x24, 6, 2, 1, 1, 3, 0, 0, 0,
            9, 0x24, 3, 3, 1, 1, 0, 2, 0,
            9, 4, 1, 0, 0, 1, 2, 0, 0,
            9, 4, 1, 1, 1, 1, 2, 0, 0,
            7, 0x24, 1, 3, 1, 1, 0,
            11, 0x24, 2, 1, 2, 2, 16, 1, (byte) 0x80, (byte) 0xbb, 0,
            9, 5, (byte) 0x81, 5, (byte) 0xc0, 0, 1, 0, 0,
            7, 0x25, 1, 1, 0, 0, 0 };

    @Test
    public void probeListsRecordStreamAndFeatureControls() {
        // Device, configuration and string descriptors are added before the probe is built, the
        // same pattern every fake-device test follows.
        FakeUsbDevice device = new FakeUsbDevice();
        device.addDeviceDescriptor(new byte[] { 18, 1, 0x10, 1, 0, 0, 0, 64, 9, 0x12, 1, 0, 0, 1, 0, 0, 0, 1 });
        device.addConfigDescriptor(CONFIG);
        device.addStringDescriptor(new byte[] { 4, 3, 9, 4 });
        AudioDeviceProbe probe = new AudioDeviceProbe(device);

        // readDevice must succeed before any of the stream or control getters below are
        // meaningful.
        assertTrue(probe.readDevice(0));
        assertTrue(probe.isConfigured());
        // Exactly one record stream is expected, on endpoint 0x81 with two 16-bit channels and the
        // single rate 48000, and the play list must stay empty.
        ArrayList<StreamingControlRequest> record = probe.getRecordStreams();
        assertEquals(1, record.size());
        assertEquals(0x81, record.get(0).getEndpointAddress());
        assertEquals(2, record.get(0).getChannels());
        assertEquals(16, record.get(0).getBitResolution());
        assertArrayEquals(new int[] { 48000 }, record.get(0).getSampleRates());
        assertEquals(0, probe.getPlayStreams().size());
        // Names are gathered into a list so a failure message shows every control found; the check
        // demands Mute and Volume and nothing more.
        ArrayList<String> names = new ArrayList<>();
        for (FeatureUnitControl control : probe.getRecordControls().values()) {
            names.add(control.getName());
        }
        assertTrue(names.toString(), names.contains("Mute") && names.contains("Volume") && names.size() == 2);
    }

    /** A USB audio 2.0 microphone: clock 4, input terminal 1 -> USB streaming terminal 3; one 4-channel stream of 24 bits in 4-byte slots. */
    @Test
    public void probeOfAudioTwoDeviceReadsChannelsAndSlotSizeOfItsStream() {
        // Same setup order as the first test, with a different device descriptor and a longer
        // configuration.
        FakeUsbDevice device = new FakeUsbDevice();
        device.addDeviceDescriptor(new byte[] { 18, 1, 0, 2, (byte) 0xef, 2, 1, 64, 9, 0x12, 3, 0, 0, 1, 0, 0, 0, 1 });
        device.addConfigDescriptor(new byte[] {
                9, 2, 119, 0, 2, 1, 0, (byte) 0x80, 50,
                9, 4, 0, 0, 0, 1, 1, 0x20, 0,
                9, 0x24, 1, 0, 2, 3, 46, 0, 0,
                8, 0x24, 10, 4, 1, 1, 0, 0,
                17, 0x24, 2, 1, 1, 2, 0, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0,
                12, 0x24, 3, 3, 1, 1, 0, 1, 4, 0, 0, 0,
                9, 4, 1, 0, 0, 1, 2, 0x20, 0,
                9, 4, 1, 1, 1, 1, 2, 0x20, 0,
                16, 0x24, 1, 3, 0, 1, 1, 0, 0, 0, 4, 0, 0, 0, 0, 0,
                6, 0x24, 2, 1, 4, 24,
                7, 5, (byte) 0x81, 5, 0, 3, 1,
                8, 0x25, 1, 0, 0, 0, 0, 0 });
        device.addStringDescriptor(new byte[] { 4, 3, 9, 4 });
        AudioDeviceProbe probe = new AudioDeviceProbe(device);

        assertTrue(probe.readDevice(0));
        StreamingControlRequest stream = probe.getRecordStreams().get(0);
        assertEquals(4, stream.getChannels());
        assertEquals(24, stream.getBitResolution());
        // The 4-byte slot gives a subframe size of 32 bits, reported apart from the 24 bits of
        // resolution.
        assertEquals(32, stream.getSubframeSize());
    }

    @Test
    public void deviceWithoutAudioInterfacesIsReadButNotConfigured() {
        FakeUsbDevice device = new FakeUsbDevice();
        device.addDeviceDescriptor(new byte[] { 18, 1, 0x10, 1, 0, 0, 0, 64, 9, 0x12, 2, 0, 0, 1, 0, 0, 0, 1 });
        // one mass storage interface
        device.addConfigDescriptor(new byte[] { 9, 2, 18, 0, 1, 1, 0, (byte) 0x80, 50, 9, 4, 0, 0, 2, 8, 6, 0x50, 0 });
        AudioDeviceProbe probe = new AudioDeviceProbe(device);

        // A device whose only interface is not audio is still read without error; isConfigured
        // reports false because nothing usable was found.
        assertTrue(probe.readDevice(0));
        assertFalse(probe.isConfigured());
    }

    @Test
    public void probeOfStandInDeviceReadsItsStreamAndVolumeRange() {
        // Uses the native interface instead of a fake: it is initialised, asked for its device
        // list, pointed at the first device and opened, and the finally block closes and shuts it
        // down whatever the assertions do.
        NativeInterface usb = new NativeInterface();
        usb.init(0);
        usb.createDeviceList();
        usb.setDeviceByPosition(0);
        assertEquals(0, usb.openExisting(-1));
        try {
            // The probe accepts the native interface in place of the fake device.
            AudioDeviceProbe probe = new AudioDeviceProbe(usb);
            assertTrue(probe.readDevice(0));
            assertEquals("USB Audio Tone", probe.getProductName());
            StreamingControlRequest stream = probe.getRecordStreams().get(0);
            // The recording stream must offer 44100 and 48000 and allow its sampling frequency to
            // be set.
            assertArrayEquals(new int[] { 44100, 48000 }, stream.getSampleRates());
            assertTrue(stream.isSetSamplingFreq());
            FeatureUnitControl volume = null;
            for (FeatureUnitControl control : probe.getRecordControls().values()) {
                if (control.getName().equals("Volume")) volume = control;
            }
            // The range is checked only after handleFeatureControl returns true for the Volume
            // control: minimum -15360 (-60 * 256), maximum 0, step 256.
            assertTrue(probe.handleFeatureControl(volume));
            assertEquals(-60 * 256, volume.getMinimum());
            assertEquals(0, volume.getMaximum());
            assertEquals(256, volume.getResolution());
        } finally {
            usb.closeExisting(-1);
            usb.exit();
        }
    }
}
