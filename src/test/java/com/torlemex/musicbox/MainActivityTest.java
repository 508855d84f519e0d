/*
 * Robolectric tests of MainActivity's user-facing behaviour: the EULA gate, drawer and tab
 * choices, PIN-guarded factory reset, back and exit handling, rating and review prompts, voice
 * commands, export, search, credits, permissions and the saved back stack. Most tests build a
 * fresh activity through start() and read results from the default shared preferences, the
 * fragment manager, dialogs or started intents. State carries over between tests through the
 * SettingsManager2 singleton, which freshPins clears before each test. Preferences written before
 * start() shape what the new activity shows.
 */
package com.torlemex.musicbox;

import static android.os.Looper.getMainLooper;
import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.torlemex.musicbox.Config.EulaAcceptFragment;
import com.torlemex.musicbox.MediaView.MediaGridFragment;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.MediaSearchFragment;
import com.torlemex.musicbox.MediaView.MediaViewFragment;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.RateTheApp.RateTheAppManager;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.VoiceCmd.VoiceCmdManager;
import com.torlemex.musicbox.exportAs.MediaExportService;
import com.torlemex.musicbox.settings.SettingsManager2;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * ShadowAudioParameters replaces the platform's audio parameters for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class MainActivityTest {

    /** The PIN singleton keeps the context of the first test's application. */
    @Before
    public void freshPins() throws Exception {
        // The field is static, so set takes null as the receiver; the next getInstance then builds
        // a new instance.
        java.lang.reflect.Field instance = SettingsManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup runs the activity up to resume; the idle then runs work posted during startup, such as
     * dialogs and tab changes.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Acts on whichever AlertDialog was shown last, so callers must click as soon as the dialog of
     * interest appears.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Idles first so the tagged DialogFragment has created its dialog before it is looked up.
     */
    private static void answer(MainActivity activity, String tag) {
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Until the EULA is accepted, both tabs show the EULA page and its confirm button stays
     * invisible.
     */
    @Test
    public void tabsStayBehindTheEulaUntilItIsAccepted() {
        MainActivity activity = start();
        TabsPagerAdapter tabs = activity.getTabAdapter();
        EulaAcceptFragment eula = (EulaAcceptFragment) tabs.getTabFragment(0);
        assertTrue(tabs.getTabFragment(1) instanceof EulaAcceptFragment);
        assertEquals(View.INVISIBLE, eula.getView().findViewById(R.id.eula_confirm_bt).getVisibility());

        // The EULA must be shown and its dialog acknowledged before the confirm button becomes
        // visible.
        eula.getView().findViewById(R.id.eula_show_bt).performClick();
        clickPositive();
        assertEquals(View.VISIBLE, eula.getView().findViewById(R.id.eula_confirm_bt).getVisibility());
        // Confirming without ticking the checkbox leaves the stored status false and the EULA tab
        // in place.
        eula.getView().findViewById(R.id.eula_confirm_bt).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(tabs.getTabFragment(0) instanceof EulaAcceptFragment);
        assertFalse(prefs().getBoolean("MasterConfig_eula_status", false));

        // With the box ticked, confirming stores the status and replaces the tabs with the library
        // and the playlist.
        eula.getView().findViewById(R.id.eula_confirm_cb).performClick();
        eula.getView().findViewById(R.id.eula_confirm_bt).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(prefs().getBoolean("MasterConfig_eula_status", false));
        assertTrue(tabs.getTabFragment(0) instanceof com.torlemex.musicbox.MediaView.MediaViewFragment);
        assertTrue(tabs.getTabFragment(1) instanceof com.torlemex.musicbox.PlayListTracks.PlayListFragment);
        assertTrue(tabs.getTabFragment(1).isAdded());
    }

    @Test
    public void drawerChoiceIsKeptInNavDrawerPosition() {
        MainActivity activity = start();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        int radio = MainActivity.NavDrawerPosition.IRADIO.getCode();
        // The drawer position passed is the IRADIO code, so the preference must hold that same
        // code afterwards.
        drawer.performItemClick(null, radio, radio);

        assertEquals(radio, prefs().getInt("NavDrawerPosition", -1));
        String[] radioTabs = activity.getResources().getStringArray(R.array.ir_nav_tab_titles);
        // A second activity reads the stored position and takes its tab titles from the internet
        // radio array.
        assertEquals(radioTabs[1], start().getSupportActionBar().getTabAt(1).getText());
    }

    @Test
    public void wrongPinRefusesTheFactoryReset() {
        // The old PIN is empty, so this sets the PIN to 1234 before the activity starts.
        SettingsManager2.getInstance().changePincode("", "1234");
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.factory_reset);
        clickPositive();

        // Called directly with a wrong PIN; the stored PIN is unchanged and the failure toast is
        // shown.
        activity.onPinCodeEntered("0000");
        assertEquals("1234", prefs().getString("pincode", ""));
        assertEquals(activity.getString(R.string.delete_failed_pincode), ShadowToast.getTextOfLatestToast());
    }

    /**
     * From tab 1, the first back press returns to tab 0; the second, already on tab 0, shows the
     * exit dialog.
     */
    @Test
    public void backGoesToTheFirstTabThenAsksToExit() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.main_tab_pager);
        pager.setCurrentItem(1);
        shadowOf(getMainLooper()).idle();

        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        activity.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void swipeLockAndHdmiMirrorKeysToggle() {
        MainActivity activity = start();
        // Locking the swipe disables the tab pager itself.
        shadowOf(activity).clickMenuItem(R.id.action_lock_swipe);
        assertFalse(activity.getTabPager().isEnabled());

        // The key-up handler alone toggles HDMI mirroring; the default of true in the read below
        // means false must have been stored.
        activity.onKeyUp(KeyEvent.KEYCODE_F8, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F8));
        assertFalse(prefs().getBoolean("MirrorHDMI", true));
    }

    /**
     * With the stored count at 48, the first item counted is the 49th and shows nothing, and the
     * second is the 50th and opens the rating fragment.
     */
    @Test
    public void theFiftiethPlayedItemAsksForARating() {
        RuntimeEnvironment.getApplication().getSharedPreferences("appRating", Context.MODE_PRIVATE).edit()
                .putInt("appRatingCount", 48).commit();
        MainActivity activity = start();
        RateTheAppManager rating = new RateTheAppManager(activity);

        rating.countItem("http://box/track1.flac");
        shadowOf(getMainLooper()).idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("rate_the_app_fragment"));
        rating.countItem("http://box/track2.flac");
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("rate_the_app_fragment") != null);
    }

    @Test
    public void anUnknownVoiceCommandIsExplained() {
        MainActivity activity = start();
        VoiceCmdManager voice = new VoiceCmdManager(activity);
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("dance now")));

        // Request code 100 with RESULT_OK is accepted as a voice result even though "dance now"
        // matches no command.
        assertTrue(voice.handleActivityResult(100, android.app.Activity.RESULT_OK, heard));
        // idleFor advances the looper clock by 20 ms, so work posted with a delay also runs; idle
        // alone runs only tasks already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("VoiceCmdNotRecognisedDialog") != null);
    }

    /**
     * The service intent carries the resource URI and the album, and the name extra equals the
     * track's parent id, here "a1".
     */
    @Test
    public void exportSendsTheTracksUriAndAlbum() {
        MainActivity activity = start();
        TrackItem track = new TrackItem("t1", "a1", "Title", 0, 1, "Album", "Artist");
        // A single FLAC resource gives exportItem the URI that the intent must carry.
        track.addResource(new MediaResource("http://box/t1.flac", "http-get:*:audio/flac:*", 1, 1, 1, 2, 44100, 16, null));

        activity.exportItem("uuid:usb", track, "flac");
        Intent sent = shadowOf(activity).getNextStartedService();
        assertEquals(MediaExportService.class.getName(), sent.getComponent().getClassName());
        assertEquals("http://box/t1.flac", sent.getStringExtra("UriExtra"));
        assertEquals("Album", sent.getStringExtra("AlbumExtra"));
        assertEquals(track.getParentId(), sent.getStringExtra("NameExtra"));
    }

    @Test
    public void viewIntentOpensNowPlaying() {
        MainActivity activity = start();
        // A VIEW intent naming NowPlayingFragment selects navigation index 2.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).putExtra(MainActivity.VIEW_TAB_EXTRA, "NowPlayingFragment"));
        assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
    }

    /**
     * The exit menu item only shows a dialog; the activity finishes once the positive button is
     * clicked.
     */
    @Test
    public void exitClosesTheAppOnlyOnceConfirmed() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.exit);
        assertFalse(activity.isFinishing());
        clickPositive();
        assertTrue(activity.isFinishing());
    }

    /** Credits are on a debug build's menu, on a tablet. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void aCreditPurchaseEndsInTheStoresRefusalAndAddsNoCredit() {
        // The flag is set before start so the menu is built as on a debug build; the tablet
        // qualifier comes from the method's @Config.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity activity = start();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.add_credit).isVisible());
        shadowOf(activity).clickMenuItem(R.id.add_credit);
        shadowOf(getMainLooper()).idle();
        AlertDialog products = ShadowAlertDialog.getLatestAlertDialog();
        // The product list has three entries, and the second is tracks100, which is the one
        // chosen.
        assertEquals(3, products.getListView().getCount());
        assertEquals("tracks100", products.getListView().getItemAtPosition(1).toString().trim());

        shadowOf(products).clickOnItem(1);
        shadowOf(getMainLooper()).idle();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // The purchase ends in the store-refused message, and dismissing it leaves the credit at
        // zero, shown by the plural for 0.
        assertEquals(activity.getString(R.string.iab_storeRefused), shadowOf(refusal).getMessage().toString());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        shadowOf(activity).clickMenuItem(R.id.view_credit);
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getResources().getQuantityString(R.plurals.iab_credit, 0, 0),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The rating is marked done, but the review menu still runs both yes/no dialogs and opens the
     * store page.
     */
    @Test
    public void reviewMenuLeadsToTheStorePageEvenAfterAnAnswer() {
        RuntimeEnvironment.getApplication().getSharedPreferences("appRating", Context.MODE_PRIVATE).edit()
                .putBoolean("appRatingDone", true).commit();
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_review);
        answer(activity, "enjoyingYesNo");
        answer(activity, "reviewYesNo");

        Intent store = shadowOf(activity).getNextStartedActivity();
        // Skips every started activity whose action is not VIEW until the store intent is found.
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction()))
            store = shadowOf(activity).getNextStartedActivity();
        // The store address is built from the activity's package name.
        assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void searchIntentSearchesTheLibraryOfTheDriveSection() throws Exception {
        // The EULA is accepted and the drawer set to DRIVE, so tab 0 is the library, which handles
        // the search.
        prefs().edit().putBoolean("MasterConfig_eula_status", true)
                .putInt("NavDrawerPosition", MainActivity.NavDrawerPosition.DRIVE.getCode()).commit();
        MainActivity activity = start();
        // a server that comes later replaces the library's page: the box's own server is listed
        // once every screen has been told of it
        UpnpControlPoint cp = activity.getUpnpMediaManager();
        waitFor(() -> cp.getServers().contains(cp.getServer(cp.getServerUdn())));
        shadowOf(getMainLooper()).idle();
        // The search goes through onNewIntent, as a second launch of the running activity would.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "blue"));
        shadowOf(getMainLooper()).idle();

        MediaViewFragment library = (MediaViewFragment) activity.getTabAdapter().getTabFragment(0);
        assertTrue(library.getChildFragment() instanceof MediaSearchFragment);
    }

    /** The file manager has no search of its own: the results open in a new library tab and outlast its first spinner selections. */
    @Test
    public void searchFromTheFileManagerShowsResultsThatStayInTheNewLibraryTab() throws Exception {
        // Starting in the file manager section checks that the search still opens in a library
        // tab.
        prefs().edit().putInt("NavDrawerPosition", MainActivity.NavDrawerPosition.FILEMGR.getCode()).commit();
        MainActivity activity = MediaGridFragmentTest.startApp();
        UpnpControlPoint cp = activity.getUpnpMediaManager();
        waitFor(() -> cp.getServers().contains(cp.getServer(cp.getServerUdn())));
        shadowOf(getMainLooper()).idle();
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Lane"));
        shadowOf(getMainLooper()).idle();

        MediaViewFragment library = (MediaViewFragment) activity.getTabAdapter().getTabFragment(0);
        // The server spinner being laid out means the library's own view exists and its first
        // selections have taken place.
        assertTrue(library.getView().findViewById(R.id.media_view_server_spinner).isLaidOut());
        assertTrue(library.getChildFragment() instanceof MediaSearchFragment);
        MediaSearchFragment search = (MediaSearchFragment) library.getChildFragment();
        // Returns null until the search fragment has a child, so waitFor keeps polling until the
        // results list exists.
        ListView artists = waitFor(() -> search.getChildFragmentManager().getFragments().isEmpty() ? null
                : (ListView) search.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.mediaSearchList));
        // For the query "Lane", exactly one artist result is expected, named Ben Lane.
        waitFor(() -> artists.getAdapter() != null && artists.getAdapter().getCount() == 1);
        assertEquals("Ben Lane", ((MediaItem) artists.getAdapter().getItem(0)).getParentId());
        // The search fragment is still the same object, so the spinner's selections did not
        // replace it.
        assertSame(search, library.getChildFragment());

        // the library stands under the results
        assertTrue(library.onBackPressed());
        shadowOf(getMainLooper()).idle();
        assertTrue(library.getChildFragment() instanceof MediaGridFragment);
    }

    /**
     * Startup asks for write and read external storage together, in that order.
     */
    @Test
    public void aRefusedStoragePermissionIsExplainedThenAskedForAgain() {
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(storage, first.requestedPermissions);

        // After a denial the request is not repeated at once; the same request stays the latest
        // until the explanation dialog is answered.
        activity.onRequestPermissionsResult(first.requestCode, storage,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        answer(activity, "permissions_explained");
        // Answering the explanation triggers a new permission request.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void theBackStackOutlivesTheActivity() {
        // The EULA is accepted and the drawer set to DRIVE, so selecting tab 1 pushes the library
        // onto the back stack.
        prefs().edit().putBoolean("MasterConfig_eula_status", true)
                .putInt("NavDrawerPosition", MainActivity.NavDrawerPosition.DRIVE.getCode()).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(getMainLooper()).idle();

        // recreate destroys the activity and builds a new one; the stack is saved to
        // BackStackQueue as type:index; entries and restored from it.
        controller.recreate();
        assertEquals(TabsPagerAdapter.FragmentType.MEDIAVIEW.getValue() + ":0;", prefs().getString("BackStackQueue", ""));
        assertEquals(1, controller.get().getTabAdapter().getBackStackSize());
    }
}
