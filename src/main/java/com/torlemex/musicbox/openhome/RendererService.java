package com.torlemex.musicbox.openhome;

import android.content.Context;
import android.util.Log;

import com.torlemex.musicbox.providers.CredentialsProvider;
import com.torlemex.musicbox.providers.ExtSourceProvider;
import com.torlemex.musicbox.providers.MediaListener;
import com.torlemex.musicbox.providers.RadioUrlResolver;
import com.torlemex.musicbox.providers.RecordListProvider;
import com.torlemex.musicbox.providers.RendererActionProvider;

import java.util.ArrayList;

import org.solnonix.net.core.DeviceStack;
import org.solnonix.net.device.DvDevice;

/**
 * Runs the renderer services the app itself provides on the box: Radio, Credentials, Recordlist,
 * ExtSource and RendererAction. They join the box's player device when this process publishes
 * one (upnp.org MediaRenderer:1), as on the box; otherwise they get a renderer device of their
 * own, whose udn is the media server's with "-renderer" added.
 */
public class RendererService {

    private static final String LOG_TAG = "RendererService";

    private final DvDevice device;
    private final boolean ownDevice;
    private final ArrayList<MediaListener> providers = new ArrayList<MediaListener>();

    public RendererService(Context context, DeviceStack deviceStack) {
        DvDevice player = null;
        for (DvDevice published : DvDevice.enabledDevices()) {
            if (published.isOfType("upnp.org", "MediaRenderer", 1))
                player = published;
        }
        ownDevice = player == null;
        OpenHomeService service = OpenHomeService.getInstance();
        device = ownDevice ? ProviderService.createDevice(context, service.getDeviceUuid() + "-renderer",
                "MediaRenderer", service.getFriendlyName()) : player;
        providers.add(new RadioUrlResolver(device));
        providers.add(new CredentialsProvider(device));
        providers.add(new RecordListProvider(device));
        providers.add(new ExtSourceProvider(device));
        providers.add(new RendererActionProvider(device));
        if (ownDevice)
            device.setEnabled();
        Log.i(LOG_TAG, "Renderer services on " + device.getUdn());
    }

    /**
     * Disposes the services; an own device is withdrawn, which disposes them with it.
     */
    public void stop() {
        if (ownDevice) {
            device.destroy();
        } else {
            for (MediaListener provider : providers)
                provider.dispose();
        }
    }
}
