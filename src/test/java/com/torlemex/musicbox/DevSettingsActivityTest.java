/*
 * Drives the settings screens end to end under Robolectric. Each test builds MainActivity and
 * starts a page in one of two ways: by clicking a main-menu item, or by launching with an extra.
 * It then builds the DevSettingsActivity that the main screen started, taken from the shadow's
 * queue of started intents. find walks fragment managers depth first, so a page is reached however
 * deeply it is nested. The imported waitFor is handed lambdas that return null or false until the
 * expected state appears. The before and after methods reset the PIN singleton, the music-ID
 * no-match flag and the box activity, so one test's state does not reach the next.
 */
package com.torlemex.musicbox;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.Ixdavan.IxdavanManager;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpServersFragment;
import com.torlemex.musicbox.database.DatabaseRescanFragment;
import com.torlemex.musicbox.info.InfoFragment;
import com.torlemex.musicbox.info.InfoItem;
import com.torlemex.musicbox.info.InfoVersionFragment;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.settings.DevOptionsFragment;
import com.torlemex.musicbox.settings.SettingItem;
import com.torlemex.musicbox.settings.SettingsFragment;
import com.torlemex.musicbox.settings.SettingsManager;
import com.torlemex.musicbox.settings.SettingsManager2;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class DevSettingsActivityTest {

    /**
     * Depth first: a match at this level is returned before its children are searched. Children
     * are searched only for added fragments, so the child manager of an unattached fragment is
     * never touched. Returns null when nothing matches, which lets a polling caller simply try
     * again.
     */
    private static Fragment find(androidx.fragment.app.FragmentManager manager, Class<?> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment))
                return fragment;
            Fragment child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null)
                return child;
        }
        return null;
    }

    /**
     * The activity the current test built; its context supplies preferences and strings.
     */
    private MainActivity main;
    /**
     * Only openOwnServerPage sets this, so leaveTheBox tears down an activity only in the tests
     * that use it.
     */
    private ActivityController<MainActivity> box;

    /** The PIN singleton keeps the context of the first test's application. */
    @Before
    public void freshPins() throws Exception {
        // The field is static, so set(null, null) clears it; the next getInstance then cannot hand
        // back the object built for an earlier test's application.
        java.lang.reflect.Field instance = SettingsManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void musicIdMatchesAgain() {
        // The developer-options test turns forced no-match on through its dialog, and the manager
        // is a singleton, so the flag is switched off after every test.
        IxdavanManager.getInstance().setDebugForceNoMatch(false);
    }

    /** The app started as the box is left, which stops the services it published. */
    @After
    public void leaveTheBox() {
        if (box != null) {
            // finish marks the activity as finishing before the controller drives pause, stop and
            // destroy in that order.
            box.get().finish();
            box.pause().stop().destroy();
        }
    }

    /** The settings activity that the main screen started. */
    private DevSettingsActivity startedSettings() {
        // Intents are popped in start order and those without a component are skipped; the first
        // explicit one is the settings page. If none was started, the queue runs dry and the loop
        // fails with a NullPointerException.
        Intent page = shadowOf(main).getNextStartedActivity();
        while (page.getComponent() == null)
            page = shadowOf(main).getNextStartedActivity();
        // Robolectric records started activities but does not launch them, so the page is built
        // from the recorded intent; setup runs it through create, start and resume.
        return Robolectric.buildActivity(DevSettingsActivity.class, page).setup().get();
    }

    /** Opens the page that the main menu item names, for the box, and waits for its list. */
    private <T extends Fragment> ListView openPage(int menuItem, Class<T> pageType, int listId) throws Exception {
        // main is replaced by a fresh activity, while box stays null here.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuItem);
        DevSettingsActivity settings = startedSettings();

        // The page may be attached after setup returns, so it is polled for. The list is then
        // polled until its adapter holds a row, so positions the callers look up exist.
        Fragment fragment = waitFor(() -> find(settings.getSupportFragmentManager(), pageType));
        return waitFor(() -> {
            ListView l = fragment.getView().findViewById(listId);
            return l.getCount() > 0 ? l : null;
        });
    }

    /**
     * Opens server settings/status from the main menu of the app started as the box, and taps
     * the button of the box's own server's row once it is offered.
     */
    private <T extends Fragment> T openOwnServerPage(int button, Class<T> pageType) throws Exception {
        // Set before the activity is built so that its startup already sees this board.
        ShadowBuild.setBoard("PLATO");
        // The controller is kept so that leaveTheBox can drive it through teardown.
        box = Robolectric.buildActivity(MainActivity.class).setup();
        main = box.get();
        shadowOf(main).clickMenuItem(R.id.server_settingsStatus);
        DevSettingsActivity settings = startedSettings();
        // The lambda returns false while the servers page, its view, its list, its first row or
        // that row's button is missing or disabled. performClick only returns true when a click
        // listener handled the click, so the poll also waits for the button to be wired up.
        waitFor(() -> {
            Fragment servers = find(settings.getSupportFragmentManager(), UpnpServersFragment.class);
            ListView rows = servers == null || servers.getView() == null ? null : servers.getView().findViewById(R.id.upnpDevice_list);
            View tap = rows == null || rows.getChildCount() == 0 ? null : rows.getChildAt(0).findViewById(button);
            return tap != null && tap.isEnabled() && tap.performClick();
        });
        // find only returns instances of pageType, so the cast cannot fail; waitFor keeps polling
        // while it yields null.
        return pageType.cast(waitFor(() -> find(settings.getSupportFragmentManager(), pageType)));
    }

    @Test
    public void settingsPageRenamesTheBox() throws Exception {
        SettingsFragment fragment = openOwnServerPage(R.id.upnpDevice_settings, SettingsFragment.class);
        ListView list = waitFor(() -> {
            ListView l = fragment.getView().findViewById(R.id.settings_list);
            return l.getCount() > 0 ? l : null;
        });
        // The row is found by comparing setting ids rather than by a fixed position, so a change
        // in row order does not break the test.
        int name = 0;
        while (((SettingItem) list.getItemAtPosition(name)).getSetting() != SettingsManager.SETTING_FRIENDLY_NAME)
            name++;
        // With a null view, the position doubles as the id; this reaches the list's item-click
        // listener without a rendered row.
        list.performItemClick(null, name, name);
        // Idling the main looper commits the dialog fragment transaction, so findFragmentByTag can
        // see it afterwards.
        shadowOf(Looper.getMainLooper()).idle();

        // The rename dialog sits under the tag "friendlyName" in the page's parent fragment
        // manager, and its whole custom view is the EditText.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("friendlyName")).getDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Kitchen");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The name is saved asynchronously, so the preference is polled before the row's shown
        // value is compared.
        waitFor(() -> "Kitchen".equals(PreferenceManager.getDefaultSharedPreferences(main).getString("FriendlyName", "")));
        assertEquals("Kitchen", ((SettingItem) list.getItemAtPosition(name)).getValue());
        // the box's server is published again under the new name (marked as this device's own)
        waitFor(() -> {
            // The server is looked up by the OpenHomeService device UUID. Its listed name adds "
            // (Local)", so "Kitchen" is published as "Kitchen (Local)".
            UpnpControlPoint.ServerDevice server = main.getUpnpMediaManager().getServer(OpenHomeService.getInstance().getDeviceUuid());
            return server != null && "Kitchen (Local)".equals(server.getFriendlyName());
        });

        // later changes on the same page reach the box through the server as it is listed now
        int pin = 0, hidden = 0;
        while (((SettingItem) list.getItemAtPosition(pin)).getSetting() != SettingsManager.SETTING_PINCODE)
            pin++;
        while (((SettingItem) list.getItemAtPosition(hidden)).getSetting() != SettingsManager.SETTING_SHOW_HIDDEN)
            hidden++;
        list.performItemClick(null, pin, pin);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog pinDialog = (AlertDialog) ((DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("pincode")).getDialog();
        // The PIN dialog's view holds three EditTexts: child 0 for the old PIN, and children 1 and
        // 2 for the new PIN twice. Child 0 stays empty, since this test sets no PIN beforehand.
        LinearLayout fields = (LinearLayout) shadowOf(pinDialog).getView();
        ((EditText) fields.getChildAt(1)).setText("5555");
        ((EditText) fields.getChildAt(2)).setText("5555");
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The show-hidden row is clicked straight after, and both effects are polled together in
        // one condition.
        list.performItemClick(null, hidden, hidden);
        waitFor(() -> SettingsManager2.getInstance().checkPincode("5555")
                && PreferenceManager.getDefaultSharedPreferences(main).getBoolean(SettingsManager.FILE_MGR_SHOW_HIDDEN_KEY, false));
    }

    @Test
    public void rescanPageOfTheBoxRunsARescanToItsEnd() throws Exception {
        // The media folder provider is registered under authority "media" before the app starts.
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        DatabaseRescanFragment page = openOwnServerPage(R.id.upnpDevice_mediaRescan, DatabaseRescanFragment.class);
        // The start button is polled until enabled, which shows the page is ready to accept a
        // rescan.
        Button start = waitFor(() -> {
            Button b = page.getView().findViewById(R.id.rescan_start);
            return b.isEnabled() ? b : null;
        });
        start.performClick();

        TextView last = page.getView().findViewById(R.id.rescan_last);
        ProgressBar progress = page.getView().findViewById(R.id.remoteAction_progress);
        // a finished rescan shows its date and time, and its progress full
        waitFor(() -> progress.getProgress() == 100 && last.getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
    }

    @Test
    public void infoPageShowsTheBoxsHardware() throws Exception {
        // The hardware row is found by matching its label to the info_hwInfo string.
        ListView overview = openPage(R.id.info, InfoFragment.class, R.id.info_list);
        int hardware = 0;
        while (!((InfoItem) overview.getItemAtPosition(hardware)).getLabel().equals(main.getString(R.string.info_hwInfo)))
            hardware++;
        // The hardware page is looked up anew on every try, because the InfoFragment first found
        // may not be the one showing after the click.
        overview.performItemClick(null, hardware, hardware);

        UpnpControlPoint cp = main.getUpnpMediaManager();
        waitFor(() -> {
            // The list's context is the settings activity; the cast gives access to its fragment
            // manager.
            InfoFragment page = (InfoFragment) find(((DevSettingsActivity) overview.getContext()).getSupportFragmentManager(), InfoFragment.class);
            ListView rows = page.getView() == null ? null : page.getView().findViewById(R.id.info_list);
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                InfoItem row = (InfoItem) rows.getItemAtPosition(i);
                // Only the row labelled with the server UDN matters; its value must equal the UDN
                // of the control point's local server.
                if (row.getLabel().equals(main.getString(R.string.hwEnv_serverUdn)))
                    return row.getValue().equals(cp.getLocalServer().getUdn());
            }
            return false;
        });
    }

    @Test
    public void developerOptionsSwitchMusicIdNoMatchOn() throws Exception {
        ListView list = openPage(R.id.devOptions, DevOptionsFragment.class, R.id.settings_list);
        // The no-match entry is the second-to-last row and holds a plain string, which shows the
        // "off" label before the click.
        assertEquals(main.getString(R.string.devOps_ixdavanNoMatchOff), list.getItemAtPosition(list.getCount() - 2));
        list.performItemClick(null, list.getCount() - 2, list.getCount() - 2);

        DevOptionsFragment page = (DevOptionsFragment) find(((DevSettingsActivity) list.getContext()).getSupportFragmentManager(), DevOptionsFragment.class);
        // The choice dialog is polled under the tag "ixdavanNoMatch"; its list item 1 is then
        // clicked, and the row turns to the "on" label.
        DialogFragment choice = waitFor(() -> (DialogFragment) page.getParentFragmentManager().findFragmentByTag("ixdavanNoMatch"));
        ((AlertDialog) choice.getDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> main.getString(R.string.devOps_ixdavanNoMatchOn).equals(list.getItemAtPosition(list.getCount() - 2)));
        // The flag is also read from the manager directly; musicIdMatchesAgain switches it back
        // off.
        assertTrue(IxdavanManager.getInstance().isDebugForceNoMatch());
    }

    @Test
    public void aWrongOldPinIsAskedForAgainAndKeepsThePin() throws Exception {
        // Setting a PIN from "" to "1234" before the page opens gives the dialog an old PIN to
        // check.
        SettingsManager2.getInstance().changePincode("", "1234");
        ListView list = openPage(R.id.settings, SettingsFragment.class, R.id.settings_list);
        SettingsFragment fragment = (SettingsFragment) find(((DevSettingsActivity) list.getContext()).getSupportFragmentManager(), SettingsFragment.class);
        int pin = 0;
        while (((SettingItem) list.getItemAtPosition(pin)).getSetting() != SettingsManager.SETTING_PINCODE)
            pin++;
        list.performItemClick(null, pin, pin);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("pincode")).getDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("9999");
        ((EditText) fields.getChildAt(1)).setText("5555");
        ((EditText) fields.getChildAt(2)).setText("5555");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A rejected old PIN brings up a fresh dialog under the same tag with the old-PIN error as
        // its message. Comparing again.getDialog() with the first dialog tells the new one apart.
        waitFor(() -> {
            DialogFragment again = (DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("pincode");
            return again != null && again.getDialog() != dialog && again.getDialog() != null
                    && main.getString(R.string.settings_pincodeOldErr).equals(String.valueOf(shadowOf((AlertDialog) again.getDialog()).getMessage()));
        });
        // The stored PIN has stayed "1234".
        assertTrue(SettingsManager2.getInstance().checkPincode("1234"));
    }

    @Test
    public void updateLaunchShowsTheBoxsAppVersion() throws Exception {
        // With the showUpdate extra, the main screen starts the settings activity by itself, with
        // no menu click.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("showUpdate", true)).setup().get();
        DevSettingsActivity settings = startedSettings();

        // The version page and its text view may appear late, so both are looked up inside the
        // poll until the text reads "1.0".
        waitFor(() -> {
            Fragment page = find(settings.getSupportFragmentManager(), InfoVersionFragment.class);
            TextView version = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.infoVersion_currentValue);
            return version != null && "1.0".equals(version.getText().toString());
        });
    }
}
