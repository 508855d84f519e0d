/*
 * Base fragment that keeps a state Bundle and gives subclasses hooks for being shown and for back
 * presses. onCreate fills the Bundle from the fragment arguments, or creates an empty one, and
 * callers read, replace or merge into it. killChildDialogFragments looks through the child
 * fragments and dismisses every dialog among them.
 */
package com.torlemex.musicbox;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class DialogHostFragment extends Fragment {

	private Bundle savedState;
	private static final String TAG = "FragmentWrapper";

	public Bundle getSavedState() {
		return savedState;
	}

	public void setSavedState(Bundle savedState) {
		this.savedState = savedState;
	}

	/**
	 * Merges args into the current state, so savedState must already be set by onCreate or
	 * setSavedState before this is called.
	 */
	public void setArgState(Bundle args) {
		this.savedState.putAll(args);
	}

	public static DialogHostFragment newInstance() {
		return new DialogHostFragment();
	}

	protected void onFragmentShow() {
	}

	/**
	 * By default the back press is reported as not consumed.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Calls FragmentManager method "getFragments" by reflection and treats the result as the child fragment
	 * list. Any reflection failure is rethrown unchecked.
	 */
	public void killChildDialogFragments() {
		try {
			Method m = FragmentManager.class.getMethod("getFragments");
			List<Fragment> frags = (List<Fragment>)m.invoke(getChildFragmentManager());
			if (frags != null) {
				for (Fragment frag: frags) {
					Log.i(TAG, "frag " + frag);
					// Only DialogFragment children are dismissed; dismissAllowingStateLoss lets
					// this work even after the host's state has been saved.
					if (frag instanceof DialogFragment) {
						Log.i(TAG, "dismissing DlgFrag " + frag);
						((DialogFragment)frag).dismissAllowingStateLoss();
					}
				}
			}
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments an empty Bundle is made, so setArgState always has something to merge
		// into after onCreate.
		if (getArguments() == null) {
			savedState = new Bundle();
		}
		else {
			savedState = getArguments();
		}
	}
}
