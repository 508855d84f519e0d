/*
 * Runs backup, partial restore and restore all against a USB volume simulated by a temporary
 * folder. Shadow storage volumes and the USB host feature are set, two tracks are written under a
 * media directory, and the OpenHomeStack provider service is started. The stack then waits for its
 * local server. A FileMgrSyncRemoteAction registers the drive as the backup destination.
 * FileOperationRemoteActions then run the backup and a restore of one album. Restore all is
 * confirmed on the status screen, and its recorded FileManagerService intent is run. Each step
 * reads what the previous one wrote, so their order matters.
 */
package com.torlemex.musicbox.FileManager;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torlemex.musicbox.Backup.BackupStatusFragmentTest;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.remoteactions.FileMgrSyncRemoteAction;
import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteResponse.RemoteStatus;
import com.torlemex.musicbox.start.ShadowMediaScanner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Backup now, restore all and a partial restore, as BackupStatusFragment and FileListFragment start them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaScanner.class)
public class BackupRestoreTest {
    /**
     * A fresh root per test, deleted afterwards, serves as the USB drive's mount point.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so that tearDown can stop the provider service and release the stack; tearDown relies
     * on it being set.
     */
    private OpenHomeStack stack;

    @After
    public void tearDown() {
        System.clearProperty("musicbox.media.dir");
        stack.stopProviderService();
        stack.release();
    }

    @Test
    public void backupCopiesTheLibraryToTheUsbDriveAndRestoreBringsItBack() throws Exception {
        // a USB drive mounted at the temporary folder
        Context app = RuntimeEnvironment.getApplication();
        // The package manager reports USB host support. The two volumes added below are a
        // removable "usb" at the temporary folder and the primary internal storage.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        Shadows.shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "usb", folder.getRoot(), "USB", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        Shadows.shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("internal",
                Environment.getExternalStorageDirectory(), "Internal", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).build());
        File media = new File(Environment.getExternalStorageDirectory(), "media");
        File song = new File(media, "music/Rock/Band/Album/01 Song.mp3");
        File other = new File(media, "music/Rock/Band/Other/01 Tune.mp3");
        // mkdirs returns false for a folder that already exists, so the assertion also catches
        // leftovers.
        assertTrue(song.getParentFile().mkdirs() && other.getParentFile().mkdirs());
        Files.write(song.toPath(), "song bytes".getBytes("US-ASCII"));
        Files.write(other.toPath(), "tune bytes".getBytes("US-ASCII"));
        System.setProperty("musicbox.media.dir", media.getPath());
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        // the backup folder is named after the box's own media server
        stack = OpenHomeStack.getInstance(RuntimeEnvironment.getApplication());
        stack.startProviderService();
        stack.acquire();
        stack.setSeenPlato(true);
        // Waits up to 30 seconds for the local server; the loop ends quietly if it never appears.
        long start = System.currentTimeMillis() + 30000;
        while (stack.getControlPoint().getLocalServer() == null && System.currentTimeMillis() < start) {
            Thread.sleep(10);
        }

        File drive = folder.newFolder("Backups");
        // Both the drive and internal storage report 2048 of 4096 blocks free.
        ShadowStatFs.registerStats(drive, 4096, 2048, 2048);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 2048, 2048);
        // Registers the drive's folder as the backup destination.
        FileMgrSyncRemoteAction destination = new FileMgrSyncRemoteAction();
        destination.setDir(drive.getPath());
        destination.setSetBackupDest(true);
        RemoteActionManager.getInstance().addRemoteAction(destination);

        FileOperationRemoteAction backup = new FileOperationRemoteAction("backupNow", "Backup", 7, null);
        backup.setBackupMusic(true);
        backup.setOverwriteAll(1);
        assertEquals(RemoteStatus.FINISHED, FileOperationRemoteActionTest.run(backup).getStatus());
        // The backup holds a directory under BACKUP_FOLDER_NAME, and the first one listed is
        // taken.
        File top = new File(drive, FileManagerService.BACKUP_FOLDER_NAME).listFiles(File::isDirectory)[0];
        File saved = new File(top, "media/music/Rock/Band/Album/01 Song.mp3");
        // The track is kept under media/music with its relative path, and its bytes must match the
        // original.
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(saved.toPath()));
        // the time of the finished backup is kept for the status screen
        long end = System.currentTimeMillis() + 30000;
        // Polled for up to 30 seconds, then asserted so that a timeout fails the test.
        while (FileMgrSyncActions.isFirstBackupPending() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(FileMgrSyncActions.isFirstBackupPending());

        // partial restore: one album of the backup
        assertTrue(song.delete() && other.delete());
        FileOperationRemoteAction partial = new FileOperationRemoteAction("restorePart", "Restore", 8,
                new ArrayList<>(Arrays.asList(saved.getParent())));
        partial.setOverwriteAll(1);
        assertEquals(RemoteStatus.FINISHED, FileOperationRemoteActionTest.run(partial).getStatus());
        assertTrue(song.isFile());
        assertFalse(other.exists());

        // restore all, from the status screen's button and its Yes
        View status = BackupStatusFragmentTest.open(stack).getView();
        Button restoreAll = status.findViewById(R.id.button_restore_all);
        waitFor(restoreAll::isEnabled);
        restoreAll.performClick();
        AlertDialog yes = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        yes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmed restore is a recorded service start; it is run by building
        // FileManagerService with that intent.
        Intent restore = waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Robolectric.buildService(FileManagerService.class, restore).create().startCommand(0, 1);
        // the restore writes straight into the track's path: whole once it holds all the backup's bytes
        byte[] tune = Files.readAllBytes(saved.getParentFile().getParentFile().toPath().resolve("Other/01 Tune.mp3"));
        waitFor(() -> other.isFile() && Arrays.equals(tune, Files.readAllBytes(other.toPath())));
        // its row on the status screen is labelled as the backup's is
        waitFor(() -> ((TextView) status.findViewById(R.id.remoteAction_title)).getText().toString().equals("Restore"));
    }
}
