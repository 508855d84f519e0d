/*
 * Fragment whose only added behaviour is logging an info line each time onCreate runs, after the
 * default fragment creation.
 */
package com.torlemex.musicbox;

import androidx.annotation.Nullable;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

public class DebugFragment extends Fragment {

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("==FRAG-DEBUG==", "IN onCreate()");
	}

}
