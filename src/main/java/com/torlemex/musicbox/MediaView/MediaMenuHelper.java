/*
 * Applies per-item context menu rules and picks the quality badge shown beside tracks. Callers
 * build a map from menu item id to title. applyMenuVisibility walks a fixed set of item ids and
 * either shows each mapped item or removes it from the menu, while getTrackBadge chooses one label
 * from string resources through the application context.
 */
package com.torlemex.musicbox.MediaView;

import android.content.Context;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;

public class MediaMenuHelper {

    /**
     * A null title keeps whatever title the menu item already has; the item is made visible either
     * way.
     */
    public static void showMenuItem(Menu menu, int id, String title) {
        MenuItem menuItem = menu.findItem(id);

        if (title != null) {
            menuItem.setTitle(title);
        }
        menuItem.setVisible(true);
    }

    /**
     * An id absent from the map is removed from the menu, not just hidden, so it cannot be shown
     * again on that Menu instance. A present id is shown with its mapped title, which may be null.
     */
    public static void updateMenuItem(Menu menu, SparseArray<String> titleMap, int id) {
        String title;

        if (titleMap.indexOfKey(id) < 0) {
            menu.removeItem(id);
        }
        else {
            title = titleMap.get(id);
            showMenuItem(menu, id, title);
        }
    }

    /**
     * Each id is handled on its own, so the order of these calls does not change the result.
     */
    public static void applyMenuVisibility(Menu menu, SparseArray<String> titleMap) {

        // Play
        updateMenuItem(menu, titleMap, R.id.mediaitem_playMenu);

        // Delete
        updateMenuItem(menu, titleMap, R.id.mediaitem_delete);

        // Edit
        updateMenuItem(menu, titleMap, R.id.mediaitem_edit);

        // Download
        updateMenuItem(menu, titleMap, R.id.mediaitem_download);

        // Export As
        updateMenuItem(menu, titleMap, R.id.mediaitem_exportAs);

        // Add To Playlist
        updateMenuItem(menu, titleMap, R.id.mediaitem_addToPlaylist);

        // Add To Service Playlist
        updateMenuItem(menu, titleMap, R.id.mediaitem_addToServicePlaylist);

        // Add Favourite
        updateMenuItem(menu, titleMap, R.id.mediaitem_addFavourite);

        // Delete Favourite
        updateMenuItem(menu, titleMap, R.id.mediaitem_deleteFavourite);

        // Show Artist
        updateMenuItem(menu, titleMap, R.id.mediaitem_showArtist);

        // Add to random play
        updateMenuItem(menu, titleMap, R.id.mediaitem_randomPlaylist);

        // Details
        updateMenuItem(menu, titleMap, R.id.mediaitem_showMetadata);

        // Show Track Metadata
        updateMenuItem(menu, titleMap, R.id.mediaitem_showTrackdata);
    }

	/**
	 * The checks run in priority order and only the first match is returned: a track with zero
	 * duration gets the no-media badge even if it is also hi-res. Returns null when no condition
	 * holds, and bindTrackRow then hides the badge view.
	 */
	public static String getTrackBadge(TrackItem trackItem) {
		Context context = MusicBoxApplication.getAppContext();
		
		String ret = null;
        if (trackItem.isNoMedia()) {
			ret = context.getString(R.string.trackExtra_noMedia);
        }
		else if (trackItem.isSample()) {
			ret = context.getString(R.string.trackExtra_sample);
		}
		else if (trackItem.isHiRes()) {
			ret = context.getString(R.string.trackExtra_hiRes);
		}
		else if (trackItem.isCdQuality()) {
			ret = context.getString(R.string.trackExtra_CD);
		}
		return ret;
	}
}
