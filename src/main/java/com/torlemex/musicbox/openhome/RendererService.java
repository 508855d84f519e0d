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
 * Publishes this app's renderer (upnp.org MediaRenderer:1) on the device stack, with the services
 * the app itself provides on the box: Radio, Credentials, Recordlist, ExtSource and
 * RendererAction. Its udn is the media server's with "-renderer" added.
 */
public class RendererService {

    private static final String LOG_TAG = "RendererService";

    private final DvDevice device;
    private final ArrayList<MediaListener> providers = new ArrayList<MediaListener>();

    public RendererService(Context context, DeviceStack deviceStack) {
        OpenHomeService service = OpenHomeService.getInstance();
        device = ProviderService.createDevice(context, service.getDeviceUuid() + "-renderer",
                "MediaRenderer", service.getFriendlyName());
        providers.add(new RadioUrlResolver(device));
        providers.add(new CredentialsProvider(device));
        providers.add(new RecordListProvider(device));
        providers.add(new ExtSourceProvider(device));
        providers.add(new RendererActionProvider(device));
        device.setEnabled();
        Log.i(LOG_TAG, "Renderer published " + device.getUdn());
    }

    public void stop() {
        ProviderService.stop(device, providers);
    }
}
