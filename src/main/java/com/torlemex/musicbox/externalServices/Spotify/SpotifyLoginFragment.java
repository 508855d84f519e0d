/*
 * Shows a login button inside a host fragment and starts an interactive SpotifyClient login when
 * it is pressed. The button stays disabled until a result arrives, and every callback is posted
 * back to the UI thread through the stored activity. A non-null user id hands control to the
 * parent SpotifyViewFragment. A null id re-enables the button with a not-premium toast, and an
 * error just re-enables it.
 */
package com.torlemex.musicbox.externalServices.Spotify;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.R;

public class SpotifyLoginFragment extends DialogHostFragment {
	private static final String TAG = "SpotifyLoginFragment";
	private Activity activity;
   	private Button loginButton;

	/**
	 * Re-enables the button so the user can retry. A null message, as passed from onError, shows
	 * no toast.
	 */
	private void showLoginError(String optionalMessage) {
		loginButton.setEnabled(true);
		if (optionalMessage != null)
			Toast.makeText(activity, optionalMessage, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onAttach(Activity act) {
		// Kept so the auth callbacks can post their UI work with runOnUiThread.
		activity = act;
		super.onAttach(act);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.spotify_login, container, false);
		Log.i(TAG, "onCreate " + savedInstanceState);
	    loginButton = (Button) root.findViewById(R.id.confirm_login);

	    loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLogin();
				// Disabled so a second login cannot start while one is pending; only
				// showLoginError turns it back on.
				loginButton.setEnabled(false);
			}    	
	    });

		return root;
	}

	private void startLogin() {
		SpotifyClient.getInstance().login(true,
				new SpotifyClient.AuthListener() {

			@Override
			public void onError(Throwable error) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoginError(null);								
					}
				});
				
			}

			@Override
			public void onSuccess(String userId) {
				// The parent's handleLoginState(false) clears its checkedLocal flag and re-runs
				// checkLocal, which replaces this fragment with the browser once the stored user
				// id logs in.
				if (userId != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Fragment parent = getParentFragment();
							if (parent != null && parent instanceof SpotifyViewFragment) {
								((SpotifyViewFragment)parent).handleLoginState(false);
							}
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoginError(activity.getString(R.string.spotify_not_premium));								
						}
					});
				}
			}
		});
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
