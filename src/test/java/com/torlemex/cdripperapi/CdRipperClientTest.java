/*
 * Drives CdRipperClient against a CdRipperService created by Robolectric and bound in-process, to
 * read the disc, rip tracks to WAV and FLAC, and eject. Every call answers through a callback, so
 * the helpers wait by idling the main looper until a flag is set. Each test must connect before
 * asking for disc data or ripping, and disconnects at the end. The ripped files are then checked
 * through their WAV header fields or their Vorbis comments.
 */
package com.torlemex.cdripperapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.torlemex.cdripper.CdRipperService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class CdRipperClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Idles the main looper between checks so callbacks posted there run; after 30 seconds it
     * stops waiting and fails unless done has become true.
     */
    private static void await(Supplier<Boolean> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.get() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.get());
    }

    private CdRipperClient connect() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.torlemex.cdripper", "com.torlemex.cdripper.CdRipperService");
        CdRipperService service = Robolectric.setupService(CdRipperService.class);
        // Registers the service's binder under this component name, so the client's bind reaches
        // the service created here.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        AtomicBoolean connected = new AtomicBoolean();
        CdRipperClient client = new CdRipperClient(app, name, new CdRipperClient.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected.set(true);
            }
        });
        client.connect();
        // Returns only after onConnected has fired.
        await(connected::get);
        return client;
    }

    /**
     * Returns the description handed to the callback, which is null once the disc has been
     * ejected.
     */
    private static CdRipperClient.CdDesc disc(CdRipperClient client) throws InterruptedException {
        AtomicReference<CdRipperClient.CdDesc> desc = new AtomicReference<>();
        AtomicBoolean answered = new AtomicBoolean();
        client.getCdData(new CdRipperClient.CdDataCallback() {
            @Override
            public void onDataLoaded(CdRipperClient.CdDesc cdDesc) {
                desc.set(cdDesc);
                answered.set(true);
            }
        });
        await(answered::get);
        return desc.get();
    }

    @Test
    public void readsTheDiscAndRipsATrackToWav() throws Exception {
        CdRipperClient client = connect();
        CdRipperClient.CdDesc desc = disc(client);
        assertEquals(2, desc.getReleases().size());
        CdRipperClient.CdRelease release = desc.getPreferredRelease();
        assertEquals("Loopback Sessions", release.getAlbum().getString(CdRipperClient.CdMetadata.KEY_ALBUM));

        File out = folder.newFolder("rip");
        AtomicBoolean finished = new AtomicBoolean();
        AtomicReference<Integer> lastItem = new AtomicReference<>(-1);
        // Asks for track 2; each report carries the item being ripped, a report at 100 with item 0
        // or less marks the end, and every report must have error 0.
        client.ripCd(release, 2, out, "wav", new CdRipperClient.RipCdCallback() {
            @Override
            public void onProgress(int error, int progress, int item) {
                assertEquals(0, error);
                if (item <= 0 && progress == 100) {
                    finished.set(true);
                } else {
                    lastItem.set(item);
                }
            }
        });
        await(finished::get);
        assertEquals(2, (int) lastItem.get());

        File wav = new File(out, "02 Second Tone.wav");
        // The header is read little-endian: offset 24 holds the sample rate and offset 40 the data
        // size, 352800 bytes (2 * 44100 * 4); the file is that plus the 44-byte header.
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(wav.toPath()))
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x46464952, header.getInt(0));     // RIFF
        assertEquals(44100, header.getInt(24));
        assertEquals(2 * 44100 * 4, header.getInt(40));
        assertEquals(44 + 2 * 44100 * 4, wav.length());
        // Only the requested track is written to the folder.
        assertEquals(1, out.list().length);

        client.ejectCd();
        // After ejecting, the service reports no disc and the callback gets null.
        assertNull(disc(client));
        client.disconnect();
    }

    @Test
    public void ripsInTheFormatAskedForWithTheReleaseTags() throws Exception {
        CdRipperClient client = connect();
        CdRipperClient.CdRelease release = disc(client).getReleases().get(1);
        File out = folder.newFolder("flac");
        AtomicBoolean finished = new AtomicBoolean();
        client.ripCd(release, 1, out, "flac", new CdRipperClient.RipCdCallback() {
            @Override
            public void onProgress(int error, int progress, int item) {
                // compareAndSet leaves the flag true once any report has an error or the end
                // marker, so errors end the wait here instead of failing inside the callback.
                finished.compareAndSet(false, error != 0 || item <= 0);
            }
        });
        await(finished::get);
        com.torlemex.musicbox.mediaFormats.FlacMetadataEditor editor = new com.torlemex.musicbox.mediaFormats.FlacMetadataEditor();
        // FlacInputStream is an inner class, so it is created through an editor instance; the
        // stream is read up to the comment block before readVorbisComments lists them.
        com.torlemex.musicbox.mediaFormats.FlacMetadataEditor.FlacInputStream in =
                editor.new FlacInputStream(new File(out, "01 Opening Tone (Remaster).flac"));
        byte[] buffer = new byte[4096];
        in.readUntilCommentsOrArtwork(buffer, true, false);
        java.util.List<String> comments = new java.util.ArrayList<>();
        in.readVorbisComments(comments, buffer);
        in.close();
        // The second release's album name and its genre, date and track number must all appear as
        // Vorbis comments.
        assertTrue(comments.toString(), comments.contains("ALBUM=Loopback Sessions (Remaster)"));
        assertTrue(comments.toString(), comments.containsAll(java.util.Arrays.asList("GENRE=Rock", "DATE=2022", "TRACKNUMBER=1")));
        client.disconnect();
    }
}
