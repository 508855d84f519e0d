/*
 * Runs a full library rescan through the app's own media server and checks the tracks table it
 * produces. The test registers the media-folder provider and tells Robolectric's media extractor
 * which format each listed audio file holds. It then starts the OpenHome stack, waits for the
 * control point to find the local server by its UDN, and sends that server a rescan remote action.
 * Finally it polls the tracks table until four rows appear and compares their sorted title keys
 * and codecs.
 */
package com.torlemex.musicbox.database;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaFormat;
import android.provider.MediaStore;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.MediaRescanRemoteAction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** A rescan asked of the app's own server, as the rescan page asks it, fills the library database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseScrubberTest {

    /**
     * Reads one column from a content uri, sorted by that same column, so the returned lists have
     * a stable order; a null cursor gives an empty list.
     */
    private static List<String> column(Context context, android.net.Uri uri, String name) {
        List<String> values = new ArrayList<>();
        try (Cursor rows = context.getContentResolver().query(uri, new String[]{name}, null, null, name)) {
            while (rows != null && rows.moveToNext())
                values.add(rows.getString(0));
        }
        return values;
    }

    @Test
    public void aRescanFillsTheLibraryWithTheMediaFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        // Robolectric has no decoders: the extractor is told what each stand-in file holds.
        for (String path : column(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA)) {
            // Paths ending in .flac are declared as audio/flac and all others as audio/mpeg, each
            // at 44100 Hz stereo; the codec column later echoes these choices.
            MediaFormat format = MediaFormat.createAudioFormat(path.endsWith(".flac") ? "audio/flac" : "audio/mpeg", 44100, 2);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
        }
        OpenHomeStack stack = OpenHomeStack.getInstance(context);
        stack.setSeenPlato(true);
        stack.startProviderService();
        stack.acquire();
        try {
            String udn = OpenHomeService.getInstance().getDeviceUuid();
            // Looks for a server whose UDN matches this device's own and takes its remote action
            // proxy; returning null means the server has not been seen yet.
            MediaRemoteActionProxy remote = waitFor(() -> {
                for (UpnpControlPoint.ServerDevice s : stack.getControlPoint().getServers())
                    if (s.getUdn().equals(udn))
                        return s.getRemoteActionProxy();
                return null;
            });
            remote.startRemoteAction(new MediaRescanRemoteAction(true, true));

            // The rescan runs asynchronously, so the row count is polled until it reaches four
            // before any contents are compared.
            waitFor(() -> column(context, DatabaseProvider.TRACKS_URI, DatabaseProvider.TITLE_KEY_COLUMN).size() == 4);
            assertEquals("[01 engine, 01 morning, 01 opening, 02 evening]", column(context, DatabaseProvider.TRACKS_URI, DatabaseProvider.TITLE_KEY_COLUMN).toString());
            // This query sorts by codec rather than title key, so the single flac row comes ahead
            // of the three mpeg rows whichever track it belongs to.
            assertEquals("[audio/flac, audio/mpeg, audio/mpeg, audio/mpeg]", column(context, DatabaseProvider.TRACKS_URI, DatabaseProvider.CODEC_COLUMN).toString());
        } finally {
            // Stops the provider service and releases the acquired stack even when an assertion
            // fails, so neither outlives the test.
            stack.stopProviderService();
            stack.release();
        }
    }
}
