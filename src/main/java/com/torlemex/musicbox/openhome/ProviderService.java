package com.torlemex.musicbox.openhome;

import android.content.Context;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.http.MediaHttpServer;
import com.torlemex.musicbox.providers.ContentDirectoryProvider;
import com.torlemex.musicbox.providers.MediaServerProvider;
import com.torlemex.musicbox.providers.MoodGridProvider;
import com.torlemex.musicbox.providers.MusicEditProvider;
import com.torlemex.musicbox.providers.PlaylistManagerProvider;
import com.torlemex.musicbox.providers.RemoteActionProvider;

import org.solnonix.net.core.DeviceStack;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.providers.DvProviderUpnpOrgConnectionManager1;

import java.io.IOException;

/**
 * Publishes this app's media server (upnp.org MediaServer:1) on the device stack, with the
 * services the box's media server has: ConnectionManager, ContentDirectory, MediaServer, MoodGrid,
 * MusicEdit, PlaylistManager and RemoteAction, and starts the file server its items point to.
 */
public class ProviderService {

    private static final String LOG_TAG = "ProviderService";

    private final DvDevice device;
    private final MediaHttpServer webServer = new MediaHttpServer();

    public ProviderService(Context context, DeviceStack deviceStack) {
        OpenHomeService service = OpenHomeService.getInstance();
        device = createDevice(context, service.getDeviceUuid(), "MediaServer", service.getFriendlyName());
        new ConnectionManagerProvider(device);
        new ContentDirectoryProvider(device);
        new MediaServerProvider(device);
        new MoodGridProvider(device);
        new MusicEditProvider(device);
        new PlaylistManagerProvider(device);
        new RemoteActionProvider(device);
        try {
            webServer.start();
            device.setEnabled();
            Log.i(LOG_TAG, "Media server published " + device.getUdn());
        } catch (IOException e) {
            Log.e(LOG_TAG, "File server not started, media server not published: " + e);
        }
    }

    /**
     * A device of this app: upnp.org type aType:1, named by the app's manufacturer and its model
     * name (the box's product name when it runs on the box).
     */
    static DvDevice createDevice(Context context, String udn, String type, String friendlyName) {
        DvDevice device = new DvDevice(udn);
        device.setAttribute("Upnp.Domain", "upnp.org");
        device.setAttribute("Upnp.Type", type);
        device.setAttribute("Upnp.Version", "1");
        device.setAttribute("Upnp.FriendlyName", friendlyName);
        device.setAttribute("Upnp.Manufacturer", context.getString(R.string.manufacturer_name));
        device.setAttribute("Upnp.ModelName", MusicBoxApplication.isEmbeddedMode()
                ? MusicBoxApplication.getProductName() : MusicBoxApplication.getAppName());
        return device;
    }

    /**
     * The ConnectionManager that the control point asks of every media server: the protocols served.
     */
    private static class ConnectionManagerProvider extends DvProviderUpnpOrgConnectionManager1 {
        ConnectionManagerProvider(DvDevice device) {
            super(device);
            enablePropertySourceProtocolInfo();
            setPropertySourceProtocolInfo(OpenHomeService.getInstance().getProtocolInfo());
        }
    }

    /**
     * Publishes the media server again under the friendly name now set.
     */
    void republish() {
        if (webServer.isAlive()) {
            rename(device);
        }
    }

    /**
     * A published device is renamed while it is withdrawn: control points see it go and come back
     * under the friendly name now set.
     */
    static void rename(DvDevice device) {
        device.setDisabled();
        device.setAttribute("Upnp.FriendlyName", OpenHomeService.getInstance().getFriendlyName());
        device.setEnabled();
    }

    /**
     * Withdraws the media server and its file server; destroying the device disposes its providers.
     */
    public void stop() {
        webServer.stop();
        device.destroy();
    }
}
