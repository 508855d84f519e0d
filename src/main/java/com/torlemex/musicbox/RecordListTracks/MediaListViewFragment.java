/*
 * Hosts a child fragment area for the media list and routes back presses and activity results to
 * the current child. On first creation it seeds that area with a RecordListFragment under the tag
 * root. It listens to its child fragment manager's back stack from onCreateView until
 * onDestroyView. A back press goes first to the current child when it is a DialogHostFragment, and
 * otherwise pops the child back stack. The breadcrumb view is linked to this fragment but hidden.
 */
package com.torlemex.musicbox.RecordListTracks;

import android.app.Activity;
import android.content.Intent;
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
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;


/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MediaListViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MediaListViewFragment extends ParentFragmentWrapper
        implements FragmentManager.OnBackStackChangedListener
{
    private static final String TAG = "MediaListViewFragment";

    /**
     * Set in onAttach by casting the host, so the host activity must be a MainActivity.
     */
    private MainActivity activity;

    private void initView(View view) {
        Log.i(TAG, "initView: childFrag " + getChildFragment());
        RecordListFragment newFragment = RecordListFragment.newInstance();
        setChildFragment(newFragment, "root", false);
    }

    /**
     * Walks up the parent-fragment chain from the direct parent and returns the first
     * ParentFragmentWrapper, or null when there is none.
     */
    private ParentFragmentWrapper findParentListFragment() {
        Fragment currentFrag = getParentFragment();

        while (currentFrag != null) {
            if (currentFrag instanceof ParentFragmentWrapper)
                return (ParentFragmentWrapper)currentFrag;
            currentFrag = currentFrag.getParentFragment();
        }
        return null;
    }

    @Override // implements FragmentManager.OnBackStackChangedListener
    public void onBackStackChanged() {
        Log.i(TAG, "backStackChanged");
        refreshView(getView());
    }

    private void refreshView(View view) {

    }

    @Override // container id for the child fragment
    public int getChildFragmentId() {
        return R.id.media_list_subfragment;
    }

    @SuppressWarnings("unused")
    public static MediaListViewFragment newInstance() {
        MediaListViewFragment fragment = new MediaListViewFragment();

        Log.v(TAG, "Constructor: " + fragment);
        return fragment;
    }

    @Override // implements Fragment
    public void onAttach(Activity context) {
        Log.v(TAG, "onAttach: this: " + this + "activity: " + context);
        // Throws ClassCastException when attached to any other activity type.
        activity = (MainActivity) context;
        super.onAttach(context);
    }

   /**
    * The result is forwarded only to a MetadataEditFragment child. Other children get nothing from
    * here.
    */
   @Override // implements Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode " + requestCode);
        Fragment currentFrag = getChildFragment();
        if (currentFrag instanceof MetadataEditFragment)
            currentFrag.onActivityResult(requestCode, resultCode, data);
    }

    @Override // implements Fragment
    public void onActivityCreated(Bundle bn) {
        super.onActivityCreated(bn);
    }

    @Override // implements Fragment
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }

    @Override // implements Fragment
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override // implements Fragment
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override // implements Fragment
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override // implements Fragment
    public void onDestroyView() {
        Log.v(TAG, "++onDestroyView++");
        // Pairs with the registration in onCreateView, so a destroyed view no longer gets back
        // stack callbacks.
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroyView();
    }

    @Override // implements Fragment
    public void onDestroy() {
        Log.v(TAG, "Destroy");
        super.onDestroy();
    }

    @Override // implements Fragment
    public void onDetach() {
        super.onDetach();
    }

    public void checkBundle(Bundle bn) {
        if (bn != null)
            bn.isEmpty();
    }

    @Override
    public void setSavedState(Bundle savedInstanceState) {
        // A null bundle is ignored, so the superclass only sees real saved state.
        if (savedInstanceState == null)
            return;
        super.setSavedState(savedInstanceState);
    }

    @Override // implements Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkBundle(savedInstanceState);
        Log.v(TAG, "::onCreate():: Bundle: " + savedInstanceState);
    }

    @Override // implements Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.media_list, container, false);
        getChildFragmentManager().addOnBackStackChangedListener(this);
        BreadCrumbsView breadCrumbs = (BreadCrumbsView)v.findViewById(R.id.media_list_breadcrumbs);
        breadCrumbs.setFragment(this);
        breadCrumbs.setVisibility(View.GONE);
        Log.v(TAG, "::onCreateView():: Bundle: " + savedInstanceState);
        // A fresh start seeds the root child. On recreation the child fragment manager restores
        // its children itself, so only setSavedState is applied.
        if (savedInstanceState == null)
            initView(v);
        if (savedInstanceState != null)
            setSavedState(savedInstanceState);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        setSavedState(outState);
        super.onSaveInstanceState(outState);
        Log.v(TAG, "::onSaveInstanceState()::");
    }

    /**
     * Returns true when this fragment consumed the press. With an empty child back stack it
     * returns false so the caller handles it. Otherwise a DialogHostFragment child may handle it
     * first, and if it does not, one child entry is popped. An exception along the way is printed
     * and leaves handled as it was.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            try {
                Fragment currentFrag = getChildFragment();
                Log.i(TAG, "currentFrag "  + currentFrag);
                if (currentFrag instanceof DialogHostFragment)
                    handled = ((DialogHostFragment) currentFrag).onBackPressed();
                if (!handled) {
                    getChildFragmentManager().popBackStack();
                    handled = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return handled;
    }
}
