/*
 * Runs the app's main screen: action-bar tabs backed by a swipeable pager and a TabsPagerAdapter,
 * plus a navigation drawer that picks which content source those tabs show. onCreate first loads
 * saved preferences into fields, then hands those values to shared singletons: the OpenHome stack
 * and its UPnP control point, the playback controller, the video presentation controller and the
 * media router. Drawer picks go through selectDrawerFromAbsPosition or
 * selectDrawerFromDisplayPosition into selectDrawerItem, which rebuilds the adapter's tabs, and
 * onBackPressed replays the adapter's back stack. onPause writes state back through
 * savePreferences. Static fields carry a pending delete request from showDeleteConfirmDialog to
 * onPinCodeEntered, and pinNotRequired decides whether that callback deletes or performs a factory
 * reset.
 */
package com.torlemex.musicbox;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.viewpager.widget.ViewPager;

import com.torlemex.musicbox.Backup.BackupAlarmScheduler;
import com.torlemex.musicbox.Config.EulaAcceptFragment;
import com.torlemex.musicbox.Config.MasterConfig;
import com.torlemex.musicbox.Config.PermissionsDialog;
import com.torlemex.musicbox.Config.PermissionsDialog.PermissionsListener;
import com.torlemex.musicbox.Config.XmlConfig;
import com.torlemex.musicbox.LogHandler.LogManager;
import com.torlemex.musicbox.MediaController.PlaybackController;
import com.torlemex.musicbox.MediaView.ImageItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.MediaItem.MediaItemType;
import com.torlemex.musicbox.MediaView.MediaGridFragment;
import com.torlemex.musicbox.MediaView.MediaGridFragment.DisplayType;
import com.torlemex.musicbox.MediaView.MediaViewFragment;
import com.torlemex.musicbox.MediaView.MediaViewPager;
import com.torlemex.musicbox.MediaView.PhotoPagerFragment;
import com.torlemex.musicbox.MediaView.ResultCallback;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.ModuleConfig.PwrAmpMode;
import com.torlemex.musicbox.NowPlaying.NowPlayingFragment;
import com.torlemex.musicbox.NowPlaying.NowPlayingListLoader;
import com.torlemex.musicbox.RadioConfigure.RadioBrowseHostFragment;
import com.torlemex.musicbox.RateTheApp.RateTheAppManager;
import com.torlemex.musicbox.TabsPagerAdapter.BackStackEntry;
import com.torlemex.musicbox.TabsPagerAdapter.FragmentType;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.Updates.VersionManager;
import com.torlemex.musicbox.VideoSurface.VideoPresentationController;
import com.torlemex.musicbox.VoiceCmd.VoiceCmdManager;
import com.torlemex.musicbox.database.MediaDatabaseUtils;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.exportAs.MediaExportService;
import com.torlemex.musicbox.externalServices.Qobuz.QobuzClient;
import com.torlemex.musicbox.externalServices.Qobuz.QobuzViewFragment;
import com.torlemex.musicbox.externalServices.Spotify.SpotifyClient;
import com.torlemex.musicbox.externalServices.Spotify.SpotifyViewFragment;
import com.torlemex.musicbox.externalServices.Tidal.TidalClient;
import com.torlemex.musicbox.externalServices.Tidal.TidalViewFragment;
import com.torlemex.musicbox.externalServices.YouTube.YouTubeUtils;
import com.torlemex.musicbox.externalServices.YouTube.YouTubeViewFragment;
import com.torlemex.musicbox.googleLicensing.LicenseManager;
import com.torlemex.musicbox.inAppBilling.AddCreditDialog;
import com.torlemex.musicbox.inAppBilling.AddCreditDialog.AddCreditListener;
import com.torlemex.musicbox.inAppBilling.InAppBillingManager;
import com.torlemex.musicbox.inAppBilling.ViewCreditDialog;
import com.torlemex.musicbox.info.DebugDialog;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.settings.InsertPinCodeDialog;
import com.torlemex.musicbox.settings.PinCodeListener;
import com.torlemex.musicbox.settings.SettingsManager2;
import com.torlemex.musicbox.settings.SettingsManager;
import com.torlemex.musicbox.utils.NetUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.OkHttpDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the action-bar tab, pin-code, add-credit and permission-explanation callbacks, so
 * those dialogs and the action bar report straight back to this activity.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity implements
        ActionBar.TabListener, PinCodeListener, AddCreditListener, PermissionsListener
{
    private static final String TAG = "MainActivity";
    /**
     * Used only divided by five in onResume, so presentationUpdater runs 5000 / 5 = 1000 ms after
     * each resume.
     */
    private static final int REFRESH_DELAY_MS = 5000;
    /**
     * Intent extra key read by handleIntent for ACTION_VIEW; the value "NowPlayingFragment"
     * switches to the Now Playing tab.
     */
    public static final String VIEW_TAB_EXTRA = "view_tab_extra";

    /**
     * Pager and action-bar indices of the three tabs; the code expects a NowPlayingFragment at
     * SLOT_2 and resets to SLOT_0 after drawer changes.
     */
    private static final int SLOT_0 = 0;
    private static final int SLOT_1 = 1;
    private static final int SLOT_2 = 2;

    /**
     * Static so the static showDeleteConfirmDialog can reach a fragment manager; each onCreate
     * overwrites it with the newest instance.
     */
    private static AppCompatActivity activityInstance = null;
    /**
     * Static so setControllerOutputRate and setControllerStandbyTimer work without an instance;
     * stays null until the first onCreate.
     */
    private static PlaybackController mediaController = null;
    public static boolean flagPending = false;
    /**
     * Updated only after the EULA is accepted, in onTabSelected; getNowPlayingFragment returns
     * null while it is 0.
     */
    private static int currentTab = 0;
    /**
     * Created only on the two dedicated boards checked via Build.BOARD, so getBackupScheduler
     * returns null on other devices.
     */
    private static EnvironmentMonitor backupScheduler = null;
    /**
     * Static copy of the swipe-lock menu item, refreshed each time the options menu is built, for
     * getLockSwipeMenuItem.
     */
    private static MenuItem activeLockSwipeItem = null;
    @SuppressWarnings("FieldCanBeLocal")
    private static final Handler mainHandler = new Handler();
    /**
     * Posts presentationUpdater after onResume; onResume and onDestroy both remove pending runs so
     * they do not pile up.
     */
    private static final Handler presentationHandler = new Handler();
    /**
     * Chooses what onPinCodeEntered does: true runs the pending delete with the entered code,
     * false checks the code before a factory reset. showDeleteConfirmDialog sets it to true and
     * the factory reset dialog sets it to false.
     */
    private static boolean pinNotRequired = true;
    /**
     * The pending delete request is stored here before the pin dialog opens and is read on a
     * worker thread once a code is entered; a second request made before entry overwrites the
     * first.
     */
    private static int pendingDeleteMode = 0;
    private static String pendingDeletePath;
    private static ContentDirectoryProxyImpl pendingDeleteHandler;
    private static ResultCallback pendingDeleteTarget;

    /**
     * Fragment tag of the permission explanation dialog shown by checkPermissions.
     */
    private static final String permissionsExplainedTag = "permissions_explained";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int permissionsRequestCode = 505;

    /**
     * Each code equals an index into the nav_drawer_titles string array; the code is what gets
     * persisted under "NavDrawerPosition".
     */
    public enum NavDrawerPosition
    {
        EXTERNAL(0),
        USBAUDIO(1),
        DRIVE(2),
        IRADIO(3),
        FILEMGR(4),
        HIGHRES(5),
        TIDAL(6),
        SPOTIFY(7),
        QOBUZ(8),
        YOUTUBE(9);
        private int code;

        NavDrawerPosition(int value) {code = value;}

        /**
         * Linear search over the constants; returns null for a code with no constant, such as the
         * -1 default loadPreferences uses off the PLATO board, which loadPreferences then replaces
         * with DRIVE.
         */
        static NavDrawerPosition fromCode(int value)
        {
            for (NavDrawerPosition val : NavDrawerPosition.values())
            {
                if(value == val.getCode())
                    return val;
            }
            return null;
        }
        public int getCode() {return code;}
    }

    private MenuItem lockSwipeItem = null;
    private File tempFile = null;
    /**
     * Created in loadPreferences while null; factoryReset sets it back to null so the reload
     * builds it again.
     */
    private XmlConfig appConfig = null;
    /**
     * Settings object from appConfig; onTabSelected keeps the user on the EULA page until its EULA
     * status is true.
     */
    private MasterConfig configState = null;
    private SharedPreferences prefs = null;
    private Context appContext = null;
    private DrawerLayout drawerLayout;
    private CustomViewPager tabPager;
    private ListView drawerList;
    private TabsPagerAdapter tabAdapter;
    private InAppBillingManager billingHelper = null;
    /**
     * Mirrors the last onWindowFocusChanged value for isWindowFocused.
     */
    private boolean hasWindowFocus;
    private ActionBarDrawerToggle drawerToggle;
    private ActionBar actionBar;
    private CharSequence title;
    private VoiceCmdManager voiceCmdManager = null;
    /**
     * Parallel arrays built in onCreate: drawerTitles[i] is the title shown at drawer row i and
     * drawerPositions[i] is that row's absolute NavDrawerPosition code.
     */
    private String[] drawerTitles;
    private Integer[] drawerIconIds;
    private Integer[] drawerPositions;
    /**
     * Current content source; loadPreferences falls back to DRIVE, so it is not null once onCreate
     * has loaded preferences.
     */
    private NavDrawerPosition drawerPosition;
    private MenuItem searchItem;
    private MenuItem secondaryMenuItem;
    private VideoPresentationController videoSurface = null;
    MediaViewPager photoPager;
    private MediaRouter mediaRouter;
    private MediaRouter.Callback mediaRouterCallback;
    private MediaRouteSelector routeSelector;
    private NowPlayingListLoader nowPlayingPrimary;
    private NowPlayingListLoader nowPlayingSecondary;
    private VersionManager updatesChecker;
    /**
     * Set by onUserLeaveHint and reported by didUserLeave.
     */
    private boolean userLeftActivity = false;
    private RateTheAppManager rateTheApp;
    private OpenHomeStack openHomeStack = null;
    private UpnpControlPoint upnpMediaManager = null;
    private WifiManager.MulticastLock multiCastlock = null;
    /**
     * Selected device UDN/name pairs. loadPreferences fills them with "LOCAL" and null by default,
     * and onCreate hands them to the control point.
     */
    private String selectedServerUdn = null;
    private String selectedServerName = null;
    private String selectedRendererUdn = null;
    private String selectedRendererName = null;
    private String selectedPlaylistUdn = null;
    private String selectedPlaylistName = null;
    private String selectedExtSourceUdn = null;
    private String selectedExtSourceName = null;
    /**
     * Written under "MediaBrowseAuto" by savePreferences and returned by isMediaBrowseAuto.
     */
    private boolean mediaBrowseAuto = false;
    /**
     * Hardware settings filled by loadPreferences and pushed to the controller, StandbyManager and
     * ModuleConfig only on the dedicated boards in onCreate.
     */
    private int standbyTimerMinutes = 0;
    private int speakerLoad = 8;
    private int powerAmpMode = 0;
    private Bundle restoredState;
    private boolean needsRefresh = false;
    private boolean keepAwake = false;
    private int outputRate = 192000;
    /**
     * Passed to the OpenHome stack before its services start; savePreferences later stores whether
     * more than one server or renderer was seen.
     */
    private boolean seenPlato = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean firstRunShown = false;
    /**
     * Name lists loaded from string sets in preferences and passed to the control point in
     * onCreate.
     */
    private ArrayList<String>hiddenServers = new ArrayList<>();
    private ArrayList<String>hiddenRenderers = new ArrayList<>();
    private MediaDatabaseUtils databaseHelper = null;
    private LicenseManager licenseChecker = null;
    /**
     * Survives recreation through the "unsupportedWarningDone" saved-state key, so the
     * unsupported-device warning appears once for this task rather than after every rotation.
     */
    private boolean unsupportedWarningShown = false;
    /**
     * Permission flow state: permissionsExplained is set once the explanation dialog is confirmed,
     * and permissionResultCount counts permission results so that only one automatic retry
     * happens.
     */
    private boolean permissionsExplained = false;
    private boolean hasWritePermission = false;
    private boolean hasReadPermission = false;
    private int permissionResultCount = 0;

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        new LogManager(getBaseContext()).setup();

        // Published before any static helper such as showDeleteConfirmDialog could need a fragment
        // manager.
        activityInstance = this;

        Log.i(TAG, "::MainActivity onCreate()::");

        appContext = getBaseContext();

        // Preferences must load before anything below reads drawerPosition, appConfig, the
        // selected devices or the hardware settings.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences(prefs);

        // Called only for its side effect; the returned instance is not kept.
        ModuleConfig.getInstance();

        // A Wi-Fi multicast lock lets the device receive multicast packets, which UPnP discovery
        // relies on; onDestroy releases it if it is still held.
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null)
        {
            multiCastlock = wifiMgr.createMulticastLock("Plato");
            multiCastlock.acquire();
        }

        try
        {
            // Builds an image loader that uses an OkHttp downloader and has debug indicators
            // turned off.
            Picasso imageDownloader = new Picasso.Builder(this).downloader(new OkHttpDownloader(this)).indicatorsEnabled(false).build();

            // Picasso allows the singleton to be set only once per process, so a recreated
            // activity gets IllegalStateException here, which is ignored.
            Picasso.setSingletonInstance(imageDownloader);
        }
        catch(IllegalStateException e)
        {
            // swallow
        }
        catch(Exception ex)
        {
            Log.w(TAG, ex);
        }

        // Gives the shared video controller this activity so it can present on external displays.
        videoSurface = VideoPresentationController.getInstance(this);
        videoSurface.setActivity(this);

        mediaRouter = MediaRouter.getInstance(appContext);

        // Routes in the live-video category represent secondary displays; the callback is
        // registered with this selector in onResume and removed in onPause.
        routeSelector = (new MediaRouteSelector.Builder())
                .addControlCategory("android.media.intent.category.LIVE_VIDEO")
                .build();

        mediaRouterCallback = new MediaRouteCallback();

        nowPlayingPrimary = new NowPlayingListLoader(this);

        mediaController = PlaybackController.getInstance();

        actionBar = getSupportActionBar();

        nowPlayingSecondary = new NowPlayingListLoader(this);
        
        openHomeStack = OpenHomeStack.getInstance(this);

        // OpenHomeStack.getInstance may return null; upnpMediaManager then stays null, and the
        // null checks in savePreferences, onResume and the board block below cover that case.
        if (openHomeStack != null)
        {
            Log.w(TAG, "onCreate: setting up OpenHomeStack, mSeenPlato " + seenPlato);

            // The seen flag is set before the provider and renderer services start, and acquire
            // comes after both have been started.
            openHomeStack.setSeenPlato(seenPlato);
            openHomeStack.startProviderService();
            openHomeStack.startRendererService();

            openHomeStack.acquire();

            upnpMediaManager = openHomeStack.getControlPoint();

            upnpMediaManager.setRendererNames(hiddenServers);
            upnpMediaManager.setServerNames(hiddenRenderers);

            Log.v(TAG, "Setting previously selected server: " + selectedServerName + " (" + selectedServerUdn + ")");
            // Reapplies the selections loaded from preferences; on the tablet layout
            // loadPreferences has forced all of them to "LOCAL" with no name.
            upnpMediaManager.setServer(selectedServerUdn, selectedServerName);

            Log.v(TAG, "Setting previously selected renderer: " + selectedRendererName + " (" + selectedRendererUdn + ")");
            upnpMediaManager.setPlayer(selectedRendererUdn, selectedRendererName);

            Log.v(TAG, "Setting previously selected playlist server: " + selectedPlaylistName + " (" + selectedPlaylistUdn + ")");
            upnpMediaManager.setPlaylistServer(selectedPlaylistUdn, selectedPlaylistName);

            Log.v(TAG, "Setting previously selected ext source: " + selectedExtSourceName + " (" + selectedExtSourceUdn + ")");
            upnpMediaManager.setExtSource(selectedExtSourceUdn, selectedExtSourceName);
        }
        else
        {
            Log.e(TAG, "onCreate: ohs is null");
        }

        // Also sent on every onRestart.
        NetUtils.sendWakeOnLan();

        if(upnpMediaManager != null && upnpMediaManager.getPlayerRenderer() != null)
        {
            Log.i(TAG, "onCreate: Selecting RendererProxy");
        }

        // Hardware-only setup for the two dedicated boards: output rate, standby, environment
        // monitoring, power amp and scheduled backups.
        if ((Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS")))
        {
            mediaController.setOutputRate(outputRate);
            mediaController.setStandbyTimer(standbyTimerMinutes);
            StandbyManager.setStandbyTimeout(standbyTimerMinutes);
            // Standby is switched off when the KeepAwake preference is true.
            StandbyManager.setStandbyEnabled(!keepAwake);

            backupScheduler = new EnvironmentMonitor(this);
            backupScheduler.startMonitoring();

            if (ModuleConfig.isPwrAmpFitted())
            {
                ModuleConfig.setPwrAmpLoad(speakerLoad);
                // A stored mode of 0 maps to NORMAL; any other value maps to DISABLED.
                ModuleConfig.setPwrAmpMode(powerAmpMode == 0
                        ? PwrAmpMode.NORMAL : PwrAmpMode.DISABLED);
            }

            BackupAlarmScheduler alarmScheduler = new BackupAlarmScheduler(appContext);

            // Turns the backup alarms on or off to match the saved schedule switch.
            alarmScheduler.setAlarmsEnabled(alarmScheduler.isScheduleEnabled(), appContext);

            Log.d(TAG, "onCreate: Scheduled PLATO backup alarming set as per state of control switch");
        }
        else
        {
            Log.d(TAG, "onCreate: Scheduled backup does not apply to not plato devices");
        }

        tabPager = findViewById(R.id.main_tab_pager);

        if (tabAdapter == null)
        {
            // The adapter needs the drawer position and settings loaded above; its pages decide
            // how many action-bar tabs are created.
            tabAdapter = new TabsPagerAdapter(this, getSupportFragmentManager(), drawerPosition, appConfig.getSettings());
        }
        else
        {
            Log.i(TAG, "found valid TabPagerAdapter " + tabAdapter);
        }

        // The adapter's back stack is read from preferences only when the activity is being
        // recreated; a cold start begins with an empty stack.
        if (savedInstanceState != null)
            tabAdapter.restoreBackStack(prefs);

        tabPager.setAdapter(tabAdapter);

        for (int i = 0; i < tabAdapter.getCount(); i++)
        {
            // One action-bar tab per adapter page, with the first tab selected.
            actionBar.addTab(actionBar.newTab().setText(tabAdapter.getTabTitle(i)).setTabListener(this), i == 0);
        }

        // Keeps the action-bar tabs in step with pager swipes and tells the Now Playing fragment
        // whether it is visible.
        tabPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // This still holds the previously selected tab, because the action bar is only
                // updated at the end of this method.
                int currentTabId = actionBar.getSelectedNavigationIndex();

                // Leaving slot 2 pins the Now Playing fragment; entering slot 2 below unpins it. A
                // slot-2 fragment of any other type only gets logged.
                if(currentTabId == SLOT_2 && position != SLOT_2)
                {
                    Fragment frag = tabAdapter.getTabFragment(SLOT_2);

                    if (frag != null)
                    {
                        if (FragmentType.fromFragment(frag) == FragmentType.NOWPLAYING)
                            ((NowPlayingFragment)frag).onPinStateChanged(true);
                        else
                            Log.e(TAG, "Switch away: Invalid fragment: " + FragmentType.fromFragment(frag) + " at index " + SLOT_2);
                    }
                }
                else if (position == SLOT_2 && currentTabId != SLOT_2)
                {
                    Fragment frag = tabAdapter.getTabFragment(SLOT_2);

                    if (frag != null)
                    {
                        if (FragmentType.fromFragment(frag) == FragmentType.NOWPLAYING)
                        {
                            NowPlayingFragment nowPlaying = (NowPlayingFragment)tabAdapter.getTabFragment(SLOT_2);

                            if (nowPlaying != null)
                                nowPlaying.onPinStateChanged(false);
                        }
                        else
                            Log.e(TAG, "Switch to: Invalid fragment: " + FragmentType.fromFragment(frag) + " at index " + SLOT_2);
                    }
                }

                // Selecting the action-bar item triggers onTabSelected, which sets the pager to
                // the same page, so the two stay in step without looping.
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int i, float v, int i2)
            {

            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
        });

        // Tab navigation plus the home button, which the drawer toggle below turns into the drawer
        // opener.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // load slide menu items
        if(MusicBoxApplication.isStandardBuild())
        {
            // In a standard build, USBAUDIO is kept only in production builds, and HIGHRES, TIDAL,
            // SPOTIFY, QOBUZ and YOUTUBE are always removed. With ten titles, a non-production
            // build keeps codes {0,2,3,4} and a production build keeps {0,1,2,3,4}.
            String[] navMenuItems = getResources().getStringArray(R.array.nav_drawer_titles);

            List<String> titles = new ArrayList<>();
            List<Integer> indexes = new ArrayList<>();

            for(int i = 0; i < navMenuItems.length; i++)
            {
                // Operator precedence makes this "i is not USBAUDIO, or it is USBAUDIO and this is
                // a production build", which is the same as i != USBAUDIO || production.
                if(i != NavDrawerPosition.USBAUDIO.getCode() ||
                        i == NavDrawerPosition.USBAUDIO.getCode() && MusicBoxApplication.isProductionBuild())
                {
                    if(i != NavDrawerPosition.HIGHRES.getCode() && i != NavDrawerPosition.SPOTIFY.getCode() &&
                            i != NavDrawerPosition.TIDAL.getCode() && i != NavDrawerPosition.QOBUZ.getCode() && i != NavDrawerPosition.YOUTUBE.getCode())
                    {
                        titles.add(navMenuItems[i]);
                        indexes.add(i);
                    }
                }
            }

            drawerTitles = titles.toArray(new String[titles.size()]);
            drawerPositions = indexes.toArray(new Integer[indexes.size()]);
        }
        else
        {
            if(MusicBoxApplication.isDemoBuild())
            {
                // Demo builds drop only USBAUDIO and HIGHRES; with ten titles the kept codes are
                // {0,2,3,4,6,7,8,9}.
                String[] navMenuItems = getResources().getStringArray(R.array.nav_drawer_titles);

                List<String> titles = new ArrayList<>();
                List<Integer> indexes = new ArrayList<>();

                for(int i = 0; i < navMenuItems.length; i++)
                {
                    if(i != NavDrawerPosition.USBAUDIO.getCode() && i != NavDrawerPosition.HIGHRES.getCode())
                    {
                        titles.add(navMenuItems[i]);
                        indexes.add(i);
                    }
                }

                drawerTitles = titles.toArray(new String[titles.size()]);
                drawerPositions = indexes.toArray(new Integer[indexes.size()]);
            }
            else if(MusicBoxApplication.isTabletLayout())
            {
                // The tablet layout shows only USBAUDIO and DRIVE, in array order, so
                // drawerPositions becomes {1,2} and display row 0 is USB audio.
                String[] navMenuItems = getResources().getStringArray(R.array.nav_drawer_titles);

                List<String> titles = new ArrayList<>();
                List<Integer> indexes = new ArrayList<>();

                for(int i = 0; i < navMenuItems.length; i++)
                {
                    if(i == NavDrawerPosition.DRIVE.getCode() || i == NavDrawerPosition.USBAUDIO.getCode())
                    {
                        titles.add(navMenuItems[i]);
                        indexes.add(i);
                    }
                }

                drawerTitles = titles.toArray(new String[titles.size()]);
                drawerPositions = indexes.toArray(new Integer[indexes.size()]);
            }
            else
            {
                Log.v(TAG, "This is an unknown Plato app");
                // Every title is shown, and each display row maps to the same absolute code.
                drawerTitles = getResources().getStringArray(R.array.nav_drawer_titles);
                drawerPositions = new Integer[drawerTitles.length];

                for(int i = 0; i < drawerTitles.length; i++)
                {
                    drawerPositions[i] = i;
                }
            }
        }

        List<Integer> resIds = new ArrayList<>();
        List<NavDrawerItem> resMenuItems = new ArrayList<>();

        // Icons are looked up by absolute code, not by display row, because filtering shifts the
        // rows.
        for(int i = 0; i < drawerTitles.length; i++)
        {
            NavDrawerItem item = new NavDrawerItem();

            item.title = drawerTitles[i];
            item.iconResId = getDrawerIcon(drawerPositions[i]);
            resMenuItems.add(item);
        }

        title = getTitle();

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        drawerList.setAdapter(new NavDrawerAdapter(this, resMenuItems));

        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
        // again and puts the title back when the drawer closes.
        drawerToggle = new ActionBarDrawerToggle
                (
                        this,
                        drawerLayout,
                        R.string.drawer_open,
                        R.string.drawer_close
                )
        {
            @Override
            public void onDrawerClosed(View view) {invalidateOptionsMenu();}
            @Override
            public void onDrawerOpened(View drawerView) {invalidateOptionsMenu();}
        };

        // Syncs the indicator with the drawer's current open state before the custom icon is
        // applied.
        drawerToggle.syncState();
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer);

        // Handles the intent that launched the activity: an update request, a search or a tab
        // view.
        handleIntent(getIntent());

        // Applies the restored source. selectDrawerItem also moves the pager to the first tab and
        // saves preferences.
        selectDrawerFromAbsPosition(drawerPosition.getCode());

        databaseHelper = new MediaDatabaseUtils();
        databaseHelper.startDatabaseChecks();

        updatesChecker = new VersionManager(this, true);

        if(MusicBoxApplication.isDebugMenuEnabled())
        {
            // Billing is set up only when the debug menu is enabled; every billing call below
            // checks for null.
            billingHelper = new InAppBillingManager(this, appContext);
        }

        // The flag must be restored before the check, or the warning would show again after each
        // recreation.
        if(savedInstanceState != null)
            unsupportedWarningShown = savedInstanceState.getBoolean("unsupportedWarningDone");

        checkUnsupportedDevices();

        // Made only when speech recognition exists; onCreateOptionsMenu uses the same test to show
        // the speech button, and onActivityResult and the menu handler check for null.
        if(SpeechRecognizer.isRecognitionAvailable(this))
        {
            Log.i(TAG, "onCreate: creating VoiceCmdManager");
            voiceCmdManager = new VoiceCmdManager(this);
        }

        // Made only off the dedicated boards; onPrepareOptionsMenu hides the review item on those
        // boards.
        if(!(Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS")))
        {
            rateTheApp = new RateTheAppManager(this);
        }
    }

    /**
     * Reads the "MirrorHDMI" preference and returns true when preferences are not loaded or the
     * key is missing.
     */
    private boolean isMirrorHdmiEnabled()
    {
        boolean displayMode = true;

        if (prefs != null)
        {
            displayMode = prefs.getBoolean("MirrorHDMI",true);
        }

        Log.v(TAG, "displayMode: " + displayMode);

        return displayMode;
    }

    /**
     * Builds the action bar menu: shows the speech item where recognition exists, sets the
     * swipe-lock icon to match the pager and connects the search view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main, menu);

        if(SpeechRecognizer.isRecognitionAvailable(this))
        {
            Log.v(TAG, "Speech processing supported..!");
            MenuItem speechBtn = menu.findItem(R.id.action_stt);
            speechBtn.setVisible(true);
        }

        lockSwipeItem = menu.findItem(R.id.action_lock_swipe);
        // Keeps a static reference so code without an instance can reach the current lock item.
        activeLockSwipeItem = lockSwipeItem;

        if(tabPager.isEnabled())
            lockSwipeItem.setIcon(R.drawable.ic_lock_open_wht_24dp);
        else
            lockSwipeItem.setIcon(R.drawable.ic_lock_outline_wht_24dp);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView)searchItem.getActionView();
        // Linking the searchable info to this component makes submitted queries come back as
        // ACTION_SEARCH intents through onNewIntent and handleIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    /**
     * Always stops the monitor, the video surface, the handlers and the multicast lock. Services,
     * the recorder and standby are shut down only when the activity is really finishing, not when
     * it is recreated for a configuration change.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(backupScheduler != null)
        {
            backupScheduler.stopMonitoring();
        }

        videoSurface.release();

        mainHandler.removeCallbacksAndMessages(null);
        presentationHandler.removeCallbacks(presentationUpdater);

        if(multiCastlock != null && multiCastlock.isHeld())
            multiCastlock.release();

        if(this.isFinishing())
        {
            if(openHomeStack != null)
            {
                openHomeStack.stopProviderService();
                openHomeStack.stopRendererService();
                openHomeStack.release();
            }

            // The recorder service gets the shutdown action when the selected config index is not
            // 0 or when the tablet layout is in use.
            if(appConfig.getSelectedIndex() != 0 || MusicBoxApplication.isTabletLayout())
            {
                Intent intent = new Intent(this, RecorderService.class);

                intent.setAction("com.torlemex.musicbox.recorder.action.SHUTDOWN");

                this.startService(intent);
            }

            StandbyManager.cancelStandby();
        }

        if(databaseHelper != null)
            databaseHelper.dispose();

        if(billingHelper != null)
            billingHelper.dispose();

        if(licenseChecker != null)
            licenseChecker.destroy();

        Log.v(TAG, "::MainActivity onDestroy()::");
    }

    /**
     * Handles hardware keys: mute toggles mute; F8, Alt+M or CapsLock with = toggles HDMI
     * mirroring; Alt+A or CapsLock with 1 opens the power amp dialog. In each test && binds
     * tighter than ||.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Log.v(TAG, "KeyPress: " + event.toString());

        if(keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
        {
            mediaController.toggleMute();
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_F8 ||
                keyCode == KeyEvent.KEYCODE_M && event.isAltPressed() ||
                keyCode == KeyEvent.KEYCODE_EQUALS && event.isCapsLockOn())
        {
            // toggle HDMI mirroring
            boolean mirrorHdmi = !isMirrorHdmiEnabled();
            videoSurface.updatePresentation(mediaRouter, mirrorHdmi);

            mediaController.notifyVideoState();

            saveMirrorHdmi(mirrorHdmi);

            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_A && event.isAltPressed() ||
                keyCode == KeyEvent.KEYCODE_1 && event.isCapsLockOn())
        {
            showPowerAmpConfig();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // YouTube gets the intent first; only when it declines is the search view collapsed and
        // the intent handled here.
        if (YouTubeUtils.getInstance().handleIntent(intent))
        {
            Log.d(TAG, "onNewIntent handled by YouTube" );
        }

        else
        {
            if (searchItem != null)
            {
                MenuItemCompat.collapseActionView(searchItem);
            }

            handleIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle consumes the home button before the menu ids are checked.
        if(drawerToggle.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId())
        {
            case R.id.exit:
                showExitDialog();
                return true;

            case R.id.factory_reset:
                showFactoryResetDialog();
                return true;

            case R.id.debug:
                showDebugDialog();
                return true;

            case R.id.settings:
                openSettings();
                return true;

            case R.id.info:
                openInfo();
                return true;

            case R.id.devOptions:
                openDevOptions();
                return true;

            case R.id.view_credit:
                showViewCreditDialog();
                return true;

            case R.id.add_credit:
                showAddCreditDialog();
                return true;

            case R.id.server_settingsStatus:
                startActivity(new Intent(this, com.torlemex.musicbox.DevSettingsActivity.class));
                return true;

            case R.id.action_review:
                // rateTheApp exists only off the dedicated boards, and on those boards
                // onPrepareOptionsMenu hides this item.
                rateTheApp.showRateTheApp(true);
                return true;

            case R.id.action_lock_swipe:
                toggleSwipeLock();
                return true;

            case R.id.action_stt:
                // The speech item still reports the click as handled even when no voice manager
                // exists.
                if (voiceCmdManager != null)
                    voiceCmdManager.startSpeechRecognition(this);

                return true;

            default: return false;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.v(TAG, "::MainActivity onPause()::");

        // Saving here pairs with loading in onCreate, so selections persist across process death;
        // the route callback added in onResume is removed to match.
        savePreferences(prefs);

        Log.v(TAG, "Removing mediaRouter callback");
        mediaRouter.removeCallback(mediaRouterCallback);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The tablet layout shows the recorder group and hides the standard group, and the credit
        // items appear only with the debug menu. Other layouts show the standard group, and on the
        // dedicated boards the review item is hidden.
        if(MusicBoxApplication.isTabletLayout())
        {
            menu.setGroupVisible(R.id.group_platoRecorder, true);

            if(MusicBoxApplication.isDebugMenuEnabled())
            {
                menu.findItem(R.id.view_credit).setVisible(true);
                menu.findItem(R.id.add_credit).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.view_credit).setVisible(false);
                menu.findItem(R.id.add_credit).setVisible(false);
            }

            menu.setGroupVisible(R.id.group_plato, false);
        }
        else
        {
            menu.setGroupVisible(R.id.group_platoRecorder, false);
            menu.setGroupVisible(R.id.group_plato, true);

            if (Build.BOARD.equals("PLATO") || Build.BOARD.equals("NUCLEUS"))
            {
                MenuItem review = menu.findItem(R.id.action_review);
                review.setVisible(false);
            }
        }

        // Developer options appear only on the tablet layout after the app has crashed.
        if(MusicBoxApplication.isTabletLayout() && MusicBoxApplication.isAppCrashed())
            menu.findItem(R.id.devOptions).setVisible(true);
        else
            menu.findItem(R.id.devOptions).setVisible(false);

        // While the drawer is open the title is left alone; once it closes the cached title is
        // shown again.
        if (!drawerLayout.isDrawerOpen(drawerList))
            actionBar.setTitle(title);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Updates the flags from the permissions returned in this result and retries once. First
     * denial: the count becomes 1 and checkPermissions shows the explanation. Confirming it
     * requests again, and that second result (count 2) does not retry.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        ++permissionResultCount;
        Log.v(TAG, "onRequestPermissionsResult: count " + permissionResultCount);

        if (requestCode == permissionsRequestCode)
        {
            for (int i = 0; i < grantResults.length; i++)
            {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]))
                {
                    hasWritePermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
                else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]))
                {
                    hasReadPermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }

            // Retries only while a permission is still missing, no explanation has been confirmed
            // and this is the first result.
            if (!(hasWritePermission && hasReadPermission) && !permissionsExplained && permissionResultCount < 2)
            {
                checkPermissions();
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        Log.i(TAG, "::MainActivity onRestart()::");

        // A restart wakes the network devices again, rechecks standby and flags the device lists
        // for a refresh in onResume.
        NetUtils.sendWakeOnLan();
        StandbyManager.checkStandby();
        needsRefresh = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept as restoredState after the framework restores view state.
        restoredState = savedInstanceState;
    }

    /**
     * Resumes the video surface, registers the route callback, schedules a presentation update and
     * refreshes device lists after a restart.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v(TAG, "::MainActivity onResume()::");

        videoSurface.setSuspended(false);

        Log.v(TAG, "Adding mediaRouter callback");
        mediaRouter.addCallback(routeSelector, mediaRouterCallback, 4);

        if(presentationHandler != null)
        {
            // Removing before posting means repeated resumes leave at most one pending update.
            presentationHandler.removeCallbacks(presentationUpdater);
            presentationHandler.postDelayed(presentationUpdater,REFRESH_DELAY_MS / 5);
        }

        if(needsRefresh)
        {
            // The flag is cleared before refreshing, so each onRestart causes one refresh of the
            // server and renderer lists.
            needsRefresh = false;

            if(upnpMediaManager != null)
            {
                Log.i(TAG, "refreshing cp");

                upnpMediaManager.refreshServerList();
                upnpMediaManager.refreshRendererList();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the warning flag that onCreate reads back on recreation.
        if(outState != null)
            outState.putBoolean("unsupportedWarningDone", unsupportedWarningShown);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Log.i(TAG, "::MainActivity onStart()::");

        // Checks permissions on every start, so a permission revoked while the app was in the
        // background is asked for again.
        checkPermissions();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The surface is suspended here and resumed in onResume.
        videoSurface.setSuspended(true);

        Log.v(TAG, "::MainActivity onStop()::");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Stores the current focus state for isWindowFocused.
        if (hasFocus)
        {
            hasWindowFocus = true;
        }
        else
        {
            hasWindowFocus = false;
        }
    }

    /**
     * One callback serves two dialogs, told apart by pinNotRequired. For a delete, the path and
     * code are combined into item XML and the delete runs on a new thread. For a factory reset,
     * the code must match the stored pin first.
     */
    @Override
    public void onPinCodeEntered(String enteredCode)
    {
        if (pinNotRequired)
        {
            // Built on the calling thread, so only the delete call itself runs on the new thread.
            final String itemXml = SettingsManager2.getInstance().buildItemXml(pendingDeletePath, enteredCode);

            new Thread()
            {
                @Override
                public void run()
                {
                    super.run();
                    pendingDeleteHandler.deleteResource(itemXml, pendingDeleteMode, pendingDeleteTarget);
                }
            }.start();
        }
        else
        {
            if(SettingsManager2.getInstance().checkPincode(enteredCode))
            {
                factoryReset();
            }
            else
            {
                // A wrong pin leaves every setting as it was and only shows a message.
                Toast.makeText(appContext, getString(R.string.delete_failed_pincode), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called once the user confirms the explanation dialog; setting the flag makes the next
     * checkPermissions ask the system for the permissions instead of explaining again.
     */
    @Override
    public void onPermissionsExplained()
    {
        Log.d(TAG, "onPermissionsExplained");

        getSupportFragmentManager().findFragmentByTag(permissionsExplainedTag);
        permissionsExplained = true;

        checkPermissions();
    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            selectDrawerFromDisplayPosition(position);
        }
    }

    /**
     * Checks the drawer row and sets the title. The tabs are rebuilt and their titles refreshed
     * only when the source actually changes. The adapter is then always refreshed, the drawer
     * closed, preferences saved and the pager moved to the first tab.
     */
    private void selectDrawerItem(int absPosition, int displayPosition)
    {
        drawerList.setItemChecked(displayPosition, true);
        setTitle(drawerTitles[displayPosition]);

        // absPosition comes from the titles array, so it is expected to match a constant.
        NavDrawerPosition position = NavDrawerPosition.fromCode(absPosition);

        if (position != drawerPosition)
        {
            drawerPosition = position;
            tabAdapter.resetTabs(position);

            for (int i = 0; i < tabAdapter.getCount(); i++)
            {
                actionBar.getTabAt(i).setText(tabAdapter.getTabTitle(i));
            }
        }

        tabAdapter.notifyDataSetChanged();
        drawerLayout.closeDrawer(drawerList);
        savePreferences(prefs);

        tabPager.setCurrentItem(SLOT_0);
    }

    // absPosition indexes the full nav_drawer_titles array
    private void selectDrawerFromAbsPosition(int absPosition)
    {
        String[] navMenuItems = getResources().getStringArray(R.array.nav_drawer_titles);

        if (absPosition < 0 || absPosition >= navMenuItems.length)
        {
            Log.w(TAG, "selectDrawerFromAbsPosition: Invalid menu index " + absPosition + ", resetting to 0");
            absPosition = 0;
        }

        int displayPosition = -1;

        // Matching is by title text, so if two titles were equal the first one would win.
        for (int i = 0; i < drawerTitles.length; i++)
        {
            if (drawerTitles[i].equals(navMenuItems[absPosition]))
            {
                displayPosition = i;
                break;
            }
        }

        if (displayPosition == -1)
            selectDrawerFromDisplayPosition(0);
        else
            selectDrawerItem(absPosition, displayPosition);
    }

    // displayPosition indexes the filtered drawer list
    private void selectDrawerFromDisplayPosition(int displayPosition)
    {
        int absPosition = 0;

        if (displayPosition < 0 || displayPosition >= drawerTitles.length)
        {
            Log.w(TAG, "selectDrawerFromDisplayPosition: Invalid menu index " + displayPosition + ", resetting to 0");
            displayPosition = 0;
        }

        String[] navMenuItems = getResources().getStringArray(R.array.nav_drawer_titles);

        for (int i = 0; i < navMenuItems.length; i++)
        {
            if (navMenuItems[i].equals(drawerTitles[displayPosition]))
            {
                absPosition = i;
                break;
            }
        }

        selectDrawerItem(absPosition, displayPosition);
    }

    /**
     * Rebuilds the tabs for the current source even if it has not changed, updates tab titles,
     * saves and returns to the first tab.
     */
    public void refreshTabs()
    {
        tabAdapter.resetTabs(drawerPosition);

        for (int i = 0; i < tabAdapter.getCount(); i++)
        {
            ActionBar.Tab tab = actionBar.getTabAt(i);

            tab.setText(tabAdapter.getTabTitle(i));
        }

        tabAdapter.notifyDataSetChanged();
        savePreferences(prefs);

        tabPager.setCurrentItem(SLOT_0);
    }

    /**
     * Handles an action-bar tab pick: EULA gating, swipe locking in DRIVE browse mode, Now Playing
     * unpinning, pager sync and the page's onFragmentShow hook.
     */
    @Override
    public void onTabSelected(final ActionBar.Tab tab, FragmentTransaction ft)
    {
        DialogHostFragment parentFragment = null;
        int tabIndex;

        // Until the EULA is accepted, the adapter's page is expected to be an EulaAcceptFragment;
        // the tab only moves the pager and updates the accept button, and currentTab is not
        // changed.
        if(!configState.getEulaStatus())
        {
            tabPager.setCurrentItem(tab.getPosition());
            EulaAcceptFragment fragment = (EulaAcceptFragment)tabAdapter.getTabFragment(tab.getPosition());
            if(fragment != null)
                fragment.updateAcceptVisibility();
            return;
        }

        tabIndex = tab.getPosition();

        currentTab = tabIndex;

        // In DRIVE browse mode, tab 0 with an open photo pager disables swiping so swipes page
        // through photos; tabs 1 and 2 turn swiping back on.
        if(MediaGridFragment.getInstance() != null &&
                MediaGridFragment.getInstance().getDisplayType() == DisplayType.BROWSE &&
                    drawerPosition.equals(NavDrawerPosition.DRIVE))
        {
            if (tabIndex == 0)
            {
                if(PhotoPagerFragment.getInstance() != null)
                {
                    tabPager.setPagingEnabled(false);
                    PhotoPagerFragment.setLockMenuIcon(false);
                }
            } else if (tabIndex == 1 || tabIndex == 2)
            {
                tabPager.setPagingEnabled(true);
                PhotoPagerFragment.setLockMenuIcon(true);
            }
        }

        // Selecting tab 2 unpins Now Playing, matching the swipe listener in onCreate.
        if(tabIndex == 2 && appConfig.getSettings().getEulaStatus())
        {
            Fragment frag = tabAdapter.getTabFragment(SLOT_2);

            if (frag != null && frag instanceof NowPlayingFragment)
                ((NowPlayingFragment)frag).onPinStateChanged(false);
            else
                Log.w(TAG, "onTabSelected: tab " + SLOT_2 + " is null or not NowPlayingFragment: " + frag);
        }

        tabPager.setCurrentItem(tabIndex);

        // The page fragment is cast to DialogHostFragment so it can react to being shown.
        parentFragment = (DialogHostFragment) tabAdapter.getTabFragment(tabIndex);

        if(parentFragment != null)
            parentFragment.onFragmentShow();
    }

    /**
     * Leaving tab 0 pushes its saved browse state onto the adapter's back stack, so onBackPressed
     * can return to it; leaving tab 2 pins Now Playing.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        if(tab.getPosition() == 0)
        {
            DialogHostFragment browseFragment = (DialogHostFragment)tabAdapter.getTabFragment(SLOT_0);

            if(browseFragment != null)
            {
                tabAdapter.pushBackStack(0, browseFragment.getSavedState());
            }
        }

        if(tab.getPosition() == SLOT_2 && appConfig.getSettings().getEulaStatus())
        {
            Fragment frag = tabAdapter.getTabFragment(SLOT_2);

            if (frag != null && frag instanceof NowPlayingFragment)
                ((NowPlayingFragment)frag).onPinStateChanged(true);
            else
                Log.w(TAG, "onTabUnselected: tab " + SLOT_2 + " is null or not NowPlayingFragment: " + frag);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    /**
     * True only when the selected page exists and its child fragment manager has no back stack
     * entries; a missing page counts as not at root.
     */
    public boolean isCurrentTabAtRoot()
    {
        int tabIndex = actionBar.getSelectedTab().getPosition();

        Fragment fragment = tabAdapter.getTabFragment(tabIndex);

        if(fragment != null)
        {
            FragmentManager fManager = fragment.getChildFragmentManager();

            if(fManager != null)
                return fManager.getBackStackEntryCount() == 0;
        }

        return false;
    }

    /**
     * Runs only in test builds and only once per activity. License checking is skipped for one
     * particular device manufacturer or for one particular installer package; the installer is
     * only looked up in standard builds.
     */
    public void initLicensing()
    {
        if(!MusicBoxApplication.isTestBuild())
            return;

        if(licenseChecker != null)
            return;

        boolean isAmazonDevice = false;

        if(Build.MANUFACTURER.equalsIgnoreCase("amazon"))
            isAmazonDevice = true;

        PackageManager packageManager = appContext.getPackageManager();
        boolean fromAmazon = false;

        if (packageManager != null)
        {
            String installer = MusicBoxApplication.isStandardBuild()
                    ? packageManager.getInstallerPackageName("com.torlemex.musicbox") : null;
            fromAmazon = "com.amazon.venezia".equals(installer);
        }

        if(!fromAmazon && !isAmazonDevice)
             licenseChecker = new LicenseManager(this, appContext);
    }

    @SuppressWarnings("unused")
    public boolean isBillingActive()
    {
        // Returns false when billing was not set up.
        if(billingHelper != null)
            return billingHelper.getHaveBoughtCredits();
        else
            return false;
    }

    @Override
    public void onItemSelected(int productId)
    {
        // Purchase request from AddCreditDialog; ignored without billing.
        if (billingHelper != null)
        {
            billingHelper.purchaseCredit(productId);
        }
    }

    /**
     * Offers the result to billing, then Spotify, then voice recognition; the first handler that
     * claims it stops the chain, and unclaimed results go to super so fragments still get them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult: requestCode " + requestCode);

        if (billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data))
        {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
        else if (SpotifyClient.getInstance().handleActivityResult(requestCode, resultCode, data))
        {
            Log.d(TAG, "onActivityResult handled by SpotifyAB");
        }
        else if (voiceCmdManager != null && voiceCmdManager.handleActivityResult(requestCode, resultCode, data))
        {
            Log.d(TAG, "onActivityResult voiceRecognizer");
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Switches to the DRIVE source only when it is not already selected, which avoids resetting
     * the tabs.
     */
    public void ensureDriveTab()
    {
        if(drawerPosition != NavDrawerPosition.DRIVE)
            selectDrawerFromAbsPosition(NavDrawerPosition.DRIVE.getCode());
    }

    /**
     * The current page fragment handles back first. Then back stack entries are replayed: an entry
     * for the current tab installs its fragment unless it is already showing, in which case the
     * next entry is popped. An entry for another tab switches to that tab. Once the stack is
     * empty, back goes to the first tab, and on the first tab it opens the exit dialog.
     */
    @Override
    public void onBackPressed()
    {
        Log.v(TAG, "Back Pressed");

        int tabIndex = actionBar.getSelectedTab().getPosition();

        Fragment fragment = tabAdapter.getTabFragment(tabIndex);
        Log.v(TAG, "Back Pressed: frag " + fragment);

        if(fragment instanceof DialogHostFragment)
        {
            DialogHostFragment parentFragment = (DialogHostFragment) fragment;

            if (parentFragment.onBackPressed())
                return;
        }

        BackStackEntry entry = tabAdapter.popBackStack();

        while(entry != null)
        {
            int backPosition = entry.position;

            if(tabIndex == backPosition)
            {
                // An entry whose fragment is already on screen would change nothing, so it is
                // dropped and the next one is tried.
                if (tabAdapter.getTabFragment(tabIndex) != entry.fragment)
                {
                    if (tabAdapter.setNewTabFragment(tabIndex, entry.fragment, entry.state))
                        tabAdapter.notifyDataSetChanged();

                    return;
                }
                else
                {
                    entry = tabAdapter.popBackStack();
                }
            }
            else
            {
                // For example, on tab 2 with a tab-0 entry on top, the pager moves to tab 0 and
                // the saved fragment is put back if it differs.
                tabPager.setCurrentItem(backPosition);

                if (tabAdapter.getTabFragment(entry.position) != entry.fragment)
                {
                    if (tabAdapter.setNewTabFragment(entry.position, entry.fragment, entry.state))
                        tabAdapter.notifyDataSetChanged();
                }

                return;
            }
        }

        if(tabIndex != 0)
        {
            tabPager.setCurrentItem(SLOT_0);
            return;
        }

        showExitDialog();
    }

    public void showNowPlayingTab()
    {
        // Updates both the action bar and the pager, and only when tab 2 is not already selected.
        if(actionBar.getSelectedNavigationIndex() != 2)
        {
            actionBar.setSelectedNavigationItem(2);
            tabPager.setCurrentItem( 2);
        }
    }

    public void showLibraryTab()
    {
        if(actionBar.getSelectedNavigationIndex() != 1)
        {
            actionBar.setSelectedNavigationItem(1);
            tabPager.setCurrentItem( 1);
        }
    }

    /**
     * The title is cached so onPrepareOptionsMenu can show it again after the drawer closes.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        this.title = title;
        actionBar.setTitle(title);
    }

    /**
     * Static entry point: saves the delete request in static fields, marks the pin flow as a
     * delete and shows the pin dialog on the most recent activity; the entered code reaches
     * onPinCodeEntered.
     */
    public static void showDeleteConfirmDialog(ContentDirectoryProxyImpl handler, int deleteMode, String url, ResultCallback target)
    {
        DialogFragment dialog = InsertPinCodeDialog.newInstance(false);

        pinNotRequired = true;

        pendingDeleteMode = deleteMode;
        pendingDeletePath = url;
        pendingDeleteHandler = handler;
        pendingDeleteTarget = target;

        dialog.show(activityInstance.getSupportFragmentManager(), null);
    }

    /**
     * Returns null when no adapter exists, when currentTab is 0 or when slot 2 is not a Now
     * Playing fragment.
     */
    public NowPlayingFragment getNowPlayingFragment()
    {
        if (tabAdapter != null && currentTab != 0)
        {
            Fragment frag = tabAdapter.getTabFragment(SLOT_2);
            if (frag != null)
            {
                if (FragmentType.fromFragment(frag) == FragmentType.NOWPLAYING)
                    return (NowPlayingFragment) frag;
            }
        }

        return null;
    }

    public static EnvironmentMonitor getBackupScheduler() { return backupScheduler; }

    /**
     * Returns the activity itself as an AppCompatActivity.
     */
    public AppCompatActivity getActivityInstance() { return this; }

    /**
     * Flips paging based on the pager's current enabled state; the icon then follows the state
     * read back after the toggle.
     */
    private void toggleSwipeLock()
    {
        tabPager.setPagingEnabled(!tabPager.isEnabled());

        if(tabPager.isEnabled())
            lockSwipeItem.setIcon(R.drawable.ic_lock_open_wht_24dp);
        else
            lockSwipeItem.setIcon(R.drawable.ic_lock_outline_wht_24dp);
    }

    /**
     * On the tablet layout only, and only once per task, warns when the device matches one
     * particular manufacturer and model combination.
     */
    private void checkUnsupportedDevices()
    {
        if(MusicBoxApplication.isTabletLayout())
        {
            if (!unsupportedWarningShown)
            {
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                String deviceName = null;

                if(manufacturer.equalsIgnoreCase("samsung") && model.equalsIgnoreCase("SM-T560"))
                    deviceName = "Samsung Tab E, SM-T560";

                if(deviceName != null)
                {
                    Log.e(TAG, "checkForUnsupportedDevices: Unsupported " + deviceName);

                    MessageDialog dialog = MessageDialog.newInstance();
                    Bundle args = new Bundle();

                    args.putString("dlgTitle", appContext.getString(R.string.unsupported_title, deviceName));
                    args.putString("dlgMessage", appContext.getString(R.string.unsupported_message));

                    dialog.setArguments(args);

                    dialog.show(getSupportFragmentManager(), "unsupportedDevice");

                    unsupportedWarningShown = true;
                }
            }
        }
    }

    /**
     * Runtime permission prompts exist only from API 23, hence SDK_INT > 22. When read or write
     * storage is missing, an explanation is shown if the system asks for a rationale or after the
     * first result, unless one has already been confirmed; otherwise only the missing permissions
     * are requested.
     */
    private void checkPermissions()
    {
        if (Build.VERSION.SDK_INT > 22)
        {
            hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            Log.d(TAG, "checkPermissions: write " + hasWritePermission + ", read " + hasReadPermission + ", permissionsExplained " + permissionsExplained);

            if (!(hasReadPermission && hasWritePermission))
            {
                boolean shouldShowExplanation = false;

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    shouldShowExplanation = true;

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                    shouldShowExplanation = true;

                if (!permissionsExplained && (shouldShowExplanation || permissionResultCount == 1))
                {
                    Log.d(TAG, "checkPermissions: explanation - shouldShowExplanation " + shouldShowExplanation + ", permissionResultCount " + permissionResultCount);

                    PermissionsDialog dlg = PermissionsDialog.newInstance();

                    dlg.show(getSupportFragmentManager(), permissionsExplainedTag);
                }
                else
                {
                    // The array holds only the missing permissions: write granted and read missing
                    // gives count 1 and ["READ"]; both missing gives [WRITE, READ]. index needs no
                    // increment after read because read is always last.
                    int count = 0;

                    if (!hasWritePermission) ++count;
                    if (!hasReadPermission) ++count;

                    String[] permissions = new String[count];
                    int index = 0;

                    if (!hasWritePermission)
                        permissions[index++] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                    if (!hasReadPermission)
                        permissions[index] = Manifest.permission.READ_EXTERNAL_STORAGE;

                    Log.d(TAG, "checkPermissions: Calling requestPermissions");

                    ActivityCompat.requestPermissions(this, permissions, permissionsRequestCode);
                }
            }
        }
    }

    /**
     * Opens the power amp dialog only when dynamic switching is supported, targeting the current
     * tab's fragment so the result reaches it.
     */
    private void showPowerAmpConfig()
    {
        if (!ModuleConfig.isPwrAmpDynamicCapable())
        {
            Log.v(TAG, "ClassA switching not supported");
            return;
        }

        Log.v(TAG, "Power amp extra config");

        PwrAmpExtraCfgDialog dialog = PwrAmpExtraCfgDialog.newInstance();

        int selectedTabIndex = actionBar.getSelectedTab().getPosition();
        Fragment root = tabAdapter.getTabFragment(selectedTabIndex);

        dialog.setTargetFragment(root, 0);
        // Shown through the target fragment's own manager, which sets the dialog beside that
        // fragment.
        dialog.show(root.getFragmentManager(), "dialog");
    }

    public CustomViewPager getTabPager() {return tabPager;}

    public XmlConfig getAppConfig() { return appConfig; }

    public boolean isWindowFocused() { return hasWindowFocus; }

    public boolean didUserLeave() { return userLeftActivity; }

    /**
     * Called when the user leaves on their own, e.g. with Home, and not for incoming calls;
     * didUserLeave reports it.
     */
    @Override
    public void onUserLeaveHint()
    {
        userLeftActivity = true;
    }

    /**
     * Starts the export service. Every export carries type, parent id, destination UDN and format.
     * Tracks, videos and images add their resource URI, and tracks also the album title. Albums
     * and playlists add their id, and other types send only the common extras.
     */
    public void exportItem(String destUdn, MediaItem item, String destFormat)
    {
        Intent exportIntent = new Intent(this, MediaExportService.class);

        exportIntent.putExtra("TypeExtra", item.getType());
        exportIntent.putExtra("NameExtra", item.getParentId());
        exportIntent.putExtra("DestUdnExtra", destUdn);
        exportIntent.putExtra("FormatExtra", destFormat);

        Log.i(TAG, "exportAs: " + item.getTitle() + " to " + destUdn + " as " + destFormat);

        // The casts depend on the type value matching the item's concrete class.
        if(item.getType() == MediaItemType.MEDIA_ITEM_TRACK)
        {
            TrackItem trackItem = (TrackItem)item;

            exportIntent.putExtra("UriExtra", trackItem.getResourceName());
            exportIntent.putExtra("AlbumExtra", trackItem.getAlbumTitle());
        }
        else if(item.getType() == MediaItemType.MEDIA_ITEM_VIDEO)
        {
            VideoItem videoItem = (VideoItem)item;

            exportIntent.putExtra("UriExtra", videoItem.getResourceName());
        }
        else if(item.getType() == MediaItemType.MEDIA_ITEM_IMAGE)
        {
            ImageItem imageItem = (ImageItem)item;

            exportIntent.putExtra("UriExtra", imageItem.getResourceName());
        }
        else if(item.getType() == MediaItemType.MEDIA_ITEM_ALBUM)
        {
            exportIntent.putExtra("IdExtra", item.getItemId());
        }
        else if(item.getType() == MediaItemType.MEDIA_ITEM_PLAYLIST)
        {
            exportIntent.putExtra("IdExtra", item.getItemId());
        }

        startService(exportIntent);
    }

    /**
     * Starts the download service with the item's type and parent id, plus the item object itself.
     */
    public void downloadItem(MediaItem item)
    {
        Intent downloadIntent = new Intent(this, DownloadFileService.class);

        downloadIntent.putExtra("TypeExtra", item.getType());
        downloadIntent.putExtra("NameExtra", item.getParentId());
        downloadIntent.putExtra("ItemExtra", item);

        startService(downloadIntent);
    }

    /**
     * Shows the credit balance, which is 0 without billing.
     */
    private void showViewCreditDialog()
    {
        int credit = 0;

        if(billingHelper != null)
        {
            credit = billingHelper.getCredit();
        }

        DialogFragment dialog = ViewCreditDialog.newInstance(credit);

        dialog.show(getSupportFragmentManager(), "ViewCreditDialog");
    }

    /**
     * Without billing the "products" entry is a null array, and the dialog must cope with that.
     */
    private void showAddCreditDialog()
    {
        AddCreditDialog dialog = AddCreditDialog.newInstance();
        String[] productNames = null;

        if(billingHelper != null)
            productNames = billingHelper.getProductLabels();

        Bundle productBundle = new Bundle();

        productBundle.putStringArray("products", productNames);

        dialog.setArguments(productBundle);
        dialog.show(getSupportFragmentManager(), "AddCreditDialog");
    }

    /**
     * Same rule as the view dialog: 0 when billing is absent.
     */
    public int getCreditBalance()
    {
        if(billingHelper != null)
            return billingHelper.getCredit();
        else
            return 0;
    }

    public NowPlayingListLoader getNowPlayingSecondary()
    {
        return nowPlayingSecondary;
    }

    public PlaybackController getPlaybackController()
    {
        return mediaController;
    }

    /**
     * Replaces the first page with a fresh MediaViewFragment, but only when that page already
     * holds one; the new fragment starts without saved state.
     */
    private void resetMediaLibraryTab()
    {
        Fragment tabFrag = tabAdapter.getTabFragment(SLOT_0);

        if(tabFrag instanceof MediaViewFragment)
        {
            MediaViewFragment mediaFrag = MediaViewFragment.newInstance();

            if(tabAdapter.setNewTabFragment(SLOT_0, mediaFrag, null))
                tabAdapter.notifyDataSetChanged();
        }
    }

    public NowPlayingListLoader getNowPlayingPrimary()
    {
        return nowPlayingPrimary;
    }

    /**
     * Cannot be dismissed by tapping outside. OK calls finish, so onDestroy then sees isFinishing
     * and stops the OpenHome services.
     */
    private void showExitDialog()
    {
        AlertDialog.Builder exitAlertBuilder = new AlertDialog.Builder(this);

        exitAlertBuilder.setTitle(getString(R.string.back_exit_dialog_title));

        String message = getString(R.string.back_exit_dialog_msg);
        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);

        exitAlertBuilder.setMessage(message)
            .setCancelable(false).setPositiveButton(ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    Log.v(TAG, "Exiting application on user request...");
                    MainActivity.this.finish();
                }
            }).setNegativeButton(cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,int id)
                {
                    dialog.cancel();
                }
            });

        AlertDialog exitAlertDialog = exitAlertBuilder.create();
        exitAlertDialog.show();
    }

    /**
     * Shows the local renderer's friendly name and the selected server's UDN.
     */
    private void showDebugDialog()
    {
        DialogFragment dialog = DebugDialog.newInstance();
        Bundle args = new Bundle();

        String renderName = OpenHomeService.getInstance().getFriendlyName();
        String udn = upnpMediaManager.getServerUdn();

        args.putString("friendlyName", renderName);
        args.putString("udn", udn);

        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "debugDialog");
    }

    /**
     * DevSettingsActivity opens with singlePage 3; openInfo and openSettings send 2 and 1.
     */
    private void openDevOptions()
    {
        Log.d(TAG, "handleDevOptions: starting DevSettingsActivity");

        Intent i = new Intent(this, com.torlemex.musicbox.DevSettingsActivity.class);
        i.putExtra("singlePage", 3);
        startActivity(i);
    }

    /**
     * Confirms the reset. If a pin is stored, pinNotRequired is set to false so the pin dialog's
     * result goes through checkPincode in onPinCodeEntered; otherwise the reset runs at once.
     */
    private void showFactoryResetDialog()
    {
        Log.d(TAG, "Factory Reset");

        AlertDialog.Builder factoryResetAlertBuilder =
                new AlertDialog.Builder(this);

        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);

        String message = appContext.getResources()
                .getString(R.string.factory_reset_txt) +
                "\n\n" + appContext.getResources()
                .getString(R.string.factory_reset_txt2);

        factoryResetAlertBuilder.setTitle(R.string.factory_reset_title)
                .setMessage(message).setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Log.v(TAG, "!! Performing factory reset !!");
                        dialog.dismiss();

                        if (SettingsManager2.getInstance().hasPincode())
                        {
                            DialogFragment pinDialog = InsertPinCodeDialog.newInstance(false);

                            pinNotRequired = false;

                            pinDialog.show(getSupportFragmentManager(), null);
                        }
                        else
                        {
                            factoryReset();
                        }
                    }
                }).setNegativeButton(cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        factoryResetAlertBuilder.show();
    }

    /**
     * Wipes preferences, reloads defaults, schedules a relaunch and ends the process.
     */
    private void factoryReset()
    {
        // commit writes synchronously, so the wipe is on disk before System.exit ends the process.
        prefs.edit().clear().commit();

        // Nulling the config makes loadPreferences rebuild it from the now empty preferences.
        appConfig = null;
        loadPreferences(prefs);

        Intent mStartActivity = new Intent(appContext, MainActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT replaces any earlier pending relaunch with the same request code;
        // FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
        PendingIntent mPendingIntent = PendingIntent.getActivity
                (
                        appContext,
                        mPendingIntentId,
                        mStartActivity,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
        AlarmManager mgr = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        // The relaunch fires 100 ms later; it has to be scheduled before exit, because after
        // System.exit nothing else runs.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    private void openInfo()
    {
        Log.d(TAG, "handleInfo: starting DevSettingsActivity");

        Intent i = new Intent(this, com.torlemex.musicbox.DevSettingsActivity.class);
        i.putExtra("singlePage", 2);
        startActivity(i);
    }

    private void openSettings()
    {
        Log.d(TAG, "handleSettings: starting DevSettingsActivity");

        Intent i = new Intent(this, com.torlemex.musicbox.DevSettingsActivity.class);
        i.putExtra("singlePage", 1);
        startActivity(i);
    }

    /**
     * Keeps the mediaRouter field set to the router from each event, reapplies the presentation
     * using the mirroring preference and tells the playback controller about the change.
     */
    private class MediaRouteCallback extends MediaRouter.Callback
    {
        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route)
        {
            // A plain route change only informs the controller; the presentation is not updated
            // here.
            super.onRouteChanged(router, route);

            Log.v(TAG, "Route changed: " + route + ", router:" + router +
                ", mMediaRouter:" + mediaRouter);
            mediaController.onMediaRouteChanged(mediaRouter);
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route)
        {
            mediaRouter = router;
            Log.v(TAG, "Presentation changed: " + route + ", router:" + router +
                        ", mMediaRouter:" + mediaRouter);

            videoSurface.updatePresentation(mediaRouter, isMirrorHdmiEnabled());

            mediaController.notifyVideoState();
            mediaController.onMediaRouteChanged(mediaRouter);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route)
        {
            Log.v(TAG, "Route selected: " + route);
            mediaRouter = router;

            videoSurface.updatePresentation(mediaRouter,isMirrorHdmiEnabled());

            mediaController.notifyVideoState();
            mediaController.onMediaRouteChanged(mediaRouter);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route)
        {
            Log.v(TAG, "Route un-selected: " + route);
            mediaRouter = router;

            videoSurface.updatePresentation(mediaRouter, isMirrorHdmiEnabled());

            mediaController.notifyVideoState();
            mediaController.onMediaRouteChanged(mediaRouter);
        }
    }

    /**
     * Posted 1000 ms after each resume so the presentation is rebuilt once displays have settled;
     * onDestroy removes it.
     */
    Runnable presentationUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            Log.v(TAG, "Runnable: UpdatePresentation after onResume");

            if(videoSurface != null)
                videoSurface.updatePresentation(mediaRouter, isMirrorHdmiEnabled());
        }
    };

    /**
     * Each action is checked separately: MAIN with showUpdate opens settings on the update page,
     * SEARCH sends the query to the current source, and VIEW with the Now Playing qualifier
     * switches tabs.
     */
    private void handleIntent(Intent intent)
    {
        if(Intent.ACTION_MAIN.equals(intent.getAction()))
        {
            boolean showUpdatesTab = intent.getBooleanExtra("showUpdate", false);

            if(showUpdatesTab)
            {
                Log.d(TAG, "handleIntent: starting DevSettingsActivity");

                Intent i = new Intent(this, DevSettingsActivity.class);
                i.putExtra("showUpdate", true);
                startActivity(i);
            }
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);

            Log.v(TAG, "Search query: " + query);

            searchInCurrentTab(query);
        }

        if(Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            String qualifier = intent.getStringExtra(VIEW_TAB_EXTRA);

            Log.v(TAG, "View tab: " + qualifier);

            if("NowPlayingFragment".equals(qualifier))
            {
                showNowPlayingTab();
            }
        }
    }

    /**
     * Moves to the first tab and sends the query to the fragment for the current source. Radio,
     * Tidal, Spotify, Qobuz and YouTube search in place. Any other source first switches to DRIVE.
     * If the first page is not the expected type, the query is dropped.
     */
    public void searchInCurrentTab(String query)
    {
        tabPager.setCurrentItem( 0);

        if(drawerPosition.equals(NavDrawerPosition.IRADIO))
        {
            Fragment frag = tabAdapter.getTabFragment(SLOT_0);

            if(frag instanceof RadioBrowseHostFragment)
            {
                RadioBrowseHostFragment radioFrag = (RadioBrowseHostFragment)frag;

                radioFrag.search(query);
            }
        }
        else if(drawerPosition.equals(NavDrawerPosition.TIDAL))
        {
            Fragment frag = tabAdapter.getTabFragment(SLOT_0);

            if(frag instanceof TidalViewFragment)
            {
                TidalViewFragment tidalFrag = (TidalViewFragment)frag;

                tidalFrag.search(query);
            }
        }
        else if(drawerPosition.equals(NavDrawerPosition.SPOTIFY))
        {
            Fragment frag = tabAdapter.getTabFragment(SLOT_0);

            if(frag instanceof SpotifyViewFragment)
            {
                SpotifyViewFragment spotifyFrag = (SpotifyViewFragment)frag;

                spotifyFrag.search(query);
            }
        }
        else if (drawerPosition.equals(NavDrawerPosition.QOBUZ))
        {
            Fragment frag = tabAdapter.getTabFragment(SLOT_0);

            if(frag instanceof QobuzViewFragment)
            {
                QobuzViewFragment qobuzFrag = (QobuzViewFragment)frag;

                qobuzFrag.search(query);
            }
        }
        else if(drawerPosition.equals(NavDrawerPosition.YOUTUBE))
        {
            Fragment frag = tabAdapter.getTabFragment(SLOT_0);

            if(frag instanceof YouTubeViewFragment)
            {
                YouTubeViewFragment ytFrag = (YouTubeViewFragment)frag;

                ytFrag.search(query);
            }
        }
        else
        {
            ensureDriveTab();

            Fragment frag = tabAdapter.getTabFragment(SLOT_0);

            if(frag instanceof MediaViewFragment)
            {
                ((MediaViewFragment)frag).search(query);
            }
        }
    }

    /**
     * Reads every persisted setting into fields and singletons, writing a default friendly name on
     * first run; it is called from onCreate and again after a factory reset.
     */
    private void loadPreferences(SharedPreferences prefs)
    {
        // With no saved value, the PLATO board defaults to code 0 (EXTERNAL) and others to -1,
        // which fromCode turns into null and then DRIVE.
        drawerPosition = NavDrawerPosition.fromCode
                (
                        prefs.getInt("NavDrawerPosition",
                                "PLATO".equals(Build.BOARD) ? 0 : -1)
                );

        if (drawerPosition == null)
        {
            drawerPosition = NavDrawerPosition.DRIVE;
            Log.i(TAG, "defaulting to drawer " + drawerPosition);
        }

        // Older preferences kept only "StandbyTimer"; when the new minutes key is missing,
        // SettingsManager converts the old value.
        if(!prefs.contains("StandbyTimerMinutes") && prefs.contains("StandbyTimer"))
        {
            standbyTimerMinutes = new SettingsManager().convertStandbyTimer();
        }
        else
        {
            standbyTimerMinutes = prefs.getInt("StandbyTimerMinutes", SettingsManager.DEFAULT_STANDBY_MINUTES);
        }

        keepAwake = prefs.getBoolean("KeepAwake", false);

        speakerLoad = prefs.getInt("SpeakerLoad", SettingsManager.DEFAULT_SPEAKER_LOAD);
        powerAmpMode = prefs.getInt("PwrAmpMode", SettingsManager.DEFAULT_PWR_AMP_MODE);
        // The rate is stored as a string; a non-numeric value would make parseInt throw.
        outputRate = Integer.parseInt(prefs.getString("OutputRate", SettingsManager.DEFAULT_OUTPUT_RATE));

        // The default name is written once, so later reads and the OpenHome service see the same
        // value.
        if (!prefs.contains("FriendlyName"))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("FriendlyName", defaultFriendlyName());
            editor.commit();
        }

        String friendlyName = prefs.getString("FriendlyName", "Plato");
        OpenHomeService.getInstance().setFriendlyName(friendlyName);

        int max = prefs.getInt("recCacheMaxSize", SettingsManager.defaultRecCacheSize());
        OpenHomeService.getInstance().setRecCacheMaxSize(max);

        int age = prefs.getInt("recCacheMaxAge", SettingsManager.DEFAULT_REC_CACHE_AGE);
        OpenHomeService.getInstance().setRecCacheMaxAge(age);

        int recentNo = prefs.getInt("playlistRecentNo", 25);
        OpenHomeService.getInstance().setPlaylistRecentNo(recentNo);

        int randomSize = prefs.getInt("randomPlaylistSize", 50);
        OpenHomeService.getInstance().setRandomPlaylistSize(randomSize);

        int resolution = prefs.getInt("TidalVideoQuality", SettingsManager.DEFAULT_TIDAL_VIDEO_QUALITY_INDEX);
        TidalClient.getInstance().setVideoResolution(resolution);

        int quality = prefs.getInt("TidalAudioQuality", SettingsManager.DEFAULT_TIDAL_AUDIO_QUALITY_INDEX);
        TidalClient.getInstance().setAudioQuality(quality);

        int spotifyQuality = prefs.getInt("SpotifyAudioQuality", SettingsManager.DEFAULT_SPOTIFY_AUDIO_QUALITY_INDEX);
        SpotifyClient.getInstance().setAudioQuality(spotifyQuality);

        int qobuzQuality = prefs.getInt("QobuzAudioQuality", SettingsManager.DEFAULT_QOBUZ_AUDIO_QUALITY_INDEX);
        QobuzClient.getInstance().setAudioQuality(qobuzQuality);

        selectedServerUdn = prefs.getString("SelectedUpnpServer", "LOCAL");

        selectedServerName = prefs.getString("SelectedUpnpServerName", null);

        if (selectedServerName != null)
            Log.v(TAG, "Restoring selected server: " + selectedServerName + " (" + selectedServerUdn + ")");
        else
            Log.v(TAG, "No server selected!!!");

        selectedRendererUdn = prefs.getString("SelectedUpnpRenderer", "LOCAL");

        selectedRendererName = prefs.getString("SelectedUpnpRendererName", null);

        if (selectedRendererName != null)
            Log.v(TAG, "Restoring selected renderer: " + selectedRendererUdn);
        else
            Log.v(TAG, "No renderer selected!!!");

        selectedExtSourceUdn = prefs.getString("SelectedUpnpExtSourceRenderer", "LOCAL");

        selectedExtSourceName = prefs.getString("SelectedUpnpExtSourceRendererName", null);

        if (selectedExtSourceName != null)
            Log.v(TAG, "Restoring selected ext source: " + selectedExtSourceUdn);
        else
            Log.v(TAG, "No ext source selected!!!");

        // The tablet layout always starts on local server, renderer, playlist and external source,
        // whatever was saved.
        if(MusicBoxApplication.isTabletLayout())
        {
            selectedServerUdn = "LOCAL";
            selectedServerName = null;

            selectedRendererUdn = "LOCAL";
            selectedRendererName = null;

            selectedPlaylistUdn = "LOCAL";
            selectedPlaylistName = null;

            selectedExtSourceUdn = "LOCAL";
            selectedExtSourceName = null;
        }

        // Non-standard builds always act as if several devices have been seen.
        if(MusicBoxApplication.isStandardBuild())
        {
            seenPlato = prefs.getBoolean("SeenPlato", false);
        }
        else
        {
            seenPlato = true;
        }

        Set<String> stringSet;

        // String sets have no order, so the rebuilt lists may not keep the order in which names
        // were saved.
        stringSet = prefs.getStringSet("HiddenServers", null);

        if(stringSet != null)
        {
            hiddenServers = new ArrayList<>(stringSet.size());

            for(String item : stringSet)
            {
                hiddenServers.add(item);
            }
        }
        else
            hiddenServers = new ArrayList<>();

        stringSet = prefs.getStringSet("HiddenRenderers", null);

        if(stringSet != null)
        {
            hiddenRenderers = new ArrayList<>(stringSet.size());

            for(String item : stringSet)
            {
                hiddenRenderers.add(item);
            }
        }
        else
            hiddenRenderers = new ArrayList<>();

        // The config is loaded only once per activity, unless factoryReset has set it to null.
        if(appConfig == null)
        {
            appConfig = XmlConfig.getInstance();
            appConfig.loadPreferences(prefs);
            configState = appConfig.getSettings();
        }
    }

    /**
     * Writes the drawer position, playlist sizes and, when the control point exists, the selected
     * devices and the name sets, then has the config and the tab back stack save themselves.
     * Nothing is written when prefs is null.
     */
    private void savePreferences(SharedPreferences prefs)
    {
        if(!(prefs != null))
            return;

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("NavDrawerPosition", drawerPosition.getCode());
        editor.putBoolean("MediaBrowseAuto", mediaBrowseAuto);

        editor.putInt("playlistRecentNo", OpenHomeService.getInstance().getPlaylistRecentNo());

        editor.putInt("randomPlaylistSize", OpenHomeService.getInstance().getRandomPlaylistSize());

        if(upnpMediaManager != null)
        {
            // A selection is written only when present, so a missing device leaves the earlier
            // saved value in place.
            if(upnpMediaManager.getSelectedServer() != null)
            {
                editor.putString("SelectedUpnpServer", upnpMediaManager.getSelectedServer().getUdn());
                editor.putString("SelectedUpnpServerName", upnpMediaManager.getSelectedServer().getFriendlyName());
            }

            if(upnpMediaManager.getPlayerRenderer() != null)
            {
                editor.putString("SelectedUpnpRenderer", upnpMediaManager.getPlayerRenderer().getUdn());
                editor.putString("SelectedUpnpRendererName", upnpMediaManager.getPlayerRenderer().getFriendlyName());
            }

            if(upnpMediaManager.getExtSourceRenderer() != null)
            {
                editor.putString("SelectedUpnpExtSourceRenderer", upnpMediaManager.getExtSourceRenderer().getUdn());
                editor.putString("SelectedUpnpExtSourceRendererName", upnpMediaManager.getExtSourceRenderer().getFriendlyName());
            }

            // For example, two renderers and one server store true; one of each stores false.
            editor.putBoolean("SeenPlato", upnpMediaManager.hasMultipleRenderers() || upnpMediaManager.hasMultipleServers());

            Set<String> hiddenNames = new HashSet<>(upnpMediaManager.getRendererNames().size());

            for(String item : upnpMediaManager.getRendererNames())
            {
                hiddenNames.add(item);
            }

            editor.putStringSet("HiddenServers", hiddenNames);

            hiddenNames = new HashSet<>(upnpMediaManager.getServerNames().size());

            for(String item : upnpMediaManager.getServerNames())
            {
                hiddenNames.add(item);
            }

            editor.putStringSet("HiddenRenderers", hiddenNames);
        }

        // Committed synchronously before appConfig and the adapter save their own state.
        editor.commit();

        appConfig.applyPreferences(prefs);

        // Needs the adapter created in onCreate.
        tabAdapter.saveBackStack(prefs);
    }

    /**
     * Maps an absolute drawer code to its icon; unknown codes return 0, which the adapter shows as
     * a hidden icon.
     */
    private int getDrawerIcon(int position)
    {
        if(position == (NavDrawerPosition.EXTERNAL.getCode()))
            return R.drawable.external_source;
        else if(position == (NavDrawerPosition.USBAUDIO.getCode()))
            return R.drawable.white_usb_connector;
        else if(position == (NavDrawerPosition.DRIVE.getCode()))
            return R.drawable.media_library;
        else if(position == (NavDrawerPosition.IRADIO.getCode()))
            return R.drawable.tunein_logo;
        else if(position == (NavDrawerPosition.FILEMGR.getCode()))
            return R.drawable.filemgr;
        else if(position == (NavDrawerPosition.HIGHRES.getCode()))
            return R.drawable.highres_logo;
        else if(position == (NavDrawerPosition.QOBUZ.getCode()))
            return R.drawable.qobuz_logo;
        else if(position == (NavDrawerPosition.SPOTIFY.getCode()))
            return R.drawable.spotify_logo;
        else if(position == (NavDrawerPosition.TIDAL.getCode()))
            return R.drawable.tidal_orig;
        else if(position == (NavDrawerPosition.YOUTUBE.getCode()))
            return R.drawable.yt_icon_mono_dark;

        return 0;
    }

    /**
     * On the two boards the name is the app name, "-" and the last four characters of the MAC
     * address, if it has at least four; elsewhere it is the app name, "App-" and the device model.
     */
    private String defaultFriendlyName()
    {
        String friendlyName = getString(R.string.app_name);

        if("PLATO".equals(Build.BOARD) || "NUCLEUS".equals(Build.BOARD))
        {
            String mac = NetUtils.getMacAddress();

            if(mac != null && mac.length() >= 4)
            {
                friendlyName += "-" + mac.substring(mac.length() - 4);
            }
        }
        else
        {
            friendlyName += "App-" + Build.MODEL;
        }

        return friendlyName;
    }

    public void onFullScreenModeSet(boolean isFullScreen)
    {
        Log.v(TAG, "Full screen mode: " + isFullScreen);
    }

    public int getCurrentTab() { return currentTab; }

    public boolean isMediaBrowseAuto()
    {
        return mediaBrowseAuto;
    }

    public UpnpControlPoint getUpnpMediaManager()
    {
        return upnpMediaManager;
    }

    public NavDrawerPosition getDrawerPosition()
    {
        return drawerPosition;
    }

    public TabsPagerAdapter getTabAdapter()
    {
        return tabAdapter;
    }

    public MenuItem getLockSwipeMenuItem()
    {
        return activeLockSwipeItem;
    }

    /**
     * apply saves asynchronously, but the in-memory value is updated at once, so the next
     * isMirrorHdmiEnabled already reads the new setting.
     */
    private void saveMirrorHdmi(boolean checked)
    {
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("MirrorHDMI", checked);
            ed.apply();
        }
    }

    /**
     * Does nothing before the first onCreate has set the controller.
     */
    public static void setControllerOutputRate(int outputRate)
    {
        if (mediaController != null)
        {
            mediaController.setOutputRate(outputRate);
        }
    }

    public static void setControllerStandbyTimer(int timer)
    {
        if (mediaController != null)
        {
            mediaController.setStandbyTimer(timer);
        }
    }

    /**
     * One drawer row: a title and an icon resource, where 0 means no icon.
     */
    private class NavDrawerItem
    {
        String title;
        int iconResId;
    }

    /**
     * Supplies drawer rows from the NavDrawerItem list in display order.
     */
    private class NavDrawerAdapter extends BaseAdapter
    {
        private Context context;
        private List<NavDrawerItem> items;

        NavDrawerAdapter(Context context, List<NavDrawerItem> items)
        {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {return items.size();}
        @Override
        public NavDrawerItem getItem(int position) {return items.get(position);}
        @Override
        public long getItemId(int position) {return position;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row view when one is given and inflates a new one only otherwise.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.main_navdrawer_item, null);
            }

            ImageView imgIcon = convertView.findViewById(R.id.drawer_image);
            TextView txtTitle = convertView.findViewById(R.id.drawer_text);

            if(items.get(position).iconResId != 0)
            {
                imgIcon.setVisibility(View.VISIBLE);
                imgIcon.setImageResource(items.get(position).iconResId);

                Log.i(TAG, "draw image " + items.get(position).iconResId);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
                // rows.
                imgIcon.setVisibility(View.INVISIBLE);
            }

            txtTitle.setText(items.get(position).title);

            return convertView;
        }
    }
}
