/*
 * Supplies the three pages of a tabbed ViewPager. Each navigation section picks which fragment
 * fills each position, and until the EULA is accepted every page is the EULA screen. Callers
 * request a new page with setNewTabFragment() or resetTabs(), which only records it in
 * createdFragments. When the pager next asks getItemPosition(), the old fragment reports
 * POSITION_NONE, so the pager destroys it and calls instantiateItem(). getOrCreateFragment() then
 * promotes the requested fragment into activeFragments, and finishUpdate() commits the queued add
 * and remove in one transaction. Fragment state is saved per fragment type on destroy, and a
 * bounded back stack of type and position pairs can be saved to SharedPreferences as text and
 * restored later.
 */
package com.torlemex.musicbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.torlemex.musicbox.Config.EulaAcceptFragment;
import com.torlemex.musicbox.Config.MasterConfig;
import com.torlemex.musicbox.FileManager.FileListFragment;
import com.torlemex.musicbox.FileManager.FileManagerFragment;
import com.torlemex.musicbox.FileManager.ImportMediaFragment;
import com.torlemex.musicbox.MainActivity.NavDrawerPosition;
import com.torlemex.musicbox.MediaView.MediaAlbumDetailFragment;
import com.torlemex.musicbox.MediaView.MediaArtistDetailFragment;
import com.torlemex.musicbox.MediaView.MediaGridFragment;
import com.torlemex.musicbox.MediaView.MediaPlaylistFragment;
import com.torlemex.musicbox.MediaView.MediaSearchFragment;
import com.torlemex.musicbox.MediaView.MediaViewFragment;
import com.torlemex.musicbox.MediaView.PagedImageFragment;
import com.torlemex.musicbox.NowPlaying.NowPlayingFragment;
import com.torlemex.musicbox.PlayListTracks.PlayListFragment;
import com.torlemex.musicbox.RadioConfigure.RadioBrowseFragment;
import com.torlemex.musicbox.RadioConfigure.RadioBrowseHostFragment;
import com.torlemex.musicbox.RadioPresets.RadioPresetsFragment;
import com.torlemex.musicbox.RecordListTracks.MediaListViewFragment;
import com.torlemex.musicbox.RecordListTracks.RecordListFragment;
import com.torlemex.musicbox.RemoteActionStatus.RemoteActionFragment;
import com.torlemex.musicbox.SourceConfigure.SourceConfigureFragment;
import com.torlemex.musicbox.SourceSelect.SourceSelectFragment;
import com.torlemex.musicbox.UsbAudio.UsbAudioParentFragment;
import com.torlemex.musicbox.externalServices.Qobuz.QobuzViewFragment;
import com.torlemex.musicbox.externalServices.Spotify.SpotifyViewFragment;
import com.torlemex.musicbox.externalServices.Tidal.TidalViewFragment;
import com.torlemex.musicbox.externalServices.YouTube.YouTubeViewFragment;
import com.torlemex.musicbox.externalServices.highResAudio.HighResAudioDownloadFragment;
import com.torlemex.musicbox.externalServices.highResAudio.HighResAudioMainFragment;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;
import com.torlemex.musicbox.mediaEdit.MusicEditFragment;
import com.torlemex.musicbox.moodgrid.MoodGridFragment;
import com.torlemex.musicbox.playlist.PlaylistManagerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Fragments are added and removed by hand through the FragmentManager, so the pager's fragments
 * can be swapped at any position.
 */
public class TabsPagerAdapter extends PagerAdapter {

    private static final String TAG = "TabsPagerAdapter";

    /**
     * Shared by the item add and remove calls so several changes go into one transaction. finishUpdate()
     * commits it and clears it, so the next change starts a new one.
     */
    private FragmentTransaction currentTransaction = null;

    // saved fragment states, indexed by fragment type value
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();

    /**
     * The pager's current fragment at each position, or null after destroyItem(). Grown with null
     * padding, and rebuilt by restoreState(). instantiateItem() reuses a non-null entry instead of
     * adding a new fragment.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * The one fragment whose menu and user-visible hint are on. setPrimaryItem() switches it.
     */
    private Fragment currentPrimaryFragment = null;

    /**
     * Every create*Fragment helper handles positions 0 to 2, so raising this count would make the
     * new positions get null fragments.
     */
    private static int tabCount = 3;
    /**
     * Used only to read the tab title string arrays from resources.
     */
    private Context context;
    /**
     * Chooses both the fragment set in createFragment() and the titles in setTabTitles().
     * resetTabs() replaces it.
     */
    private MainActivity.NavDrawerPosition navSection;

