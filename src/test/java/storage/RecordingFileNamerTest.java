/*
 * Checks that successive names from one namer read dir/prefix__date_time_index.ext, with a
 * four-digit index that starts at 0000 and rises by one per call.
 */
package storage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordingFileNamerTest {

    @Test
    public void namesCarryPrefixTimestampAndRisingIndex() {
        RecordingFileNamer namer = new RecordingFileNamer("/rec", "recording", "wav");
        String first = namer.nextFileName();
        String second = namer.nextFileName();
        assertTrue(first, first.matches("/rec/recording__\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}_0000\\.wav"));
        assertTrue(second, second.endsWith("_0001.wav"));
    }
}
