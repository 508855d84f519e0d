package com.torlemex.musicbox;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class DownloadFileServiceTest {

    private HttpServer server;

    @After
    public void stop() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void aDownloadedTrackIsImportedAndReported() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[2048];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileManagerService.class),
                Robolectric.setupService(FileManagerService.class).onBind(new Intent()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrackItem track = new TrackItem("t1", "Morning", "Ada Quartet", 0, 1, "Blue Hours", "");
        track.addResource(new MediaResource("http://127.0.0.1:" + server.getAddress().getPort() + "/t1.flac",
                "http-get:*:audio/flac:*", 2048, 1, 1, 2, 44100, 16, null));

        activity.downloadItem(track);
        Intent download = shadowOf(activity).getNextStartedService();
        while (!DownloadFileService.class.getName().equals(download.getComponent().getClassName()))
            download = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(DownloadFileService.class, download).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String finished = app.getString(R.string.download_notification_finished, "Morning");
        waitFor(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications())
                if (finished.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                    return true;
            return false;
        });
    }
}
