package com.torlemex.musicbox.mediaEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.media.MediaFormat;
import android.provider.MediaStore;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.mediaFormats.FlacMetadataEditor;
import com.torlemex.musicbox.mediaFormats.MediaFileUtils;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.remoteactions.MetadataRemoteAction;
import com.torlemex.musicbox.remoteactions.MetadataResponse;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetadataEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The file's comments, or none while it is missing (every caller reads again until its tags show). */
    private static List<String> comments(File flac) throws Exception {
        List<String> comments = new ArrayList<>();
        if (!flac.isFile()) {
            return comments;
        }
        FlacMetadataEditor reader = new FlacMetadataEditor();
        // the app may delete or rename the file between the check and the open
        try (FlacMetadataEditor.FlacInputStream in = reader.new FlacInputStream(flac)) {
            byte[] buffer = new byte[4096];
            in.readUntilCommentsOrArtwork(buffer, true, false);
            in.readVorbisComments(comments, buffer);
        } catch (IOException e) {
            return new ArrayList<>();
        }
        return comments;
    }

    @After
    public void defaultMediaFolder() {
        System.clearProperty("musicbox.media.dir");
    }

    /**
     * Serves the media folder, whose one track gets these title and genre saved by the box's
     * metadata editor (artist and album artist Band, album Album, track 1).
     */
    static ProgressResponse saveTags(File media, String title, String genre) {
        System.setProperty("musicbox.media.dir", media.getPath());
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        Cursor cursor = MusicBoxApplication.getAppContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, null, null, null);
        assertTrue(cursor.moveToFirst());
        String id = Long.toString(cursor.getLong(0));
        cursor.close();

        MetadataRemoteAction edit = new MetadataRemoteAction("edit-" + title, MetadataRemoteAction.Op.SAVE);
        edit.setTrackIdList(new ArrayList<>(Arrays.asList(id)));
        edit.setMetadataList(new ArrayList<>(Arrays.asList(
                new MetadataItem("Title", title, MetadataEditor.KEY_TRACK_TITLE),
                new MetadataItem("Artist", "Band", MetadataEditor.KEY_ARTIST),
                new MetadataItem("Album", "Album", MetadataEditor.KEY_ALBUM),
                new MetadataItem("Album artist", "Band", MetadataEditor.KEY_ALBUM_ARTIST),
                new MetadataItem("Track", "1", MetadataEditor.KEY_TRACK_NUMBER),
                new MetadataItem("Disc", "", MetadataEditor.KEY_DISC_NUMBER),
                new MetadataItem("Genre", genre, MetadataEditor.KEY_GENRE))));
        ProgressResponse progress = new ProgressResponse("edit-" + title);
        MetadataEditor.getInstance().editMetadataAsync(edit, progress);
        return progress;
    }

    /** A FLAC track "Song" of Band's "Album" in a new media folder, written by the app. */
    private File libraryTrack() throws Exception {
        File media = folder.newFolder("media");
        File album = new File(media, "music/Jazz/Band/Album");
        assertTrue(album.mkdirs());
        File flac = new File(album, "01 Song.flac");
        FlacMetadataEditor writer = new FlacMetadataEditor();
        FlacMetadataEditor.FlacEncoderOutputStream out = writer.new FlacEncoderOutputStream(flac);
        out.writeStreamHeader(44100, 2, 16, 4410, "Song", "Band", "Album", "Band", 1, null, null, null, "Jazz", null, null);
        out.writeEncodedSamples(new byte[4410 * 4], 0, 4410 * 4);
        out.close();
        System.setProperty("musicbox.media.dir", media.getPath());
        return flac;
    }

    @Test
    public void aLibraryTrackListedOnItsAlbumIsEditedThroughTheBox() throws Exception {
        File flac = libraryTrack();
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        // the host's extractor has no parsers: it is told what the file holds
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(flac.getPath()), MediaFormat.createAudioFormat("audio/flac", 44100, 2), new byte[0]);
        OpenHomeStack stack = OpenHomeStack.getInstance(RuntimeEnvironment.getApplication());
        stack.startProviderService();
        stack.acquire();
        stack.setSeenPlato(true);
        try {
            String udn = OpenHomeService.getInstance().getDeviceUuid();
            UpnpControlPoint.ServerDevice server = null;
            for (long end = System.currentTimeMillis() + 30000; server == null && System.currentTimeMillis() < end; Thread.sleep(10))
                for (UpnpControlPoint.ServerDevice s : stack.getControlPoint().getServers())
                    if (s.getUdn().equals(udn) && s.getContentDirectoryProxy() != null && s.getRemoteActionVersion() > 0)
                        server = s;
            // the album screen lists the album's tracks, then Edit asks the box for the track's details
            ContentDirectoryProxyImpl contentDirectory = server.getContentDirectoryProxy();
            BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
            contentDirectory.startBrowse("Mu/Al/1", "BrowseDirectChildren", 0, 100, "", handle -> answers.add(contentDirectory.finishBrowse(handle)));
            assertNotNull(answers.poll(30, TimeUnit.SECONDS));
            MetadataRemoteAction get = new MetadataRemoteAction("track:1", MetadataRemoteAction.Op.GET);
            get.setTrackIdList(new ArrayList<>(Arrays.asList("1")));
            server.getRemoteActionProxy().addRemoteAction(get, answers::add);
            MetadataResponse read = (MetadataResponse) answers.poll(30, TimeUnit.SECONDS);
            assertNotNull(read);
            assertFalse(read.getMessage(), read.isError());

            for (MetadataItem item : read.getMetadataList())
                if (item.getTagId().equals(MetadataEditor.KEY_TRACK_TITLE))
                    item.setValue("New Song");
            MetadataRemoteAction save = new MetadataRemoteAction("track:1", MetadataRemoteAction.Op.SAVE);
            save.setTrackIdList(get.getTrackIdList());
            save.setMetadataList(read.getMetadataList());
            server.getRemoteActionProxy().startRemoteAction(save);
            // the tags are rewritten in place, then the file moves to the library's folders under a
            // name made from them (the host's retriever reads no track number, so it has none)
            File renamed = new File(MediaFileUtils.MUSIC_DIR + "/Band/Album/New Song.flac");
            List<String> comments = comments(renamed);
            for (long end = System.currentTimeMillis() + 30000; !comments.contains("TITLE=New Song") && System.currentTimeMillis() < end; Thread.sleep(20))
                comments = comments(renamed);
            assertTrue(comments.toString(), comments.contains("TITLE=New Song"));
        } finally {
            stack.stopProviderService();
            stack.release();
        }
    }

    @Test
    public void flacWrittenByTheAppReadsBackWithTheTagsSet() throws Exception {
        File flac = libraryTrack();
        ProgressResponse progress = saveTags(new File(System.getProperty("musicbox.media.dir")), "Song", "Blues");
        // the file is rewritten before the media store is told; the edit reports FINISHED once
        // that scan answers
        long end = System.currentTimeMillis() + 30000;
        // an edit that changes the folder a track belongs in moves it into the library's folders
        File moved = new File(MediaFileUtils.MUSIC_DIR + "/Band/Album/01 Song.flac");
        List<String> comments = comments(flac);
        while (!comments.contains("GENRE=Blues") && progress.getStatus() != RemoteResponse.RemoteStatus.ERROR
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            comments = flac.isFile() ? comments(flac) : comments(moved);
        }
        assertTrue(comments.toString(), comments.contains("GENRE=Blues"));
        assertTrue(comments.contains("TITLE=Song"));
        assertTrue(comments.stream().noneMatch(c -> c.equals("GENRE=Jazz")));
    }

    @Test
    public void aTrackReadBySeveralSavesStaysLockedUntilTheLastOneUnlocks() {
        MetadataEditor editor = MetadataEditor.getInstance();
        assertEquals(MetadataEditor.LockType.READ, editor.lockTrack(7, MetadataEditor.LockType.READ));
        assertEquals(MetadataEditor.LockType.READ, editor.lockTrack(7, MetadataEditor.LockType.READ));
        editor.unlockTrack(7, MetadataEditor.LockType.READ);
        // the second save still reads the file, so no write lock is granted yet
        assertEquals(MetadataEditor.LockType.READ, editor.lockTrack(7, MetadataEditor.LockType.WRITE));
        editor.unlockTrack(7, MetadataEditor.LockType.READ);
        assertEquals(MetadataEditor.LockType.WRITE, editor.lockTrack(7, MetadataEditor.LockType.WRITE));
        editor.unlockTrack(7, MetadataEditor.LockType.WRITE);
    }
}
