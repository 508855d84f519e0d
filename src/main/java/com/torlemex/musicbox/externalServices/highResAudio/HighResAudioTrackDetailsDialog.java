/*
 * Shows a dialog with the details of one track that the user can only close with its button.
 * newInstance puts the track into the fragment's arguments under the key "track". onCreateDialog
 * inflates the layout and looks up each text view. It then reads the track back from the arguments
 * and fills one view per field, using String.valueOf for the numbers and
 * FileManagerService.formatSize for the size.
 */
package com.torlemex.musicbox.externalServices.highResAudio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.externalServices.highResAudio.data.HighResAudioMediaTrack;

public class HighResAudioTrackDetailsDialog extends DialogFragment {

  private TextView mTrackText;
  private TextView mTrackNumText;
  private TextView mArtistText;
  private TextView mAlbumText;
  private TextView mCodecText;
  private TextView mDurationText;
  private TextView mDownloadText;
  private TextView mMaxDownloadText;
  private TextView mSizeText;
  /**
   * Read from the arguments that newInstance sets, so a dialog restored by the system shows the
   * same track.
   */
  private HighResAudioMediaTrack mTrack;

  /**
   * Use this factory rather than the constructor: onCreateDialog reads the track from
   * getArguments(), which is null for a fragment created without arguments, so the dialog would
   * fail on open.
   */
  public static HighResAudioTrackDetailsDialog newInstance(
    HighResAudioMediaTrack highResAudioTrack) {
    HighResAudioTrackDetailsDialog f = new HighResAudioTrackDetailsDialog();
    Bundle args = new Bundle();
    args.putSerializable("track", highResAudioTrack);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Makes the dialog non-cancelable at the fragment level, so back presses and outside touches
    // do not dismiss it; the Cancel button is the only way out.
    setCancelable(false);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    // Inflated without a parent because the AlertDialog supplies the container once setView
    // attaches the layout.
    View accountView = inflater.inflate(R.layout.highres_audio_info_dialog, null);

    AlertDialog.Builder builder = new AlertDialog.Builder(accountView.getContext());
    builder.setTitle(getString(R.string.title_now_playing_info_dialog));
    builder.setView(accountView);

    mTrackText = (TextView) accountView.findViewById(R.id.npDlg_txtv_track);
    mAlbumText = (TextView) accountView.findViewById(R.id.npDlg_txtv_album);
    mArtistText = (TextView) accountView.findViewById(R.id.npDlg_txtv_artist);
    mTrackNumText = (TextView) accountView.findViewById(R.id.npDlg_txtv_tracknum);
    mDurationText = (TextView) accountView.findViewById(R.id.npDlg_txtv_duration);
    mCodecText = (TextView) accountView.findViewById(R.id.npDlg_txtv_codec);
    mDownloadText = (TextView) accountView.findViewById(R.id.npDlg_txtv_download);
    mMaxDownloadText = (TextView) accountView.findViewById(R.id.npDlg_txtv_max_downloads);
    mSizeText = (TextView) accountView.findViewById(R.id.npDlg_txtv_size);

    // The key must match the one written in newInstance.
    mTrack = (HighResAudioMediaTrack) getArguments().getSerializable("track");
    mTrackText.setText(mTrack.getTrackTitle());
    mAlbumText.setText(mTrack.getAlbumTitle());
    mArtistText.setText(mTrack.getArtist());
    // String.valueOf on an Integer takes the Object overload, so a null number shows as the text
    // "null" instead of throwing. Passing a raw int to setText would instead be read as a string
    // resource id.
    mTrackNumText.setText(String.valueOf(mTrack.getTrackNumber()));
    mDurationText.setText(mTrack.getTrackDuration());
    mCodecText.setText(mTrack.getFormatName());
    mDownloadText.setText(String.valueOf(mTrack.getDownloaded()));
    mMaxDownloadText.setText(String.valueOf(mTrack.getMaxDownload()));
    mSizeText.setText(FileManagerService.formatSize(mTrack.getSize()));

    String btnNegative = getString(R.string.cancel);

    builder.setCancelable(false).setNegativeButton(btnNegative,
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // cancel() closes the dialog even though it is non-cancelable; that flag only blocks
          // back presses and outside touches.
          dialog.cancel();
        }
      });

    return builder.create();
  }
}
