package com.torlemex.musicbox.mediaEdit;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RecorderService;
import com.torlemex.musicbox.RecordListTracks.MediaListViewFragment;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.InputChannel;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.mediaFormats.MediaFileUtils;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.playlist.RecordList;
import com.torlemex.musicbox.remoteactions.MetadataRemoteAction;
import com.torlemex.musicbox.start.ShadowAudioParameters;
import com.torlemex.musicbox.start.ShadowMediaScanner;
import com.torlemex.musicbox.start.ShadowWavExtractor;
import com.torlemex.musicbox.start.ShadowWavRetriever;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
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

/** The metadata editor screen on the box, opened on a clip its recorder finished, as the record list's Edit opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAudioParameters.class, ShadowMediaScanner.class, ShadowWavExtractor.class, ShadowWavRetriever.class})
public class MetadataEditFragmentTest {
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
        box.get().finish();
        box.pause().stop().destroy();
    }

    /** The file's samples, once it carries the title and the length its RIFF header gives (a save writes the header first). */
    private static byte[] samples(File file, String title) throws Exception {
        byte[] wav = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        if (wav.length < 8 || !new String(wav, "ISO-8859-1").contains(title)
                || wav.length < ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(4) + 8L)
            return null;
        int data = new String(wav, "ISO-8859-1").lastIndexOf("data");
        return Arrays.copyOfRange(wav, data + 8, data + 8 + ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(data + 4));
    }

    @Test
    public void aClipRenamedInTheEditorIsSavedAndTrimmedThroughEditMusic() throws Exception {
        // the app started as the box, with its media folder
        System.setProperty("musicbox.media.dir", folder.getRoot().getPath());
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000, 100000);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("MasterConfig_eula_status", true).putBoolean("SeenPlato", true).commit();
        ShadowBuild.setBoard("PLATO");
        box = Robolectric.buildActivity(MainActivity.class).setup();
        UpnpControlPoint cp = box.get().getUpnpMediaManager();

        // a 1.3 s clip recorded on the box (48 kHz 16-bit stereo: 192 bytes a millisecond)
        AtomicLong delivered = new AtomicLong();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (byte) (i * 7 + i / 4);
                try {
                    Thread.sleep(size / 192);
                } catch (InterruptedException e) {
                    return 0;
                }
                delivered.addAndGet(size);
                return size;
            }
        });
        send("RECORD", 1);
        waitFor(() -> delivered.get() >= 1300 * 192);
        send("RECORD", 0);
        RecordList list = RecordList.getInstance(false);
        InputChannel clip = waitFor(() -> {
            InputChannel c = list.getTracks().get(list.getTracks().size() - 1);
            return c.getTrackId().isEmpty() ? null : c;
        });

        // opened on the clip's track in the record list's tab, as its Edit does (RecordListFragment.startMetadataEdit)
        waitFor(() -> cp.getSelectedServer() != null && cp.getSelectedServer().getRemoteActionProxy() != null
                && cp.getSelectedServer().getRemoteActionProxy().isSupportedAction(MetadataRemoteAction.class.getSimpleName()));
        box.get().getTabPager().setCurrentItem(1);
        MediaListViewFragment host = (MediaListViewFragment) box.get().getTabAdapter().getTabFragment(1);
        Bundle args = new Bundle();
        args.putString("trackId", clip.getTrackId());
        MetadataEditFragment editor = new MetadataEditFragment();
        editor.setArguments(args);
        host.addChildFragmentToBackStack(editor, "Edit track");

        // the title is renamed and saved: the clip moves into the library under it
        View save = waitFor(() -> editor.getView() != null && editor.getView().findViewById(R.id.metadata_saveBtn).isEnabled()
                ? editor.getView().findViewById(R.id.metadata_saveBtn) : null);
        ListView fields = editor.getView().findViewById(R.id.metadata_list);
        int title = 0;
        while (!MetadataEditor.KEY_TRACK_TITLE.equals(((MetadataItem) fields.getAdapter().getItem(title + 1)).getTagId()))
            title++;
        final int row = title + 1;
        EditText titleField = waitFor(() -> fields.getChildAt(row) != null ? fields.getChildAt(row).findViewById(R.id.metadata_value) : null);
        titleField.requestFocus();
        // Robolectric's activity reports as focused only the view it is told of
        shadowOf(box.get()).setCurrentFocus(titleField);
        titleField.setText("Morning Take");
        save.performClick();
        File saved = new File(MediaFileUtils.MUSIC_DIR + "/com.torlemex.musicbox/Recordings/Morning Take.wav");
        byte[] whole = waitFor(() -> samples(saved, "Morning Take"));

        // Edit music opens on it and trims it to its first 0.5 s
        View edit = editor.getView().findViewById(R.id.metadata_editBtn);
        waitFor(edit::isEnabled);
        edit.performClick();
        MusicEditFragment music = waitFor(() -> host.getChildFragment() instanceof MusicEditFragment
                && host.getChildFragment().getView().findViewById(R.id.musicEdit_realPage).getVisibility() == View.VISIBLE
                ? (MusicEditFragment) host.getChildFragment() : null);
        music.getView().findViewById(R.id.musicEdit_newEndTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog end = (AlertDialog) ((DialogFragment) music.getParentFragmentManager().findFragmentByTag("MusicEditTimeDialog")).getDialog();
        ((NumberPicker) end.findViewById(R.id.musicEdit_seconds)).setValue(0);
        ((NumberPicker) end.findViewById(R.id.musicEdit_tenths)).setValue(5);
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        music.getView().findViewById(R.id.musicEdit_saveBtn).performClick();
        waitFor(() -> Arrays.equals(Arrays.copyOf(whole, 24000 * 4), samples(saved, "Morning Take")));
    }
}
