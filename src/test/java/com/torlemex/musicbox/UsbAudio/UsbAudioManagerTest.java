/*
 * Attaches a USB audio-class device to Robolectric's shadow USB manager and drives UsbAudioManager
 * through remote actions. act wraps each action in a fresh response and returns what the manager
 * filled in. The first test lists the device, sets gain and format, records through AudioRecordMux
 * and detaches. The second opens the device without permission and sees the pending answer filled
 * once permission is granted.
 */
package com.torlemex.musicbox.UsbAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import com.torlemex.musicbox.Config.InputConfig;
import com.torlemex.musicbox.FileManager.UsbStorage;
import com.torlemex.musicbox.remoteactions.UsbAudioRemoteAction;
import com.torlemex.musicbox.remoteactions.UsbAudioRemoteAction.Op;
import com.torlemex.musicbox.remoteactions.UsbAudioResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The box's USB audio manager with the stand-in device attached to Android's USB manager. */
@RunWith(RobolectricTestRunner.class)
public class UsbAudioManagerTest {

    /**
     * The response carries the action's op, so each call gets an answer object matching what was
     * asked.
     */
    private static UsbAudioResponse act(UsbAudioManager manager, UsbAudioRemoteAction action) {
        UsbAudioResponse response = new UsbAudioResponse("UsbAudio", action.getOp());
        manager.processAction(action, response);
        return response;
    }

    /** Attaches the stand-in device to Android's USB manager, with permission. */
    public static UsbDevice attachStandInDevice() {
        return attachStandInDevice(true);
    }

    /**
     * Reflection builds the device because the constructor it needs is hidden; permitted decides
     * whether Android reports permission for it.
     */
    @SuppressWarnings("unchecked")
    static UsbDevice attachStandInDevice(boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        // the storage singleton of an earlier test knows another application
        ReflectionHelpers.setStaticField(UsbStorage.class, "instance", null);
        // Declares USB host support on the shadow package manager, the platform feature for
        // working with attached USB devices.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 50);
        // The configuration carries a single interface whose class is USB audio.
        config.setInterfaces(new Parcelable[] { new UsbInterface(0, 0, "", UsbConstants.USB_CLASS_AUDIO, 1, 0) });
        // The hidden serial-reader interface is loaded by name, and its nested Default
        // implementation supplies the instance the constructor takes.
        Class<Object> reader = (Class<Object>) ReflectionHelpers.loadClass(UsbAudioManagerTest.class.getClassLoader(), "android.hardware.usb.IUsbSerialReader");
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class, from(String.class, "/dev/bus/usb/001/002"),
                from(int.class, 0x1209), from(int.class, 1), from(int.class, 0), from(int.class, 0), from(int.class, 0),
                from(String.class, null), from(String.class, null), from(String.class, "1.0"),
                from(UsbConfiguration[].class, new UsbConfiguration[] { config }),
                from(reader, ReflectionHelpers.newInstance(ReflectionHelpers.loadClass(UsbAudioManagerTest.class.getClassLoader(), reader.getName() + "$Default"))),
                from(boolean.class, false), from(boolean.class, true), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false));
        // The second argument records whether the app holds permission for the device.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    @Test
    public void opensTheDeviceSetsGainAndFormatAndRecordsItsTone() throws Exception {
        UsbDevice device = attachStandInDevice();
        UsbAudioManager manager = new UsbAudioManager();
        UsbAudioResponse list = act(manager, new UsbAudioRemoteAction(device.getDeviceId(), Op.LIST));
        assertEquals(1, list.getDeviceList().size());
        UsbAudioResponse.DeviceDisplayInfo info = list.getDeviceList().get(0);
        assertTrue(info.isOpened());
        assertEquals("MusicBox Test", info.getManufacturer());
        // Listing the permitted device opens it, and the manager then reports 48000 Hz for it.
        assertEquals(48000, manager.getSampleRate(device.getDeviceId()));

        UsbAudioRemoteAction gain = new UsbAudioRemoteAction(device.getDeviceId(), Op.GAIN);
        gain.setGainDb(6);
        assertEquals(6, act(manager, gain).getGainDb());
        assertEquals(1, manager.getGainMode());
        UsbAudioRemoteAction format = new UsbAudioRemoteAction(device.getDeviceId(), Op.FORMAT);
        format.setFormat(InputConfig.RecordFormat.WAV.getCode());
        assertEquals(InputConfig.RecordFormat.WAV.getCode(), act(manager, format).getFormat());
        format.setFormat(7);
        // A format code of 7 comes back as the FLAC code rather than being stored as given.
        assertEquals(InputConfig.RecordFormat.FLAC.getCode(), act(manager, format).getFormat());

        AudioRecordMux mux = new AudioRecordMux(device.getDeviceId(), 48000, manager);
        mux.startRecording();
        // The peak loop steps four bytes per frame, so 19200 bytes are 4800 frames, 100 ms at
        // 48000 Hz; the check covers only the second half, from byte 9600.
        byte[] pcm = new byte[19200];
        // read may return fewer bytes than asked, so it is called until the buffer is full.
        int read = 0;
        while (read < pcm.length) read += mux.read(pcm, read, pcm.length - read);
        // -6 dBFS tone with +6 dB gain: peaks near full scale, clipped at 32767 at most
        int peak = 0;
        // Each frame's first two bytes form a little-endian sample; the cast to short restores its
        // sign before Math.abs.
        for (int i = 9600; i < pcm.length; i += 4) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        assertTrue("peak " + peak, peak > 32000);

        // detached while recording: the recorder is told to stop
        UsbAudioRemoteAction detach = new UsbAudioRemoteAction(device.getDeviceId(), Op.DETACH);
        assertTrue(manager.processAction(detach, null));
        // After the detach, a list reports no devices.
        assertEquals(0, act(manager, new UsbAudioRemoteAction(0, Op.LIST)).getDeviceList().size());
    }

    @Test
    public void attachedDeviceAnswersTheScreensOpenOnceAndroidGrantsPermission() {
        UsbAudioManager manager = new UsbAudioManager();
        UsbDevice device = attachStandInDevice(false);
        UsbAudioRemoteAction attach = new UsbAudioRemoteAction(device.getDeviceId(), Op.ATTACH);
        attach.deviceAttached(device.getDeviceName(), device.getVendorId(), device.getProductId());
        // Without permission, the attach is answered false and the device is not opened.
        assertFalse(manager.processAction(attach, null));
        UsbAudioResponse open = act(manager, new UsbAudioRemoteAction(device.getDeviceId(), Op.OPEN));
        // Without permission, OPEN leaves the response's list unset and no sample rate is known.
        assertNull(open.getDeviceList());
        assertEquals(0, manager.getSampleRate(device.getDeviceId()));

        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        manager.processAction(new UsbAudioRemoteAction(device.getDeviceId(), Op.PERMISSION), null);
        // The response object from the earlier OPEN is filled once PERMISSION is processed, so the
        // manager keeps the pending answer until then.
        assertTrue(open.getDeviceList().get(0).isOpened());
        assertEquals(48000, manager.getSampleRate(device.getDeviceId()));
    }
}