    /**
     * A saved navigation step. Entries restored from preferences have only type and position, with
     * fragment and state left null until popBackStack() fills in the fragment.
     */
    public class BackStackEntry {
        Fragment fragment;
        int position;
        FragmentType type;
        Bundle state;
    }

    /**
     * The numeric values are written into the saved back stack string and used as indexes into
     * savedStates. Renumbering a constant would make saved back stacks restore the wrong type and
     * would misplace saved fragment state.
     */
    public enum FragmentType
    {
        DRIVEMEDIA(0x00), MEDIAVIEW(0x01), MEDIAALBUMDETAIL(0x02), MEDIAALBUMGRID(0x03), NOWPLAYING(0x04),
        OUTPUTSELECT(0x05), PLAYLISTMANAGER(0x06), RADIOLIST(0x07), SOURCECONFIGURE(0x08), SOURCESELECT(0x09),
        RADIOPRESETS(0x0A), MEDIASEARCH(0x0B), FILEMANAGER(0x0C), METADATAEDIT(0x0D), PLAYLIST(0x0E),
        RECORDLIST(0x0F), EXTSOURCE(0x10), MEDIAARTISTDETAIL(0x11), MOODGRID(0x12), EULAACCEPT(0x13),
        MUSICEDIT(0x14), IMAGEVIEW(0x15), HIGHRESAUDIO(0x16), RADIOBROWSE(0x17), IMPORTMEDIA(0x19), FILELIST(0x1A),
        REMOTEACTION(0x1B), TIDALBROWSE(0x1C), MEDIAPLAYLIST(0x1D), USBAUDIO(0x1E), MEDIALIST(0x1F),
        SPOTIFYBROWSE(0x20), QOBUZBROWSE(0x21), YOUTUBEBROWSE(0x22), YOUTUBENOWPLAYING(0x23), UNKNOWN(0x24);

        /**
         * The first matching instanceof check decides. A fragment that is an instance of more than
         * one listed class gets the earlier type, and a null fragment maps to UNKNOWN.
         */
        public static FragmentType fromFragment( final Fragment fragment ) {
            if (fragment == null)
                return UNKNOWN;
            else if (fragment instanceof MediaViewFragment)
                return MEDIAVIEW;
            else if (fragment instanceof MediaAlbumDetailFragment)
                return MEDIAALBUMDETAIL;
            else if (fragment instanceof MediaArtistDetailFragment)
                return MEDIAARTISTDETAIL;
            else if (fragment instanceof MediaGridFragment)
                return MEDIAALBUMGRID;
            else if (fragment instanceof NowPlayingFragment)
                return NOWPLAYING;
            else if (fragment instanceof PlaylistManagerFragment)
                return PLAYLISTMANAGER;
            else if (fragment instanceof RadioBrowseHostFragment)
                return RADIOLIST;
            else if (fragment instanceof SourceConfigureFragment)
                return SOURCECONFIGURE;
            else if (fragment instanceof SourceSelectFragment)
                return SOURCESELECT;
            else if (fragment instanceof SourceSelectFragment)
                return EXTSOURCE;
            else if (fragment instanceof RadioPresetsFragment)
                return RADIOPRESETS;
            else if (fragment instanceof MediaSearchFragment)
                return MEDIASEARCH;
            else if (fragment instanceof FileManagerFragment)
                return FILEMANAGER;
            else if (fragment instanceof FileListFragment)
                return FILELIST;
            else if (fragment instanceof MetadataEditFragment)
                return METADATAEDIT;
            else if (fragment instanceof PlayListFragment)
                return PLAYLIST;
            else if (fragment instanceof RecordListFragment)
                return RECORDLIST;
            else if (fragment instanceof ImportMediaFragment)
                return IMPORTMEDIA;
            else if (fragment instanceof MoodGridFragment)
                return MOODGRID;
            else if (fragment instanceof EulaAcceptFragment)
                return EULAACCEPT;
            else if (fragment instanceof MusicEditFragment)
                return MUSICEDIT;
            else if (fragment instanceof PagedImageFragment)
                return IMAGEVIEW;
            else if (fragment instanceof HighResAudioMainFragment)
                return HIGHRESAUDIO;
            else if (fragment instanceof RadioBrowseFragment)
                return RADIOBROWSE;
            else if (fragment instanceof RemoteActionFragment)
                return REMOTEACTION;
            else if (fragment instanceof TidalViewFragment)
                return TIDALBROWSE;
            else if (fragment instanceof MediaPlaylistFragment)
                return MEDIAPLAYLIST;
            else if (fragment instanceof UsbAudioParentFragment)
                return USBAUDIO;
            else if (fragment instanceof MediaListViewFragment)
                return MEDIALIST;
            else if (fragment instanceof SpotifyViewFragment)
                return SPOTIFYBROWSE;
            else if (fragment instanceof QobuzViewFragment)
                return QOBUZBROWSE;
            else if (fragment instanceof YouTubeViewFragment)
                return YOUTUBEBROWSE;
            else if (fragment instanceof NowPlayingFragment)
                return YOUTUBENOWPLAYING;
            else {
                Log.v(TAG, "Error unknown fragment: " + fragment);
                return UNKNOWN;
            }
        }

