/*
 * Shows the alternative releases found for a CD and lets the user pick one. newInstance packs the
 * CD description and the current choice into the fragment arguments. onCreate reads them back and
 * takes the target fragment as the listener. onCreateDialog builds the list from the description's
 * releases, with the current one scrolled to and checked. Tapping a row reports its zero-based
 * index to the listener and closes the dialog, while Cancel closes it without a report; the nested
 * adapter turns each release into a numbered row with art, album, artist and a track/disc label.
 */
package com.torlemex.musicbox.FileManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.cdripperapi.CdRipperClient;
import com.torlemex.musicbox.R;
import image2.ImageLoader;

public class CdAltsDialog extends DialogFragment {

    private static final String ARG_CD_DESC = "cdDesc";
    private static final String ARG_CURRENT = "current";
    private static final String TAG = "CdAltsDialog";

    /**
     * Zero-based index into the release list of the release now in use; the list scrolls to it and
     * checks it when built.
     */
    private int currentIndex;
    private CdRipperClient.CdDesc cdDesc;
    private ListView alternativesList;
    private CdAltsAdapter adapter;

    public interface OnAlternativeSelectedListener {
        void onAlternativeSelected(int index);
    }

    private OnAlternativeSelectedListener listener;

    public CdAltsDialog() {
        // Required empty public constructor
    }

    /**
     * Values travel in a Bundle rather than in fields so they survive the framework recreating the
     * fragment, which is also why the empty public constructor is needed.
     */
    public static CdAltsDialog newInstance(CdRipperClient.CdDesc cdDesc, int current) {
        CdAltsDialog fragment = new CdAltsDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CD_DESC, cdDesc);
        args.putInt(ARG_CURRENT, current);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and touches outside no longer close the dialog, so it closes only through a
        // row tap or Cancel.
        setCancelable(false);

        Bundle args = this.getArguments();
        if (args != null) {
            cdDesc = args.getParcelable(ARG_CD_DESC);
            currentIndex = args.getInt(ARG_CURRENT);
        }

        try {
            // The caller must set a target fragment that implements the listener; a target of
            // another type ends in the ClassCastException below.
            listener = (OnAlternativeSelectedListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.cd_alts_dialog,
                (ViewGroup) getActivity().findViewById(R.id.CdAltsDialog));

        alternativesList = v.findViewById(R.id.CdAlts_list);
        // The releases are copied into an array because the adapter takes one; their list order
        // fixes the indices reported back.
        CdRipperClient.CdRelease [] array = new CdRipperClient.CdRelease[cdDesc.getReleases().size()];
        cdDesc.getReleases().toArray(array);
        adapter = new CdAltsAdapter(getContext(),array);

        alternativesList.setAdapter(adapter);

        alternativesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the zero-based row, which equals the release's index in
                // cdDesc.getReleases().
                listener.onAlternativeSelected(position);
                dismiss();
            }
        });
        // Scrolls so the current release is visible, then marks it checked to show which one is in
        // use.
        alternativesList.setSelection(currentIndex);
        alternativesList.setItemChecked(currentIndex, true);
        builder.setView(v);
        builder.setTitle(R.string.ripcd_sel_alternatives);
        String button_cancel = getString(R.string.cancel);
        builder.setCancelable(false).setNegativeButton(button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.v(TAG, "Cancel");
                dialog.cancel();
            }
        });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Window window = getDialog().getWindow();
        // Makes the window 90% of the screen each way, e.g. 1080 x 2340 pixels gives 972 x 2106;
        // done in onStart because the dialog window exists by then.
        window.setLayout((int)(0.9 * metrics.widthPixels), (int)(0.9 * metrics.heightPixels));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*******************************************************************************
     *
     *    CdAltsAdapter
     *
     ******************************************************************************/
    private class CdAltsAdapter extends ArrayAdapter<CdRipperClient.CdRelease> {
        private LayoutInflater inflater;
        private String tracksSuffix;
        private String discLabel;
        private String ofLabel;

        public CdAltsAdapter(Context ctx, CdRipperClient.CdRelease[] list) {
            super(ctx, R.layout.cd_alts_list_item, list);
            inflater = LayoutInflater.from(ctx);

            // Labels are read once here instead of on every row; the leading space makes a count
            // such as 12 plus the suffix read as the number followed by the word.
            tracksSuffix = " " + getContext().getResources().getText(R.string.misc_tracks);
            discLabel = "" + getContext().getResources().getText(R.string.misc_disc);
            ofLabel = "" + getContext().getResources().getText(R.string.metaEdit_of);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;
            // Rows are numbered from 1 for display, so position 0 shows 1.
            int selNum = position + 1;

            if (row == null) {
                row = inflater.inflate(R.layout.cd_alts_list_item, parent, false);
                holder = new ViewHolder();
                row.setTag(holder);

                holder.selectionNumber = row.findViewById(R.id.cdAlts_sel);
                holder.albumArt = row.findViewById(R.id.cdAlts_albumImg);
                holder.trackCount = row.findViewById(R.id.cdAlts_numTracks);
                holder.albumName = row.findViewById(R.id.cdAlts_album);
                holder.artistName = row.findViewById(R.id.cdAlts_artist);

            } else {
                holder = (ViewHolder) row.getTag();
            }

            CdRipperClient.CdRelease release = getItem(position);
            holder.selectionNumber.setText("" + selNum);
            String trackLabel = release.getTracks().size() + tracksSuffix;
            CdRipperClient.CdMetadata album = release.getAlbum();
            if (album != null) {
                String imageUrl = album.getString("cdm.ALBUM_ART_URI");
                Log.i(TAG, "loading "+selNum+" "+imageUrl);
                ImageLoader.loadImage(holder.albumArt, imageUrl, R.drawable.album);
                holder.albumName.setText(album.getString("cdm.ALBUM"));
                holder.artistName.setText(album.getString("cdm.ALBUM_ARTIST"));
                int discNum = album.getInt("cdm.DISC_NUMBER");
                int numDiscs = album.getInt("cdm.NUM_DISCS");
                // Disc info appears when either value exceeds 1, e.g. disc 2 of 3 adds " - " +
                // discLabel + " 2" + ofLabel + "3"; ofLabel is joined with no added spaces, so its
                // own text must carry them; a single-disc release shows only the track count.
                if (discNum > 1 || numDiscs > 1) {
                    trackLabel += " - " + discLabel + " " + discNum + ofLabel + numDiscs;
                }
            } else {
                // Resets image and text because a recycled row would otherwise keep the previous
                // release's values.
                ImageLoader.loadImage(holder.albumArt, null, R.drawable.album);
                holder.albumName.setText("");
                holder.artistName.setText("");
            }

            holder.trackCount.setText(trackLabel);

            return row;
        }
    }

    /**
     * Caches a row's child views in the row's tag so getView looks them up only when a row is
     * first inflated.
     */
    private class ViewHolder {
        TextView selectionNumber;
        ImageView albumArt;
        TextView trackCount;
        TextView albumName;
        TextView artistName;
    }
}
