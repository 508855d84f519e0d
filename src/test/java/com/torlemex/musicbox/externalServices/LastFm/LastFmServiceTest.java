/*
 * Checks LastFmService's artist, similar-artist and track lookups against web services started
 * once for the class. Each lookup reports through a callback that stores its value or error in an
 * AtomicReference. await idles the main looper until that reference is set or 30 seconds pass. The
 * tests cover markup stripped from bios and wikis, an unknown artist or similar-artist lookup
 * failing as an error, an unknown song giving no track, and the limit on similar artists.
 */
package com.torlemex.musicbox.externalServices.LastFm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.lastfm.Artist;
import app.lastfm.Track;
import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
public class LastFmServiceTest {


    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
    }

    /**
     * Returns null on timeout; idling the main looper lets callbacks posted to it run while the
     * test thread waits.
     */
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    /**
     * On success the Artist and on error the Throwable share one reference, so callers tell the
     * two apart by type.
     */
    private static Object artistInfo(String name) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        new LastFmService().loadArtistInfo(name, new LastFmService.ArtistInfoCallback() {
            public void onSuccess(Artist artist) { result.set(artist); }
            public void onError(Throwable e) { result.set(e); }
        });
        return await(result);
    }

    @Test
    public void artistBioComesBackStrippedOfMarkup() throws Exception {
        Artist artist = (Artist) artistInfo("aurora lane");
        // Markup is removed without adding a space, so the bio's last sentence runs straight into
        // Read more.
        assertEquals("Aurora Lane is a singer from the coast.Read more", artist.getBio().getContent());
    }

    @Test
    public void unknownArtistIsAnErrorAndAnUnknownTrackIsNone() throws Exception {
        assertTrue(artistInfo("Nobody Here") instanceof Throwable);
        AtomicReference<Object> similar = new AtomicReference<>();
        // An unknown artist's similar list is also expected as an error, not as an empty list.
        new LastFmService().loadSimilarArtists("Nobody Here", 0, 5, new LastFmService.SimilarArtistsCallback() {
            public void onSuccess(int count, List<Artist> content) { similar.set(content); }
            public void onError(Throwable e) { similar.set(e); }
        });
        assertTrue(await(similar) instanceof Throwable);
        AtomicReference<Object> track = new AtomicReference<>();
        new LastFmService().loadTrackInfo("Aurora Lane", "No Such Song", new LastFmService.TrackInfoCallback() {
            // A null track is stored as the marker string none, since a null in the reference
            // would look to await like no answer yet.
            public void onSuccess(Track t) { track.set(t == null ? "none" : t); }
            public void onError(Throwable e) { track.set(e); }
        });
        assertEquals("none", await(track));
    }

    @Test
    public void similarArtistsAreListedUpToTheLimit() throws Exception {
        AtomicReference<List<Artist>> result = new AtomicReference<>();
        // Asks with a limit of 1 and expects exactly one artist back.
        new LastFmService().loadSimilarArtists("Aurora Lane", 0, 1, new LastFmService.SimilarArtistsCallback() {
            public void onSuccess(int count, List<Artist> content) { result.set(content); }
            public void onError(Throwable e) { }
        });
        assertEquals(1, await(result).size());
        assertEquals("Brass Meridian", result.get().get(0).getName());
        // The fourth image entry is expected to carry the extralarge size.
        assertEquals("extralarge", result.get().get(0).getImages().get(3).getSize());
    }

    @Test
    public void trackInfoIsFoundByItsWordsWithTheWikiStripped() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // The bracketed Remastered suffix is part of the query, and the track is still expected to
        // be found.
        new LastFmService().loadTrackInfo("Aurora Lane", "Harbour Lights (Remastered)", new LastFmService.TrackInfoCallback() {
            public void onSuccess(Track track) { result.set(track == null ? "none" : track); }
            public void onError(Throwable e) { result.set(e); }
        });
        Track track = (Track) await(result);
        // The content keeps a doubled space where markup was removed, while the summary is
        // expected with its tags intact.
        assertEquals("Written on a ferry at night.  recorded live.", track.getWiki().getContent());
        assertEquals("Written on a <b>ferry</b>.", track.getWiki().getSummary());
    }
}
