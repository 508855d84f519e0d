/*
 * Drives the high-resolution audio purchases screen under Robolectric against stub web services,
 * as a user would. Before each test an account logs in through the login fragment, the purchases
 * fragment is added to the same activity, and the list is awaited. The tests then tap rows to open
 * the download dialog, confirm it, and run the services the app asked to start. They check the
 * state each row ends in, the store's download count, the details dialog, and the server and
 * device listeners kept on the control point. The until helper pumps the main looper between
 * polls, because list and dialog updates only land there.
 */
package com.torlemex.musicbox.externalServices.highResAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.externalServices.highResAudio.data.HighResAudioMediaTrack;
import com.torlemex.musicbox.externalServices.highResAudio.data.HighResAudioMediaWrapper;
import com.torlemex.musicbox.start.ShadowAudioParameters;
import com.torlemex.musicbox.utils.StringConverterFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import retrofit2.Retrofit;

import webstubs.WebServices;

/** The purchases list of a logged-in account, and a purchase downloaded to the box, as the app's tabs join them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class HighResAudioDownloadFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HighResAudioDownloadFragment purchases;
    private ListView list;

    /**
     * Runs once for the whole class, so every test talks to the same stub store and its download
     * counts carry over between tests.
     */
    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
    }

    /** Runs the main looper, where the list is refilled, until the condition holds, at most thirty seconds. */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs the tasks queued on the main looper, then sleeps briefly so
            // background work can post its next result.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checked once more so that a condition that comes true right at the deadline still counts
        // as met.
        return condition.getAsBoolean();
    }

    @Before
    public void logInAndShowThePurchases() throws Exception {
        // a box was seen before, so the control point lists each media server as it loads
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("SeenPlato", true).commit();
        // setup takes the activity through create, start and resume, so fragments can be committed
        // at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        HighResAudioMainFragment login = new HighResAudioMainFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, login).commitNow();
        ((EditText) login.getView().findViewById(R.id.username)).setText("frank@example.org");
        ((EditText) login.getView().findViewById(R.id.password)).setText("lossless");
        login.getView().findViewById(R.id.confirm_login).performClick();
        // userData is set only once the login request has answered; the purchases fragment needs
        // it to read the list.
        assertTrue(until(() -> HighResAudioMainFragment.userData != null));

        purchases = new HighResAudioDownloadFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, purchases).commitNow();
        // The list fills asynchronously after this call, so its adapter count is polled rather
        // than read at once.
        purchases.onFragmentShow();
        list = purchases.getView().findViewById(R.id.itemsList);
        assertTrue(until(() -> list.getAdapter().getCount() > 0));
    }

    private HighResAudioMediaWrapper row(int position) {
        return (HighResAudioMediaWrapper) list.getAdapter().getItem(position);
    }

    @Test
    public void purchasesAreListedUnderTheirAlbums() {
        // Album header rows and track rows share the list: row 0 heads one album with tracks at
        // rows 1 and 2, and row 3 heads another with its track at row 4.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Quiet Rooms", row(0).getHighResItem().getAlbumTitle());
        assertEquals("Second Room", ((HighResAudioMediaTrack) row(2).getHighResItem()).getTrackTitle());
        assertEquals("Open Air", row(3).getHighResItem().getAlbumTitle());
    }

    /** Opens the download dialog of a row and confirms it for the app's own media server. */
    private void download(int position) throws InterruptedException {
        // Passes null for the view and the position as the id; only the position picks the row.
        list.performItemClick(null, position, position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the one this click opened, because the looper was idled first.
        confirm((AlertDialog) ShadowAlertDialog.getLatestDialog());
    }

    private void confirm(AlertDialog dialog) throws InterruptedException {
        // the app's own media server is offered once its control point has seen it
        assertTrue(until(() -> ((Spinner) dialog.findViewById(R.id.torlemexServerSpinner)).getCount() > 0));
        // The positive button starts the download to the media server picked in the spinner.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackIsDownloadedToTheBoxAndImportedUpToItsLimit() throws Exception {
        download(4);
        // the box runs the services that the remote action starts: the download, then the import
        assertTrue(until(() -> {
            // Robolectric only queues started services, so each poll runs whatever the app started
            // so far, and the download then the import can follow.
            runStartedServices();
            return row(4).getDownloadState() == HighResAudioMediaWrapper.DownloadState.COMPLETE;
        }));
        // the store counted the download: the list read afresh says so
        purchases.onResume();
        assertTrue(until(() -> list.getAdapter().getCount() == 5 && row(4).getDownloadState() == HighResAudioMediaWrapper.DownloadState.NOT_STARTED));
        // One confirmed download, as the box reported back to the store.
        assertEquals(1, ((HighResAudioMediaTrack) row(4).getHighResItem()).getDownloaded().intValue());

        // this purchase allows one download only
        download(4);
        // The second tap on row 4 is refused on the phone with a toast, and no download starts.
        assertEquals(activity.getString(R.string.highres_download_max_reached), ShadowToast.getTextOfLatestToast());
        assertEquals(HighResAudioMediaWrapper.DownloadState.NOT_STARTED, row(4).getDownloadState());
    }

    @Test
    public void downloadDialogStillStartsTheDownloadAfterTheScreenTurns() throws Exception {
        // another track than the download test's: the box keeps the action this starts
        list.performItemClick(null, 2, 2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Recreating the activity stands in for the screen turning while the download dialog is
        // open.
        controller.recreate();
        // the storage permission dialog opens over it, so the download dialog is looked up by its fragment
        confirm((AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HighResAudioDownloadDialog).findFirst().get()).getDialog());
        // The list view is looked up again because the activity was rebuilt.
        list = purchases.getView().findViewById(R.id.itemsList);
        // No started service is run here, so the row stays waiting instead of moving on.
        assertEquals(HighResAudioMediaWrapper.DownloadState.WAITING, row(2).getDownloadState());
    }

    @Test
    public void downloadTheStoreRefusesEndsAsFailed() throws Exception {
        // the account's other devices took the track's three downloads since the list was read
        HighResAudioMediaTrack track = (HighResAudioMediaTrack) row(1).getHighResItem();
        // A client built straight on the stub store's url confirms downloads outside the app, so
        // the app's list still shows the old count.
        HighResAudioRestAPI store = new Retrofit.Builder().baseUrl(System.getProperty("musicbox.highres.url"))
                .addConverterFactory(new StringConverterFactory()).build().create(HighResAudioRestAPI.class);
        for (int i = 0; i < 3; i++)
            store.confirmDownload(HighResAudioMainFragment.userData, track.getAlbumId(), track.getTrackId(), track.getFormatId(), track.getPaidId()).execute();
        // Row 1 is the first track of the first album; its download request is now refused.
        download(1);
        assertTrue(until(() -> {
            runStartedServices();
            return row(1).getDownloadState() == HighResAudioMediaWrapper.DownloadState.ERROR;
        }));
        // and the item's thread ends
        assertTrue(until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getSimpleName().equals("DownloadHighResFileThread"))));
    }

    @Test
    public void trackDetailsShowTheTrackTheyWereMadeFor() {
        DialogFragment details = HighResAudioTrackDetailsDialog.newInstance((HighResAudioMediaTrack) row(2).getHighResItem());
        // A second dialog made for another track must not change what the first, shown below,
        // displays.
        HighResAudioTrackDetailsDialog.newInstance((HighResAudioMediaTrack) row(4).getHighResItem());
        details.show(activity.getSupportFragmentManager(), null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Second Room", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.npDlg_txtv_track)).getText().toString());
    }

    @Test
    public void closedDownloadDialogLeavesNoServerListener() throws Exception {
        // The control point's listener list is private, so it is read by reflection and watched
        // while the dialog opens and closes.
        Field field = UpnpControlPoint.class.getDeclaredField("serverListeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(activity.getUpnpMediaManager());
        int before = listeners.size();
        list.performItemClick(null, 4, 4);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Opening the download dialog registers one listener to fill its server spinner.
        assertEquals(before + 1, listeners.size());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The negative button closes the dialog, and its listener must go with it.
        assertEquals(before, listeners.size());
    }

    @Test
    public void listLoadedAgainKeepsOneDeviceListenerAndDestroyLeavesNone() throws Exception {
        Field field = UpnpControlPoint.class.getDeclaredField("serverListeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(activity.getUpnpMediaManager());
        // the app's own purchases tab keeps its listener as well
        LongSupplier fragmentListeners = () -> listeners.stream().filter(l -> l.getClass().getEnclosingClass() == HighResAudioDownloadFragment.class).count();
        long before = fragmentListeners.getAsLong();
        // a revision the fragment has not seen makes the next resume load the list again
        Field revision = HighResAudioDownloadFragment.class.getDeclaredField("revisionId");
        revision.setAccessible(true);
        // -1 makes the fragment treat the list as out of date, so the next resume loads it again.
        revision.setInt(purchases, -1);
        purchases.onResume();
        // The revision changes once the reload has finished, which is when the listener count can
        // be compared.
        assertTrue(until(() -> { try { return revision.getInt(purchases) != -1; } catch (IllegalAccessException e) { return false; } }));
        // Reloading must reuse the fragment's listener, not add another one.
        assertEquals(before, fragmentListeners.getAsLong());
        activity.getSupportFragmentManager().beginTransaction().remove(purchases).commitNow();
        // Removing the fragment destroys it, which must drop exactly its one listener.
        assertEquals(before - 1, fragmentListeners.getAsLong());
    }

    /** Starts the download and file services the app asked for, as Android would. */
    private static void runStartedServices() {
        Intent intent;
        // getNextStartedService takes each intent off the queue, so the loop ends once every
        // started service has been handled, and any other service is skipped.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            // The file service does the import and the remote download service the transfer; each
            // is created and then given one start command.
            if (service.equals(FileManagerService.class.getName()))
                Robolectric.buildService(FileManagerService.class, intent).create().startCommand(0, 1);
            else if (service.equals(HighResAudioRemoteDownloadService.class.getName()))
                Robolectric.buildService(HighResAudioRemoteDownloadService.class, intent).create().startCommand(0, 1);
        }
    }
}
