/*
 * Checks SettingsManager2's PIN-change rules, and that a delete request built by buildItemXml
 * parses back to its path and PIN.
 */
package com.torlemex.musicbox.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsManager2Test {

    /** The singleton keeps the context of the first test's application. */
    @Before
    public void freshPins() throws Exception {
        // Nulls the private static field named instance by reflection, so getInstance builds a new
        // manager in each test. This depends on that field name.
        java.lang.reflect.Field instance = SettingsManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void pinChangesOnlyWithTheCurrentPin() {
        SettingsManager2 pins = SettingsManager2.getInstance();
        assertFalse(pins.hasPincode());
        // With no PIN set, the empty string is accepted as the current PIN.
        assertTrue(pins.changePincode("", "1234"));

        // A wrong current PIN is rejected and 1234 stays in place, as the next two checks show.
        assertFalse(pins.changePincode("9999", "0000"));
        assertTrue(pins.checkPincode("1234"));
        assertTrue(pins.hasPincode());
    }

    @Test
    public void deleteRequestCarriesPathAndPin() {
        // The & in the path checks that it comes back unchanged through the XML round trip.
        String xml = SettingsManager2.getInstance().buildItemXml("/music/a&b.flac", "1234");
        assertArrayEquals(new String[] {"/music/a&b.flac", "1234"}, SettingsManager2.getInstance().parseDeleteRequest(xml));
    }
}
