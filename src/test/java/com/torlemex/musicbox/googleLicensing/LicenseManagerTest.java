package com.torlemex.musicbox.googleLicensing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.torlemex.musicbox.Ixdavan.IdResponse;
import com.torlemex.musicbox.Ixdavan.IxdavanManager;
import com.torlemex.musicbox.Ixdavan.IxdavanManagerTest;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.dialogs.YesNoDialog;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import webstubs.WebServices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class LicenseManagerTest {

    @BeforeClass
    public static void startServices() throws Exception {
        WebServices.start();
    }

    @After
    public void musicIdMatchesAgain() {
        IxdavanManager.getInstance().setDebugNoMatchFlag(false);
    }

    @Test
    public void refusedLicenceAndQuitMakesMusicIdFindNoMatch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.initLicensing();
        shadowOf(getMainLooper()).idle();

        YesNoDialog dialog = (YesNoDialog) activity.getSupportFragmentManager().findFragmentByTag("licenseDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // a tone that the music-ID service knows
        byte[] audio = IxdavanManagerTest.recording(523);
        final IdResponse response = new IdResponse(1, "", 8000, 16, 0, 1, 1);
        final CountDownLatch done = new CountDownLatch(1);
        IxdavanManager.getInstance().enqueueFingerprint(audio, 0, audio.length, 8000, response,
                (result, albums) -> done.countDown());
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(IdResponse.ResponseState.noMatch, response.getState());
    }
}
