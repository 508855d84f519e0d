/*
 * Runs the app on the file manager screen and checks that a delete is carried out only after the
 * right PIN. The test writes a file to external storage and sets the PIN. It then long-clicks the
 * file's row, picks an action, confirms and enters PINs. runStartedOperation hands any queued
 * FileManagerService intent to a freshly built service, so the file disappears only once the
 * screen has started the operation.
 */
package com.torlemex.musicbox.FileManager;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.remoteactions.FileMgrSyncResponse;
import com.torlemex.musicbox.settings.SettingsManager2;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The file manager screen on the box's own storage: a file is deleted only with the right PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class FileListFragmentTest {
    /** Hands the box's file manager service the operation the app started, if any. */
    private static boolean runStartedOperation() {
        Intent next;
        // Drains the started-service queue, dropping intents for other services, and runs the
        // first file manager intent at once with start id 1; it returns false when none was
        // queued.
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(FileManagerService.class.getName())) {
                Robolectric.buildService(FileManagerService.class, next).create().startCommand(0, 1);
                return true;
            }
        }
        return false;
    }

    @Test
    public void aFileIsDeletedOnlyAfterTheRightPin() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        // A one-byte file for the screen to list and the test to delete.
        Files.write(notes.toPath(), "x".getBytes("US-ASCII"));
        // the PIN singleton keeps the context of an earlier test's application
        ReflectionHelpers.setStaticField(SettingsManager2.class, "instance", null);
        // Sets the PIN that the delete asks for to 1234.
        SettingsManager2.getInstance().changePincode("", "1234");
        // The stored drawer position makes the app open on the file manager.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("NavDrawerPosition", MainActivity.NavDrawerPosition.FILEMGR.getCode()).commit();
        MainActivity activity = MediaGridFragmentTest.startApp();

        // Tab 1 of the main activity's adapter holds the file manager.
        FileManagerFragment manager = (FileManagerFragment) activity.getTabAdapter().getTabFragment(1);
        FileListFragment files = waitFor(() -> (FileListFragment) manager.findVisibleChildFragment(FileListFragment.class));
        ListView list = files.getView().findViewById(R.id.fileMgr_list);
        // The lambda returns null until the adapter is set and lists notes.txt, then returns that
        // row's index.
        int position = waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (((FileMgrSyncResponse.FileItem) list.getAdapter().getItem(i)).getName().equals("notes.txt"))
                    return i;
            return null;
        });
        // Long-clicking the row selects the file; the position is also passed as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        files.onActionSelected(4);
        // Answers yes to the confirmation dialog tagged filemgrYesNo.
        files.onResult(true, "filemgrYesNo");

        files.onPinCodeEntered("0000");
        // A wrong PIN starts no operation, and the file stays.
        assertFalse(runStartedOperation());
        assertTrue(notes.exists());

        files.onPinCodeEntered("1234");
        // After the right PIN the operation may be queued later, so the test waits until one has
        // run, then until the file is gone.
        waitFor(FileListFragmentTest::runStartedOperation);
        waitFor(() -> !notes.exists());
    }
}
