/*
 * Serves an 8×8 PNG from a local HTTP server and queues an ARTIST_ARTWORK setting with
 * RemoteActionManager, holding the first artist's ID and the image URL. It then polls the
 * database's artists table until that artist has an artist_image path naming an existing file. The
 * server is stopped in a finally block whether or not the assertion passes.
 */
package com.torlemex.musicbox.mediaEdit;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.SettingsRemoteAction;
import com.torlemex.musicbox.settings.SettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

/** Artist artwork chosen on the phone, as MediaArtistDetailFragment sends it, lands in the box's artist table. */
@RunWith(RobolectricTestRunner.class)
public class SaveArtistArtworkThreadTest {
    /**
     * Reads the artist_image column for one artist_id; a null cursor or no matching row gives
     * null, and the cursor is closed either way.
     */
    private static String artistImage(String id) {
        Cursor cursor = MusicBoxApplication.getAppContext().getContentResolver().query(DatabaseProvider.ARTISTS_URI,
                new String[]{"artist_image"}, "artist_id=?", new String[]{id}, null);
        String path = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

    @Test
    public void theImageAtTheUrlBecomesTheArtistsThumbnail() throws Exception {
        // Both providers are set up before the first query; the artist ID comes from the media
        // store's artist list.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        Cursor artists = MusicBoxApplication.getAppContext().getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Artists._ID}, null, null, null);
        assertTrue(artists.moveToFirst());
        String id = artists.getString(0);
        artists.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free loopback port, read back when the URL is built;
        // backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/artist.png", exchange -> {
            // The exact PNG length is sent as the content length before the body.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            SettingItem artwork = new SettingItem(200, "ARTIST_ARTWORK");
            // The values are ordered: the artist ID first, then the image URL.
            artwork.setValues(new ArrayList<>(Arrays.asList(id,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/artist.png")));
            RemoteActionManager.getInstance().addRemoteAction(new SettingsRemoteAction(true, artwork));

            long end = System.currentTimeMillis() + 30000;
            // Polls every 20 ms for up to 30 seconds.
            while (artistImage(id) == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // The path goes into the failure message; the check needs both a stored path and a
            // regular file at it.
            assertTrue(String.valueOf(artistImage(id)), artistImage(id) != null && new File(artistImage(id)).isFile());
        } finally {
            server.stop(0);
        }
    }
}
