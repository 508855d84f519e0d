/*
 * Exercises DownloadFileService under Robolectric. A JDK HttpServer on a free local port serves
 * track bytes. FileManagerService is bound by registering its binder with the shadow application.
 * Downloads start as MainActivity.downloadItem starts them: the recorded service intent is popped
 * and run through a ServiceController. The tests then poll posted notifications, the latest toast
 * or the music folder for the outcome. Two more cases check that the cancel receiver is registered
 * unexported and that a second start reaches the same service instance.
 */
package com.torlemex.musicbox;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.MediaView.ContainerItem;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.mediaFormats.MediaFileUtils;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.start.ShadowAudioParameters;
import com.torlemex.musicbox.start.ShadowMediaScanner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAudioParameters.class, ShadowMediaScanner.class})
public class DownloadFileServiceTest {

    // Only the tests that need HTTP create it, which is why stop checks for null.
    private HttpServer server;

    @After
    public void stop() {
        if (server != null)
            server.stop(0);
        // Only the box test sets this property; clearing it keeps the media folder from carrying
        // into later tests.
        System.clearProperty("musicbox.media.dir");
    }

    @Test
    public void aDownloadedTrackIsImportedAndReported() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with 2048 zero bytes. The declared length equals body.length,
        // which also matches the 2048 size given in download's resource.
        server.createContext("/", exchange -> {
            byte[] body = new byte[2048];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric does not run real service binding. Registering the binder from a set-up
        // FileManagerService makes a bindService call for that component connect to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileManagerService.class),
                Robolectric.setupService(FileManagerService.class).onBind(new Intent()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        download(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/t1.flac");

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The expected text is the finished string formatted with "Morning", the title download
        // gives its track.
        String finished = app.getString(R.string.download_notification_finished, "Morning");
        // Every posted notification is checked for that text; String.valueOf turns a missing text
        // into "null" instead of throwing.
        waitFor(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications())
                if (finished.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                    return true;
            return false;
        });
    }

    @Test
    public void twoAlbumsDownloadedTogetherFinishEach() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileManagerService.class),
                Robolectric.setupService(FileManagerService.class).onBind(new Intent()));
        // The album browse needs the selected server's content directory proxy, so the test waits
        // for it before starting any download.
        UpnpControlPoint controlPoint = MediaGridFragmentTest.startApp().getUpnpMediaManager();
        waitFor(() -> controlPoint.getSelectedServer() != null && controlPoint.getSelectedServer().getContentDirectoryProxy() != null);

        // both started before either album's browse has answered
        ServiceController<DownloadFileService> service = null;
        // Each pair holds a container id and the album's name.
        for (String[] album : new String[][]{{"Mu/Al/1", "Blue Hours"}, {"Mu/Al/2", "Roadside"}}) {
            Intent download = new Intent(app, DownloadFileService.class);
            download.putExtra(DownloadFileService.TYPE_EXTRA, MediaItem.MediaItemType.MEDIA_ITEM_CONTAINER);
            download.putExtra(DownloadFileService.NAME_EXTRA, album[1]);
            download.putExtra(DownloadFileService.ITEM_EXTRA, new ContainerItem(album[0], album[1], "", 0));
            // The first intent creates the service; the second reuses the same controller with a
            // new intent. Both commands therefore reach one service instance, as a running service
            // gets another onStartCommand.
            service = service == null ? Robolectric.buildService(DownloadFileService.class, download).create() : service.withIntent(download);
            // Flags 0 and startId 1 are passed for both starts.
            service.startCommand(0, 1);
        }

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each album must reach its own finished notification. The waits run one after the other,
        // but both downloads are already under way.
        for (String album : new String[]{"Blue Hours", "Roadside"}) {
            String finished = app.getString(R.string.download_notification_finished, album);
            waitFor(() -> {
                for (Notification n : shadowOf(notifications).getAllNotifications())
                    if (finished.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                        return true;
                return false;
            });
        }
    }

