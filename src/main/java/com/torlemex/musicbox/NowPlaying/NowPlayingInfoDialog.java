/*
 * Shows a non-cancellable dialog with a track's metadata and format details. newInstance stores
 * the renderer and track in static fields and creates the shared duration formatter.
 * onCreateDialog then takes values from saved state, or from the track, then from the resource
 * whose URI matches the track's URI, and then from the renderer's info proxy when the renderer
 * reports an info version above zero. Every shown value is kept as a string field and saved, so a
 * recreated dialog shows the same text without querying again. Because the state is static, the
 * latest newInstance call applies to every instance.
 */
package com.torlemex.musicbox.NowPlaying;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.proxies.InfoProxy;
import com.torlemex.musicbox.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

public class NowPlayingInfoDialog extends DialogFragment {

    private final String logTag = "NowPlayingInfoDialog";
    /**
     * Static and set only by newInstance; onCreateDialog reads it, and it is shared by all
     * instances.
     */
    private static RendererDevice renderer = null;
    private static Channel currentTrack;

    private InfoProxy rendererProxy;
    /**
     * The formatter writes into this builder. Both are created in newInstance, so formatDuration
     * works only after newInstance has run.
     */
    private static StringBuilder timeBuilder;
    private static Formatter timeFormatter;

    private TextView trackView;
    private TextView albumView;
    private TextView artistView;
    private TextView yearView;
    private TextView trackNumView;
    private TextView durationView;
    private TextView codecView;
    private TextView bitDepthView;
    private TextView sampleRateView;
    private TextView bitrateView;
    private TextView channelsView;

    private String trackTitle;
    private String albumName;
    private String artistName;
    private String yearText;
    private String trackNumber;
    private String durationText;
    private String codecName;
    private String bitDepthText;
    private String sampleRateText;
    private String bitrateText;
    private String channelCount;

    public static NowPlayingInfoDialog newInstance(RendererDevice renderer, Channel currentTrack) {
        NowPlayingInfoDialog.renderer = renderer;
        NowPlayingInfoDialog.currentTrack = currentTrack;

        NowPlayingInfoDialog dialog = new NowPlayingInfoDialog();
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        return dialog;
    }

    private void saveState(Bundle outState) {
        outState.putString("NowPlayingInfoDialog_track", trackTitle);
        outState.putString("NowPlayingInfoDialog_album", albumName);
        outState.putString("NowPlayingInfoDialog_artist", artistName);
        outState.putString("NowPlayingInfoDialog_year", yearText);
        outState.putString("NowPlayingInfoDialog_tracknum", trackNumber);
        outState.putString("NowPlayingInfoDialog_duration", durationText);
        outState.putString("NowPlayingInfoDialog_codec", codecName);
        outState.putString("NowPlayingInfoDialog_bitdepth", bitDepthText);
        outState.putString("NowPlayingInfoDialog_samplerate", sampleRateText);
        outState.putString("NowPlayingInfoDialog_bitrate", bitrateText);
        outState.putString("NowPlayingInfoDialog_numchannels", channelCount);
    }

