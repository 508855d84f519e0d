/*
 * Opens the backup status screen for the box's own server in an OpenHomeStack running under
 * Robolectric, sets a daily schedule through its edit dialog, and checks that a newly opened
 * screen shows the saved time. The open helper waits for the local server and its remote actions
 * before adding the fragment. The test starts the provider service and acquires the stack first,
 * and undoes both in finally.
 */
package com.torlemex.musicbox.Backup;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The backup status screen of the box's own server, as the devices screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class BackupStatusFragmentTest {

    /** Opens the status screen for the stack's own server once its remote actions are known. */
    public static BackupStatusFragment open(OpenHomeStack stack) throws Exception {
        UpnpControlPoint controlPoint = stack.getControlPoint();
        // The server's udn is taken only once a local server exists, and the screen is not built
        // until that server reports a remote action version above 0.
        String udn = waitFor(() -> controlPoint.getLocalServer() != null ? controlPoint.getLocalServer().getUdn() : null);
        waitFor(() -> controlPoint.getServer(udn) != null && controlPoint.getServer(udn).getRemoteActionVersion() > 0);
        BackupStatusFragment status = BackupStatusFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("udn", udn);
        status.setArguments(args);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment at once, so its view exists when open returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, status).commitNow();
        return status;
    }

    @Test
    public void aScheduleSetInTheEditDialogIsSavedOnTheBoxAndShown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The media folder provider is registered under the authority "media" before the stack
        // starts.
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        OpenHomeStack stack = OpenHomeStack.getInstance(app);
        stack.startProviderService();
        stack.acquire();
        stack.setSeenPlato(true);
        try {
            BackupStatusFragment status = open(stack);
            status.getView().findViewById(R.id.backup_schedule_edit).performClick();
            AlertDialog dialog = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
            // Picks the daily entry by its list index and sets the hour picker to 4, so the saved
            // time reads 04:00.
            shadowOf(dialog).clickOnItem(BackupFrequencyDialog.DAILY_INDEX);
            ((NumberPicker) dialog.findViewById(R.id.backupScheduleHourPicker)).setValue(4);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // the box keeps it: a status screen opened afterwards shows it
            TextView scheduled = open(stack).getView().findViewById(R.id.backup_scheduled);
            // Checking the width as well waits until the view has been laid out, not just given
            // its text.
            waitFor(() -> scheduled.getText().toString().endsWith("04:00") && scheduled.getWidth() > 0);
        } finally {
            stack.stopProviderService();
            stack.release();
        }
    }
}
