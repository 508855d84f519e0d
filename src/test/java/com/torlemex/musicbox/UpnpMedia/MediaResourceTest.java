/*
 * Checks that MediaResource.codecForMimeType maps audio MIME types to short codec labels.
 */
package com.torlemex.musicbox.UpnpMedia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The codec name the now-playing info shows for a resource's mime type. */
public class MediaResourceTest {

    @Test
    public void codecNamesFollowTheMimeSubtype() {
        assertEquals("MP3", MediaResource.codecForMimeType("audio/mpeg"));
        assertEquals("FLAC", MediaResource.codecForMimeType("audio/x-flac"));
        assertEquals("AAC", MediaResource.codecForMimeType("audio/mp4"));
        // Parameters after the semicolon do not stop the L16 type from mapping to PCM.
        assertEquals("PCM", MediaResource.codecForMimeType("audio/L16;rate=44100"));
        assertEquals("WAV", MediaResource.codecForMimeType("audio/wav"));
    }
}
