/*
 * Hosts a stack of radio browse levels under a breadcrumb bar, with each level a child fragment.
 * On first view creation it builds a root browse level from the URI argument. Link taps and
 * searches add deeper levels through addChildFragmentToBackStack, which also pushes a copy of the
 * saved state to the tab adapter. Back presses go to the current child first and otherwise pop one
 * level from the child back stack.
 */
package com.torlemex.musicbox.RadioConfigure;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.BreadCrumbsView;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;


/**
 * Serves as a container for {@link RadioBrowseFragment} instances.
 */
public class RadioBrowseHostFragment extends ParentFragmentWrapper {
    private static final String TAG = "RadioBrowseViewFragment";

    private MainActivity activity;
    private TabsPagerAdapter presets;
    private View rootView;
    private int savedIndex = -1;

    private DialogHostFragment createRootFragment(Bundle args) {
        Log.v(TAG, "Show radio browse");
        // Builds the root level from the "RadioBrowseView_uri" argument. A missing key or bundle gives "".
        return RadioBrowseFragment.newBrowseInstance(args == null ? "" : args.getString("RadioBrowseView_uri", ""));
    }

    private void setBreadcrumbs() {
        // The same string is used for both breadcrumb titles.
        final String frag_tag = getString(R.string.browse_path);

        BreadCrumbsView bcv = (BreadCrumbsView) rootView.findViewById(R.id.radio_view_breadcrumbs);
        bcv.setTitles(frag_tag, frag_tag);
    }

    /**
     * Returns a new instance of this fragment.
     *
     * @return A new instance of fragment
     *         {@link RadioBrowseHostFragment}.
     */
    public static RadioBrowseHostFragment newInstance() {
        RadioBrowseHostFragment f = new RadioBrowseHostFragment();
        Log.v(TAG, "Constructor: "+f);

        return f;
    }

    /**
     * Returns a new instance of this fragment for the given browse URI.
     */
    public static final RadioBrowseHostFragment newInstanceWithUri(String uri) {
        // A null or empty URI is replaced by a fixed default browse address, so the root level
        // always has something to load.
        if (uri == null || uri.isEmpty()) {
            uri = "http://opml.radiotime.com/Browse.ashx?formats=aac,mp3";
        }
        RadioBrowseHostFragment f = new RadioBrowseHostFragment();
        Bundle args = new Bundle();
        args.putString("RadioBrowseView_uri", uri);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must be a MainActivity, or this cast throws.
        this.activity = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the press was handled here.
        boolean ret = false;

        FragmentManager manager = getChildFragmentManager();
        // With an empty child back stack (only the root level), ret stays false and the caller
        // handles the back press.
        if (manager.getBackStackEntryCount() > 0) {
            try {
                // Let the fragment handle the back.
                Fragment f = getChildFragment();
                Log.i(TAG, "currentFrag "+f);
                ret = false;
                // The child may consume the press itself; if it does not, one level is popped.
                if (f instanceof DialogHostFragment) {
                    ret = ((DialogHostFragment) f).onBackPressed();
                }
                if (!ret) {
                    getChildFragmentManager().popBackStack();
                    ret = true;
                }
            } catch (Exception e) {
    			e.printStackTrace();
    		}
        }

        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        presets = activity.getTabAdapter();

        rootView = inflater.inflate(R.layout.radio_breadcrumb_view, container, false);

        BreadCrumbsView bcv = (BreadCrumbsView) rootView.findViewById(R.id.radio_view_breadcrumbs);
        bcv.setFragment(this);

        Log.v(TAG, "::onCreateView():: Bundle: " + savedInstanceState);

        Bundle args = getArguments();
        Log.v(TAG, "::onCreateView():: args Bundle: " + args);

        // The root level and breadcrumbs are set up only on first creation; after recreation, the
        // children restored by the child fragment manager are kept.
        if (savedInstanceState == null) {
            setBreadcrumbs();
            showRootFragment(rootView, args);
        }
        // setSavedState ignores null, so a first creation passes nothing on.
        setSavedState(savedInstanceState);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        setSavedState(saveState);

        super.onSaveInstanceState(saveState);
    }

    @Override
    public int getChildFragmentId() {
        return R.id.radio_view_subfragment;
    }

    @Override
    public void addChildFragmentToBackStack(Fragment add, String tag) {
        // With a null tag, no state is pushed or rewritten.
        if (tag != null) {
            Bundle state = getSavedState();
            if (state != null) {
                // A copy is pushed so that later writes to the saved bundle do not change the
                // pushed entry.
                state = new Bundle(state);
                presets.pushBackStack(0, state);
            }
            setSavedState(getSavedState());
        }
        super.addChildFragmentToBackStack(add, tag);
    }

    public void search(String searchStr) {
        // Pops existing levels before pushing the search level. The label becomes the search
        // string alone for an empty query; for a query of "jazz" it is the search string followed
        // by " 'jazz'".
        popChildBackStack(false);
        RadioBrowseFragment f = RadioBrowseFragment.newSearchInstance(searchStr);
        final String frag_tag = getString(R.string.search);
        addChildFragmentToBackStack(f, searchStr.isEmpty() ? frag_tag : frag_tag.concat(" '"+searchStr+"'"));
    }

    private void showRootFragment(View rootView, Bundle args) {
    	// The root level is added under the tag "root".
    	DialogHostFragment f = createRootFragment(args);
        setChildFragment(f, "root", false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setSavedState(Bundle bundle) {
        // Null bundles stop here, so the base class never receives one.
        if (bundle == null) {
            return;
        }

        super.setSavedState(bundle);
    }
}
