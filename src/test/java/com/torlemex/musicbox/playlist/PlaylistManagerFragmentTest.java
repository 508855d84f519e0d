package com.torlemex.musicbox.playlist;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.Spinner;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.MediaView.MediaViewFragment;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.proxies.PlaylistManagerProxy;
import com.torlemex.musicbox.start.ShadowAudioParameters;
import com.torlemex.musicbox.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The playlists page of the library: a playlist made, renamed, and the sizes of Recent and Random set. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class PlaylistManagerFragmentTest {
    private static String names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            names.add(((PlaylistManagerProxy.PlaylistEntry) list.getAdapter().getItem(i)).getName());
        return names.toString();
    }

    private static void choose(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    @Test
    public void aPlaylistIsMadeAndRenamedAndTheBuiltInSizesSet() throws Exception {
        MainActivity activity = MediaGridFragmentTest.startApp();
        MediaViewFragment library = (MediaViewFragment) activity.getTabAdapter().getTabFragment(0);
        ((Spinner) library.getView().findViewById(R.id.media_view_type)).setSelection(2);
        PlaylistManagerFragment playlists = MediaGridFragmentTest.child(activity, PlaylistManagerFragment.class);
        ListView list = playlists.getView().findViewById(R.id.playlistManager_list);
        String recent = activity.getString(R.string.playlistMgr_recent);
        String random = activity.getString(R.string.mediaSelectDialog_randomPlaylist);
        waitFor(() -> names(list).equals("[" + recent + ", " + random + "]"));

        playlists.onInputEntered("Road Trip", "newDialog");
        waitFor(() -> names(list).equals("[" + recent + ", " + random + ", Road Trip]"));
        choose(list, 2);
        playlists.onInputEntered("Drive", "renameDialog");
        waitFor(() -> names(list).equals("[" + recent + ", " + random + ", Drive]"));
        // the box keeps it in its playlists folder
        File folder = StorageUtils.getDirectory(MusicBoxApplication.getAppContext(), "playlists");
        waitFor(() -> new File(folder, "Drive.json").isFile());

        choose(list, 0);
        playlists.onInputEntered("300", "sizeDialog");
        choose(list, 1);
        playlists.onInputEntered("40", "sizeDialog");
        assertEquals(250, OpenHomeService.getInstance().getPlaylistRecentNo());
        assertEquals(40, OpenHomeService.getInstance().getRandomPlaylistSize());
    }
}
