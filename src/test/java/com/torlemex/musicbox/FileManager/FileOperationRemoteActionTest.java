package com.torlemex.musicbox.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteResponse.RemoteStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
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
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ProgressResponse response = (ProgressResponse) RemoteActionManager.getRemoteResponse(intent);
        Robolectric.buildService(FileManagerService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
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
        return new FileOperationRemoteAction(id, id, op, paths);
    }

    @Test
    public void newFolderDetailsAndDeleteActOnTheBoxFiles() throws Exception {
        File made = new File(folder.getRoot(), "Made");
        assertEquals(RemoteStatus.FINISHED, run(op("new", FileManagerService.OP_NEW_FOLDER, made)).getStatus());
        assertTrue(made.isDirectory());
        // an existing folder can't be made again
        assertEquals(RemoteStatus.ERROR, run(op("new2", FileManagerService.OP_NEW_FOLDER, made)).getStatus());

        java.nio.file.Files.write(new File(made, "a.txt").toPath(), new byte[1500]);
        ProgressResponse details = run(op("details", FileManagerService.OP_DETAILS_FOLDER, made));
        assertEquals(RemoteStatus.FINISHED, details.getStatus());
        String info = details.getExtras().toString();
        assertTrue(info, info.contains("Path: " + made.getPath()));
        assertTrue(info, info.contains("Contains: 1 files"));

        assertEquals(RemoteStatus.FINISHED, run(op("delete", FileManagerService.OP_DELETE, made)).getStatus());
        assertFalse(made.exists());
        // an operation with nothing to act on is refused
        assertEquals(RemoteStatus.ERROR, run(new FileOperationRemoteAction("none", "none", FileManagerService.OP_DELETE,
                new ArrayList<>(Arrays.asList()))).getStatus());
    }
}
