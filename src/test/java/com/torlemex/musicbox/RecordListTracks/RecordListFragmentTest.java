package com.torlemex.musicbox.RecordListTracks;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RecorderService;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.InputChannel;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.playlist.RecordList;
import com.torlemex.musicbox.start.ShadowAudioParameters;
import com.torlemex.musicbox.start.ShadowMediaScanner;

import devicestubs.PlayerDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

/** The record list screen on the box: clips its recorder makes are listed as the box events its list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAudioParameters.class, ShadowMediaScanner.class})
public class RecordListFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ServiceController<RecorderService> recorder = Robolectric.buildService(RecorderService.class).create();
    private ActivityController<MainActivity> box;

    private void send(String action, int flags) {
        recorder.withIntent(new Intent("com.torlemex.musicbox.recorder.action." + action).setFlags(flags)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        send("SHUTDOWN", 0);
        ShadowAudioRecord.clearSource();
        System.clearProperty("musicbox.media.dir");
        box.pause().stop().destroy();
        PlayerDevice.stop();
    }

    private static List<String> uris(ListAdapter shown) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; shown != null && i < shown.getCount(); i++)
            uris.add(((Channel) shown.getItem(i)).getUri());
        return uris;
    }

    @Test
    public void clipsRecordedOnTheBoxAppearWithoutAReload() throws Exception {
        System.setProperty("musicbox.media.dir", folder.getRoot().getPath());
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000, 100000);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("MasterConfig_eula_status", true).putBoolean("SeenPlato", true).commit();
        ShadowBuild.setBoard("PLATO");
        PlayerDevice player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        box = Robolectric.buildActivity(MainActivity.class).setup();
        UpnpControlPoint cp = box.get().getUpnpMediaManager();
        waitFor(() -> cp.getRenderer(player.getUdn()));
        cp.setPlayer(player.getUdn(), "");
        waitFor(() -> cp.getPlayerRenderer() != null && cp.getPlayerRenderer().getRecordlistProxy() != null);
        box.get().getTabPager().setCurrentItem(1);
        MediaListViewFragment host = (MediaListViewFragment) box.get().getTabAdapter().getTabFragment(1);
        ListView shown = waitFor(() -> host.getChildFragment() instanceof RecordListFragment && host.getChildFragment().getView() != null
                ? (ListView) host.getChildFragment().getView().findViewById(R.id.trackList) : null);

        // two clips recorded on the box (48 kHz 16-bit stereo: 192 bytes a millisecond)
        AtomicLong delivered = new AtomicLong();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 192);
                } catch (InterruptedException e) {
                    return 0;
                }
                delivered.addAndGet(size);
                return size;
            }
        });
        RecordList list = RecordList.getInstance(false);
        int before = list.getTracks().size();
        for (int clip = 1; clip <= 2; clip++) {
            long from = delivered.get();
            send("RECORD", 1);
            waitFor(() -> delivered.get() >= from + 200 * 192);
            send("RECORD", 0);
        }
        waitFor(() -> list.getTracks().size() == before + 2 && list.getTracks().stream().noneMatch(c -> c.getPath().startsWith("/Record")));

        // the screen follows the box's list with no reload
        List<String> onBox = new ArrayList<>();
        for (InputChannel c : list.getTracks())
            onBox.add(c.getUri());
        waitFor(() -> onBox.equals(uris(shown.getAdapter())));
    }
}
