package com.torlemex.musicbox.exportAs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.remoteactions.ExportMediaRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

/** Export as, from the phone's export service to the box's export service, as MainActivity.exportItem starts it. */
@RunWith(RobolectricTestRunner.class)
public class MediaExportServiceTest {
    private OpenHomeStack stack;

    @After
    public void tearDown() {
        if (stack != null) {
            stack.stopProviderService();
            stack.release();
        }
    }

    @Test
    public void aTrackExportReachesTheBoxExportServiceWithItsFormat() throws Exception {
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        stack = OpenHomeStack.getInstance(RuntimeEnvironment.getApplication());
        stack.startProviderService();
        stack.acquire();
        stack.setSeenPlato(true);
        String udn = OpenHomeService.getInstance().getDeviceUuid();
        long end = System.currentTimeMillis() + 5000;
        while (stack.getControlPoint().getServer(udn) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        Intent export = new Intent(RuntimeEnvironment.getApplication(), MediaExportService.class);
        export.putExtra("TypeExtra", MediaItem.MediaItemType.MEDIA_ITEM_TRACK);
        export.putExtra("NameExtra", "Morning");
        export.putExtra("DestUdnExtra", udn);
        export.putExtra("FormatExtra", "flac");
        export.putExtra("UriExtra", "http://127.0.0.1/Morning.mp3");
        export.putExtra("AlbumExtra", "Blue Hours");
        Robolectric.buildService(MediaExportService.class, export).create().startCommand(0, 1);

        Intent boxSide = null;
        end = System.currentTimeMillis() + 5000;
        while (boxSide == null && System.currentTimeMillis() < end) {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(MediaRemoteExportService.class.getName())) {
                boxSide = next;
            }
            Thread.sleep(10);
        }
        assertNotNull(boxSide);
        ExportMediaRemoteAction action = (ExportMediaRemoteAction) RemoteActionManager.getRemoteAction(boxSide);
        assertEquals("flac", action.getFormat());
        assertEquals("http://127.0.0.1/Morning.mp3", action.getItems().get(0).getUrl());
        assertEquals("MEDIA_ITEM_TRACK", action.getItems().get(0).getType());
        RemoteActionManager.getInstance().cancelRemoteAction(action.getId());
    }

    @Test
    public void theBoxRefusesAFormatItCannotWriteAndAnUnreachableSource() throws Exception {
        for (String format : new String[]{"ogg", "original"}) {
            ArrayList<ExportMediaRemoteAction.ExportMediaItem> items = new ArrayList<>();
            items.add(new ExportMediaRemoteAction.ExportMediaItem("MEDIA_ITEM_TRACK", "Morning", "file:///nonexistent/Morning.mp3"));
            RemoteActionManager.getInstance().addRemoteAction(new ExportMediaRemoteAction("export-" + format, "Morning", items, format));
            Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            ProgressResponse response = (ProgressResponse) RemoteActionManager.getRemoteResponse(intent);
            Robolectric.buildService(MediaRemoteExportService.class, intent).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + 10000;
            while (response.getStatus() != RemoteResponse.RemoteStatus.ERROR && System.currentTimeMillis() < end) {
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(format, RemoteResponse.RemoteStatus.ERROR, response.getStatus());
        }
    }
}
