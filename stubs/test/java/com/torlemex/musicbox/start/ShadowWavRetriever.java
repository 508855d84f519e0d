// Stand-in for the host's media metadata retriever, for WAV files (Robolectric's has no parser):
// a WAV file, by path, descriptor or http URL, answers the tags of its LIST/INFO chunk, its
// duration and type; other files answer nothing, as before.
package com.torlemex.musicbox.start;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowWavRetriever {
    /** The INFO chunk's tags by the keys they answer. */
    private static final Map<String, Integer> INFO = Map.of("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST, "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "IAAR", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "IGNR", MediaMetadataRetriever.METADATA_KEY_GENRE,
            "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR, "ITRK", MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
    private final Map<Integer, String> tags = new HashMap<>();

    @Implementation
    protected void setDataSource(String path) throws IOException {
        read(ShadowWavExtractor.Wav.read(path));
    }

    @Implementation
    protected void setDataSource(String uri, Map<String, String> headers) throws IOException {
        read(ShadowWavExtractor.Wav.read(uri));
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        read(ShadowWavExtractor.Wav.read(new FileInputStream(fd)));
    }

    private void read(ShadowWavExtractor.Wav wav) {
        tags.clear();
        if (wav == null)
            return;
        for (Map.Entry<String, String> tag : wav.info.entrySet())
            if (INFO.containsKey(tag.getKey()))
                tags.put(INFO.get(tag.getKey()), tag.getValue());
        tags.put(MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(wav.frames() * 1000 / wav.rate));
        tags.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
        tags.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
    }

    @Implementation
    protected String extractMetadata(int key) {
        return tags.get(key);
    }
}
