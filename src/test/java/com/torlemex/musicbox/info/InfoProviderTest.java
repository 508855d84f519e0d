package com.torlemex.musicbox.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlemex.musicbox.remoteactions.InfoRemoteAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InfoProviderTest {

    @Test
    public void mainPageOffersTheDocuments() {
        ArrayList<String> labels = new ArrayList<>();
        for (InfoItem item : new InfoProvider().getInfo(new InfoRemoteAction(InfoProvider.TYPE_MAIN)).getInfoDataList())
            labels.add(item.getLabel());
        assertTrue(labels.contains("Licence agreement"));
        assertTrue(labels.contains("Privacy policy"));
    }

    @Test
    public void userNameIsRememberedOnlyWhenAsked() {
        InfoProvider provider = new InfoProvider();
        InfoRemoteAction reset = new InfoRemoteAction(InfoProvider.TYPE_USER);
        reset.setOperation(InfoProvider.OP_RESET);
        reset.setUserName("Ann");
        provider.getInfo(reset);

        InfoRemoteAction read = new InfoRemoteAction(InfoProvider.TYPE_USER);
        read.setOperation(InfoProvider.OP_READ);
        assertEquals("", provider.getInfo(read).getUserName());

        reset.setSaveUserName(true);
        provider.getInfo(reset);
        assertEquals("Ann", provider.getInfo(read).getUserName());
    }
}
