/*
 * Drives RecorderService's music ID through intents alone. A shadowed AudioRecord plays a sine
 * tone, and the web services started for the class answer the look-up. recordAndLookUp sends START
 * and RECORD, waits until the service's private sampled count reaches 76800, and then sends
 * IXDAVAN. await polls the record list for an entry with a given title and path prefix. Pitch 523
 * is named Low Tide: a buy without credit is refused, a demo saves the track under
 * artist/album/title, and with credit save_upto asks before overwriting an existing file, then
 * keeps both. Pitch 1000 ends with the unrecognised title.
 */
package com.torlemex.musicbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.torlemex.musicbox.channel.InputChannel;
import com.torlemex.musicbox.inAppBilling.InAppBillingManager;
import com.torlemex.musicbox.mediaFormats.MediaFileUtils;
import com.torlemex.musicbox.player.events.PlayerMessageEvent;
import com.torlemex.musicbox.playlist.RecordList;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import webstubs.WebServices;

/** The recorder's music ID: a recorded input is looked up, through the music-ID stand-in, when the record list asks. */
@RunWith(RobolectricTestRunner.class)
public class RecorderServiceMusicIdTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly created service.
     */
    private final ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class).create();

    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
    }

    /** An input playing a 16-bit stereo tone at 48 kHz, at the pace a sound card delivers it. */
    private static void play(double pitch) {
        // frame persists across reads, so the sine carries on without a jump. Each sample is
        // 10000·sin(2π·pitch·frame/48000), written low byte then high byte (b % 2 is 0 or 1) to
        // both channels. Sleeping frames / 48 ms paces reads at 48 frames a ms; 4800 frames take
        // 100 ms. A size that is not a multiple of 4 reports only the whole frames written.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long frame;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int frames = size / 4;
                for (int f = 0; f < frames; f++, frame++) {
                    short s = (short) (10000 * Math.sin(2 * Math.PI * pitch * frame / 48000.0));
                    for (int b = 0; b < 4; b++) data[offset + 4 * f + b] = (byte) (s >> (8 * (b % 2)));
                }
                try {
                    Thread.sleep(frames / 48);
                } catch (InterruptedException e) {
                    return 0;
                }
                return frames * 4;
            }
        });
    }

    private void send(String action, int flags) {
        // Sample rate and bit depth match the tone source: 48 kHz, 16 bits.
        Intent intent = new Intent("com.torlemex.musicbox.recorder.action." + action).setFlags(flags)
                .putExtra("com.torlemex.musicbox.recorder.extras.SAMPLE_RATE", 48000)
                .putExtra("com.torlemex.musicbox.recorder.extras.BITS_PER_SAMPLE", 16)
                .putExtra("com.torlemex.musicbox.recorder.extras.IXDAVAN_MODE", 0);
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records the input and asks for a look-up, as the record list's LookupMetadata does. */
    private void recordAndLookUp(double pitch) throws Exception {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000, 100000);
        play(pitch);
        send("START", 1);
        send("RECORD", 1);
        // 0.4 s of the input, as the look-up's sample (the capture thread starts on its own time)
        for (long end = System.currentTimeMillis() + 30000; (long) ReflectionHelpers.getField(service.get(), "sampled") < 76800
                && System.currentTimeMillis() < end; ) Thread.sleep(20);
        send("IXDAVAN", 0);
    }

    /**
     * Rereads the record list every 20 ms for up to 30 s. It returns the first matching entry, or
     * null, which callers assert against.
     */
    private static InputChannel await(Predicate<InputChannel> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (InputChannel c : RecordList.getInstance(false).getTracks())
                if (wanted.test(c)) return c;
            Thread.sleep(20);
        }
        return null;
    }

    @After
    public void shutDown() {
        send("SHUTDOWN", 0);
        ShadowAudioRecord.clearSource();
    }

    /**
     * Artist, album and title make up the folder and file name the saved track is expected at.
     */
    private static final File LOW_TIDE = new File(MediaFileUtils.MUSIC_DIR, "Aurora Lane/Night Harbour/Low Tide.wav");

    @Before
    public void noSavedTracks() {
        // Files saved by an earlier test are removed, so "Low Tide.wav" and "Low Tide 2.wav" start
        // absent. listFiles gives null when the folder does not exist yet.
        File[] saved = LOW_TIDE.getParentFile().listFiles();
        if (saved != null) for (File file : saved) file.delete();
    }

    /** Records the track that the lookup names Low Tide; returns its entry once the clip is finished and it waits, ready to save. */
    private InputChannel recordReadyTrack() throws Exception {
        recordAndLookUp(523);
        // While recording, the entry sits under /Record/F. Once recording stops, it moves under
        // /RecordReady/E.
        assertNotNull(await(c -> c.getTitle().equals("Low Tide") && c.getPath().startsWith("/Record/F")));
        send("RECORD", 0);
        InputChannel ready = await(c -> c.getTitle().equals("Low Tide") && c.getPath().startsWith("/RecordReady/E"));
        assertNotNull(ready);
        return ready;
    }

    /** The record list's choice, as its provider hands it on. */
    private void recordAction(String command) {
        // Unlike send, the main looper is not idled here. The no-credit message is asserted right
        // after this call, so it must be posted during startCommand.
        service.withIntent(new Intent("com.torlemex.musicbox.recorder.action.REC_ACTION").putExtra("rec_action", command)).startCommand(0, 1);
    }

    @Test
    public void unpaidBuyIsRefusedAndADemoSavesTheTrackUnderTheTitleTheLookupGives() throws Exception {
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        RecordList.getInstance(false).addObserver((list, event) -> {
            if (event instanceof PlayerMessageEvent) messages.add(((PlayerMessageEvent) event).getMessage());
        });
        InputChannel ready = recordReadyTrack();
        // the record list names a track by its item id, "E" and the id
        String id = ready.getTrackId().substring(1);
        // posted once the track is marked ready
        for (long end = System.currentTimeMillis() + 30000; !messages.contains("ReadyToSave;id=" + id + ";track=1")
                && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertTrue(messages.toString(), messages.contains("ReadyToSave;id=" + id + ";track=1"));

        // Without credit, buy gives the record_noCredit message and leaves the ready entry in the
        // list.
        recordAction("buy;buy;id=" + id + ";");
        assertTrue(messages.toString(), messages.contains("Message;" + RuntimeEnvironment.getApplication().getString(R.string.record_noCredit)));
        assertTrue(RecordList.getInstance(false).getTracks().contains(ready));

        // A demo saves the ready track at LOW_TIDE, taking album and artist from the look-up.
        recordAction("buy;demo;id=" + id + ";");
        InputChannel saved = await(c -> c.getPath().equals(LOW_TIDE.getPath()));
        assertNotNull(saved);
        assertEquals("Night Harbour", saved.getAlbum());
        assertEquals("Aurora Lane", saved.getArtist());
    }

    @Test
    public void savedUpToATrackWithCreditAnExistingFileIsKeptBesideTheNewOneWhenAsked() throws Exception {
        assertTrue(LOW_TIDE.getParentFile().isDirectory() || LOW_TIDE.getParentFile().mkdirs());
        // An existing file at the target path makes the save ask before overwriting.
        Files.write(LOW_TIDE.toPath(), "saved before".getBytes("US-ASCII"));
        // paid, as only a test may make it
        InAppBillingManager.updateCredit(1, RuntimeEnvironment.getApplication());
        InputChannel ready = recordReadyTrack();

        // save_upto names the entry by getId, not by its track id.
        recordAction("save_upto;id=" + ready.getId());
        InputChannel asked = await(c -> c.getTitle().equals("Low Tide") && c.getPath().startsWith("/RecordOverwrite/N"));
        assertNotNull(asked);
        // The test expects yesNo=2 to keep the old file unchanged and to save the new one as "Low
        // Tide 2.wav" beside it.
        recordAction("overwrite;id=" + asked.getId() + ";yesNo=2;all=0");
        File both = new File(LOW_TIDE.getParentFile(), "Low Tide 2.wav");
        assertNotNull(await(c -> c.getPath().equals(both.getPath())));
        assertEquals("saved before", new String(Files.readAllBytes(LOW_TIDE.toPath()), "US-ASCII"));
    }

    @Test
    public void inputTheLookupDoesNotKnowBecomesAnUnrecognisedTrackAfterItsRetries() throws Exception {
        // A 1000 Hz tone is not named by the look-up. Its live entry under /Record/F must carry
        // the record_unrecognised title.
        recordAndLookUp(1000);
        InputChannel live = await(c -> c.getPath().startsWith("/Record/F"));
        assertNotNull(live);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.record_unrecognised), live.getTitle());
    }
}
