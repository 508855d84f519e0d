/*
 * Registers a temporary folder as a mounted USB volume and puts a small file with a JPEG header
 * two folders deep on it. The test then runs an image import through
 * FileOperationRemoteActionTest.run. The file is expected under Pictures on external storage, with
 * its folder path kept.
 */
package com.torlemex.musicbox.FileManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteResponse.RemoteStatus;
import com.torlemex.musicbox.start.ShadowMediaScanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** One-tap import of the pictures on a USB stick, as ImportUsbFragment starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class ImportFromUsbTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void picturesOnTheStickLandInThePicturesFolderWithTheirFolderNames() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's media folder provider is set up under the media authority.
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        File stick = folder.newFolder("udisk");
        // The temporary folder counts as a mounted volume with the id usb and the label USB.
        Shadows.shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "usb", stick, "USB", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        // Free space at the destination: 2048 of 4096 blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 2048, 2048);
        File photo = new File(stick, "Trip/Day1/beach.jpg");
        photo.getParentFile().mkdirs();
        // The bytes start with the JPEG marker FF D8, followed by three filler bytes.
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});

        // The source is IMPORT_USB_HOME rather than a path, so the service has to find the
        // registered stick itself.
        FileOperationRemoteAction usbImport = new FileOperationRemoteAction("box:3:IMPORT_USB_HOME", "Import images", 2,
                new ArrayList<>(Arrays.asList(FileManagerService.IMPORT_USB_HOME)));
        usbImport.setImportType(FileManagerService.TYPE_IMAGE);
        assertEquals(RemoteStatus.FINISHED, FileOperationRemoteActionTest.run(usbImport).getStatus());
        // Trip/Day1 from the stick is recreated under Pictures.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Pictures/Trip/Day1/beach.jpg").toPath()));
    }
}
