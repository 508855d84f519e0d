/*
 * Adds two bookmarks for the same object on one server and checks that the second replaces the
 * first. It then builds new managers on the same context until one reads the last save back from
 * storage.
 */
package com.torlemex.musicbox.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torlemex.musicbox.MusicBoxApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    /**
     * Polls up to 100 × 20 ms, two seconds, and returns the last lookup, which is null if the
     * bookmark never appeared.
     */
    private static Bookmark waitFor(BookmarkManager manager, String list, String objectId) throws InterruptedException {
        for (int i = 0; i < 100 && manager.findBookmark(list, objectId) == null; i++)
            Thread.sleep(20);
        return manager.findBookmark(list, objectId);
    }

    @Test
    public void aBookmarkIsFoundAgainAfterARestartAndANewOneReplacesIt() throws Exception {
        BookmarkManager manager = new BookmarkManager(MusicBoxApplication.getAppContext());
        assertEquals("bookmark-1", manager.addBookmark("uuid:server",
                new GenericBookmark(null, "track-7", 95, new Date(), "Morning", "uuid:server")));
        // Same object id as the first bookmark, so it replaces it: the count stays 1 and the new
        // id is bookmark-2.
        assertEquals("bookmark-2", manager.addBookmark("uuid:server",
                new GenericBookmark(null, "track-7", 125, new Date(), "Morning", "uuid:server")));
        assertEquals(1, manager.getBookmarkCount("uuid:server"));

        // a manager started while the saves are still being written reads an older file: start
        // another until the last save is read, for up to thirty seconds
        Bookmark found = null;
        // The loop ends when the latest save is read or thirty seconds pass; found may still be
        // null or the older bookmark at that point.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && (found == null || !"bookmark-2".equals(found.getBookmarkId())); ) {
            found = waitFor(new BookmarkManager(MusicBoxApplication.getAppContext()), "uuid:server", "track-7");
        }
        assertNotNull(found);
        assertEquals("bookmark-2", found.getBookmarkId());
        assertEquals(125, found.getPosition());
        assertEquals("Morning", found.getTitle());
        // The object read back is a GenericBookmark, so the saved form keeps the bookmark's type.
        assertEquals(GenericBookmark.class, found.getClass());
    }
}
