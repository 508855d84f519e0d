/*
 * Checks how a queue entry turns its DIDL-Lite metadata into track fields, how it writes itself
 * out as escaped entry XML, and what it returns when the metadata is empty. Each test builds one
 * Channel or subclass from a uri, a metadata string and an id, then reads the entry back through
 * its getters or toXml.
 */
package com.torlemex.musicbox.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A queue entry read from the DIDL-Lite metadata the player gives back. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /**
     * One item with an escaped ampersand in its title, an artist that has its own id, album art,
     * and a single res element carrying mime type, sample rate and a duration of 0:02:05.400; the
     * item id ends in 42.
     */
    private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">"
            + "<item id=\"Mu/Al/3/42\"><dc:title>Rock &amp; Roll</dc:title>"
            + "<upnp:artist id=\"Mu/Ar/7\">Ada</upnp:artist><upnp:album>Blue</upnp:album>"
            + "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\">http://h/art.jpg</upnp:albumArtURI>"
            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
            + "<res protocolInfo=\"http-get:*:audio/flac:*\" bitrate=\"176400\" sampleFrequency=\"44100\""
            + " duration=\"0:02:05.400\">http://h/ext/orig/audio/42.flac</res></item></DIDL-Lite>";

    @Test
    public void readsTheTrackFromItsMetadata() {
        Channel track = new PlayListChannel(null, DIDL, 5);

        assertEquals("Rock & Roll", track.getTitle());
        assertEquals("Ada", track.getArtist());
        assertEquals("Mu/Ar/7", track.getArtistId());
        assertEquals("Blue", track.getAlbum());
        assertEquals("http://h/art.jpg", track.getImageUri());
        assertEquals("audio/flac", track.getMimeType());
        assertEquals(44100, track.getSampleRate());
        // 0:02:05.400 is 2 × 60 + 5 = 125 seconds plus 400 ms, so 125 × 1000 + 400 = 125400.
        assertEquals(125400, track.getDurationMs());
        // The expected track id is the last segment of the item id Mu/Al/3/42.
        assertEquals("42", track.getTrackId());
        // Without a uri of its own the entry plays its res url.
        assertEquals("http://h/ext/orig/audio/42.flac", track.getUri());
        // The item holds one res element, so exactly one resource is expected.
        assertEquals(1, track.getResources().size());
    }

    @Test
    public void entryXmlEscapesTheMetadata() {
        String xml = new Channel("http://h/a?b=1&c=2", DIDL, 9).toXml();

        // The uri's ampersand and the whole DIDL document are both expected XML-escaped inside the
        // entry, with the id written ahead of them.
        assertTrue(xml.startsWith("<Entry><Id>9</Id><Uri>http://h/a?b=1&amp;c=2</Uri><Metadata>&lt;DIDL-Lite"));
    }

    @Test
    public void emptyMetadataGivesDefaults() {
        Channel channel = new RadioChannel("http://radio/stream", "", 2);

        // With no metadata, the default name expected is the uri itself.
        assertEquals("http://radio/stream", channel.getDefaultName());
        assertEquals(0, channel.getDurationMs());
        assertNull(channel.getArtistId());
        // When nothing was parsed, resources are expected to be null rather than an empty list.
        assertNull(channel.getResources());
    }
}
