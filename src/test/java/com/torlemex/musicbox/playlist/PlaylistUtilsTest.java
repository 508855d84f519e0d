/*
 * Round-trips a two-track list through both XML writers of PlaylistUtils and reads each result
 * back with xmlToTrackList, then checks that broken or incomplete track-list XML reads as an empty
 * list.
 */
package com.torlemex.musicbox.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlemex.musicbox.channel.PlayListChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistUtilsTest {
    private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item id=\"a/7\"><dc:title>Song &amp; Dance</dc:title>"
            + "<res>http://box/7.flac</res></item></DIDL-Lite>";

    @Test
    public void trackListSurvivesXmlBothWays() {
        // The first track's URI holds a raw "&" and its DIDL an escaped "&amp;", while the second
        // has empty DIDL, so both writers must escape correctly and cope with missing metadata.
        CopyOnWriteArrayList<PlayListChannel> tracks = new CopyOnWriteArrayList<>(Arrays.asList(
                new PlayListChannel("http://box/7.flac?a=1&b=2", DIDL, 3),
                new PlayListChannel("http://box/9.mp3", "", 4)));
        // The same checks run on the output of trackListToXml and of trackListToRawXml.
        for (String xml : new String[]{PlaylistUtils.trackListToXml(tracks), PlaylistUtils.trackListToRawXml(tracks)}) {
            ArrayList<PlayListChannel> read = PlaylistUtils.xmlToTrackList(xml);
            assertEquals(2, read.size());
            assertEquals(3, read.get(0).getId());
            assertEquals("http://box/7.flac?a=1&b=2", read.get(0).getUri());
            // The title comes from the DIDL's dc:title, with the entity decoded back to "&".
            assertEquals("Song & Dance", read.get(0).getTitle());
            assertEquals(4, read.get(1).getId());
            assertEquals("http://box/9.mp3", read.get(1).getUri());
        }
    }

    @Test
    public void brokenXmlGivesAnEmptyList() {
        // A document cut off mid-entry yields no tracks.
        assertTrue(PlaylistUtils.xmlToTrackList("<TrackList><Entry><Id>1").isEmpty());
        // An entry with a Uri but no Id makes the whole result empty rather than a partial list.
        assertTrue(PlaylistUtils.xmlToTrackList("<TrackList><Entry><Uri>x</Uri></Entry></TrackList>").isEmpty());
    }
}
