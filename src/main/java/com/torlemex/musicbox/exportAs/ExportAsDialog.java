/*
 * Shows a non-cancelable dialog where the user picks an export format for one media item, and
 * reports the choice to the fragment that opened it. newInstance stores the item in the fragment
 * arguments, and onCreate reads it back and takes the item's parent id as the title. onCreate also
 * casts the target fragment to ExportListener. onCreateDialog inflates the layout, wires the radio
 * group through bindViews and hides the conversion formats for images and videos. Checking a radio
 * button calls the listener at once and dismisses the dialog, so the choice needs no confirm
 * button.
 */
package com.torlemex.musicbox.exportAs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;

public class ExportAsDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Key under which newInstance stores the serialized item and onCreate reads it back.
     */
    private static final String ARG_MEDIA_ITEM = "mediaItem";
    private MainActivity activity;
    private RadioGroup formatGroup;
    private MediaItem mediaItem;
    private ExportListener listener;
    private static final String TAG = "ExportAsDialog";
    /**
     * Holds the item's parent id, or null when there is no item or no arguments; null makes
     * onCreateDialog use the generic title and hide the message view.
     */
    private String title;

    /**
     * Needs mediaItem to be set already, which onCreate does before onCreateDialog calls this. The
     * count text stays visible only for a PlaylistItem; a null item also hides it, since
     * instanceof is false for null.
     */
    private void bindViews(View view) {
        formatGroup = view.findViewById(R.id.ExportAs_format);
        formatGroup.setOnCheckedChangeListener(this);
        if(! (mediaItem instanceof PlaylistItem)) {
            TextView nbt = (TextView)view.findViewById(R.id.ExportAs_nb);
            nbt.setVisibility(View.GONE);
        }
    }

    private UpnpControlPoint upnpItem;

    /**
     * With a null item no arguments are set, so onCreate leaves mediaItem and title null.
     */
    public static ExportAsDialog newInstance(MediaItem item) {
        ExportAsDialog fragment = new ExportAsDialog();

        if(item != null) {
            Bundle args = new Bundle();
            args.putSerializable(ARG_MEDIA_ITEM, item);
            fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * Each known radio id maps to a fixed format string, which is passed together with the item
     * from the arguments. An unmatched id reports nothing but still dismisses. Listener is the
     * target fragment taken in onCreate.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        Log.v(TAG, "onCheckedChange");
        MediaQueryAsyncHandler.PlayAction ac = MediaQueryAsyncHandler.PlayAction.PLAYNOW;

        switch (checkedId) {
            case R.id.ExportAs_original:
                listener.onExportFormatSelected("original", mediaItem);
                break;
            case R.id.ExportAs_flac:
                listener.onExportFormatSelected("flac", mediaItem);
                break;
            case R.id.ExportAs_wav:
                listener.onExportFormatSelected("wav", mediaItem);
                break;
            case R.id.ExportAs_aac:
                listener.onExportFormatSelected("aac", mediaItem);
                break;
            case R.id.ExportAs_mp3:
                listener.onExportFormatSelected("mp3", mediaItem);
                break;
        }

        dismiss();
    }

    public interface ExportListener {
        void onExportFormatSelected(String format, MediaItem item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses and outside taps do not close the dialog; only the cancel button or a
        // format choice ends it.
        setCancelable(false);
        Bundle args = getArguments();

        if(args != null) {
            mediaItem = (MediaItem) args.getSerializable(ARG_MEDIA_ITEM);
            if( mediaItem != null) {
                title = mediaItem.getParentId();
            }
        }

        // The caller must set a target fragment that implements ExportListener; any other type is
        // rethrown as a ClassCastException with a clearer message.
        try {
            listener = (ExportListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public void onStart()
    {

        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.export_as_dialog, (ViewGroup)(getActivity()).findViewById(R.id.ExportAsDialog));

        // The hosting activity must be a MainActivity, or this cast throws.
        activity = (MainActivity)getActivity();
        bindViews(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // With no item title the generic string is shown, and the item-specific message view is
        // hidden when present.
        if( title == null) {
            builder.setTitle(R.string.exportAs_text);
            TextView t = (TextView)view.findViewById(R.id.ExportAs_message);
            if( t!= null ) {
                t.setVisibility(View.GONE);
            }
        } else {
            builder.setTitle(title);
        }

        final String cancelText = getString(R.string.cancel);

        // The builder is also made non-cancelable here, so the negative button is the user's only
        // way out without picking a format.
        builder.setCancelable(false).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v(TAG, "Cancel");
                dialog.cancel();
            }
        });

        // The buttons below are hidden after create(); this still takes effect because the dialog
        // shows the same view object.
        AlertDialog dialog = builder.create();

        // images and videos can only be exported in their original format
        if( mediaItem != null && (mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_IMAGE || mediaItem.getType() == MediaItem.MediaItemType.MEDIA_ITEM_VIDEO)) {
            // Each lookup is null-checked, so a layout lacking one of these buttons is tolerated;
            // for images and videos the original-format button is left visible.
            RadioButton v = (RadioButton) view.findViewById(R.id.ExportAs_flac);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            v = (RadioButton) view.findViewById(R.id.ExportAs_wav);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            v = (RadioButton) view.findViewById(R.id.ExportAs_aac);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            v = (RadioButton) view.findViewById(R.id.ExportAs_mp3);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
