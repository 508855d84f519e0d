/*
 * Handles the choices of the popup menu that showItemMenu builds for one media item, keeping that
 * grid and item for its whole life. Each case does one of three things. It navigates through the
 * grid's open methods, or it starts a favourite change whose callback reports back on the UI
 * thread. Otherwise it shows a dialog targeted at the grid, so the answer returns to one of the
 * grid's listener methods.
 */
package com.torlemex.musicbox.MediaView;

import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.NowPlaying.NowPlayTrackInfoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayingInfoDialog;
import com.torlemex.musicbox.NowPlaying.NowPlayingInfoPhotoDialog;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.playlist.PlaylistSelectDialog;
import com.torlemex.musicbox.providers.ContentDirectoryProvider;
import com.torlemex.musicbox.exportAs.ExportAsDialog;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MediaView.MediaItem.MediaItemType;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final MediaGridFragment fragment;
    final MediaItem item;

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Needs a subtitle, which becomes the id of the new artist or channel item. The name
            // comes from the album's artist name or from the track or video display title, and
            // other item types do nothing.
            case R.id.mediaitem_showArtist:
                if (item.getSubtitle() != null) {
                    String artistName = null;
                    if (item.getType() == MediaItemType.MEDIA_ITEM_ALBUM)
                        artistName = ((AlbumItem) item).getArtistName();
                    else if (item.getType() == MediaItemType.MEDIA_ITEM_TRACK)
                        artistName = ((TrackItem) item).getDisplayTitle();
                    else if (item.getType() == MediaItemType.MEDIA_ITEM_VIDEO)
                        artistName = ((VideoItem) item).getDisplayTitle();

                    if (artistName != null) {
                        // A subtitle starting with the channel prefix tested here opens a channel
                        // screen; any other subtitle opens an artist screen.
                        if (item.getSubtitle().startsWith("youtube")) {
                            ChannelItem newItem = new ChannelItem(item.getSubtitle(), artistName, null, 0);
                            fragment.openChannelDetail(newItem);
                        } else {
                            ArtistItem newItem = new ArtistItem(item.getSubtitle(), artistName, null, 0, 0, null);
                            fragment.openArtistDetail(newItem);
                        }
                    }
                }
                return true;
            case R.id.mediaitem_addFavourite:
                // With no search handler, the request is skipped; FavouriteAddCallback reports
                // success on the UI thread.
                if (fragment.search != null)
                    fragment.search.addFavourite(item, new FavouriteAddCallback(this));
                break;
            case R.id.mediaitem_deleteFavourite:
                if (fragment.search != null) {
                    // Item ids with the prefix checked here set the flag that makes
                    // FavouriteRemovedRunnable refresh the grid instead of showing a toast.
                    boolean tidalFavourite = item.getItemId().startsWith("tidal/my");
                    fragment.search.removeFavourite(item, new FavouriteRemoveCallback(this, tidalFavourite));
                }
                break;
            case R.id.mediaitem_showMetadata:
                // Tracks and images show the DIDL text built by ContentDirectoryProvider in an
                // info dialog, and the image dialog also targets the grid. Other types show
                // nothing.
                if (item.getType() == MediaItemType.MEDIA_ITEM_TRACK) {
                    String content = ContentDirectoryProvider.trackDidl((TrackItem) item);
                    NowPlayingInfoDialog.newInstance(null,
                            new Channel("", content, 0)).show(fragment.getFragmentManager(), null);

                } else if(item.getType() == MediaItemType.MEDIA_ITEM_IMAGE){
                    String content = ContentDirectoryProvider.photoDidl((ImageItem) item);
                    NowPlayingInfoPhotoDialog dialog = NowPlayingInfoPhotoDialog.newInstance(null,
                            new Channel("", content, 0));

                    dialog.setTargetFragment(fragment, 0);
                    dialog.show(fragment.getFragmentManager(), null);
                }
                return true;
            case R.id.mediaitem_showTrackdata:
                // Only tracks open the track info dialog, built with the grid's context and the
                // grid itself.
                if (item.getType() == MediaItemType.MEDIA_ITEM_TRACK) {
                    TrackItem track = (TrackItem) item;
                    Log.v("MediaGridFragment", "showTrackInfo: " + track.getDisplayTitle() + " : " + track.getParentId());
                    new NowPlayTrackInfoDialog(fragment.getContext(), fragment, track);
                }
                return true;
            case R.id.mediaitem_playMenu:
                // Opens the same play options dialog as a long press; its choice returns through
                // the grid's applyAction.
                fragment.showPlayOptionsDialog(item.getParentId());
                return true;
            case R.id.mediaitem_download:
                ((MainActivity) fragment.getActivity()).downloadItem(item);
                return true;
            case R.id.mediaitem_edit:
                // Albums open the metadata editor. Artists store the last path segment of their id
                // in the grid's artistId and then start the image pick, whose saved artwork later
                // reaches onSaveArtwork through the artwork dialog.
                if (item.getType() == MediaItemType.MEDIA_ITEM_ALBUM)
                    fragment.openMetadataEdit((AlbumItem) item);
                else if (item.getType() == MediaItemType.MEDIA_ITEM_ARTIST) {
                    fragment.artistId = fragment.lastPathSegment(item.getItemId());
                    fragment.pickArtistArtwork();
                }
                return true;
            case R.id.mediaitem_exportAs:
                // Only these six item types get the export dialog; its target is the grid, which
                // receives the chosen format in onExportFormatSelected.
                if (item.getType() == MediaItemType.MEDIA_ITEM_ARTIST || item.getType() == MediaItemType.MEDIA_ITEM_GENRE
                        || item.getType() == MediaItemType.MEDIA_ITEM_IMAGE || item.getType() == MediaItemType.MEDIA_ITEM_VIDEO
                        || item.getType() == MediaItemType.MEDIA_ITEM_ALBUM || item.getType() == MediaItemType.MEDIA_ITEM_TRACK) {
                    ExportAsDialog dialog = ExportAsDialog.newInstance(item);
                    dialog.setTargetFragment(fragment.gridFragment, 0);

                    dialog.show(fragment.getFragmentManager(), "exportAsDialog");
                }
                return true;
            case R.id.mediaitem_addToPlaylist: {
                // Uses an empty service key. The grid is the dialog target and implements its
                // click listener, which has onPlaylistChosen.
                PlaylistSelectDialog dialog = PlaylistSelectDialog.newInstance("", item);
                dialog.setTargetFragment(fragment, 0);
                dialog.show(fragment.getFragmentManager(), "playlistSelectDialog");
                return true;
            }
            case R.id.mediaitem_randomPlaylist:
                if (item.getType() == MediaItemType.MEDIA_ITEM_GENRE)
                    fragment.showRandomPlaylistDialog(item);
                return true;
            case R.id.mediaitem_delete:
                // The delete dialog targets the grid, whose deleteItem starts the delete on a
                // background thread.
                DeleteDialogFragment deleteDialog = DeleteDialogFragment.newInstance(item);
                deleteDialog.setTargetFragment(fragment.gridFragment, 0);

                deleteDialog.show(fragment.getFragmentManager(), null);

                return true;
            case R.id.mediaitem_addToServicePlaylist: {
                // Same as addToPlaylist, but scoped to the service key that getServiceKey derives
                // from the item id.
                PlaylistSelectDialog dialog = PlaylistSelectDialog.newInstance(
                        MediaQueryAsyncHandler.getServiceKey(item.getItemId()), item);
                dialog.setTargetFragment(fragment, 0);
                dialog.show(fragment.getFragmentManager(), "playlistSelectDialog");
                return true;
            }
        }
        return false;
    }

    MenuItemClickListener(MediaGridFragment fragment, MediaItem item) {
        this.fragment = fragment;
        this.item = item;
    }
}
