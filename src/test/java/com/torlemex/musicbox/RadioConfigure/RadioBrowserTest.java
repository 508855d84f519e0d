/*
 * Drives RadioBrowser against a local directory server that serves files from stubs/data/radio,
 * and checks the items it hands to its callback. The server's address is put in the
 * musicbox.radio.url system property before any browser is made, and it is cleared once the class
 * has finished. Each load builds a fresh browser and then spins Robolectric's main looper until
 * the callback has delivered a list. The tests cover browsing from the default directory address,
 * following links down to stations, searching, and what a failing browse returns.
 */
package com.torlemex.musicbox.RadioConfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.torlemex.musicbox.externalServices.TuneIn.TuneInClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import webstubs.RadioDirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class RadioBrowserTest {
    private static RadioDirectoryServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new RadioDirectoryServer(new File("stubs/data/radio"));
        // base is the address start returns; the tests expect every item URL the browser gives
        // back to begin with it.
        base = server.start(0);
        System.setProperty("musicbox.radio.url", base);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("musicbox.radio.url");
    }

    /**
     * search chooses browseItems (a search term) over browseCategory (a URL). The list arrives
     * through the callback, so the main looper is idled every 5 ms until the list is set or 30 s
     * pass. On timeout this returns null, and the caller's first size() then throws.
     */
    private static List<RadioItem> load(boolean search, String what) throws InterruptedException {
        AtomicReference<List<RadioItem>> result = new AtomicReference<>();
        RadioBrowser browser = new RadioBrowser();
        browser.setCallback(items -> {
            result.set(items);
            return 0;
        });
        if (search) {
            browser.browseItems(what);
        } else {
            browser.browseCategory(what);
        }
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    @Test
    public void browsesTheDirectoryFromItsDefaultAddress() throws Exception {
        // The default directory address goes in, yet the first item's URL starts with base, so the
        // browser has pointed the directory at the local server.
        List<RadioItem> root = load(false, "http://opml.radiotime.com/Browse.ashx?formats=aac,mp3");
        assertEquals(2, root.size());
        assertEquals("Music", root.get(0).getTitle());
        assertEquals(RadioItem.TYPE_LINK, root.get(0).getType());
        assertTrue(root.get(0).getUrl().startsWith(base));

        List<RadioItem> music = load(false, root.get(0).getUrl());
        List<RadioItem> rock = load(false, music.get(0).getUrl());
        // the group header, then its stations in the formats asked for
        assertEquals(3, rock.size());
        assertEquals(RadioItem.TYPE_HEADER, rock.get(0).getType());
        assertEquals("Loopback Rock", rock.get(1).getTitle());
        assertEquals(RadioItem.TYPE_STATION, rock.get(1).getType());
        assertEquals("128", rock.get(1).getBitrate());
        assertEquals(base + "/Tune.ashx?id=s101", rock.get(1).getUrl());
    }

    @Test
    public void searchFindsStationsAndErrorsGiveAnEmptyList() throws Exception {
        List<RadioItem> found = load(true, "jazz");
        assertEquals(2, found.size());
        assertEquals("Blue Note Loop", found.get(0).getTitle());
        // A search with no match still yields one item, while a browse of an unknown id yields
        // none.
        assertEquals(1, load(true, "no such station").size());
        assertEquals(0, load(false, base + "/Browse.ashx?id=nowhere").size());
    }
}
