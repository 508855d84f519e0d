/*
 * Starts the app's OpenHome stack and its provider service, then waits for the control point to
 * list the app's own server. An export action is started through that server's proxy.
 * RemoteActionFragment is then hosted for the server's udn, and the test checks that one row
 * appears, that its progress bar follows a reported step, and that its cancel button empties the
 * list. setUp pairs with tearDown: provider service start with stop, acquire with release.
 * tearDown also cancels "export-1" for runs that end before the cancel.
 */
package com.torlemex.musicbox.RemoteActionStatus;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.remoteactions.ExportMediaRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remote actions screen of the app's own server, as the devices screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActionFragmentTest {
    /**
     * Shared by setUp, the test and tearDown.
     */
    private OpenHomeStack stack;

    @Before
    public void setUp() {
        // Registers MediaFolderProvider under the "media" authority.
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        stack = OpenHomeStack.getInstance(RuntimeEnvironment.getApplication());
        stack.startProviderService();
        // With this set, every server is listed as it loads.
        stack.setSeenPlato(true);
        stack.acquire();
    }

    @After
    public void tearDown() {
        RemoteActionManager.getInstance().cancelRemoteAction("export-1");
        stack.stopProviderService();
        stack.release();
    }

    @Test
    public void aRunningActionShowsItsProgressAndIsCancelledFromTheScreen() throws Exception {
        String udn = OpenHomeService.getInstance().getDeviceUuid();
        // the server once the control point has loaded it
        UpnpControlPoint.ServerDevice server = waitFor(() -> {
            for (UpnpControlPoint.ServerDevice s : stack.getControlPoint().getServers())
                if (s.getUdn().equals(udn))
                    return s;
            return null;
        });
        // An export of an empty media list to mp3, under the id that tearDown cancels.
        server.getRemoteActionProxy().startRemoteAction(new ExportMediaRemoteAction("export-1", "Export", new ArrayList<>(), "mp3"));

        RemoteActionFragment screen = new RemoteActionFragment();
        Bundle args = new Bundle();
        // The udn picks which server's actions the screen shows.
        args.putString("udn", udn);
        screen.setArguments(args);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow builds the fragment's views before the lookup below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ListView list = activity.findViewById(R.id.remoteActions_listView);
        // Waits until the started action is the list's single row.
        View row = waitFor(() -> list.getChildCount() == 1 ? list.getChildAt(0) : null);

        ProgressResponse step = new ProgressResponse("export-1");
        step.setStatus(RemoteResponse.RemoteStatus.RUNNING);
        step.setProgress(40);
        // as the export service reports it
        RemoteActionManager.getInstance().newProgress(step);
        // Reads child 0 anew on each poll rather than reusing the row saved above.
        waitFor(() -> ((ProgressBar) list.getChildAt(0).findViewById(R.id.remoteAction_progress)).getProgress() == 40);

        row.findViewById(R.id.remoteAction_cancel).performClick();
        // The action must leave the adapter entirely, not just change its status.
        waitFor(() -> list.getAdapter().getCount() == 0);
    }
}