    /**
     * Takes whole seconds. For example, 3725 gives hours 1, minutes 2 and seconds 5, shown as
     * "1:02:05", and 125 gives "02:05" with no hours field.
     */
    private String formatDuration(int time) {
        int seconds = time % 60;
        int minutes = (time / 60) % 60;
        int hours = time / 3600;
        String result;
        // Formatter appends to the builder, so without this reset each result would include every
        // earlier duration.
        timeBuilder.setLength(0);
        if (hours > 0)
            result = timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        else
            result = timeFormatter.format("%02d:%02d", minutes, seconds).toString();
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prevents dismissal by back press or an outside touch, leaving the Cancel button as the
        // only way to close.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View mView = getActivity().getLayoutInflater().inflate(R.layout.now_playing_info_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mView.getContext());
        builder.setTitle(getString(R.string.title_now_playing_info_dialog));
        builder.setView(mView);

        trackView = (TextView) mView.findViewById(R.id.npDlg_txtv_track);
        albumView = (TextView) mView.findViewById(R.id.npDlg_txtv_album);
        artistView = (TextView) mView.findViewById(R.id.npDlg_txtv_artist);
        yearView = (TextView) mView.findViewById(R.id.npDlg_txtv_year);
        trackNumView = (TextView) mView.findViewById(R.id.npDlg_txtv_tracknum);
        durationView = (TextView) mView.findViewById(R.id.npDlg_txtv_duration);
        codecView = (TextView) mView.findViewById(R.id.npDlg_txtv_codec);
        bitDepthView = (TextView) mView.findViewById(R.id.npDlg_txtv_bitdepth);
        sampleRateView = (TextView) mView.findViewById(R.id.npDlg_txtv_samplerate);
        bitrateView = (TextView) mView.findViewById(R.id.npDlg_txtv_bitrate);
        channelsView = (TextView) mView.findViewById(R.id.npDlg_txtv_nrchannel);

        // Bundle.getString returns the "" default when a key is missing or holds null.
        if (savedInstanceState != null) {
            // restore
            trackTitle = savedInstanceState.getString("NowPlayingInfoDialog_track", "");
            albumName = savedInstanceState.getString("NowPlayingInfoDialog_album", "");
            artistName = savedInstanceState.getString("NowPlayingInfoDialog_artist", "");
            yearText = savedInstanceState.getString("NowPlayingInfoDialog_year", "");
            trackNumber = savedInstanceState.getString("NowPlayingInfoDialog_tracknum", "");
            durationText = savedInstanceState.getString("NowPlayingInfoDialog_duration", "");
            codecName = savedInstanceState.getString("NowPlayingInfoDialog_codec", "");
            bitDepthText = savedInstanceState.getString("NowPlayingInfoDialog_bitdepth", "");
            sampleRateText = savedInstanceState.getString("NowPlayingInfoDialog_samplerate", "");
            bitrateText = savedInstanceState.getString("NowPlayingInfoDialog_bitrate", "");
            channelCount = savedInstanceState.getString("NowPlayingInfoDialog_numchannels", "");
        } else {
            if (currentTrack != null) {
                trackTitle = currentTrack.getTitle();
                albumName = currentTrack.getAlbum();
                artistName = currentTrack.getArtist();
                // Only the renderer branch reads a real date, so this placeholder matches the one
                // used there for a missing date.
                yearText = "-";
                trackNumber = TimeUtils.formatNumber(TimeUtils.parseNumber(currentTrack.getTrackNumberText()));
                // Adding 500 before dividing rounds milliseconds to the nearest second: 125499 ms
                // gives 125 s ("02:05") and 125500 ms gives 126 s ("02:06").
                durationText = formatDuration(((int) currentTrack.getDurationMs() + 500) / 1000);
                bitrateText = String.valueOf(currentTrack.getBitrate());
                bitDepthText = String.valueOf(currentTrack.getBitDepth());
                sampleRateText = String.valueOf(currentTrack.getSampleRate());
                channelCount = String.valueOf(currentTrack.getChannelCount());
                codecName = currentTrack.getMimeType();

                // The first resource whose URI equals the track URI replaces the format values
                // from the track; the loop stops at that match.
                ArrayList<MediaResource> resources = currentTrack.getResources();
                String trackUri = currentTrack.getUri();
                if ((resources != null) && (trackUri != null) && !trackUri.isEmpty()) {
                    for (MediaResource resource : resources) {
                        if (trackUri.equals(resource.getUri())) {
                            // the resource matching the track uri overrides the track details
                            Log.i(logTag, "overriding for uri " + trackUri);
                            // Uses the same rounding as the track duration, so the resource
                            // duration is treated as milliseconds too.
                            durationText = formatDuration(((int) resource.getDuration().longValue() + 500) / 1000);
                            bitrateText = String.valueOf((int) resource.getBitrate());
                            bitDepthText = String.valueOf(resource.getBitsPerSample());
                            sampleRateText = String.valueOf(resource.getSampleRate());
                            channelCount = String.valueOf(resource.getChannels());
                            String codec = resource.getMimeType();
                            // A null MIME type is not mapped, so codecName becomes null and the
                            // codec view is left empty.
                            if (codec != null)
                                codec = MediaResource.codecForMimeType(codec);
                            codecName = codec;
                            break;
                        }
                    }
                }
            }
            // This branch overrides every value except the track number. The proxy duration goes
            // straight to formatDuration, so it is treated as seconds.
            if ((renderer != null) && (renderer.getInfoVersion() > 0)) {
                rendererProxy = renderer.getInfoProxy();
                if (rendererProxy != null) {
                    final String trackMeta = rendererProxy.getMetadata();
                    final String trackUri = rendererProxy.getUri();
                    Log.v(logTag, "MetaData: " + trackMeta);

                    // The track is built from the renderer's URI and metadata only to pull out
                    // title, album, artist, date and channel count.
                    Channel internalTrack = new Channel(trackUri, trackMeta, 9999);
                    trackTitle = internalTrack.getTitle();
                    albumName = internalTrack.getAlbum();
                    artistName = internalTrack.getArtist();

                    String date = internalTrack.getDate();
                    // A null or empty date falls back to the same "-" used when no renderer info
                    // is available.
                    if ((date == null) || (date.isEmpty()))
                        date = "-";
                    yearText = date;
                    durationText = formatDuration((int) (rendererProxy.getDuration()));
                    bitrateText = String.valueOf(rendererProxy.getBitRate());
                    bitDepthText = String.valueOf(rendererProxy.getBitDepth());
                    sampleRateText = String.valueOf(rendererProxy.getSampleRate());
                    channelCount = String.valueOf(internalTrack.getChannelCount());
                    codecName = rendererProxy.getCodecName();
                }
            }
        }

        // Shows whichever values the branches above left in the fields; a field that no branch set
        // is null and shows as empty.
        trackView.setText(trackTitle);
        albumView.setText(albumName);
        artistView.setText(artistName);
        yearView.setText(yearText);
        trackNumView.setText(trackNumber);
        durationView.setText(durationText);
        codecView.setText(codecName);
        bitDepthView.setText(bitDepthText);
        sampleRateView.setText(sampleRateText);
        bitrateView.setText(bitrateText);
        channelsView.setText(channelCount);

        String theDisplayString = getString(R.string.cancel);
        builder.setCancelable(false)
                .setNegativeButton(theDisplayString,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel closes the dialog; since it is not cancelable otherwise,
                                // this button is the only way out.
                                dialog.cancel();
                            }
                        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the strings before calling super, so a recreated dialog restores the same text
        // instead of querying the track or renderer again.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }
}
