/*
 * Builds a track-info message for the item now playing and shows it in a message dialog over a
 * given fragment. Both constructors end by calling loadTrackInfo, so the lookup starts as soon as
 * the object is created. One constructor takes a ready TrackItem; the other builds a TrackItem
 * from a Channel and tags it with its artist. The details request runs through
 * MediaQueryAsyncHandler, and the dialog is shown from its listener callback only while the host
 * fragment can still take a fragment transaction.
 */
package com.torlemex.musicbox.NowPlaying;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.MediaQuery.MediaItemListener;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.externalServices.LastFm.LastFmService;
import com.torlemex.musicbox.proxies.InfoProxy;

import java.util.Formatter;

public class NowPlayTrackInfoDialog {

    private final String tag = "NowPlayTrackInfoDialog";

    private Formatter formatter;
    private StringBuilder builder;

    private InfoProxy proxyItem;

    private TrackItem trackItem;

    private Context context;
    private Fragment fragment;

    private String artist;
    private String album;
    private String name;
    private String genre;
    private String year;
    private String label;
    private String url;
    private String coverUrl;
    private String lyrics;
    private String info;
    private String title;

    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView nameView;
    private TextView dateView;
    private TextView sizeView;
    private TextView formatView;
    private TextView descriptionView;
    private TextView infoView;
    private TextView linkView;
    private TextView imageView;

    public NowPlayTrackInfoDialog(Context ctx, Fragment fragment, Channel channelPhoto){
        context = ctx;
        this.fragment = fragment;

        // The channel's id, title, uri and url become the TrackItem's identity, and the two zero
        // arguments and the "LASTFM/" source string are passed in unchanged.
        String trackId = String.valueOf(channelPhoto.getId());
        String trackName = channelPhoto.getTitle();
        String trackUri = channelPhoto.getUri();
        String trackUrl = channelPhoto.getUrl();

        StringBuilder src = new StringBuilder();
        LastFmService.getInstance();
        String source = src.append("LASTFM").append("/").toString();

        trackItem = new TrackItem(trackId, trackName, trackUri, 0, 0, trackUrl, source);
        // prepare is called only when the artist is null, and the artist is then read again;
        // whatever getArtist returns after that, null included, becomes the upnp:artist
        // contributor.
        if (channelPhoto.getArtist() == null)
            channelPhoto.prepare();

        String artistName = channelPhoto.getArtist();
        trackItem.addProperty(new Contributor("upnp:artist", artistName));
        loadTrackInfo();
    }

    public NowPlayTrackInfoDialog(Context ctx, Fragment fragment, TrackItem track){
        context = ctx;
        this.fragment = fragment;
        trackItem = track;

        loadTrackInfo();
    }

    /**
     * The handler is built with a null list and an empty key because only the single-item details
     * call is used here.
     */
    private void loadTrackInfo() {
        MediaQueryAsyncHandler query = new MediaQueryAsyncHandler(context, null, "");
        query.fetchItemDetails(
                trackItem,
                new MediaItemListener() {
                    @Override
                    public void onItemResult(MediaItem item) {
                        Log.v(tag, "trackItem: " + item.getParentId());
                        // The result is cast, so fetchItemDetails must hand back a TrackItem.
                        TrackItem trackItem = (TrackItem)item;
                        // The getCoverArt value becomes the dialog body; when it is null, a
                        // localized no-info text built from the parent id and display title is
                        // used instead.
                        String trackInfo = trackItem.getCoverArt();
                        if (trackInfo == null) {
                            trackInfo =
                                context.getString(
                                    R.string.TrackInfoDlg_NoInfo,
                                    trackItem.getParentId(),
                                    trackItem.getDisplayTitle()
                                );
                        }

                        MessageDialog dialog = MessageDialog.newInstance();
                        Bundle args = new Bundle();
                        args.putString("dlgTitle", item.getParentId());
                        args.putString("dlgMessage", trackInfo);
                        args.putInt("dlgIcon", R.drawable.lastfm);
                        dialog.setArguments(args);
                        // Showing a dialog after the fragment is detached or its state is saved
                        // would make the fragment transaction fail, so the result is dropped in
                        // those cases and the dialog built above is discarded.
                        if (!fragment.isAdded() || fragment.isStateSaved())
                            return;
                        // The target fragment, with request code 0, lets the dialog reach back to
                        // its host, and "wikiDialog" is the tag the dialog is added under.
                        dialog.setTargetFragment(fragment, 0);
                        dialog.show(fragment.getFragmentManager(), "wikiDialog");
                    }
                }
            );
    }
}
