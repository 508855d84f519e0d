/*
 * Checks the defaults of a new UsbStorage with no mount points: the front USB path, an unloaded CD
 * and no disc description.
 */
package com.torlemex.musicbox.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbStorageTest {
    @Test
    public void withoutMountPointsTheFrontUsbPathIsUsedAndNoCdIsLoaded() {
        UsbStorage storage = new UsbStorage();
        // With no mount points, mount point 3 falls back to the front USB path.
        assertEquals("/mnt/udisk", storage.getMountPoint(3));
        assertEquals("UNLOADED", storage.getCdStatus());
        assertNull(storage.getCdDesc());
    }

    @Test
    public void withoutMountPointsTheUsbRootIsTheFrontUsbPath() {
        UsbStorage storage = new UsbStorage();
        // An empty mount point list leaves the root at the front USB path.
        assertTrue(storage.getUsbMountPoints().isEmpty());
        assertEquals("/mnt/udisk", storage.getUsbRootPath());
    }
}
