/*
 * Shows one page of an image pager: it reads the image URL, title and page position from its
 * arguments, loads the image and forwards taps, long presses and menu-button clicks, with that
 * position, to the parent fragment when it is a PhotoPagerFragment. PhotoPagerAdapter builds it
 * through newInstance and setArguments, so the bundle is in place before onCreateView runs. The
 * other lifecycle overrides log and defer to the base class, and saved state goes through
 * setSavedState.
 */
package com.torlemex.musicbox.MediaView;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.R;

import imageloader.ImageLoader;


public class PagedImageFragment extends DialogHostFragment
{
    private static final String TAG = "PagedImageFragment";
    private View rootView;
    private ImageView imageView;
    private ImageView menuButton;
    private TextView errorView;
    private TextView titleView;
    private String title;
    private String mediaId;
    private Context context;
    private int position;

    /**
     * Takes no arguments; the creator attaches the bundle with setArguments before the fragment is
     * shown.
     */
    public static PagedImageFragment newInstance() {
        return new PagedImageFragment();
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        Log.v(TAG, "onActivityCreated: "+this);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach (Activity activity)
    {
        Log.v(TAG, "onAttach: this: "+this+"activity: "+activity);
        super.onAttach(activity);
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreate: "+this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.media_view_image, container, false);

        errorView = (TextView) rootView.findViewById(R.id.mediaViewImage_error);

        // Requires an argument bundle; missing string keys read as null and a missing position as
        // 0.
        mediaId = getArguments().getString("mediaImageSelected_id");
        String mediaName = getArguments().getString("mediaImageSelected_name");
        String mediaImageUrl = getArguments().getString("mediaImageSelected_image");
        position = getArguments().getInt("MediaImagePager_position");
        title = getArguments().getString("MediaImageView_Title");

        // hide error text
        errorView.setVisibility(View.GONE);

        titleView = (TextView) rootView.findViewById(R.id.photo_title);
        titleView.setText(title);

        Log.i(TAG, "CreateView  " + title);
        context = rootView.getContext();

        // create image click (touch) events
        imageView = (ImageView) rootView.findViewById(R.id.mediaViewImage_image);
        // ImageLoader fills the view from the URL, given the image drawable resource alongside it.
        ImageLoader.load(imageView, mediaImageUrl, R.drawable.image);
        menuButton = (ImageView) rootView.findViewById(R.id.mediaViewImage_menuOptions);
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The parent is checked at event time, so the handlers do nothing when this
                // fragment sits under any other kind of parent.
                Fragment fragment = getParentFragment();
                if (fragment instanceof PhotoPagerFragment) {
                    ((PhotoPagerFragment) fragment).onItemSelected(view, position);
                }
                // Returning true reports the long press as consumed.
                return true;
            }
        });
        // A plain tap asks the parent to play the item at this page's position.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = getParentFragment();
                if (fragment instanceof PhotoPagerFragment) {
                    ((PhotoPagerFragment) fragment).onItemPlayNow(view, position);
                }
            }
        });
        // The menu button asks the parent for a popup, passing the button view and this page's
        // position.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = getParentFragment();
                if (fragment instanceof PhotoPagerFragment) {
                    ((PhotoPagerFragment) fragment).onItemPopupRequested(view, position);
                }
            }
        });

        return rootView;

    }

    @Override
    public void onDestroy ()
    {
        Log.v(TAG, "onDestroy: "+this);
        super.onDestroy();
    }

    @Override
    public void onDetach ()
    {
        super.onDetach();
    }

    @Override
    public void onPause ()
    {
        Log.v(TAG, "onPause: "+this);
        super.onPause();
    }

    @Override
    public void onResume ()
    {
        Log.v(TAG, "onResume "+this);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        // The outgoing bundle is handed to setSavedState first, then to the base class.
        setSavedState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart ()
    {
        Log.v(TAG, "onStart: "+this);
        super.onStart();
    }

    @Override
    public void onStop ()
    {
        Log.v(TAG, "onStop: "+this);
        super.onStop();
    }

    //----------------------- Save Instance State ----------------------------

    @Override
    public void setSavedState (Bundle savedState)
    {
        // A null bundle is ignored rather than passed on to the base class.
        if(savedState == null) { return; }
        super.setSavedState(savedState);
    }

}
