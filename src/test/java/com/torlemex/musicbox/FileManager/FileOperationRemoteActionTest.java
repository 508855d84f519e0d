/*
 * Each test adds a remote action to RemoteActionManager, which starts FileManagerService with an
 * intent. run takes that intent from the shadow application's queue, looks up the ProgressResponse
 * the manager keeps for it, runs the service and polls the response until it reaches FINISHED or
 * ERROR. The copy test instead waits for OVERWRITE, sends the answer back as JSON and passes the
 * service the next intent the manager starts. Eject and the backup destination go through
 * FileMgrSyncRemoteAction instead.
 */
package com.torlemex.musicbox.FileManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.torlemex.musicbox.remoteactions.FileMgrSyncRemoteAction;
import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.OverwriteRemoteAnswer;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse.RemoteStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** File manager operations as FileListFragment starts them: through RemoteActionManager to FileManagerService. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationRemoteActionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts the action, hands the service the intent the manager sent, and waits for the end status. */
    static ProgressResponse run(FileOperationRemoteAction action) throws InterruptedException {
        RemoteActionManager.getInstance().addRemoteAction(action);
        // Assumes the next queued intent is the one this action started.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // This is the same object the service updates, so its status can be polled from here.
        ProgressResponse response = (ProgressResponse) RemoteActionManager.getRemoteResponse(intent);
        Robolectric.buildService(FileManagerService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 30000;
        // After 30 seconds the response is returned as it stands, and the caller's status assert
        // then fails.
        while (response.getStatus() != RemoteStatus.FINISHED && response.getStatus() != RemoteStatus.ERROR
                && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return response;
    }

    private static FileOperationRemoteAction op(String id, int op, File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        // The id is passed as both the first and second argument.
        return new FileOperationRemoteAction(id, id, op, paths);
    }

    @Test
    public void newFolderDetailsAndDeleteActOnTheBoxFiles() throws Exception {
        File made = new File(folder.getRoot(), "Made");
        // OP_NEW_FOLDER creates the given path as a folder.
        assertEquals(RemoteStatus.FINISHED, run(op("new", FileManagerService.OP_NEW_FOLDER, made)).getStatus());
        assertTrue(made.isDirectory());
        // an existing folder can't be made again
        assertEquals(RemoteStatus.ERROR, run(op("new2", FileManagerService.OP_NEW_FOLDER, made)).getStatus());

        // A 1500-byte file inside the folder, so the details count one file.
        Files.write(new File(made, "a.txt").toPath(), new byte[1500]);
        ProgressResponse details = run(op("details", FileManagerService.OP_DETAILS_FOLDER, made));
        assertEquals(RemoteStatus.FINISHED, details.getStatus());
        // The details come back in the response extras, and their text form is searched.
        String info = details.getExtras().toString();
        assertTrue(info, info.contains("Path: " + made.getPath()));
        assertTrue(info, info.contains("Contains: 1 files"));

        assertEquals(RemoteStatus.FINISHED, run(op("delete", FileManagerService.OP_DELETE, made)).getStatus());
        assertFalse(made.exists());
        // an operation with nothing to act on is refused
        assertEquals(RemoteStatus.ERROR, run(new FileOperationRemoteAction("none", "none", FileManagerService.OP_DELETE,
                new ArrayList<>(Arrays.asList()))).getStatus());
    }

    @Test
    public void aCopyOntoAnExistingFileWaitsForTheOverwriteAnswer() throws Exception {
        File src = folder.newFile("song.mp3");
        Files.write(src.toPath(), "new".getBytes("US-ASCII"));
        File dst = folder.newFolder("dst");
        Files.write(new File(dst, "song.mp3").toPath(), "old".getBytes("US-ASCII"));
        // The same storage stats as in the service test: 4096 blocks, 2048 of them free.
        ShadowStatFs.registerStats(dst, 4096, 2048, 2048);
        FileOperationRemoteAction copy = op("copy", FileManagerService.OP_COPY, src);
        copy.setDst(dst.getPath());
        RemoteActionManager.getInstance().addRemoteAction(copy);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ProgressResponse response = (ProgressResponse) RemoteActionManager.getRemoteResponse(intent);
        ServiceController<FileManagerService> service = Robolectric.buildService(FileManagerService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 30000;
        // The looper is not idled here, because the copy runs off the main thread and sets
        // OVERWRITE itself on meeting song.mp3 in dst.
        while (response.getStatus() != RemoteStatus.OVERWRITE && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(RemoteStatus.OVERWRITE, response.getStatus());

        // the answer comes back from the phone as JSON
        RemoteActionManager.getInstance().interactionResponse(RemoteActionManager.getInstance().createGson()
                .toJson(new OverwriteRemoteAnswer("copy", true, false), RemoteInteraction.class));
        // The answer makes the manager start the service again, and that intent goes to the same
        // service instance with start id 2.
        service.withIntent(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        // Reuses the deadline set before the first wait.
        while (response.getStatus() != RemoteStatus.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The source's bytes have replaced the old file's.
        assertArrayEquals("new".getBytes("US-ASCII"), Files.readAllBytes(new File(dst, "song.mp3").toPath()));
    }

    @Test
    public void ejectOpensTheStorageSettingsForTheDrive() {
        FileMgrSyncRemoteAction eject = new FileMgrSyncRemoteAction();
        eject.setEject(true);
        // The drive's mount path travels to Settings as an extra.
        eject.setDir("/mnt/udisk1");
        RemoteActionManager.getInstance().addRemoteAction(eject);
        // Eject runs no file operation; it opens the storage settings screen.
        Intent settings = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS, settings.getAction());
        assertEquals("/mnt/udisk1", settings.getStringExtra("torlemex.intent.extra.eject-path"));
    }

    @Test
    public void aBackupToAFolderOffAMountedDriveIsRefused() throws Exception {
        FileMgrSyncRemoteAction destination = new FileMgrSyncRemoteAction();
        // A temporary folder, not a mounted drive, is set as the backup destination.
        destination.setDir(folder.newFolder("not-a-drive").getPath());
        destination.setSetBackupDest(true);
        RemoteActionManager.getInstance().addRemoteAction(destination);
        // The backup takes no file list, so null is passed.
        FileOperationRemoteAction backup = new FileOperationRemoteAction("backupNow", "Backup", FileManagerService.OP_BACKUP, null);
        backup.setBackupMusic(true);
        assertEquals(RemoteStatus.ERROR, run(backup).getStatus());
        // The refused backup records no completion time.
        assertTrue(FileMgrSyncActions.isFirstBackupPending());
    }
}
