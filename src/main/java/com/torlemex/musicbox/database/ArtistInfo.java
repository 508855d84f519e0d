/*
 * Looks up one artist row through the content provider's artists URI and holds its key and image
 * as an immutable pair. The static find method reads only the first row of the cursor. It returns
 * null when the cursor is null or empty, so callers must check for null before using the getters.
 */
package com.torlemex.musicbox.database;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

public class ArtistInfo {

    static final String TAG = "DatabaseArtistInfo";
    private String artistImage;

    private String artistKey;

    public ArtistInfo() {
        artistImage = null;
        artistKey = null;
    }

    /**
     * Matches the artist_id column, not the row's _id, so the argument is the external artist id.
     * Only the first matching row is read, and that column is declared unique.
     */
    public static ArtistInfo find(final Context context, long artistId) {
        ArtistInfo artistInfo = null;
        final String selection = DatabaseProvider.ARTIST_ID_COLUMN + "=?";
        final String[] selectionArgs = new String[]{Long.toString(artistId)};

        String[] projection = {BaseColumns._ID, DatabaseProvider.ARTIST_KEY_COLUMN,
                DatabaseProvider.ARTIST_IMAGE_COLUMN};

        Cursor cursor = context.getContentResolver().query(DatabaseProvider.ARTISTS_URI, projection, selection, selectionArgs, "");
        if (cursor != null) {
            if (cursor.moveToPosition(0)) {
                String artistKey = cursor.getString(cursor
                        .getColumnIndexOrThrow(DatabaseProvider.ARTIST_KEY_COLUMN));
                String artistImage = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseProvider.ARTIST_IMAGE_COLUMN));
                artistInfo = new ArtistInfo(artistKey, artistImage);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }

        return artistInfo;
    }

    public ArtistInfo(final String artistKey, final String artistImage) {
        this.artistImage = artistImage;
        this.artistKey = artistKey;
    }

    public String getArtistImage() {
        return artistImage;
    }

    public String getArtistKey() {
        return artistKey;
    }
}
