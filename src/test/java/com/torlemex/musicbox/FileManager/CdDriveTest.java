/*
 * Tests the CD path end to end under Robolectric. attachCdDrive registers a USB CD drive, the
 * ripper service and FileManagerService with the shadow application and UsbManager, and the tests
 * then wait for UsbStorage to report disc data. Disc data is read back through RemoteActionManager
 * as JSON, and eject and rip requests go through the same manager. The manager starts services,
 * and the tests pick those intents from the shadow's started-service queue and run them by hand.
 * The first test checks track data, WAV length and eject, then that a rip after the eject stops
 * its service and thread; the second follows a FLAC rip into an import request.
 */
package com.torlemex.musicbox.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;

import com.torlemex.cdripper.CdRipperService;
import com.torlemex.cdripperapi.CdRipperClient;
import com.torlemex.musicbox.remoteactions.CdGetDataResponse;
import com.torlemex.musicbox.remoteactions.CdRemoteAction;
import com.torlemex.musicbox.remoteactions.CdRipRemoteAction;
import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.Supplier;

/** A USB CD drive on the box: the disc is read for the CD screen, its tracks play from the drive, rip and eject. */
@RunWith(RobolectricTestRunner.class)
public class CdDriveTest {
    /**
     * Polls the condition for up to 30 seconds, idling the main looper on each pass so work posted
     * to it runs, and fails the test through the final assert if the condition never turned true.
     */
    private static void await(Supplier<Boolean> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.get() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.get());
    }

    /** Attaches a mass storage device of the CD class, with the ripper app's service installed and bound as the start binds it. */
    @SuppressWarnings("unchecked")
    static void attachCdDrive() {
        Application app = RuntimeEnvironment.getApplication();
        // Reported as present so a check for the USB host feature passes.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        CdRipperService service = Robolectric.setupService(CdRipperService.class);
        ComponentName ripper = new ComponentName("com.torlemex.cdripper", "com.torlemex.cdripper.CdRipperService");
        // Binding with the ripper's action and component now connects to the binder of the service
        // built on the line above.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.torlemex.cdripper.service").setComponent(ripper), ripper, service.onBind(new Intent()));
        // the app's file manager is bound too, as the start binds it
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileManagerService.class),
                Robolectric.setupService(FileManagerService.class).onBind(new Intent()));
        // Interface class 8, the USB mass storage class, with two bulk endpoints (type 2, 512-byte
        // packets), one IN at 0x81 and one OUT at 0x02.
        UsbInterface atapi = new UsbInterface(0, 0, "", 8, 2, 0x50);
        atapi.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 50);
        config.setInterfaces(new Parcelable[]{atapi});
        // The serial reader type is a hidden platform interface, so it is loaded by name; its
        // nested Default class supplies an instance for the constructor.
        Class<Object> reader = (Class<Object>) ReflectionHelpers.loadClass(CdDriveTest.class.getClassLoader(), "android.hardware.usb.IUsbSerialReader");
        // The hidden UsbDevice constructor is called by reflection with the device path, vendor
        // and product ids, zero class fields, a version string, the single configuration, the
        // serial reader and five false flags.
        UsbDevice drive = ReflectionHelpers.callConstructor(UsbDevice.class, from(String.class, "/dev/bus/usb/001/003"),
                from(int.class, 0x0e8d), from(int.class, 0x1887), from(int.class, 0), from(int.class, 0), from(int.class, 0),
                from(String.class, null), from(String.class, null), from(String.class, "1.0"),
                from(UsbConfiguration[].class, new UsbConfiguration[]{config}),
                from(reader, ReflectionHelpers.newInstance(ReflectionHelpers.loadClass(CdDriveTest.class.getClassLoader(), reader.getName() + "$Default"))),
                from(boolean.class, false), from(boolean.class, false), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false));
        // Adds the drive with permission already granted, so the app can open it without a
        // permission prompt.
        Shadows.shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(drive, true);
    }

    /** The next intent the app sent to start the given service. */
    private static Intent started(Class<?> service) throws InterruptedException {
        // Holds the match outside the lambda, which cannot assign a local variable.
        java.util.concurrent.atomic.AtomicReference<Intent> found = new java.util.concurrent.atomic.AtomicReference<>();
        await(() -> {
            // Each call removes the next queued intent, so intents for other services are consumed
            // and lost while searching.
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(service.getName()))
                found.set(next);
            return found.get() != null;
        });
        return found.get();
    }

    private static CdRipperClient.CdDesc getData() {
        // addRemoteAction returns the reply as a JSON string, which is parsed with the manager's
        // own Gson so the same settings decode it.
        String json = RemoteActionManager.getInstance().addRemoteAction(new CdRemoteAction(CdRemoteAction.CDCMD_GETDATA));
        return RemoteActionManager.getInstance().createGson().fromJson(json, CdGetDataResponse.class).getCdDesc();
    }

    @Test
    public void theDiscIsReadWithPlayableTracksAndEjected() throws Exception {
        attachCdDrive();
        // Called only to create the manager singleton; the returned instance is dropped.
        RemoteActionManager.getInstance();
        await(() -> UsbStorage.getInstance().isAudioCdDataAvailable());

        CdRipperClient.CdDesc disc = getData();
        // The disc resolves to two releases, and the first track of the second one is checked.
        assertEquals(2, disc.getReleases().size());
        CdRipperClient.CdMetadata track = disc.getReleases().get(1).getTracks().get(0);
        assertEquals("Opening Tone (Remaster)", track.getString(CdRipperClient.CdMetadata.KEY_TITLE));
        // The media URI is a file URI, so the track plays from a WAV written locally.
        File wav = new File(java.net.URI.create(track.getString(CdRipperClient.CdMetadata.KEY_MEDIA_URI)));
        // A 44-byte WAV header plus 2 seconds of 44100 frames at 4 bytes each (16-bit stereo): 44
        // + 352800 = 352844 bytes.
        assertEquals(44 + 2 * 44100 * 4, wav.length());

        // Eject replies with the plain string "eject", not JSON.
        assertEquals("eject", RemoteActionManager.getInstance().addRemoteAction(new CdRemoteAction(CdRemoteAction.CDCMD_EJECT)));
        await(() -> !UsbStorage.getInstance().isAudioCdDataAvailable());
        // With the disc gone the response carries no description, so getData returns null.
        assertNull(getData());

        // a rip asked for after the eject fails: the service cleans up and stops
        RemoteActionManager.getInstance().addRemoteAction(new CdRipRemoteAction("RipEjected", "Loopback Sessions", disc.getPreferredRelease(), 2, "flac", false));
        // The intent the manager started is run with flags 0 and start id 1; get() returns the
        // service so its stop can be observed.
        CdRipRemoteService service = Robolectric.buildService(CdRipRemoteService.class, started(CdRipRemoteService.class)).create().startCommand(0, 1).get();
        await(() -> Shadows.shadowOf(service).isStoppedBySelf());
        // and its rip thread ends
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("RipEjected")));
        // The failed rip leaves no output folder under cdripper on external storage.
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "cdripper/RipEjected").exists());
    }

    @Test
    public void aTrackRippedAsFlacIsHandedToTheImportAsMusic() throws Exception {
        attachCdDrive();
        RemoteActionManager.getInstance();
        await(() -> UsbStorage.getInstance().isAudioCdDataAvailable());
        CdRipperClient.CdRelease release = getData().getPreferredRelease();

        // The same rip request, this time with the disc still loaded.
        RemoteActionManager.getInstance().addRemoteAction(new CdRipRemoteAction("RipCd", "Loopback Sessions", release, 2, "flac", false));
        Robolectric.buildService(CdRipRemoteService.class, started(CdRipRemoteService.class)).create().startCommand(0, 1);
        // When the rip finishes, FileManagerService is started with an import request, and the
        // action is recovered from that intent.
        FileOperationRemoteAction action = (FileOperationRemoteAction) RemoteActionManager.getRemoteAction(started(FileManagerService.class));
        assertEquals(FileManagerService.OP_IMPORT, action.getOp());
        assertEquals(FileManagerService.TYPE_MUSIC, action.getImportType());
        // The first source path is the rip's folder, which must hold exactly the one ripped track.
        File[] ripped = new File(action.getSrcList().get(0)).listFiles();
        assertEquals(1, ripped.length);
        assertEquals("02 Second Tone.flac", ripped[0].getName());
        // A FLAC stream starts with the four ASCII bytes fLaC.
        assertEquals("fLaC", new String(java.nio.file.Files.readAllBytes(ripped[0].toPath()), 0, 4, "US-ASCII"));
    }
}
