/*
 * Tests the settings manager's handling of remote actions under Robolectric. Each test wraps a
 * SettingItem in a SettingsRemoteAction, hands it to a new SettingsManager, and checks the
 * returned SettingsResponse or the state left behind. PIN state sits in the SettingsManager2
 * singleton, which freshPins clears before each test so that every test's getInstance() builds a
 * new one.
 */
package com.torlemex.musicbox.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.torlemex.musicbox.remoteactions.SettingsRemoteAction;
import com.torlemex.musicbox.remoteactions.SettingsResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    /** The PIN singleton keeps the context of the first test's application. */
    @Before
    public void freshPins() throws Exception {
        // Setting the static field to null through reflection makes the next getInstance() create
        // a new instance; setAccessible lets the write through whatever the field's access
        // modifier.
        java.lang.reflect.Field instance = SettingsManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static SettingItem send(SettingItem item) {
        // The flag true sends the single item, and send returns the first entry of the response's
        // list, which the tests inspect.
        SettingsResponse response = new SettingsManager().processAction(new SettingsRemoteAction(true, item));
        return response.getSettingsDataList().get(0);
    }

    @Test
    public void listShowsEachSettingOnce() {
        // With the flag false and no item, the manager answers with the whole list; the loop fails
        // on the first setting number seen twice.
        SettingsResponse response = new SettingsManager().processAction(new SettingsRemoteAction(false, null));
        assertTrue(response.isListAll());
        ArrayList<Integer> ids = new ArrayList<>();
        for (SettingItem item : response.getSettingsDataList()) {
            assertFalse(ids.contains(item.getSetting()));
            ids.add(item.getSetting());
        }
        assertTrue(ids.contains(SettingsManager.SETTING_PINCODE));
    }

    @Test
    public void friendlyNameIsStored() {
        SettingItem name = new SettingItem(SettingsManager.SETTING_FRIENDLY_NAME, "name");
        name.setSingleValue("Kitchen");
        send(name);
        assertEquals("Kitchen", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("FriendlyName", ""));
    }

    @Test
    public void pinChangeNeedsTheOldPin() {
        SettingsManager2.getInstance().changePincode("", "1234");
        SettingItem pin = new SettingItem(SettingsManager.SETTING_PINCODE, "pin");
        // Each PIN item carries three values, with the old PIN second and the new one third. Old
        // 9999 against the stored 1234 is refused and leaves 1234, while old 1234 switches the PIN
        // to 5555.
        pin.setValues(new ArrayList<>(Arrays.asList("****", "9999", "5555")));

        assertTrue(send(pin).isBadPin());
        assertTrue(SettingsManager2.getInstance().checkPincode("1234"));

        SettingItem retry = new SettingItem(SettingsManager.SETTING_PINCODE, "pin");
        retry.setValues(new ArrayList<>(Arrays.asList("****", "1234", "5555")));
        assertFalse(send(retry).isBadPin());
        assertTrue(SettingsManager2.getInstance().checkPincode("5555"));
    }

    @Test
    public void standbyIndexOutOfRangeIsRefused() {
        SettingItem standby = new SettingItem(SettingsManager.SETTING_STANDBY_TIMER, "standby");
        standby.setValueIndex(99);
        assertTrue(send(standby).isListError());
    }
}