        /**
         * Linear search over all constants. Returns null when no constant has the value, for
         * example a number read from a saved back stack that no longer exists.
         */
        public static FragmentType fromValue(final int value) {
            for (FragmentType type : FragmentType.values())
                if (value == type.getValue())
                    return type;
            return null;
        }

        /**
         * Builds a fresh, argument-less fragment for a back stack entry. Types with no branch
         * here, such as DRIVEMEDIA, OUTPUTSELECT, HIGHRESAUDIO or UNKNOWN, log and return null.
         */
        public static Fragment createFragment ( final FragmentType type ) {
            Fragment frag = null;

            if (type == MEDIAVIEW)
                frag = new MediaViewFragment();
            else if (type == MEDIAALBUMDETAIL)
                frag = new MediaAlbumDetailFragment();
            else if (type == MEDIAARTISTDETAIL)
                frag = new MediaArtistDetailFragment();
            else if (type == MEDIAALBUMGRID)
                frag = new MediaGridFragment();
            else if (type == NOWPLAYING)
                frag = new NowPlayingFragment();
            else if (type == PLAYLISTMANAGER)
                frag = new PlaylistManagerFragment();
            else if (type == RADIOLIST)
                frag = new RadioBrowseHostFragment();
            else if (type == SOURCECONFIGURE)
                frag = new SourceConfigureFragment();
            else if (type == SOURCESELECT)
                frag = new SourceSelectFragment();
            else if (type == EXTSOURCE)
                frag = new SourceSelectFragment();
            else if (type == RADIOPRESETS)
                frag = new RadioPresetsFragment();
            else if (type == MEDIASEARCH)
                frag = new MediaSearchFragment();
            else if (type == FILEMANAGER)
                frag = new FileManagerFragment();
            else if (type == FILELIST)
                frag = new FileListFragment();
            else if (type == METADATAEDIT)
                frag = new MetadataEditFragment();
            else if (type == PLAYLIST)
                frag = new PlayListFragment();
            else if (type == RECORDLIST)
                frag = new RecordListFragment();
            else if (type == IMPORTMEDIA)
                frag = new ImportMediaFragment();
            else if (type == MOODGRID)
                frag = new MoodGridFragment();
            else if (type == EULAACCEPT)
                frag = new EulaAcceptFragment();
            else if (type == MUSICEDIT)
                frag = new MusicEditFragment();
            else if (type == IMAGEVIEW)
                frag = new PagedImageFragment();
            else if (type == RADIOBROWSE)
                frag = new RadioBrowseFragment();
            else if (type == REMOTEACTION)
                frag = new RemoteActionFragment();
            else if (type == TIDALBROWSE)
                frag = new TidalViewFragment();
            else if (type == MEDIAPLAYLIST)
                frag = new MediaPlaylistFragment();
            else if (type == USBAUDIO)
                frag = new UsbAudioParentFragment();
            else if (type == MEDIALIST)
                frag = new MediaListViewFragment();
            else if (type == SPOTIFYBROWSE)
                frag = new SpotifyViewFragment();
            else if (type == QOBUZBROWSE)
                frag = new QobuzViewFragment();
            else if (type == YOUTUBEBROWSE)
                frag = new YouTubeViewFragment();
            else if (type == YOUTUBENOWPLAYING)
                frag = new NowPlayingFragment();
            else
                Log.v(TAG, "Error undefined fragment: " + type);

            return frag;
        }

        private int value;

        private FragmentType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Runs every add, remove, state save and state restore in this adapter.
     */
    private final FragmentManager fragmentManager;

    /**
     * Oldest entry first; push and pop work at the end. pushBackStack() keeps it at no more than
     * 11 entries.
     */
    private List<BackStackEntry> backStack;

    /**
     * The fragment each position last handed to the pager. The create helpers compare against it
     * to decide whether a new fragment is needed.
     */
    private SparseArray<Fragment> activeFragments = new SparseArray<>();
    /**
     * The fragment each position should show next. It differs from activeFragments after
     * setNewTabFragment() or resetTabs() until getOrCreateFragment() reconciles the two.
     * getItemPosition() matches against this map.
     */
    private SparseArray<Fragment> createdFragments = new SparseArray<>();

