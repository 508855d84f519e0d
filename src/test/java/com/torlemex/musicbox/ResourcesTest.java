/*
 * Checks that R.string.app_name resolves to "MusicBox" through the Robolectric application
 * context.
 */
package com.torlemex.musicbox;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appStringResolvesThroughContext() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("MusicBox", context.getString(R.string.app_name));
    }
}
