/*
 * Downloads an artist image on a worker thread, stores it as a thumbnail and records its path on
 * the artist's database row. parts holds the artist id at index 0 and the image URL at index 1. If
 * no row is updated, a new row is inserted with that id. Once the database is written, a refresh
 * is sent to any UpdateNotifier. Failures are logged and never rethrown.
 */
package com.torlemex.musicbox.mediaEdit;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torlemex.musicbox.FileManager.UpdateNotifier;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.database.MediaDatabaseUtils;
import com.torlemex.musicbox.mediaFormats.ThumbnailCreator;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class SaveArtistArtworkThread implements Runnable {

    private static final String TAG = "SaveArtistArtWorkThread";

    //part 0 = the id
    //part 1 = the url
    ArrayList<String> parts;

    public SaveArtistArtworkThread(ArrayList<String> parts) {
        this.parts = parts;
    }

    String getImageUrl() {
        String imageUrl = null;

        // A null list gives a null URL, so run skips the work and only logs.
        if(parts != null) {
            imageUrl = parts.get(1);
        }

        return imageUrl;
    }

    String getArtistId() {
        String artistId = null;

        if(parts != null) {
            artistId = parts.get(0);
        }

        return artistId;
    }

    @Override
    public void run() {

        if(getArtistId() != null && getImageUrl() != null) {
            try {
                // A non-numeric id throws NumberFormatException here, before any network access.
                long artistId = Long.valueOf(getArtistId());

                URL url = new URL(getImageUrl());
                URLConnection connection = url.openConnection();
                // Waits at most 3 s to connect and 5 s between reads, so a stalled server ends in
                // a logged exception.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(5000);

                BufferedInputStream in =
                        new BufferedInputStream(connection.getInputStream());

                Bitmap artistArt;
                try {
                    artistArt = BitmapFactory.decodeStream(in);
                } finally {
                    // The stream is closed even if decoding throws.
                    in.close();
                }

                String thumbCacheDir = MediaDatabaseUtils.getArtistThumbnailDir();

                String thumbnailPath = ThumbnailCreator.saveBitmap(artistArt, thumbCacheDir);

                ContentValues contentValues = new ContentValues();
                contentValues.put("artist_image", thumbnailPath);
                // updateArtist returning 0 means no matching row, so a new row is inserted with
                // the id and the image path.
                if(MediaDatabaseUtils.updateArtist(MusicBoxApplication.getAppContext(), artistId, contentValues) == 0) {
                    contentValues.put("artist_id", artistId);
                    MediaDatabaseUtils.insertArtistGetKey(MusicBoxApplication.getAppContext(), contentValues);
                }

                UpdateNotifier notifier = UpdateNotifier.getInstance();
                // The notifier may be null, in which case nothing is refreshed.
                if(notifier != null) {
                    notifier.notifyRefresh();
                }

            } catch (Exception e) {
                // Only the id parse is reported separately; network, decode and database errors
                // share the second message.
                if (e instanceof NumberFormatException) {
                    Log.e(TAG, "run: Exception whilst trying to convert artistId to a long: " + e.getMessage());
                } else {
                    Log.e(TAG, "run: Exception on attempt at writing Artist artwork to local file OR to the Acme database: " + e.getMessage());
                }
            }
        } else {
            Log.e(TAG, "run: Artist id is null AND  Artwork uri is null");
        }
    }
}