    /**
     * Loaded by setTabTitles(). getTabTitle() indexes it directly.
     */
    private String[] tabTitles;

    /**
     * Consulted on every fragment creation for the EULA status.
     */
    private com.torlemex.musicbox.Config.MasterConfig appConfig;

    /**
     * Position 0 is the media browser, 1 the playlist and 2 now playing. Each helper returns null
     * when the fragment already active at that position has the wanted class, so an unchanged page
     * keeps its instance. Positions outside 0 to 2 also return null. The helpers below follow the
     * same pattern for their sections.
     */
    private Fragment createDriveFragment(int position) {
        Fragment frag = null;

        switch (position) {
            case 0:
                if (!(activeFragments.get(position) instanceof MediaViewFragment))
                    frag = new MediaViewFragment();
                break;
            case 1:
                if (!(activeFragments.get(position) instanceof PlayListFragment))
                    frag = new PlayListFragment();
                break;
            case 2:
                if (!(activeFragments.get(position) instanceof NowPlayingFragment))
                    frag = new NowPlayingFragment();
                break;
        }

        return frag;
    }

    /**
     * Covers the HIGHRES section and, through the final else in createFragment(), any section not
     * matched there.
     */
    private Fragment createHighResFragment(int position) {
        Fragment frag = null;

        switch (position) {
            case 0:
                if (!(activeFragments.get(position) instanceof HighResAudioMainFragment))
                    frag = new HighResAudioMainFragment();
                break;
            case 1:
                if (!(activeFragments.get(position) instanceof HighResAudioDownloadFragment))
                    frag = new HighResAudioDownloadFragment();
                break;
            case 2:
                if (!(activeFragments.get(position) instanceof NowPlayingFragment))
                    frag = new NowPlayingFragment();
                break;
        }

        return frag;
    }

    private Fragment createUsbFragment(int position) {
        Fragment frag = null;

        switch (position) {
            case 0:
                if (!(activeFragments.get(position) instanceof UsbAudioParentFragment))
                    frag = new UsbAudioParentFragment();
                break;
            case 1:
                if (!(activeFragments.get(position) instanceof MediaListViewFragment))
                    frag = new MediaListViewFragment();
                break;
            case 2:
                if (!(activeFragments.get(position) instanceof NowPlayingFragment))
                    frag = new NowPlayingFragment();
                break;
        }

        return frag;
    }

    private Fragment createFileManagerFragment(int position) {
        Fragment frag = null;

        switch (position) {
            case 0:
                if (!(activeFragments.get(position) instanceof ImportMediaFragment))
                    frag = new ImportMediaFragment();
                break;
            case 1:
                if (!(activeFragments.get(position) instanceof FileManagerFragment))
                    frag = new FileManagerFragment();
                break;
            case 2:
                if (!(activeFragments.get(position) instanceof NowPlayingFragment))
                    frag = new NowPlayingFragment();
                break;
        }

        return frag;
    }

    /**
     * The radio host starts with an empty URI argument.
     */
    private Fragment createRadioFragment(int position) {
        Fragment frag = null;

        switch (position) {
            case 0:
                if (!(activeFragments.get(position) instanceof RadioBrowseHostFragment))
                    frag = RadioBrowseHostFragment.newInstanceWithUri("");
                break;
            case 1:
                if (!(activeFragments.get(position) instanceof RadioPresetsFragment))
                    frag = new RadioPresetsFragment();
                break;
            case 2:
                if (!(activeFragments.get(position) instanceof NowPlayingFragment))
                    frag = new NowPlayingFragment();
                break;
        }

        return frag;
    }

    private Fragment createTidalFragment(int position) {
        Fragment frag = null;

        switch (position) {
            case 0:
                if (!(activeFragments.get(position) instanceof TidalViewFragment))
                    frag = new TidalViewFragment();
                break;
            case 1:
                if (!(activeFragments.get(position) instanceof PlayListFragment))
                    frag = new PlayListFragment();
                break;
            case 2:
                if (!(activeFragments.get(position) instanceof NowPlayingFragment))
                    frag = new NowPlayingFragment();
                break;
        }

        return frag;
    }

    private Fragment createQobuzFragment(int position) {
        Fragment frag = null;

        switch (position) {
            case 0:
                if (!(activeFragments.get(position) instanceof QobuzViewFragment))
                    frag = new QobuzViewFragment();
                break;
            case 1:
                if (!(activeFragments.get(position) instanceof PlayListFragment))
                    frag = new PlayListFragment();
                break;
            case 2:
                if (!(activeFragments.get(position) instanceof NowPlayingFragment))
                    frag = new NowPlayingFragment();
                break;
        }

        return frag;
    }

