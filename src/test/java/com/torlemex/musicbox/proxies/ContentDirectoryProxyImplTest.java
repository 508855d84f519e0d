/*
 * Builds a full MainActivity against a copy of one stub media file in a temporary folder, sets the
 * box PIN to 1234, and deletes that item through the local server's ContentDirectoryProxyImpl.
 * deleteWithPin starts the delete on a worker thread, finds the PIN dialog it raises and types a
 * PIN. It then drives the main looper until the callback reports. A wrong PIN must leave the file
 * in place and report a failure code, while the right PIN removes it. The media-dir system
 * property is set inside the test and cleared after it.
 */
package com.torlemex.musicbox.proxies;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.ResultCallback;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.settings.InsertPinCodeDialog;
import com.torlemex.musicbox.settings.SettingsManager2;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Deleting from the box's library when the box has a PIN: the app asks for it and retries once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class ContentDirectoryProxyImplTest {

    /** Starts the delete off the main thread and answers the PIN dialog that it brings up. */
    private static String deleteWithPin(MainActivity activity, ContentDirectoryProxyImpl library, String pin) throws Exception {
        // Capacity 1 holds the single outcome string the callback writes.
        BlockingQueue<String> outcome = new ArrayBlockingQueue<>(1);
        // Running the delete on its own thread leaves the test thread free to find and answer the
        // dialog.
        new Thread(() -> library.deleteResource("Mu/Al/1/1", 1, new ResultCallback() {
            public void onSuccess() { outcome.add("deleted"); }
            public void onFailure(int code) { outcome.add("failed " + code); }
        })).start();
        // Polls the activity's fragments until an InsertPinCodeDialog is attached. The filter
        // passes only that type, so the cast holds.
        InsertPinCodeDialog ask = waitFor(() -> (InsertPinCodeDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InsertPinCodeDialog).findFirst().orElse(null));
        AlertDialog dialog = (AlertDialog) ask.getDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String result = null;
        // Up to 600 rounds of idling the main looper plus a 50 ms poll, about 30 seconds in all.
        // Robolectric's main looper runs posted work only when idled, and result stays null if no
        // outcome arrives.
        for (int i = 0; i < 600 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = outcome.poll(50, TimeUnit.MILLISECONDS);
        }
        return result;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void mediaFromTheStubsAgain() {
        // Clearing the property after each test keeps later tests from reading media out of this
        // test's temporary folder.
        System.clearProperty("musicbox.media.dir");
    }

    @Test
    public void deleteGoesThroughOnlyWithTheBoxsPin() throws Exception {
        File morning = new File(folder.getRoot(), "music/Jazz/Ada Quartet/Blue Hours/01 Morning.mp3");
        morning.getParentFile().mkdirs();
        // The copy and the property come before the content provider and the service are set up,
        // so both see the temporary folder as the media root.
        Files.copy(new File("stubs/data/media/music/Jazz/Ada Quartet/Blue Hours/01 Morning.mp3").toPath(), morning.toPath());
        System.setProperty("musicbox.media.dir", folder.getRoot().getPath());
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        // Routes bindService for FileManagerService to the binder of a directly created service,
        // so binding works without a running service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FileManagerService.class),
                Robolectric.setupService(FileManagerService.class).onBind(new Intent()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Changing from an empty current PIN sets the first PIN.
        SettingsManager2.getInstance().changePincode("", "1234");
        UpnpControlPoint cp = activity.getUpnpMediaManager();
        ContentDirectoryProxyImpl library = waitFor(() -> cp.getLocalServer() == null ? null : cp.getLocalServer().getContentDirectoryProxy());

        // The wrong PIN is tried first, and the file must survive it before the right PIN deletes
        // it.
        assertEquals("failed 999", deleteWithPin(activity, library, "0000"));
        assertTrue(morning.exists());

        assertEquals("deleted", deleteWithPin(activity, library, "1234"));
        assertTrue(!morning.exists());
    }
}
