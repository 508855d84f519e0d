/*
 * Shows a non-cancelable dialog with the name, date, size and format of the item playing on a
 * renderer. newInstance stores the renderer and channel in static fields before the framework
 * creates the view, so the last call applies to every instance of the class, and onCreateDialog
 * reads them from there. On a fresh start the values come from the channel first and are
 * overwritten by the renderer's info proxy when one is available. After recreation they come from
 * the saved bundle instead, which onSaveInstanceState fills through saveState.
 */
package com.torlemex.musicbox.NowPlaying;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.proxies.InfoProxy;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

public class NowPlayingInfoPhotoDialog extends DialogFragment {

    private final String tag = "NowPlayingPhotoialog";

    /**
     * These are static so they survive the empty-constructor recreation the fragment framework
     * performs; a later newInstance call replaces them for all instances.
     */
    private static RendererDevice rendererSource;
    private static Channel sharedChannelInfo;

    /**
     * One builder and formatter pair is shared by all instances and is replaced on each
     * newInstance call.
     */
    private static StringBuilder formatBuilder;
    private static Formatter formatter;

    private InfoProxy proxyItem;
    private String name;
    private String date;
    private String size;
    private String format;
    private String description;

    private TextView nameText;
    private TextView dateText;
    private TextView sizeText;
    private TextView formatText;
    private TextView descriptionText;

    public NowPlayingInfoPhotoDialog() {
    }

    /**
     * @return A new instance of this dialog.
     */
    public static NowPlayingInfoPhotoDialog newInstance(RendererDevice source, Channel photoChannel) {
        rendererSource = source;
        sharedChannelInfo = photoChannel;
        NowPlayingInfoPhotoDialog fragment = new NowPlayingInfoPhotoDialog();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        return fragment;
    }

    private void saveState(Bundle outState) {
        outState.putString("NowPlayingInfoPhotoDialog_name", name);
        outState.putString("NowPlayingInfoPhotoDialog_date", date);
        outState.putString("NowPlayingInfoPhotoDialog_size", size);
        outState.putString("NowPlayingInfoPhotoDialog_format", format);
        outState.putString("NowPlayingInfoPhotoDialog_desc", description);
    }

    /**
     * The arithmetic splits the argument by 60 and 3600, so 3725 gives seconds 5, minutes 2 and
     * hours 1, producing "1:02:05", while 125 gives "02:05".
     */
    private String formatTime(int milliseconds) {
        int seconds = milliseconds % 60;
        int minutes = (milliseconds / 60) % 60;
        int hours = milliseconds / 3600;

        // The formatter appends to the shared builder, so the builder is emptied first; otherwise
        // each result would carry earlier output in front of it.
        formatBuilder.setLength(0);
        if (hours > 0)
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        else
            return formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dlgView = inflater.inflate(R.layout.now_playing_info_photo_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(dlgView.getContext());
        builder.setTitle(getString(R.string.title_now_playing_info_dialog));
        builder.setView(dlgView);

        nameText = (TextView)dlgView.findViewById(R.id.npDlg_txtv_name);
        dateText = (TextView)dlgView.findViewById(R.id.npDlg_txtv_date);
        sizeText = (TextView)dlgView.findViewById(R.id.npDlg_txtv_size);
        formatText = (TextView)dlgView.findViewById(R.id.npDlg_txtv_format);

        // A saved bundle takes priority over the static sources, and any missing key becomes an
        // empty string.
        if (savedInstanceState != null) {
            name = savedInstanceState.getString("NowPlayingInfoPhotoDialog_name", "");
            date = savedInstanceState.getString("NowPlayingInfoPhotoDialog_date", "");
            size = savedInstanceState.getString("NowPlayingInfoPhotoDialog_size", "");
            format = savedInstanceState.getString("NowPlayingInfoPhotoDialog_format", "");
        }
        else {
            if (sharedChannelInfo != null) {
                name = sharedChannelInfo.getTitle();
                date = sharedChannelInfo.getDate();
                // getSize is turned into text as it is, so the size field shows the raw number
                // with no unit.
                size = String.valueOf(sharedChannelInfo.getSize());
                format = sharedChannelInfo.getMimeType();
                ArrayList<MediaResource> sharedResources = sharedChannelInfo.getResources();
                if (sharedResources != null) {
                    // Only the first resource is used
                    for (MediaResource resource : sharedResources) {
                        // The parsed protocol info replaces the channel's MIME type, and a null
                        // protocol info leaves format null.
                        format = resource.getProtocolInfo();
                        if (format != null)
                            format = MediaResource.parseMimeType(format);
                        break;
                    }
                }
            }

            // Renderer data is used only when it reports an info version above zero and offers a
            // proxy; it then overwrites all four values taken from the channel.
            if (rendererSource != null && rendererSource.getInfoVersion() > 0) {
                proxyItem = rendererSource.getInfoProxy();
                if (proxyItem != null) {
                    String metadata = proxyItem.getMetadata();
                    String itemId = proxyItem.getUri();

                    Log.v(tag, "MetaData: " + metadata);
                    // The proxy's uri and metadata are parsed into a temporary Channel, with 9999
                    // passed through as the third constructor argument.
                    Channel info = new Channel(itemId, metadata, 9999);
                    name = info.getTitle();
                    date = info.getDate();
                    size = String.valueOf(info.getSize());
                    format = info.getMimeType();
                    // The codec name replaces the MIME type just read, so on this path format
                    // always shows the proxy's codec.
                    format = proxyItem.getCodecName();
                }
            }
        }

        nameText.setText(name);
        dateText.setText(date);
        sizeText.setText(size);
        formatText.setText(format);

        String cancelButton = getString(R.string.cancel);
        // Both the fragment (in onCreate) and the builder are set non-cancelable, so back presses
        // and outside taps don't close the dialog; only the cancel button does.
        builder.setCancelable(false)
                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current values are written before calling super, so they are in the bundle that
        // onCreateDialog receives after recreation.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }
}