    private Fragment createSpotifyFragment(int position) {
        Fragment frag = null;

        switch (position) {
            case 0:
                if (!(activeFragments.get(position) instanceof SpotifyViewFragment))
                    frag = new SpotifyViewFragment();
                break;
            case 1:
                if (!(activeFragments.get(position) instanceof PlayListFragment))
                    frag = new PlayListFragment();
                break;
            case 2:
                if (!(activeFragments.get(position) instanceof NowPlayingFragment))
                    frag = new NowPlayingFragment();
                break;
        }

        return frag;
    }

    private Fragment createYouTubeFragment(int position) {
        Fragment frag = null;

        switch (position) {
            case 0:
                if (!(activeFragments.get(position) instanceof YouTubeViewFragment))
                    frag = new YouTubeViewFragment();
                break;
            case 1:
                if (!(activeFragments.get(position) instanceof PlayListFragment))
                    frag = new PlayListFragment();
                break;
            case 2:
                if (!(activeFragments.get(position) instanceof NowPlayingFragment))
                    frag = new NowPlayingFragment();
                break;
        }

        return frag;
    }

    /**
     * Position 1 is the shared media list used by the USB section too. Only position 0 differs
     * between the two.
     */
    private Fragment createExternalFragment(int position) {
        Fragment frag = null;

        switch (position) {
            case 0:
                if (!(activeFragments.get(position) instanceof SourceSelectFragment))
                    frag = new SourceSelectFragment();
                break;
            case 1:
                if (!(activeFragments.get(position) instanceof MediaListViewFragment))
                    frag = new MediaListViewFragment();
                break;
            case 2:
                if (!(activeFragments.get(position) instanceof NowPlayingFragment))
                    frag = new NowPlayingFragment();
                break;
        }

        return frag;
    }

    /**
     * Returns null when nothing needs to change at this position. A non-null result is also
     * recorded in createdFragments, so getItemPosition() and getOrCreateFragment() pick it up.
     */
    private Fragment createFragment(int position) {

        // until the EULA is accepted only the EULA page is shown
        if (!appConfig.getEulaStatus()) {
            // An EULA page already showing is kept. The EULA fragment is returned without being
            // recorded in createdFragments, so getOrCreateFragment() later copies it across from
            // activeFragments.
            if (activeFragments.get(position) instanceof EulaAcceptFragment)
                return null;
            else
                return new EulaAcceptFragment();
        }

        Fragment frag;

        // Any section not listed, including HIGHRES, falls through to the high-res helper. Worked
        // example: switching DRIVE to TIDAL gives a new TidalViewFragment at 0, while 1
        // (PlayListFragment) and 2 (NowPlayingFragment) already match, return null and keep their
        // instances.
        if (navSection == MainActivity.NavDrawerPosition.EXTERNAL)
            frag = createExternalFragment(position);
        else if (navSection == NavDrawerPosition.USBAUDIO)
            frag = createUsbFragment(position);
        else if (navSection == NavDrawerPosition.DRIVE)
            frag = createDriveFragment(position);
        else if (navSection == NavDrawerPosition.IRADIO)
            frag = createRadioFragment(position);
        else if (navSection == NavDrawerPosition.TIDAL)
            frag = createTidalFragment(position);
        else if (navSection == NavDrawerPosition.QOBUZ)
            frag = createQobuzFragment(position);
        else if (navSection == NavDrawerPosition.FILEMGR)
            frag = createFileManagerFragment(position);
        else if (navSection == NavDrawerPosition.SPOTIFY)
            frag = createSpotifyFragment(position);
        else if (navSection == NavDrawerPosition.YOUTUBE)
            frag = createYouTubeFragment(position);
        else
            frag = createHighResFragment(position);

        if (frag != null)
            createdFragments.put(position, frag);

        Log.v(TAG, "[" + position + "]:" + "Created frag: " + frag);

        return frag;
    }

