package com.torlemex.musicbox;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * The settings, info and developer options of the boxes on the network: the device list
 * (UpnpDevicesViewFragment, from the layout), which opens one page at once when the intent asks
 * for it ("singlePage" 1 settings, 2 info, 3 developer options; "showUpdate" the update info).
 */
public class DevSettingsActivity extends AppCompatActivity
{
    private int singlePage;
    private boolean showUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        singlePage = getIntent().getIntExtra("singlePage", 0);
        showUpdate = savedInstanceState == null && getIntent().getBooleanExtra("showUpdate", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_settings_activity);
    }

    public int getSinglePage()
    {
        return singlePage;
    }

    /** The update page opens once: the first call answers the intent's flag, later calls false. */
    public boolean consumeShowUpdate()
    {
        boolean show = showUpdate;
        showUpdate = false;
        return show;
    }

    @Override
    public void onBackPressed()
    {
        Fragment devices = getSupportFragmentManager().findFragmentById(R.id.devSettings_devices);
        if (devices instanceof DialogHostFragment && ((DialogHostFragment) devices).onBackPressed())
            return;
        super.onBackPressed();
    }
}
