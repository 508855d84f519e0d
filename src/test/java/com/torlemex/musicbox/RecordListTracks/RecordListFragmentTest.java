/*
 * Starts the app as the box: media folder, providers, free space and preferences are set, the
 * board is PLATO, and a stub player device runs and is chosen as player. It then opens the record
 * list in tab 1. Two 1.3 s clips are recorded through RecorderService intents, using the byte ramp
 * of RecordListEditTest. The screen's rows must match the box's record list, as "uri trackId"
 * strings, without a reload. The first row's popup Edit opens the metadata editor, and renaming
 * and saving moves the clip to the Recordings folder. Music edit then sets the end time to 0.5 s
 * through its time dialog, and the saved samples must equal the first 96000 bytes of the whole
 * clip.
 */
package com.torlemex.musicbox.RecordListTracks;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RecorderService;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.channel.InputChannel;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.mediaEdit.MetadataEditFragment;
import com.torlemex.musicbox.mediaEdit.MetadataEditor;
import com.torlemex.musicbox.mediaEdit.MetadataItem;
import com.torlemex.musicbox.mediaEdit.MusicEditFragment;
import com.torlemex.musicbox.mediaFormats.MediaFileUtils;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.playlist.RecordList;
import com.torlemex.musicbox.remoteactions.MetadataRemoteAction;
import com.torlemex.musicbox.start.ShadowAudioParameters;
import com.torlemex.musicbox.start.ShadowMediaScanner;
import com.torlemex.musicbox.start.ShadowWavExtractor;
import com.torlemex.musicbox.start.ShadowWavRetriever;

import devicestubs.PlayerDevice;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The record list screen on the box: clips its recorder makes are listed as the box events its list, and a clip's
 * Edit opens the metadata editor, which renames it and opens music edit on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAudioParameters.class, ShadowMediaScanner.class, ShadowWavExtractor.class, ShadowWavRetriever.class})