    /**
     * Titles come from a string array per section. USBAUDIO and any unlisted section reuse the
     * external-source titles.
     */
    private void setTabTitles(final NavDrawerPosition navSection) {
        switch (navSection) {
            case DRIVE:
                tabTitles = context.getResources().getStringArray(R.array.drv_nav_tab_titles);
                break;
            case EXTERNAL:
                tabTitles = context.getResources().getStringArray(R.array.ext_nav_tab_titles);
                break;
            case IRADIO:
                tabTitles = context.getResources().getStringArray(R.array.ir_nav_tab_titles);
                break;
            case HIGHRES:
                tabTitles = context.getResources().getStringArray(R.array.highres_nav_tab_titles);
                break;
            case FILEMGR:
                tabTitles = context.getResources().getStringArray(R.array.file_nav_tab_titles);
                break;
            case USBAUDIO:
                tabTitles = context.getResources().getStringArray(R.array.ext_nav_tab_titles);
                break;
            case TIDAL:
                tabTitles = context.getResources().getStringArray(R.array.tidal_nav_tab_titles);
                break;
            case QOBUZ:
                tabTitles = context.getResources().getStringArray(R.array.qobuz_nav_tab_titles);
                break;
            case SPOTIFY:
                tabTitles = context.getResources().getStringArray(R.array.spotify_nav_tab_titles);
                break;
            case YOUTUBE:
                tabTitles = context.getResources().getStringArray(R.array.youtube_nav_tab_titles);
                break;
            default:
                Log.v(TAG, "Invalid nav drawer index: " + navSection + " defaulting to *External* titles");
                tabTitles = context.getResources().getStringArray(R.array.ext_nav_tab_titles);
                break;
        }
    }

    /**
     * Starts with no fragments and an empty back stack. Fragments are first built lazily when the
     * pager calls instantiateItem().
     */
    public TabsPagerAdapter(final Context context, final FragmentManager fm,
                            final NavDrawerPosition navSection,
                            final MasterConfig appConfig) {
        Log.v(TAG, "Constructor: " + this);

        this.context = context;
        this.fragmentManager = fm;
        this.appConfig = appConfig;
        this.backStack = new ArrayList<BackStackEntry>();
        this.navSection = navSection;
        setTabTitles(navSection);
    }

    /**
     * Reconciles the requested and the active fragment for a position and returns the one the
     * pager should add. Positions at or past getCount() give null.
     */
    private Fragment getOrCreateFragment(final int position) {
        Fragment frag;

        if (position < getCount()) {

            // Nothing requested and nothing shown yet, which happens on first display.
            // createFragment() cannot return null here because no active fragment exists to match.
            if ((createdFragments.get(position) == null) && (activeFragments.get(position) == null)) {
                frag = createFragment(position);
                activeFragments.put(position, frag);
            }
            else
            if (createdFragments.get(position) != activeFragments.get(position)) {
                // The active fragment was never recorded as created, for example the EULA page. It
                // is kept and recorded so both maps agree.
                if (createdFragments.get(position) == null) {
                    Log.v(TAG, "***** We have come unstuck, Null new frag  *****");
                    frag = activeFragments.get(position);
                    createdFragments.put(position, frag);
                }
                else {
                    // A new fragment was requested, so it replaces the active one.
                    frag = createdFragments.get(position);
                    activeFragments.put(position, createdFragments.get(position));
                }
            }
            else {
                // Both maps hold the same fragment, so the existing instance is returned.
                frag = activeFragments.get(position);
            }
        }
        else {
            frag = null;
            Log.v(TAG, "Invalid tab index: " + position);
        }

        return frag;
    }

    /**
     * Returns only what has been handed to the pager; a requested but not yet instantiated
     * fragment is not reported.
     */
    public Fragment getTabFragment(final int position) {
        return activeFragments.get(position);
    }

    public FragmentType getTabFragmentType(final int position) {
        return FragmentType.fromFragment(activeFragments.get(position));
    }

    /**
     * Removes and returns the newest entry, or null when empty. The caller decides how to show the
     * entry's fragment.
     */
    public BackStackEntry popBackStack() {
        BackStackEntry entry;

        if (backStack.size() > 0) {
            entry = backStack.remove(backStack.size() - 1);

            // entries restored from preferences carry only the type, not the fragment
            if (entry.fragment == null) {
                Fragment activeFragment = activeFragments.get(entry.position);
                FragmentType activeType = FragmentType.fromFragment(activeFragment);
                // The fragment already on screen at that position has the saved type, so it is
                // reused. It is marked as created so getItemPosition() keeps it in place.
                if (entry.type == activeType) {
                    entry.fragment = activeFragments.get(entry.position);
                    createdFragments.put(entry.position, entry.fragment);
                }
                else {
                    // Otherwise a new, argument-less instance is built. It is null for types with
                    // no branch in FragmentType.createFragment().
                    entry.fragment = FragmentType.createFragment(entry.type);
                }
            }
        }
        else {
            entry = null;
            Log.v(TAG, "BackStack empty");
        }

        return entry;
    }

