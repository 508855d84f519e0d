/*
 * Talks to FileManagerService over its Messenger as a client would. The test registers a reply
 * Messenger, sends a copy operation in a Bundle and records the what code of every reply. Replies
 * are handled on the main looper, so the test idles it while waiting for MSG_FINISHED. A backup
 * request sent the same way is then expected to end in MSG_ERROR.
 */
package com.torlemex.musicbox.FileManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileManagerServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copyOperationLandsTheFileInTheTargetFolder() throws Exception {
        File src = folder.newFile("notes.txt");
        Files.write(src.toPath(), "twelve bytes".getBytes("US-ASCII"));
        File dst = folder.newFolder("target");
        // the box's storage: 4096 blocks of 4 KiB, half of them free
        ShadowStatFs.registerStats(dst, 4096, 2048, 2048);

        FileManagerService service = Robolectric.setupService(FileManagerService.class);
        Messenger box = new Messenger(service.onBind(new Intent()));
        List<Integer> replies = new ArrayList<>();
        // Records only the what code of each reply, and runs only when the main looper is idled.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            replies.add(msg.what);
            return true;
        }));
        // Registering gives the service a client to send its progress and result messages to.
        Message register = Message.obtain(null, FileManagerService.MSG_REGISTER_CLIENT);
        register.replyTo = client;
        box.send(register);

        Message copy = Message.obtain(null, FileManagerService.MSG_NEW_OP);
        Bundle data = new Bundle();
        data.putString(FileManagerService.EXTRA_INITIAL_ITEM, "copy-1");
        // The op code and the destination go under plain string keys, not constants.
        data.putInt("op", FileManagerService.OP_COPY);
        data.putStringArrayList(FileManagerService.EXTRA_SRC_FILE_LIST, new ArrayList<>(Arrays.asList(src.getPath())));
        data.putString("dstFile", dst.getPath());
        copy.setData(data);
        copy.replyTo = client;
        box.send(copy);

        File copied = new File(dst, "notes.txt");
        long end = System.currentTimeMillis() + 30000;
        while (!replies.contains(FileManagerService.MSG_FINISHED) && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The reply list is the failure message, so a failure shows which codes did arrive.
        assertTrue(replies.toString(), replies.contains(FileManagerService.MSG_FINISHED));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(copied.toPath()));
        // A copy leaves the source in place.
        assertTrue(src.exists());

        Message unsupported = Message.obtain(null, FileManagerService.MSG_NEW_OP);
        Bundle bad = new Bundle();
        bad.putString(FileManagerService.EXTRA_INITIAL_ITEM, "x");
        // A backup sent with no source list or destination; this message has no replyTo, yet the
        // error is expected at the client registered above.
        bad.putInt("op", FileManagerService.OP_BACKUP);
        unsupported.setData(bad);
        box.send(unsupported);
        // A single idle is enough here, because the error is expected without the wait loop used
        // for the copy.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FileManagerService.MSG_ERROR, (int) replies.get(replies.size() - 1));
    }
}