public class RecordListFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ServiceController<RecorderService> recorder = Robolectric.buildService(RecorderService.class).create();
    // The test assigns this, and tearDown finishes and destroys the activity it holds.
    private ActivityController<MainActivity> box;

    private void send(String action, int flags) {
        recorder.withIntent(new Intent("com.torlemex.musicbox.recorder.action." + action).setFlags(flags)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The recorder is shut down before the activity is destroyed, and the player device is stopped
    // last.
    @After
    public void tearDown() {
        send("SHUTDOWN", 0);
        ShadowAudioRecord.clearSource();
        System.clearProperty("musicbox.media.dir");
        box.get().finish();
        box.pause().stop().destroy();
        PlayerDevice.stop();
    }

    // A null adapter gives an empty list, which cannot equal the two entries read from the box.
    private static List<String> tracks(ListAdapter shown) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; shown != null && i < shown.getCount(); i++)
            ids.add(((Channel) shown.getItem(i)).getUri() + " " + ((Channel) shown.getItem(i)).getTrackId());
        return ids;
    }

    /** The file's samples, once it carries the title and the length its RIFF header gives (a save writes the header first). */
    private static byte[] samples(File file, String title) throws Exception {
        // A missing file becomes an empty array and so returns null. Unlike the helper in
        // RecordListEditTest, this checks once, and callers wrap it in waitFor.
        byte[] wav = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        if (wav.length < 8 || !new String(wav, "ISO-8859-1").contains(title)
                || wav.length < ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(4) + 8L)
            return null;
        int data = new String(wav, "ISO-8859-1").lastIndexOf("data");
        return Arrays.copyOfRange(wav, data + 8, data + 8 + ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(data + 4));
    }

    @Test
    public void clipsRecordedOnTheBoxAppearWithoutAReloadAndAreRenamedAndTrimmed() throws Exception {
        // the app started as the box, with its media folder and player
        System.setProperty("musicbox.media.dir", folder.getRoot().getPath());
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000, 100000);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("MasterConfig_eula_status", true).putBoolean("SeenPlato", true).commit();
        // The board and preferences are set before the activity is built, so setup sees them.
        ShadowBuild.setBoard("PLATO");
        PlayerDevice player = PlayerDevice.start(RuntimeEnvironment.getApplication());
        box = Robolectric.buildActivity(MainActivity.class).setup();
        UpnpControlPoint cp = box.get().getUpnpMediaManager();
        waitFor(() -> cp.getRenderer(player.getUdn()));
        cp.setPlayer(player.getUdn(), "");
        waitFor(() -> cp.getPlayerRenderer() != null && cp.getPlayerRenderer().getRecordlistProxy() != null);
        // The record list is shown as a child of the tab-1 host fragment. The list view exists
        // only once that child's view is created.
        box.get().getTabPager().setCurrentItem(1);
        MediaListViewFragment host = (MediaListViewFragment) box.get().getTabAdapter().getTabFragment(1);
        ListView shown = waitFor(() -> host.getChildFragment() instanceof RecordListFragment && host.getChildFragment().getView() != null
                ? (ListView) host.getChildFragment().getView().findViewById(R.id.trackList) : null);

        // two clips of 1.3 s recorded on the box
        AtomicLong delivered = new AtomicLong();
        ShadowAudioRecord.setSource(RecordListEditTest.ramp(delivered));
        RecordList list = RecordList.getInstance(false);
        for (int clip = 1; clip <= 2; clip++) {
            // Each clip waits for 1300 * 192 = 249600 bytes beyond the count at its own start,
            // because delivered keeps counting across clips.
            long from = delivered.get();
            send("RECORD", 1);
            waitFor(() -> delivered.get() >= from + 1300 * 192);
            send("RECORD", 0);
        }
        // Both clips must have a track id before rows are compared, since the row strings include
        // it.
        waitFor(() -> list.getTracks().size() == 2 && list.getTracks().stream().noneMatch(c -> c.getTrackId().isEmpty()));

        // the screen follows the box's list with no reload
        List<String> onBox = new ArrayList<>();
        for (InputChannel c : list.getTracks())
            onBox.add(c.getUri() + " " + c.getTrackId());
        waitFor(() -> onBox.equals(tracks(shown.getAdapter())));

        // the first clip's Edit opens the metadata editor on it
        waitFor(() -> cp.getSelectedServer() != null && cp.getSelectedServer().getRemoteActionProxy() != null
                && cp.getSelectedServer().getRemoteActionProxy().isSupportedAction(MetadataRemoteAction.class.getSimpleName()));
        // getView builds a fresh view of row 0 without scrolling. Its more button opens the popup,
        // whose item with id 0 is chosen through the shadow's listener.
        shown.getAdapter().getView(0, null, shown).findViewById(R.id.nowPlayingListDialog_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(0));
        MetadataEditFragment editor = waitFor(() -> host.getChildFragment() instanceof MetadataEditFragment ? (MetadataEditFragment) host.getChildFragment() : null);

        // the title is renamed and saved: the clip moves into the library under it
        View save = waitFor(() -> editor.getView() != null && editor.getView().findViewById(R.id.metadata_saveBtn).isEnabled()
                ? editor.getView().findViewById(R.id.metadata_saveBtn) : null);
        ListView fields = editor.getView().findViewById(R.id.metadata_list);
        // Adapter items are checked from position 1 onwards. row is the title item's position, and
        // getChildAt(row) assumes that child index and position agree, as they do while the list
        // is unscrolled.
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
        // the save has finished, and the editor holds the clip's new id, once its progress row offers Clear
        TextView progress = editor.getView().findViewById(R.id.metadata_progress).findViewById(R.id.remoteAction_cancel);
        waitFor(() -> box.get().getString(R.string.clear).contentEquals(progress.getText()));
        // This time the renamed clip lands in the Recordings folder named here, not in an
        // artist/album path.
        File saved = new File(MediaFileUtils.MUSIC_DIR + "/com.torlemex.musicbox/Recordings/Morning Take.wav");
        byte[] whole = waitFor(() -> samples(saved, "Morning Take"));

        // Edit music opens on it and trims it to its first 0.5 s
        View edit = editor.getView().findViewById(R.id.metadata_editBtn);
        waitFor(edit::isEnabled);
        edit.performClick();
        MusicEditFragment music = waitFor(() -> host.getChildFragment() instanceof MusicEditFragment
                && host.getChildFragment().getView().findViewById(R.id.musicEdit_realPage).getVisibility() == View.VISIBLE
                ? (MusicEditFragment) host.getChildFragment() : null);
        // Idling lets the time dialog's fragment be shown, so the lookup by tag finds it.
        music.getView().findViewById(R.id.musicEdit_newEndTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog end = (AlertDialog) ((DialogFragment) music.getParentFragmentManager().findFragmentByTag("MusicEditTimeDialog")).getDialog();
        ((NumberPicker) end.findViewById(R.id.musicEdit_seconds)).setValue(0);
        ((NumberPicker) end.findViewById(R.id.musicEdit_tenths)).setValue(5);
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        music.getView().findViewById(R.id.musicEdit_saveBtn).performClick();
        // 0.5 s at 192 bytes a ms is 96000 bytes, so the trimmed file must hold exactly the first
        // 96000 bytes of the saved clip.
        waitFor(() -> Arrays.equals(Arrays.copyOf(whole, 24000 * 4), samples(saved, "Morning Take")));
    }
}