    /**
     * Records the fragment currently active at the position, its type and the caller's bundle.
     * Nothing is recorded before the pager has instantiated that position.
     */
    public void pushBackStack(final int position, final Bundle cmdData) {

        // Trim happens before the add. At 11 entries one is dropped and one added, so the size
        // stays at 11. Index 1 is removed, so the oldest entry at index 0 survives each trim.
        if (backStack.size() > 10) {
            Log.v(TAG, "BackStack is too big, removing old entries...");
            backStack.remove(1);
        }

        Fragment fragment = activeFragments.get(position);

        if (fragment == null) {
            Log.v(TAG, "early pushBackStack [" + position + "] ignored");
        }
        else {
            BackStackEntry entry = new BackStackEntry();
            entry.fragment = fragment;
            entry.position = position;
            entry.type = FragmentType.fromFragment(entry.fragment);
            // The caller's bundle is stored as given, not copied.
            entry.state = cmdData;
            backStack.add(entry);
        }
    }

    public int getBackStackSize() {
        return backStack.size();
    }

    /**
     * Throws ArrayIndexOutOfBoundsException if the position is past the loaded title array.
     */
    public String getTabTitle(final int position) {
        return tabTitles[position];
    }

    /**
     * Only records the request in createdFragments. The page changes when the pager re-queries
     * positions and getItemPosition() reports POSITION_NONE for the old fragment. Returns false,
     * and changes nothing, when the fragment is already active at that position.
     */
    public boolean setNewTabFragment(final int position, final Fragment fragment, final Bundle state) {
        Log.v(TAG, "setNewTabFragment: index: "  + position + " frag: " + fragment + "state: " + state);

        if (fragment == this.activeFragments.get(position))
            return false;

        // State entries are merged over existing arguments, replacing equal keys. With no existing
        // arguments the caller's bundle itself becomes the arguments.
        if (state != null) {
            Bundle dst = fragment.getArguments();
            if (dst != null)
                dst.putAll(state);
            else
                dst = state;

            fragment.setArguments(dst);
        }
        this.createdFragments.put(position, fragment);

        return true;
    }

    /**
     * Switches the pager to another section. Creating fragments is done after navSection is set
     * because createFragment() reads the field, not the parameter.
     */
    public void resetTabs(final NavDrawerPosition navSection ) {
        Log.v(TAG, "resetTabs: " + navSection);

        setTabTitles(navSection);

        this.navSection = navSection;

        // create the right set of element
        Fragment frag;

        // Entries from the previous section would point at fragments of another page set, so the
        // back stack is emptied.
        backStack.clear();

        for (int index = 0; index < tabCount; index++) {
            frag = createFragment(index);
            // Null means the current fragment at that index already fits the new section and
            // stays.
            if (frag != null)
                setNewTabFragment(index, frag, null);
        }
    }

    /**
     * Replaces the back stack from preferences. Entries get fragments only when popped.
     */
    public void restoreBackStack(final SharedPreferences settings) {
        String strBackStack;

        backStack.clear();
        // stored as "type:position;" pairs
        strBackStack = settings.getString("BackStackQueue", "");
        // Example: "4:2;1:0;" yields a NOWPLAYING entry at position 2, then a MEDIAVIEW entry at
        // position 0, oldest first. A piece that is not two integers makes parseInt or the array
        // access throw.
        StringTokenizer tokenizer = new StringTokenizer(strBackStack, ";");
        while (true) {
            if (tokenizer.hasMoreTokens()) {
                String[] values = tokenizer.nextToken().split(":");

                int tabType = Integer.parseInt(values[0]);
                int tabValue = Integer.parseInt(values[1]);

                BackStackEntry entry = new BackStackEntry();

                // An unknown type number leaves the entry's type null.
                entry.type = FragmentType.fromValue((tabType));
                entry.fragment = null;
                entry.position = tabValue;
                backStack.add(entry);
            } else {
                break;
            }
        }
    }

    /**
     * Writes each entry as type value, colon, position, semicolon, in stack order, the format
     * restoreBackStack() parses. commit() writes synchronously before returning.
     */
    public void saveBackStack(final SharedPreferences settings) {
        SharedPreferences.Editor editor = settings.edit();

        StringBuilder backStackQueue = new StringBuilder();

        for (BackStackEntry backStack : backStack) {
            backStackQueue.append(Integer.toString(backStack.type.getValue()));
            backStackQueue.append(":");
            backStackQueue.append(Integer.toString(backStack.position));
            backStackQueue.append(";");
        }

        editor.putString("BackStackQueue", backStackQueue.toString());
        editor.commit();
    }

    /**
     * Fixed at three for every section.
     */
    @Override
    public int getCount() {
        return tabCount;
    }

