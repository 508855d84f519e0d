package com.torlemex.musicbox.database;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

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

/** A rescan asked of the app's own server, as the rescan page asks it, fills the library database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseScrubberTest {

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
        org.robolectric.shadows.ShadowLog.stream = System.out;//DEBUGLOG
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        OpenHomeStack stack = OpenHomeStack.getInstance(context);
        stack.setSeenPlato(true);
        stack.startProviderService();
        stack.acquire();
        try {
            String udn = OpenHomeService.getInstance().getDeviceUuid();
            MediaRemoteActionProxy remote = waitFor(() -> {
                for (UpnpControlPoint.ServerDevice s : stack.getControlPoint().getServers())
                    if (s.getUdn().equals(udn))
                        return s.getRemoteActionProxy();
                return null;
            });
            remote.startRemoteAction(new MediaRescanRemoteAction(true, true));

            waitFor(() -> column(context, DatabaseProvider.TRACKS_URI, "title").size() == 4);
            assertEquals("[Engine, Evening, Morning, Opening]", column(context, DatabaseProvider.TRACKS_URI, "title").toString());
        } finally {
            stack.stopProviderService();
            stack.release();
        }
    }
}
