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
 * one (upnp.org MediaRenderer:1), as on the box, and join it anew each time it is published
 * again; otherwise they get a renderer device of their own, whose udn is the media server's with
 * "-renderer" added.
 */
public class RendererService implements DvDevice.IWatcher {

    private static final String LOG_TAG = "RendererService";

    private DvDevice device;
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
        attach();
        if (ownDevice)
            device.setEnabled();
        else
            DvDevice.addWatcher(this);
    }

    private void attach() {
        providers.add(new RadioUrlResolver(device));
        providers.add(new CredentialsProvider(device));
        providers.add(new RecordListProvider(device));
        providers.add(new ExtSourceProvider(device));
        providers.add(new RendererActionProvider(device));
        Log.i(LOG_TAG, "Renderer services on " + device.getUdn());
    }

    /**
     * The box's player published again, as a new device under its udn: the services join it while
     * it is withdrawn, as services join a device before it is published, so that control points
     * see them.
     */
    public synchronized void deviceAdded(DvDevice published) {
        if (published != device && published.getUdn().equals(device.getUdn())) {
            device = published;
            device.setDisabled();
            attach();
            device.setEnabled();
        }
    }

    /** The player went away: destroying it disposed the services (not so when it is republished). */
    public synchronized void deviceRemoved(DvDevice gone) {
        if (gone == device && !gone.isEnabled())
            providers.clear();
    }

    /**
     * Publishes the renderer device again under the friendly name now set; a player that went away
     * stays withdrawn.
     */
    synchronized void republish() {
        if (device.isEnabled())
            ProviderService.rename(device);
    }

    /**
     * Disposes the services; an own device is withdrawn, which disposes them with it.
     */
    public synchronized void stop() {
        if (ownDevice) {
            device.destroy();
        } else {
            DvDevice.removeWatcher(this);
            for (MediaListener provider : providers)
                provider.dispose();
        }
    }
}
