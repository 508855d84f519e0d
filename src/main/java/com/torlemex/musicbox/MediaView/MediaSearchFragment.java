/*
 * Builds a tabbed search screen with one MediaSearchListFragment page per display type, shown in a
 * ViewPager with a SlidingTabLayout strip. newInstance stores the service and query in the
 * arguments. onCreateView reads them, chooses a type set from the mode and service, builds one
 * child fragment per type, and then wires the pager. The adapter uses the same position to index
 * fragments for pages and currentTypes for titles. The two stay aligned because fragments is built
 * by walking currentTypes in order.
 */
package com.torlemex.musicbox.MediaView;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;

import java.util.ArrayList;

public class MediaSearchFragment  extends Fragment {

    private static final String TAG = "MediaSearchViewFragment";
    private static final String SERVICE_KEY = "service";
    private static final String SEARCH_QUERY_KEY = "search_query";

    private MediaGridFragment.DisplayType[] currentTypes;
    private String service;
    private String searchQuery;
    private ArrayList<Fragment> fragments;

    /**
     * Field initializers run before the constructor body, so allTypes is already filled here even
     * though it is declared below. It stays the type set when no branch in onCreateView matches
     * the service.
     */
    public MediaSearchFragment() {
        currentTypes = allTypes;
    }

    public static final MediaSearchFragment newInstance( String service, String search) {

        MediaSearchFragment searchFragment = new MediaSearchFragment();
        Log.v(TAG, "Constructor: " +  searchFragment + " search for " + search);

        Bundle args = new Bundle();
        args.putString(SERVICE_KEY, service);
        args.putString(SEARCH_QUERY_KEY, search);

        searchFragment.setArguments(args);

        return searchFragment;
    }

    /**
     * All five types are used for services not matched in onCreateView, including an empty
     * service.
     */
    private MediaGridFragment.DisplayType[] allTypes = new MediaGridFragment.DisplayType[]
            {
                    MediaGridFragment.DisplayType.ARTIST,
                    MediaGridFragment.DisplayType.ALBUM,
                    MediaGridFragment.DisplayType.PLAYLIST,
                    MediaGridFragment.DisplayType.TRACK,
                    MediaGridFragment.DisplayType.VIDEO
            };

    /**
     * The set for Spotify and Qobuz is the same as allTypes but without the video tab.
     */
    private MediaGridFragment.DisplayType[] streamingTypes = new MediaGridFragment.DisplayType[]
            {
                    MediaGridFragment.DisplayType.ARTIST,
                    MediaGridFragment.DisplayType.ALBUM,
                    MediaGridFragment.DisplayType.PLAYLIST,
                    MediaGridFragment.DisplayType.TRACK,
            };

    /**
     * Local mode offers only artist, album and track tabs, and it takes precedence over any
     * service.
     */
    private MediaGridFragment.DisplayType[] localTypes = new MediaGridFragment.DisplayType[]
            {
                    MediaGridFragment.DisplayType.ARTIST,
                    MediaGridFragment.DisplayType.ALBUM,
                    MediaGridFragment.DisplayType.TRACK,
            };

    /**
     * For YouTube, the channel tab takes the place of the artist tab.
     */
    private MediaGridFragment.DisplayType[] youtubeTypes = new MediaGridFragment.DisplayType[]
            {
                    MediaGridFragment.DisplayType.YOUTUBE_CHANNEL,
                    MediaGridFragment.DisplayType.PLAYLIST,
                    MediaGridFragment.DisplayType.VIDEO
            };

    private class SearchPagerAdapter extends FragmentPagerAdapter {
        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int pos) {
            Log.i(TAG, "getItem pos " + pos);
            // Pages are created ahead of time in onCreateView; the adapter only hands them out by
            // position.
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from the type at the same index, so position must stay below
            // currentTypes.length, which equals fragments.size().
            return currentTypes[position].getPath();
        }
    }

    private void setupViewPager(View rootView ) {
        // The child fragment manager keeps the page fragments nested inside this fragment's
        // lifecycle.
        SearchPagerAdapter adapter = new SearchPagerAdapter( getChildFragmentManager());
        ViewPager pager = rootView.findViewById(R.id.mediaSearchView_pager);
        pager.setAdapter(adapter);
        //Give the SlidingTabLayout the ViewPager
        SlidingTabLayout tabLayout = rootView.findViewById(R.id.mediaSearchView_tabs);
        tabLayout.setViewPager( pager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "::onCreate():: Bundle: " + savedInstanceState );
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        Log.v(TAG, "::onCreateView():: " + this );
        super.onCreateView(inflater,container,savedInstanceState);
        View rootView = inflater.inflate(R.layout.media_view_search_view, container, false);

        Bundle args = getArguments();
        if( args != null) {
            // A missing service becomes the empty string. That matches no branch below, so all
            // types are kept.
            service = args.getString( SERVICE_KEY, "");
            searchQuery = args.getString( SEARCH_QUERY_KEY,null);
            Log.v(TAG, "Args: Search for: " + searchQuery );
        }

        // Setup the correct search type according to service
        if( MusicBoxApplication.isLocalMode() )
            currentTypes = localTypes;
        else if( service.equals("spotify") || service.equals("qobuz"))
            currentTypes = streamingTypes;
        else if( service.equals("youtube"))
            currentTypes = youtubeTypes;


        // Example: service "youtube" outside local mode gives three pages, in order YouTube
        // channel, playlist and video, each searching searchQuery with that type's value.
        fragments = new ArrayList<Fragment>();
        for( MediaGridFragment.DisplayType type : currentTypes) {
            fragments.add( MediaSearchListFragment.newInstance(service, type.getValue(), searchQuery));
        }

        // This must run after fragments is built, because the adapter's getCount and getItem read
        // that list.
        setupViewPager(rootView);

        return rootView;
    }

}
