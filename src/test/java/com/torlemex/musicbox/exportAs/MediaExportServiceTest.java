/*
 * Tests the export path in two halves. MediaExportService on the sending side turns an export
 * intent into an ExportMediaRemoteAction and starts MediaRemoteExportService.
 * MediaRemoteExportService on the box fetches and converts each item and reports through a
 * ProgressResponse. Tests that need a server start the OpenHome stack through startBox and wait
 * for its content directory. Box-side tests add the action to RemoteActionManager, take the
 * started-service intent from Robolectric's shadow application, and run the service on it while
 * idling the main looper.
 */
package com.torlemex.musicbox.exportAs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.UpnpMedia.DidlObject;
import com.torlemex.musicbox.http.PcmDecoder;
import com.torlemex.musicbox.mediaFormats.AudioFileOutput;
import com.torlemex.musicbox.mediaFormats.FlacMetadataEditor;
import com.torlemex.musicbox.mediastore.MediaFolderProvider;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.ContentDirectoryProxyImpl;
import com.torlemex.musicbox.remoteactions.ExportMediaRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.start.ShadowWavExtractor;
import com.torlemex.musicbox.start.ShadowWavRetriever;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Export as, from the phone's export service to the box's export service, as MainActivity.exportItem starts it. */
@RunWith(RobolectricTestRunner.class)
public class MediaExportServiceTest {
    /**
     * Set by startBox; it stays null in tests that never start the box, which tearDown checks
     * before stopping anything.
     */
    private OpenHomeStack stack;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        if (stack != null) {
            stack.stopProviderService();
            stack.release();
        }
        System.clearProperty("musicbox.media.dir");
    }

    /** Starts the box's media server on the media files, as MainActivity does, and gives its UDN once it can be browsed. */
    private String startBox() throws Exception {
        Robolectric.setupContentProvider(MediaFolderProvider.class, "media");
        stack = OpenHomeStack.getInstance(RuntimeEnvironment.getApplication());
        stack.startProviderService();
        stack.acquire();
        stack.setSeenPlato(true);
        String udn = OpenHomeService.getInstance().getDeviceUuid();
        // Waits up to 30 seconds, checking every 10 ms, until the control point knows the server
        // and has its content directory proxy; the UDN is returned even on timeout, which leaves
        // failure to the caller's assertions.
        long end = System.currentTimeMillis() + 30000;
        while ((stack.getControlPoint().getServer(udn) == null
                || stack.getControlPoint().getServer(udn).getContentDirectoryProxy() == null) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return udn;
    }

    @Test
    public void aTrackExportReachesTheBoxExportServiceWithItsFormat() throws Exception {
        String udn = startBox();

        // Extras as the sending side gets them for a single track: type, name, destination UDN,
        // target format, source uri and album.
        Intent export = new Intent(RuntimeEnvironment.getApplication(), MediaExportService.class);
        export.putExtra("TypeExtra", MediaItem.MediaItemType.MEDIA_ITEM_TRACK);
        export.putExtra("NameExtra", "Morning");
        export.putExtra("DestUdnExtra", udn);
        export.putExtra("FormatExtra", "flac");
        export.putExtra("UriExtra", "http://127.0.0.1/Morning.mp3");
        export.putExtra("AlbumExtra", "Blue Hours");
        Robolectric.buildService(MediaExportService.class, export).create().startCommand(0, 1);

        Intent boxSide = null;
        long end = System.currentTimeMillis() + 30000;
        // Started services queue up in the shadow application; each poll takes the next one and
        // keeps it only if it targets the box-side service.
        while (boxSide == null && System.currentTimeMillis() < end) {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(MediaRemoteExportService.class.getName())) {
                boxSide = next;
            }
            Thread.sleep(10);
        }
        assertNotNull(boxSide);
        // The box-side intent carries the action, whose format, url and type must match the extras
        // given above.
        ExportMediaRemoteAction action = (ExportMediaRemoteAction) RemoteActionManager.getRemoteAction(boxSide);
        assertEquals("flac", action.getFormat());
        assertEquals("http://127.0.0.1/Morning.mp3", action.getItems().get(0).getUrl());
        assertEquals("MEDIA_ITEM_TRACK", action.getItems().get(0).getType());
        // Cancelled so the registered action does not stay behind in RemoteActionManager.
        RemoteActionManager.getInstance().cancelRemoteAction(action.getId());
    }

    @Test
    public void twoAlbumsExportedTogetherEachSendTheirOwnTracks() throws Exception {
        String udn = startBox();
        stack.getControlPoint().setServer(udn, "box");
        // both started before either album's query has answered
        org.robolectric.android.controller.ServiceController<MediaExportService> service = Robolectric.buildService(MediaExportService.class).create();
        for (String[] album : new String[][]{{"Mu/Al/1", "Blue Hours"}, {"Mu/Al/2", "Live Set"}}) {
            Intent export = new Intent(RuntimeEnvironment.getApplication(), MediaExportService.class);
            export.putExtra("TypeExtra", MediaItem.MediaItemType.MEDIA_ITEM_ALBUM);
            export.putExtra("NameExtra", album[1]);
            export.putExtra("IdExtra", album[0]);
            export.putExtra("DestUdnExtra", udn);
            service.withIntent(export).startCommand(0, 1);
        }
        // Keyed by action id, which the assertions expect to be the album name; each value lists
        // the item names in order.
        java.util.Map<String, String> tracks = new java.util.HashMap<>();
        long end = System.currentTimeMillis() + 30000;
        while (tracks.size() < 2 && System.currentTimeMillis() < end) {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Only start intents are read, and each action is cancelled once its items are
            // recorded.
            if (next != null && RemoteActionManager.isStart(next)) {
                ExportMediaRemoteAction action = (ExportMediaRemoteAction) RemoteActionManager.getRemoteAction(next);
                List<String> names = new ArrayList<>();
                for (ExportMediaRemoteAction.ExportMediaItem item : action.getItems()) names.add(item.getName());
                tracks.put(action.getId(), names.toString());
                RemoteActionManager.getInstance().cancelRemoteAction(action.getId());
            }
            Thread.sleep(10);
        }
        // Each export must hold only its own album's tracks, two for Blue Hours and one for Live
        // Set, so neither query's answer reached the other export.
        assertEquals("[Morning, Evening]", tracks.get("Blue Hours"));
        assertEquals("[Opening]", tracks.get("Live Set"));
    }

    @Test
    public void theBoxTakesTheCancelBroadcastFromThisAppAlone() {
        // Creating the box service registers its receivers; exactly one of them must listen for
        // the cancel action, and it must be registered as not exported.
        Robolectric.buildService(MediaRemoteExportService.class).create();
        int cancelReceivers = 0;
        for (ShadowApplication.Wrapper receiver : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(RemoteActionManager.INTENT_CANCEL_DOWNLOAD)) {
                cancelReceivers++;
                // Masking the flags tests only the not-exported bit, whatever other flags are set.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
        assertEquals(1, cancelReceivers);
    }

    /** Sends one track's export to the box's service and runs it until it fails or asks for the storage to export to. */
    private static ProgressResponse exportOnTheBox(String id, String name, String uri, String format) throws InterruptedException {
        ArrayList<ExportMediaRemoteAction.ExportMediaItem> items = new ArrayList<>();
        items.add(new ExportMediaRemoteAction.ExportMediaItem("MEDIA_ITEM_TRACK", name, uri));
        // Adding the action starts the box service through an intent, which Robolectric records
        // instead of running; that intent is then run by hand below.
        RemoteActionManager.getInstance().addRemoteAction(new ExportMediaRemoteAction(id, name, items, format));
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The response is taken before the service runs, so the loop below can watch its status
        // change.
        ProgressResponse response = (ProgressResponse) RemoteActionManager.getRemoteResponse(intent);
        Robolectric.buildService(MediaRemoteExportService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 30000;
        // Idling the main looper lets posted work run; the loop ends on INTERACTION_REQUIRED, on
        // ERROR, or after 30 seconds, and the caller gets whatever status was reached.
        while (response.getStatus() != RemoteResponse.RemoteStatus.INTERACTION_REQUIRED
                && response.getStatus() != RemoteResponse.RemoteStatus.ERROR && System.currentTimeMillis() < end) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return response;
    }

    @Test
    public void theBoxRefusesAFormatItCannotWriteAndAnUnreachableSource() throws Exception {
        // Each format is tried with a file uri that does not exist, and the format name becomes
        // the assertion message.
        for (String format : new String[]{"ogg", "original"}) {
            assertEquals(format, RemoteResponse.RemoteStatus.ERROR, exportOnTheBox("export-" + format, "Morning", "file:///nonexistent/Morning.mp3", format).getStatus());
        }
    }

    @Test
    public void theBoxEndsTheThreadOfAFailedAndOfACancelledExport() throws Exception {
        // A 1000-byte file of zeros that can be reached but holds no real audio.
        File track = folder.newFile("Morning.mp3");
        Files.write(track.toPath(), new byte[1000]);
        for (String format : new String[]{"ogg", "original"}) {
            ArrayList<ExportMediaRemoteAction.ExportMediaItem> items = new ArrayList<>();
            items.add(new ExportMediaRemoteAction.ExportMediaItem("MEDIA_ITEM_TRACK", "Morning", track.toURI().toString()));
            RemoteActionManager.getInstance().addRemoteAction(new ExportMediaRemoteAction("end-" + format, "Morning", items, format));
            Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            ProgressResponse response = (ProgressResponse) RemoteActionManager.getRemoteResponse(intent);
            org.robolectric.android.controller.ServiceController<MediaRemoteExportService> service = Robolectric.buildService(MediaRemoteExportService.class, intent).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + 30000;
            while (response.getStatus() != RemoteResponse.RemoteStatus.INTERACTION_REQUIRED
                    && response.getStatus() != RemoteResponse.RemoteStatus.ERROR && System.currentTimeMillis() < end) {
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // the failed one has ended; the one waiting for storage is cancelled
            RemoteActionManager.getInstance().cancelRemoteAction("end-" + format);
            // The cancel starts the service again with a new intent, which is run as start id 2 so
            // the service handles the cancel.
            service.withIntent(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
            // Threads named after the action id must end within five seconds of the join.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("end-" + format)) {
                    thread.join(5000);
                    assertFalse(format, thread.isAlive());
                }
            }
        }
    }

    @Test
    public void theBoxKeepsAnOriginalWhoseFileNameHasNoDot() throws Exception {
        // The folder name is Blue.Hours and the file name Morning, so the only dot in the path
        // lies in a directory name.
        File track = new File(folder.newFolder("Blue.Hours"), "Morning");
        Files.write(track.toPath(), new byte[1000]);
        // the box has downloaded the file when it asks for the storage to export to
        assertEquals(RemoteResponse.RemoteStatus.INTERACTION_REQUIRED, exportOnTheBox("export-nodot", "Morning", track.toURI().toString(), "original").getStatus());
        RemoteActionManager.getInstance().cancelRemoteAction("export-nodot");
    }

    @Test
    @Config(shadows = {ShadowWavExtractor.class, ShadowWavRetriever.class})
    public void theBoxTranscodesATrackShorterThanASecond() throws Exception {
        // Half a second of silence: 22050 frames at 44100 Hz, each frame 16-bit stereo, so 4 bytes
        // per frame.
        File wav = new File(folder.getRoot(), "Dawn.wav");
        AudioFileOutput source = AudioFileOutput.create(wav, "wav");
        source.writeHeader(44100, 2, 16, 320000, "Dawn", "Ada", "Blue Hours", "Ada Quartet", null, "Jazz", "2021", "1", "2", 500, null);
        source.writeAudio(new byte[22050 * 4], 0, 22050 * 4);
        source.flush();
        source.close();
        // the box has written the file when it asks for the storage to export to
        assertEquals(RemoteResponse.RemoteStatus.INTERACTION_REQUIRED, exportOnTheBox("export-short", "Dawn", wav.getPath(), "flac").getStatus());
        RemoteActionManager.getInstance().cancelRemoteAction("export-short");
    }

    @Test
    @Config(shadows = {ShadowWavExtractor.class, ShadowWavRetriever.class})
    public void theBoxExportsAWavTrackAsWavAndFlacWithItsSamplesAndTags() throws Exception {
        // The album folder lies under the folder later set as the media dir, so the box's library
        // holds this wav.
        File album = new File(folder.getRoot(), "music/Jazz/Ada Quartet/Blue Hours");
        album.mkdirs();
        // 44144 frames of 16-bit stereo at 4 bytes each; the same count is checked later as the
        // FLAC total sample count.
        byte[] pcm = new byte[44144 * 4];
        for (int i = 0; i < pcm.length; i++) {
            // i * 37 alone would repeat every 256 bytes; adding i / 301 shifts the pattern, so a
            // misplaced block of samples changes the comparison.
            pcm[i] = (byte) (i * 37 + i / 301);
        }
        AudioFileOutput source = AudioFileOutput.create(new File(album, "01 Noon.wav"), "wav");
        source.writeHeader(44100, 2, 16, 320000, "Noon", "Ada", "Blue Hours", "Ada Quartet", null, "Jazz", "2021", "1", "1", 1000, null);
        source.writeAudio(pcm, 0, pcm.length);
        source.flush();
        source.close();
        // Points the box's media folder at the temporary folder; tearDown clears the property.
        System.setProperty("musicbox.media.dir", folder.getRoot().getPath());
        String udn = startBox();
        // the box's board from here on: the start's stand-ins don't take its audio hardware settings yet
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowBuild.setBoard("PLATO");
        ContentDirectoryProxyImpl contentDirectory = stack.getControlPoint().getServer(udn).getContentDirectoryProxy();
        BlockingQueue<String> didl = new ArrayBlockingQueue<>(1);
        // Browses the metadata of Mu/Tr/1, the only track in the folder, and hands the DIDL result
        // to a one-slot queue.
        contentDirectory.startBrowse("Mu/Tr/1", "BrowseMetadata", 0, 1, "", handle -> didl.add(contentDirectory.finishBrowse(handle).getResult()));
        String metadata = didl.poll(30, TimeUnit.SECONDS);
        assertNotNull(metadata);
        // The first resource's uri is the url the box downloads from.
        String url = DidlObject.parseDidl(metadata).get(0).getResources().get(0).getUri();

        for (String format : new String[]{"wav", "flac"}) {
            ArrayList<ExportMediaRemoteAction.ExportMediaItem> items = new ArrayList<>();
            items.add(new ExportMediaRemoteAction.ExportMediaItem("MEDIA_ITEM_TRACK", "Noon", url));
            RemoteActionManager.getInstance().addRemoteAction(new ExportMediaRemoteAction("export-" + format, "Noon", items, format));
            Intent intent;
            // Skips started-service intents that carry no remote response, until the export's own
            // intent comes up.
            do {
                intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } while (RemoteActionManager.getRemoteResponse(intent) == null);
            ProgressResponse response = (ProgressResponse) RemoteActionManager.getRemoteResponse(intent);
            Robolectric.buildService(MediaRemoteExportService.class, intent).create().startCommand(0, 1);
            // the box has written the file when it asks for the storage to export to
            File cache = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "export/export-" + format);
            long end = System.currentTimeMillis() + 30000;
            while (response.getStatus() != RemoteResponse.RemoteStatus.INTERACTION_REQUIRED && System.currentTimeMillis() < end) {
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(format, RemoteResponse.RemoteStatus.INTERACTION_REQUIRED, response.getStatus());
            // Only the first file in that directory is read.
            File exported = cache.listFiles()[0];
            byte[] bytes = Files.readAllBytes(exported.toPath());
            byte[] buffer = new byte[4096];
            if (format.equals("wav")) {
                // whole once it holds all that its RIFF header counts
                end = System.currentTimeMillis() + 30000;
                // The RIFF size at offset 4 counts everything after the first 8 bytes, so the file
                // is whole once size + 8 reaches its length; the file is read again until then.
                while (ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(4) + 8 > bytes.length && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                    bytes = Files.readAllBytes(exported.toPath());
                }
                PcmDecoder decoder = new PcmDecoder();
                decoder.setSourcePath(exported.getPath());
                ByteArrayOutputStream samples = new ByteArrayOutputStream();
                // Reads decoded PCM until read returns zero or less; the result must equal the
                // source bytes exactly.
                for (int n; (n = decoder.read(buffer, 0, buffer.length)) > 0; ) {
                    samples.write(buffer, 0, n);
                }
                assertArrayEquals(pcm, samples.toByteArray());
                MediaMetadataRetriever tags = new MediaMetadataRetriever();
                tags.setDataSource(exported.getPath());
                assertEquals("Noon", tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                assertEquals("Ada", tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                assertEquals("Blue Hours", tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                assertEquals("1", tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
            } else {
                // After the 4-byte fLaC marker and the 4-byte block header, STREAMINFO bytes 14 to
                // 17 hold the low 32 bits of the total sample count, read here big-endian.
                assertEquals(44144, ByteBuffer.wrap(bytes).getInt(8 + 14));
                // STREAMINFO bytes 18 to 33 hold the MD5 of the decoded audio, which must equal
                // the MD5 of the source PCM.
                assertArrayEquals(MessageDigest.getInstance("MD5").digest(pcm), Arrays.copyOfRange(bytes, 8 + 18, 8 + 34));
                // Reads up to the Vorbis comment block and collects its KEY=value entries.
                FlacMetadataEditor.FlacInputStream in = new FlacMetadataEditor().new FlacInputStream(exported);
                in.readUntilCommentsOrArtwork(buffer, true, false);
                List<String> comments = new ArrayList<>();
                in.readVorbisComments(comments, buffer);
                in.close();
                assertTrue(comments.toString(), comments.containsAll(Arrays.asList("TITLE=Noon", "ARTIST=Ada", "ALBUM=Blue Hours", "TRACKNUMBER=1")));
            }
            RemoteActionManager.getInstance().cancelRemoteAction("export-" + format);
        }
    }
}