    /** Downloads the track at url as the item menu does, handing the recorded start to the service. */
    private static void download(MainActivity activity, String url) {
        // The title "Morning" is what the finished notification names.
        TrackItem track = new TrackItem("t1", "Morning", "Blue Hours", 0, 1, "Ada Quartet", "");
        // The one resource is a 44100 Hz, 16-bit FLAC at url, unlike the 96000 Hz, 24-bit resource
        // of the failing-track test.
        track.addResource(new MediaResource(url, "http-get:*:audio/flac:*", 2048, 1, 1, 2, 44100, 16, null));
        // downloadItem only records a service start, so the intent is fetched and run by hand
        // below.
        activity.downloadItem(track);
        Intent download = shadowOf(activity).getNextStartedService();
        // Started services are popped until DownloadFileService's intent turns up; any other
        // service the activity started is skipped.
        while (!DownloadFileService.class.getName().equals(download.getComponent().getClassName()))
            download = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(DownloadFileService.class, download).create().startCommand(0, 1);
    }

    @Test
    public void theCancelBroadcastIsTakenFromThisAppAlone() {
        // Creating the service registers its receivers; only those whose filter has the cancel
        // action are counted.
        Robolectric.buildService(DownloadFileService.class).create();
        int cancelReceivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(DownloadFileService.CANCEL_DOWNLOAD_ACTION)) {
                cancelReceivers++;
                // Masking with RECEIVER_NOT_EXPORTED checks that this bit is set, whatever other
                // flags the registration carries.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
        // Exactly one cancel receiver, so a duplicate registration would fail too.
        assertEquals(1, cancelReceivers);
    }

    @Test
    public void aTrackWithOnlyAHighRateStreamIsReportedAsFailed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrackItem track = new TrackItem("t1", "Morning", "Blue Hours", 0, 1, "Ada Quartet", "");
        // The only resource offered is 96000 Hz and 24 bit; no server of this test listens at its
        // URL.
        track.addResource(new MediaResource("http://127.0.0.1/t1.flac", "http-get:*:audio/flac:*", 2048, 1, 1, 2, 96000, 24, null));
        activity.downloadItem(track);
        Intent download = shadowOf(activity).getNextStartedService();
        while (!DownloadFileService.class.getName().equals(download.getComponent().getClassName()))
            download = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(DownloadFileService.class, download).create().startCommand(0, 1);
        // The outcome is read from the latest toast, which must be the download_error string.
        waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void onTheBoxADownloadedTrackLandsInTheMusicFolderAndAMissingOneIsReported() throws Exception {
        // Board is set through reflection on the static Build field before the activity starts.
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "PLATO");
        // 3000 bytes with 'f' first and zeros after, so the imported copy can be compared with
        // what was served.
        byte[] flac = new byte[3000];
        flac[0] = 'f';
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only "/t1.flac" is found. Any other path gets 404, and a length of -1 tells
            // HttpServer that no body follows.
            boolean found = exchange.getRequestURI().getPath().equals("/t1.flac");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? flac.length : -1);
            if (found)
                exchange.getResponseBody().write(flac);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context app = RuntimeEnvironment.getApplication();
        // Points the app's media directory at the emulated external storage.
        System.setProperty("musicbox.media.dir", Environment.getExternalStorageDirectory().getPath());
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        // Reports 4096 blocks with 2048 free and 2048 available, so the storage does not appear
        // full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 2048, 2048);
        // the host's retriever has no parsers: it is told what the downloaded file holds
        DataSource.setFileDescriptorTransform((fd, offset) -> "downloaded");
        DataSource source = DataSource.toDataSource("downloaded");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/flac");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Ada Quartet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue Hours");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileManagerService.class),
                Robolectric.setupService(FileManagerService.class).onBind(new Intent()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        download(activity, base + "/t1.flac");
        // imported under the tags of the file, with the bytes served
        File album = new File(MediaFileUtils.MUSIC_DIR, "Ada Quartet/Blue Hours");
        waitFor(() -> {
            File[] files = album.listFiles();
            // The folder must hold exactly one file, equal byte for byte to the served array.
            return files != null && files.length == 1 && Arrays.equals(flac, Files.readAllBytes(files[0].toPath()));
        });

        // "/gone.flac" takes the 404 branch, so an error toast is expected.
        download(activity, base + "/gone.flac");
        waitFor(() -> app.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
