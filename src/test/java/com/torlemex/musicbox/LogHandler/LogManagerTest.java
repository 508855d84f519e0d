package com.torlemex.musicbox.LogHandler;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torlemex.musicbox.info.InfoProvider;
import com.torlemex.musicbox.remoteactions.InfoRemoteAction;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest
{
    /** The info page's reset operation empties the stored logs and keeps their folder. */
    @Test
    public void resetFromInfoPageTidiesTheStoredLogs() throws Exception
    {
        File logsDir = new File(RuntimeEnvironment.getApplication().getDir("PlatoLogs", Context.MODE_PRIVATE), "logs");
        logsDir.mkdirs();
        new File(logsDir, "old.log").createNewFile();
        new File(logsDir, "tmp1").mkdir();

        InfoRemoteAction reset = new InfoRemoteAction(InfoProvider.TYPE_USER);
        reset.setOperation(InfoProvider.OP_RESET);
        new InfoProvider().getInfo(reset);

        for (int i = 0; i < 100 && logsDir.list().length > 0; i++)
            Thread.sleep(50);
        assertEquals(0, logsDir.list().length);
        assertEquals(true, logsDir.isDirectory());
    }
}