    /**
     * Reuses a fragment still held in fragments, for example one restored by restoreState() and
     * already re-attached by the FragmentManager, without another add. Otherwise it adds the
     * fragment from getOrCreateFragment() to the shared transaction.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        Log.v(TAG, "instantiateItem: " + position);

        if ((fragments.size() > position) && (fragments.get(position) != null)) {
            Fragment f = fragments.get(position);
            activeFragments.put(position, f);
            return f;
        }

        // One transaction collects every add and remove between startUpdate() and finishUpdate().
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = getOrCreateFragment(position);

        Log.v(TAG, "Adding item #" + position + ": f=" + fragment);
        int fragType = FragmentType.fromFragment(fragment).getValue();
        // Saved state is keyed by fragment type, not position, so a NowPlayingFragment destroyed
        // at any position restores into the next NowPlayingFragment added. It must be set before
        // the fragment is added, which the library enforces.
        if (savedStates.size() > fragType) {
            Fragment.SavedState fragState = savedStates.get(fragType);
            if (fragState != null) {
                fragment.setInitialSavedState(fragState);
            }
        }
        // Pads with nulls so set(position) does not throw, for example position 2 on an empty list
        // adds three nulls.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // Menu and hint stay off until setPrimaryItem() picks this fragment as the current one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        // Added to the pager's container view and shown when finishUpdate() commits.
        currentTransaction.add(container.getId(), fragment);

        return fragment;
    }

    /**
     * Saves the fragment's instance state under its type before queuing its removal. The save must
     * come first while the fragment is still attached to the manager.
     */
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        Fragment fragment = (Fragment) object;

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        Log.v(TAG, "Removing item #" + position + ": f=" + object + " v=" + ((Fragment)object).getView());
        int fragType = FragmentType.fromFragment(fragment).getValue();
        // Pads to the type value. Example: NOWPLAYING, value 4, needs five slots, indexes 0 to 4.
        while (savedStates.size() <= fragType) {
            savedStates.add(null);
        }
        savedStates.set(fragType, fragmentManager.saveFragmentInstanceState(fragment));
        // Clearing the slot makes the next instantiateItem() at this position ask
        // getOrCreateFragment() instead of reusing this fragment.
        fragments.set(position, null);

        currentTransaction.remove(fragment);
    }

    /**
     * The item object is the fragment itself, matched through its root view.
     */
    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * A fragment keeps its place only while it is the requested fragment at some position. Any
     * fragment replaced by setNewTabFragment() or resetTabs() yields POSITION_NONE, which makes
     * the pager destroy it and instantiate the replacement.
     */
    @Override
    public int getItemPosition(final Object object) {
        int result;

        for (result = 0; result < getCount(); result++)
            if (createdFragments.get(result) == object) {
                Log.v(TAG, "getPosition: [" + object + "]: " + result);
                return result;
            }

        result = POSITION_NONE;
        Log.v(TAG, "getItemPosition: [" + object + "]: None");

        return result;
    }

    /**
     * Commits and clears the shared transaction. Allowing state loss keeps the commit from
     * throwing after the activity has saved its state. executePendingTransactions() makes the adds
     * and removes take effect before this returns.
     */
    @Override
    public void finishUpdate(final ViewGroup container) {
        if (currentTransaction != null) {
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Bundles the per-type saved states under "states" and each added fragment under "f" plus its
     * position, for example "f0" and "f2". Returns null when there is neither.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = null;
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null && f.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                String key = "f" + i;
                fragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    /**
     * Any key starting with "f" is parsed as a position, so no other key may start with that
     * letter. "states" does not clash. Restored fragments keep their menus hidden until
     * setPrimaryItem() selects one.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // A null state leaves the current lists untouched.
        if (state != null) {
            Bundle b = (Bundle) state;
            // Needed so the SavedState parcelables unmarshal with the app's classes.
            b.setClassLoader(loader);
            Parcelable[] fss = b.getParcelableArray("states");
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }
            for (String key : b.keySet()) {
                if (key.startsWith("f")) {
                    // The text after "f" is the position. Example: "f2" fills index 2 after
                    // padding indexes 0 and 1 with null.
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(b, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    } else {
                        Log.w(TAG, "Bad fragment at key " + key);
                    }
                }
            }
        }
    }

    /**
     * Moves the menu and user-visible hint from the previous primary fragment to the new one.
     * Nothing changes when the same fragment is set again, and a null fragment only turns the old
     * one off.
     */
    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        Fragment fragment = (Fragment)object;

        if (fragment != currentPrimaryFragment) {
            if (currentPrimaryFragment != null) {
                currentPrimaryFragment.setMenuVisibility(false);
                currentPrimaryFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryFragment = fragment;
        }
    }

    /**
     * Nothing to prepare here: instantiateItem() and destroyItem() open the transaction only when
     * they first need one.
     */
    @Override
    public void startUpdate(final ViewGroup container) {
    }
}
