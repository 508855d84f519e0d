/*
 * Shows a fixed, non-cancelable error dialog about YouTube failing to start, with its title and
 * body taken from string resources. A single cancel button logs and closes it. The dialog keeps no
 * state of its own, so recreation needs no saved values.
 */
package com.torlemex.musicbox.NowPlaying;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;

public class NowPlayingYouTubeErrorDialog extends DialogFragment {

    private final String tag = "NPYouTubeErrorDialog";

    public NowPlayingYouTubeErrorDialog() {
    }

    public static NowPlayingYouTubeErrorDialog newInstance() {
        return new NowPlayingYouTubeErrorDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marking the fragment non-cancelable stops back presses and outside taps from closing it,
        // which leaves the button as the only way out.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getString(R.string.nowPlaying_YouTubeInitErrorDialogTitle);
        String msg = getString(R.string.nowPlaying_YouTubeInitErrorDialogBody);
        builder.setTitle(title);
        String cancelButton = getString(R.string.cancel);
        builder.setTitle(title)
                .setCancelable(false)
                .setMessage(msg)
                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.v(tag, "Cancel");
                        dialog.cancel();
                    }
                });
        return builder.create();
    }
}
