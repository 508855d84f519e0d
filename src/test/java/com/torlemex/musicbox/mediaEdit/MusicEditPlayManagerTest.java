/*
 * Starts the OpenHome stack with the media content provider, finds this box's own server through
 * the stack's control point and loads its MusicEdit proxy. It then drives a preview over
 * one-minute cache files registered with ShadowMediaPlayer. Observers on PlaybackController record
 * track changes and stops, so each test can check which cache file is played, where in it playback
 * starts and which recording time the proxy reports. Window times given to setupPlayer are
 * milliseconds of the whole recording, while getTime, seek and getPosition work in seconds. setUp
 * starts the provider service before acquiring the stack, and tearDown stops and releases it.
 */
package com.torlemex.musicbox.mediaEdit;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torlemex.musicbox.MediaController.PlaybackController;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.player.events.StoppedEvent;
import com.torlemex.musicbox.player.events.TrackChangedEvent;
import com.torlemex.musicbox.proxies.MusicEditProxy;
import com.torlemex.musicbox.utils.NetUtils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The music edit preview, as MusicEditFragment drives it through the box's MusicEdit service. */
@RunWith(RobolectricTestRunner.class)
public class MusicEditPlayManagerTest {
    /**
     * Shared by setUp, each test and tearDown.
     */
    private OpenHomeStack stack;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        stack = OpenHomeStack.getInstance(context);
        stack.startProviderService();
        stack.acquire();
    }

    @After
    public void tearDown() {
        stack.stopProviderService();
        stack.release();
    }

    @Test
    public void previewPlaysTheWindowFromItsMinuteFileAndReportsTheRecordingTime() throws Exception {
        // Each file is registered as 60000 ms long with no preparation delay, keyed by the URL the
        // preview builds from the cache directory and file name.
        for (int minute = 1; minute <= 3; minute++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NetUtils.getUrl("/cache/edit/data" + minute + ".wav")),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        stack.setSeenPlato(true);
        String udn = OpenHomeService.getInstance().getDeviceUuid();
        // waitFor keeps polling until discovery has found the device whose UDN matches this box,
        // and returns that server.
        UpnpControlPoint.ServerDevice server = waitFor(() -> stack.getControlPoint().getServers().stream()
                .filter(s -> s.getUdn().equals(udn)).findFirst().orElse(null));
        // MusicEditFragment takes the proxy only from a server that offers the service
        assertTrue(server.getMusicEditVersion() > 0);
        MusicEditProxy preview = server.getMusicEditProxy();
        preview.load();
        PlaybackController player = PlaybackController.getInstance();
        List<String> played = new CopyOnWriteArrayList<>();
        player.addObserver((o, event) -> {
            // Keeps the URI of each new track in the order the changes arrive.
            if (event instanceof TrackChangedEvent) played.add(((TrackChangedEvent) event).getTrack().getUri());
        });

        // the window starts 1:05 into the recording, in its second one-minute file
        preview.setupPlayer("<Data><WinStart>65000</WinStart><WinEnd>150000</WinEnd><CacheDir>/cache/edit</CacheDir>"
                + "<FirstFileNo>1</FirstFileNo><File>data1.wav</File><File>data2.wav</File><File>data3.wav</File></Data>");
        // WinStart 65000 ms shows as 65 seconds once setup has finished.
        waitFor(() -> preview.getTime() == 65);
        preview.togglePlayPause();
        waitFor(player::isPlaying);
        // 65000 ms falls in the second minute, so data2.wav is the only file opened.
        assertEquals("[" + NetUtils.getUrl("/cache/edit/data2.wav") + "]", played.toString());
        // 65 s into the recording is 5 s into data2.wav, which starts at 60 s.
        waitFor(() -> player.getPosition() == 5);
        // While playing, the reported recording time stays at or past the window start.
        waitFor(() -> preview.isPlaying() && preview.getTime() >= 65);
    }

    @Test
    public void previewStopsAtTheEndOfTheFileThatHoldsTheWindowEnd() throws Exception {
        // Four files are registered, although the window never reaches the fourth.
        for (int minute = 1; minute <= 4; minute++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NetUtils.getUrl("/cache/edit/data" + minute + ".wav")),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        stack.setSeenPlato(true);
        String udn = OpenHomeService.getInstance().getDeviceUuid();
        UpnpControlPoint.ServerDevice server = waitFor(() -> stack.getControlPoint().getServers().stream()
                .filter(s -> s.getUdn().equals(udn)).findFirst().orElse(null));
        MusicEditProxy preview = server.getMusicEditProxy();
        preview.load();
        PlaybackController player = PlaybackController.getInstance();
        List<String> played = new CopyOnWriteArrayList<>();
        List<Object> stopped = new CopyOnWriteArrayList<>();
        player.addObserver((o, event) -> {
            if (event instanceof TrackChangedEvent) played.add(((TrackChangedEvent) event).getTrack().getUri());
            if (event instanceof StoppedEvent) stopped.add(event);
        });

        // the window 2:05 to 2:30 lies in the third of four one-minute files
        preview.setupPlayer("<Data><WinStart>125000</WinStart><WinEnd>150000</WinEnd><CacheDir>/cache/edit</CacheDir>"
                + "<FirstFileNo>1</FirstFileNo><File>data1.wav</File><File>data2.wav</File><File>data3.wav</File>"
                + "<File>data4.wav</File></Data>");
        // setupPlayer places the preview at the window start, 125 s.
        waitFor(() -> preview.getTime() == 125);
        // a seek while paused goes to the file that holds its minute
        preview.seek(130);
        // 130 s lies in the third minute, 10 s into data3.wav.
        waitFor(() -> preview.getTime() == 130);
        preview.togglePlayPause();
        waitFor(player::isPlaying);
        // Running the main looper for 60 s carries playback past the end of data3.wav, which has
        // 50 s left from 130 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> !stopped.isEmpty());
        // One more second gives any following track change time to be recorded before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only data3.wav was opened; playback did not move on to data4.wav after that file ended.
        assertEquals("[" + NetUtils.getUrl("/cache/edit/data3.wav") + "]", played.toString());
    }
}
